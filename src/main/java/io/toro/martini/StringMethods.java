/*
 * Static checks that treat null and the empty string alike.
 */
package io.toro.martini;

/**
 * String helpers.
 */
public final class StringMethods {

    private StringMethods() {
        // Throwing also blocks reflective instantiation of this static-only class.
        throw new AssertionError("Not allowed to instantiate this class");
    }

    /**
     * @return true for null and ""
     */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}

/*
 * matches checks the constraint kinds in a fixed order: empty, latest.*, range, trailing '+', then
 * exact equality through compare. Ranges and exact matches share compare, which splits both
 * strings into parts and compares them pairwise. As a result, "1.0" and "1-0" are equal, but "1"
 * and "1.0" are not.
 */
package io.toro.martini.martinipackage.utils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Ivy-style version constraints: an exact version ({@code 1.0}), a prefix ({@code 1.+}, {@code +}),
 * {@code latest.<status>} (any version), or a range with inclusive {@code [ ]} or exclusive
 * {@code ( )} / outward brackets and an open end ({@code [1.0,2.0)}, {@code ]1.0,2.0]},
 * {@code [1.0,)}). Versions compare part by part, splitting on '.', '-', '_' and '+' and between
 * digits and letters; numeric parts compare as numbers, and a numeric part is greater than a text
 * part.
 */
public final class IvyVersionMatcher implements VersionMatcher {

    @Override
    public boolean matches(String constraint, String version) {
        if (constraint == null || constraint.trim().isEmpty()) {
            return true;
        }
        if (version == null) {
            return false;
        }
        String c = constraint.trim();
        String v = version.trim();

        if (c.startsWith("latest.")) {
            return true;
        }
        if (isRange(c)) {
            return inRange(c, v);
        }
        // This is a plain text prefix test: "1.+" accepts "1.5" and "1.5.2" through the prefix
        // "1.", and "+" alone, with an empty prefix, accepts every version.
        if (c.endsWith("+")) {
            return v.startsWith(c.substring(0, c.length() - 1));
        }
        return compare(c, v) == 0;
    }

    private static boolean isRange(String c) {
        char first = c.charAt(0);
        char last = c.charAt(c.length() - 1);
        // A range needs a comma after the first character and a bracket at both ends, so "[1.0]",
        // which has no comma, is not a range.
        return c.length() > 2 && c.indexOf(',') > 0
                && (first == '[' || first == ']' || first == '(')
                && (last == ']' || last == '[' || last == ')');
    }

    private static boolean inRange(String c, String v) {
        boolean lowerInclusive = c.charAt(0) == '[';
        boolean upperInclusive = c.charAt(c.length() - 1) == ']';
        String body = c.substring(1, c.length() - 1);
        int comma = body.indexOf(',');
        // An empty side means there is no bound on that side: in "[1.0,)" upper is empty, so any
        // version from 1.0 up is accepted.
        String lower = body.substring(0, comma).trim();
        String upper = body.substring(comma + 1).trim();

        if (!lower.isEmpty()) {
            int cmp = compare(v, lower);
            // A version equal to the lower bound passes only with '[': for "]1.0,2.0]", version
            // 1.0 gives cmp 0 and fails, while 1.5 passes.
            if (cmp < 0 || (cmp == 0 && !lowerInclusive)) {
                return false;
            }
        }
        if (!upper.isEmpty()) {
            int cmp = compare(v, upper);
            if (cmp > 0 || (cmp == 0 && !upperInclusive)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares two versions part by part; a version with more parts is greater when the common
     * parts are equal.
     */
    static int compare(String a, String b) {
        List<String> left = split(a);
        List<String> right = split(b);
        int size = Math.min(left.size(), right.size());
        for (int i = 0; i < size; i++) {
            int cmp = comparePart(left.get(i), right.get(i));
            if (cmp != 0) {
                return cmp;
            }
        }
        // When the common parts are equal, the part count decides: "1.0" against "1" gives 1, so
        // "1.0" is greater.
        return Integer.compare(left.size(), right.size());
    }

    private static int comparePart(String a, String b) {
        boolean aNumeric = isNumeric(a);
        boolean bNumeric = isNumeric(b);
        if (aNumeric && bNumeric) {
            // BigInteger keeps long digit runs from overflowing and ignores leading zeros, so
            // "010" equals "10".
            return new BigInteger(a).compareTo(new BigInteger(b));
        }
        if (aNumeric) {
            return 1;
        }
        if (bNumeric) {
            return -1;
        }
        // Two text parts compare as Java strings, by character code, so "RC" sorts before "beta".
        return a.compareTo(b);
    }

    private static boolean isNumeric(String s) {
        return !s.isEmpty() && s.chars().allMatch(Character::isDigit);
    }

    private static List<String> split(String version) {
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (char ch : version.toCharArray()) {
            if (ch == '.' || ch == '-' || ch == '_' || ch == '+') {
                addPart(parts, current);
                continue;
            }
            // A change between digit and non-digit starts a new part: "1.0beta2" splits into 1, 0,
            // beta and 2.
            if (current.length() > 0 && Character.isDigit(ch) != Character.isDigit(current.charAt(current.length() - 1))) {
                addPart(parts, current);
            }
            current.append(ch);
        }
        addPart(parts, current);
        return parts;
    }

    private static void addPart(List<String> parts, StringBuilder current) {
        // Empty parts are skipped, so a run of separators counts as one and "1..0" splits like
        // "1.0".
        if (current.length() > 0) {
            parts.add(current.toString());
            current.setLength(0);
        }
    }
}

/*
 * Null-tolerant emptiness check for maps: a null map counts as empty.
 */
package io.toro.martini.util;

import java.util.Map;

/**
 * Map helpers.
 */
public final class MapUtils {

    private MapUtils() {
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}

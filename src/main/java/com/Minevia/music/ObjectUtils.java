/*
 * Static helper for comparing values that may be null: it checks reference identity first, then
 * calls equals on a non-null a.
 */
package com.Minevia.music;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /** Null-safe equals: two nulls are equal, a null never equals a non-null. */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}

/*
 * Equality helper for values that may be null; it uses a's equals when a is not null.
 */
package com.garleno.skssf;

/** Small helpers on objects. */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    /** Null-safe equality: two nulls are equal. */
    public static boolean equal(Object a, Object b) {
        // For example, equal(null, "x") is false, and equal("x", null) calls "x".equals(null).
        return (a == null) ? (b == null) : a.equals(b);
    }
}

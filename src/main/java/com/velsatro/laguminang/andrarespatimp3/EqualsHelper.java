/*
 * Static null-tolerant equality; cannot be created.
 */
package com.velsatro.laguminang.andrarespatimp3;

public final class EqualsHelper {
    private EqualsHelper() { }

    /** Null-safe equality: two nulls are equal, a null and a value are not. */
    public static boolean areEqual(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}

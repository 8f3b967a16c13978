/*
 * Null-aware comparisons, used field by field when structs test equality.
 */
package com.renvatec.codec.core;

import java.util.Arrays;

/** Field comparisons for the structs' equals. */
public final class StructUtil {
    private StructUtil() {
    }

    public static boolean objectsEqual(Object a, Object b) {
        // Two nulls are equal, a null against a non-null is not, otherwise a.equals(b) decides.
        return a == null ? b == null : b != null && a.equals(b);
    }

    public static boolean intsEqual(int a, int b) {
        return a == b;
    }

    public static boolean booleansEqual(boolean a, boolean b) {
        return a == b;
    }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}

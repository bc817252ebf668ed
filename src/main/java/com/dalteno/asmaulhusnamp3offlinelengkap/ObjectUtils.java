package com.dalteno.asmaulhusnamp3offlinelengkap;

/**
 * Small helpers for objects that may be null.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * True when both are null or equal.
     */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

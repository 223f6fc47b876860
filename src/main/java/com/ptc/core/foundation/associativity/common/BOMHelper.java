package com.ptc.core.foundation.associativity.common;

public class BOMHelper {

    public static boolean areObjectsEquals(Object first, Object second) {
        return (first == null) ? second == null : first.equals(second);
    }
}

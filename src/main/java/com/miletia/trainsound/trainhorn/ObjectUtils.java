/*
 * Gives an equality test that accepts null on either side, as used for playlist ids and owners.
 */
package com.miletia.trainsound.trainhorn;

final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * True when both are null, or when a equals b.
     */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}

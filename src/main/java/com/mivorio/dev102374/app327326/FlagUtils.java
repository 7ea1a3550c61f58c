/*
 * Tests whether the bit with value 8 is set in a flags int.
 */
package com.mivorio.dev102374.app327326;

public final class FlagUtils {
    public static boolean isFlagSet(int flagsValue) {
        return (flagsValue & 8) != 0;
    }
}

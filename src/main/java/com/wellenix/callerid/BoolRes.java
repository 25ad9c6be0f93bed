/*
 * Holds one public int constant, boolSlot1, in a final class.
 */
package com.wellenix.callerid;

public final class BoolRes {
    public static final int boolSlot1   = 2130968576;
}

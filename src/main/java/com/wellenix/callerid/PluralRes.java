/*
 * Four int constants rising by one per slot, from 2131296256 to 2131296259.
 */
package com.wellenix.callerid;

public final class PluralRes {
    public static final int pluralSlot1 = 2131296256;
    public static final int pluralSlot2 = 2131296257;
    public static final int pluralSlot3 = 2131296258;
    public static final int pluralSlot4 = 2131296259;
}

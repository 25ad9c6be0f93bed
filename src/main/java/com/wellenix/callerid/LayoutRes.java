/*
 * Six int constants whose values rise by one per slot, from 2130903040 to 2130903045.
 */
package com.wellenix.callerid;

public final class LayoutRes {
    public static final int layoutSlot1 = 2130903040;
    public static final int layoutSlot2 = 2130903041;
    public static final int layoutSlot3 = 2130903042;
    public static final int layoutSlot4 = 2130903043;
    public static final int layoutSlot5 = 2130903044;
    public static final int layoutSlot6 = 2130903045;
}

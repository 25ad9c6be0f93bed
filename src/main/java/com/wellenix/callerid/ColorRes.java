/*
 * Seven int constants whose distinct values cover 2131099648 to 2131099654 once each; colorSlot2
 * holds the lowest.
 */
package com.wellenix.callerid;

public final class ColorRes {
    public static final int colorSlot1  = 2131099653;
    public static final int colorSlot2  = 2131099648;
    public static final int colorSlot3  = 2131099649;
    public static final int colorSlot4  = 2131099651;
    public static final int colorSlot5  = 2131099652;
    public static final int colorSlot6  = 2131099654;
    public static final int colorSlot7  = 2131099650;
}

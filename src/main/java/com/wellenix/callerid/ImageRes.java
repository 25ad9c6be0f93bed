/*
 * Four int constants covering 2131230720 to 2131230723; imageSlot3 holds the lowest.
 */
package com.wellenix.callerid;

public final class ImageRes {
    public static final int imageSlot1   = 2131230722;
    public static final int imageSlot2   = 2131230723;
    public static final int imageSlot3   = 2131230720;
    public static final int imageSlot4   = 2131230721;
}

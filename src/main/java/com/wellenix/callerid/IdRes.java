/*
 * Five int constants whose values rise by one per slot, starting at 2131361792.
 */
package com.wellenix.callerid;

public final class IdRes {
    public static final int idSlot1   = 2131361792;
    public static final int idSlot2   = 2131361793;
    public static final int idSlot3   = 2131361794;
    public static final int idSlot4   = 2131361795;
    public static final int idSlot5   = 2131361796;
}

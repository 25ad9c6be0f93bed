/*
 * Four int constants rising by one per slot, from 2131034112 to 2131034115.
 */
package com.wellenix.callerid;

public final class StringRes {
    public static final int stringSlot1  = 2131034112;
    public static final int stringSlot2  = 2131034113;
    public static final int stringSlot3  = 2131034114;
    public static final int stringSlot4  = 2131034115;
}

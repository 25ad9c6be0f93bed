/*
 * Twenty-one int constants, menuSlot1 to menuSlot21, whose distinct values cover 2131427328 to
 * 2131427348 exactly once, not in slot order.
 */
package com.wellenix.callerid;

public final class MenuRes {
    /**
     * The highest value, 2131427348, belongs to menuSlot11.
     */
    public static final int menuSlot1  = 2131427340;
    public static final int menuSlot2  = 2131427341;
    public static final int menuSlot3  = 2131427334;
    public static final int menuSlot4  = 2131427339;
    public static final int menuSlot5  = 2131427333;
    public static final int menuSlot6  = 2131427335;
    public static final int menuSlot7  = 2131427346;
    public static final int menuSlot8  = 2131427343;
    public static final int menuSlot9  = 2131427345;
    public static final int menuSlot10 = 2131427347;
    public static final int menuSlot11 = 2131427348;
    public static final int menuSlot12 = 2131427336;
    public static final int menuSlot13 = 2131427344;
    public static final int menuSlot14 = 2131427337;
    public static final int menuSlot15 = 2131427342;
    public static final int menuSlot16 = 2131427329;
    public static final int menuSlot17 = 2131427338;
    /**
     * The five lowest values, 2131427328 to 2131427332, go to slots 18, 16, 19, 20 and 21 in that
     * order.
     */
    public static final int menuSlot18 = 2131427328;
    public static final int menuSlot19 = 2131427330;
    public static final int menuSlot20 = 2131427331;
    public static final int menuSlot21 = 2131427332;
}

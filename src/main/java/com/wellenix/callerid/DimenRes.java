/*
 * Eighty-one int constants, dimenSlot1 to dimenSlot81, whose distinct values together cover every
 * integer from 2131165184 to 2131165264 exactly once. Slot numbers don't follow value order, so
 * each constant must be used by name rather than computed from a neighbor.
 */
package com.wellenix.callerid;

public final class DimenRes {
    /**
     * Slots 1 to 18 hold the 18 values 2131165184 to 2131165201 in mixed order; slot 18 has the
     * lowest.
     */
    public static final int dimenSlot1  = 2131165198;
    public static final int dimenSlot2  = 2131165201;
    public static final int dimenSlot3  = 2131165199;
    public static final int dimenSlot4  = 2131165194;
    public static final int dimenSlot5  = 2131165185;
    public static final int dimenSlot6  = 2131165193;
    public static final int dimenSlot7  = 2131165200;
    public static final int dimenSlot8  = 2131165195;
    public static final int dimenSlot9  = 2131165192;
    public static final int dimenSlot10 = 2131165188;
    public static final int dimenSlot11 = 2131165191;
    public static final int dimenSlot12 = 2131165190;
    public static final int dimenSlot13 = 2131165189;
    public static final int dimenSlot14 = 2131165196;
    public static final int dimenSlot15 = 2131165187;
    public static final int dimenSlot16 = 2131165197;
    public static final int dimenSlot17 = 2131165186;
    public static final int dimenSlot18 = 2131165184;
    /**
     * Slots 19 to 29 hold 2131165254 to 2131165264, the top of the range; slot 29 has the lowest
     * of them.
     */
    public static final int dimenSlot19 = 2131165256;
    public static final int dimenSlot20 = 2131165255;
    public static final int dimenSlot21 = 2131165258;
    public static final int dimenSlot22 = 2131165260;
    public static final int dimenSlot23 = 2131165261;
    public static final int dimenSlot24 = 2131165259;
    public static final int dimenSlot25 = 2131165257;
    public static final int dimenSlot26 = 2131165262;
    public static final int dimenSlot27 = 2131165263;
    public static final int dimenSlot28 = 2131165264;
    public static final int dimenSlot29 = 2131165254;
    /**
     * Slots 30 to 44 hold the 15 values 2131165202 to 2131165216 in mixed order.
     */
    public static final int dimenSlot30 = 2131165206;
    public static final int dimenSlot31 = 2131165205;
    public static final int dimenSlot32 = 2131165216;
    public static final int dimenSlot33 = 2131165202;
    public static final int dimenSlot34 = 2131165203;
    public static final int dimenSlot35 = 2131165212;
    public static final int dimenSlot36 = 2131165215;
    public static final int dimenSlot37 = 2131165213;
    public static final int dimenSlot38 = 2131165211;
    public static final int dimenSlot39 = 2131165209;
    public static final int dimenSlot40 = 2131165210;
    public static final int dimenSlot41 = 2131165214;
    public static final int dimenSlot42 = 2131165207;
    public static final int dimenSlot43 = 2131165208;
    public static final int dimenSlot44 = 2131165204;
    /**
     * Slots 45 to 53 hold the nine values 2131165223 to 2131165231.
     */
    public static final int dimenSlot45 = 2131165223;
    public static final int dimenSlot46 = 2131165231;
    public static final int dimenSlot47 = 2131165224;
    public static final int dimenSlot48 = 2131165225;
    public static final int dimenSlot49 = 2131165229;
    public static final int dimenSlot50 = 2131165227;
    public static final int dimenSlot51 = 2131165226;
    public static final int dimenSlot52 = 2131165228;
    public static final int dimenSlot53 = 2131165230;
    /**
     * Slots 54 to 59 hold 2131165217 to 2131165222, between the two groups above.
     */
    public static final int dimenSlot54 = 2131165217;
    public static final int dimenSlot55 = 2131165218;
    public static final int dimenSlot56 = 2131165220;
    public static final int dimenSlot57 = 2131165222;
    public static final int dimenSlot58 = 2131165221;
    public static final int dimenSlot59 = 2131165219;
    /**
     * Slots 60 to 62 hold 2131165232 to 2131165234 in slot order.
     */
    public static final int dimenSlot60 = 2131165232;
    public static final int dimenSlot61 = 2131165233;
    public static final int dimenSlot62 = 2131165234;
    /**
     * Slots 63 to 81 hold the 19 values 2131165235 to 2131165253, filling the gap below slot 29's
     * value.
     */
    public static final int dimenSlot63 = 2131165246;
    public static final int dimenSlot64 = 2131165245;
    public static final int dimenSlot65 = 2131165242;
    public static final int dimenSlot66 = 2131165241;
    public static final int dimenSlot67 = 2131165236;
    public static final int dimenSlot68 = 2131165235;
    public static final int dimenSlot69 = 2131165238;
    public static final int dimenSlot70 = 2131165237;
    public static final int dimenSlot71 = 2131165249;
    public static final int dimenSlot72 = 2131165248;
    public static final int dimenSlot73 = 2131165247;
    public static final int dimenSlot74 = 2131165244;
    public static final int dimenSlot75 = 2131165243;
    public static final int dimenSlot76 = 2131165240;
    public static final int dimenSlot77 = 2131165239;
    public static final int dimenSlot78 = 2131165253;
    public static final int dimenSlot79 = 2131165252;
    public static final int dimenSlot80 = 2131165251;
    public static final int dimenSlot81 = 2131165250;
}

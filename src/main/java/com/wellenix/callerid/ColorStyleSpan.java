/*
 * A text span that merges its typeface style into the paint's current style, and colors the text
 * with its own color only while the paint's drawable state includes enabled, gray otherwise.
 */
package com.wellenix.callerid;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

final class ColorStyleSpan extends MetricAffectingSpan {
    final private int color;
    final private int style;

    ColorStyleSpan(int color, int style) {
        this.color = color;
        this.style = style;
    }

    @Override
    public final void updateDrawState(TextPaint paint) {
        // Applies the typeface first, so drawing uses the same style that measurement used.
        updateMeasureState(paint);

        final int states[] = paint.drawableState;

        boolean enabled = false;
        // With no drawable state the text is drawn gray.
        if(null != states) {
            final int enabledState = android.R.attr.state_enabled;
            for (int state : states) {
                if (enabledState == state) {
                    enabled = true;
                    break;
                }
            }
        }
        paint.setColor(enabled ? color : Color.GRAY);
    }

    @Override
    public final void updateMeasureState(TextPaint paint) {

        Typeface old = paint.getTypeface();
        int oldStyle = (old == null) ? 0 : old.getStyle();
        int newStyle = oldStyle | style;

        Typeface tf = old == null ? Typeface.defaultFromStyle(newStyle) : Typeface.create(old, newStyle);
        // Style bits the created typeface lacks are faked: asking for BOLD|ITALIC from a family
        // with only bold leaves fake equal to ITALIC, so the paint gets a -0.25 skew that slants
        // glyphs right.
        int fake = newStyle & ~tf.getStyle();

        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-ITALIC_SKEW);
        }
        paint.setTypeface(tf);
    }

    static final float ITALIC_SKEW = 0.25f;
}

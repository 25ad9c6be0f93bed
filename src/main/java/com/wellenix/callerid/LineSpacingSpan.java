/*
 * A span that scales its text by 1.2 and widens each covered line's font metrics so the line grows
 * about 1.8 times taller.
 */
package com.wellenix.callerid;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.LineHeightSpan;
import android.text.style.MetricAffectingSpan;

final class LineSpacingSpan extends MetricAffectingSpan implements LineHeightSpan {
    final private float textScale;
    final private float lineSpacing;

    LineSpacingSpan() {
        lineSpacing = 1.8f;
        textScale = 1.2f;
    }

    @Override
    public final void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
        float lineh = fm.bottom - fm.top;
        // Half the extra height goes to each side, with 0.5 for rounding: top -16 and bottom 4
        // (height 20) give 8.5, and the int fields become -24 and 12, height 36.
        float space = (lineSpacing - 1) * lineh / 2 + 0.5f;

        fm.top -= space;
        fm.bottom += space;
    }

    @Override
    public final void updateDrawState(TextPaint paint) {
        // Drawing and measuring scale alike, so measured widths match the drawn text.
        paint.setTextSize(textScale * paint.getTextSize());
    }

    @Override
    public final void updateMeasureState(TextPaint paint) {
        paint.setTextSize(textScale * paint.getTextSize());
    }
}

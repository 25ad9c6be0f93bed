package com.wellenix.callerid;

import android.text.InputFilter;
import android.text.Spanned;

final class NumberRangeFilter implements InputFilter {

	private final int minValue;
	private final int maxValue;

	NumberRangeFilter() {
		minValue = 0;
		maxValue = 100;
	}

	/**
	 * Accepts an edit only if the current text with the new text appended parses to 0..100. For
	 * example, "10" followed by "5" gives 105 and is rejected by returning "". The new text is
	 * always appended at the end, wherever the cursor is.
	 */
	@Override
	public final CharSequence filter(CharSequence strCharSeq, int start, int end, Spanned strSpanned,
			int strSpannedStart, int strSpannedEnd) {
		try {
			final String sBefore = strSpanned.toString();
			final String sAfter = sBefore + strCharSeq.toString();
			final int val = Integer.parseInt(sAfter);
			if (val >= minValue && val <= maxValue)
				return null;
		} catch (Exception e) {
		}
		return "";
	}
}

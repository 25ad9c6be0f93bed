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
	 * Accepts an edit only if the text it would leave parses to 0..100, the new text taking the
	 * place of the replaced range. For example, "10" followed by "5" gives 105 and is rejected by
	 * returning "".
	 */
	@Override
	public final CharSequence filter(CharSequence strCharSeq, int start, int end, Spanned strSpanned,
			int strSpannedStart, int strSpannedEnd) {
		try {
			final String sBefore = strSpanned.toString();
			final String sAfter = sBefore.substring(0, strSpannedStart)
					+ strCharSeq.subSequence(start, end) + sBefore.substring(strSpannedEnd);
			final int val = Integer.parseInt(sAfter);
			if (val >= minValue && val <= maxValue)
				return null;
		} catch (Exception e) {
		}
		return "";
	}
}

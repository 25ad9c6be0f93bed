package com.wellenix.callerid;

import android.content.DialogInterface;

/**
 * Bound to one rule index. Every button asks the activity to confirm that index; which is ignored.
 */
final class RuleClickListener implements DialogInterface.OnClickListener {

	private final int index;

	final ActivityRule rule;

	RuleClickListener(ActivityRule rule, int idx) {
		this.rule = rule;
		index = idx;
	}

	@Override
	public final void onClick(DialogInterface dlg, int which) {
		rule.showConfirm(index, null);
	}
}

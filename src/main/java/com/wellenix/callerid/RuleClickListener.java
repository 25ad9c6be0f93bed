package com.wellenix.callerid;

import android.content.DialogInterface;

/**
 * Bound to one ActivityRule action, which a click runs without asking again. The clicked button,
 * which, is not read.
 */
final class RuleClickListener implements DialogInterface.OnClickListener {

	private final int action;

	final ActivityRule activity;

	RuleClickListener(ActivityRule activity, int action) {
		this.activity = activity;
		this.action = action;
	}

	@Override
	public final void onClick(DialogInterface dlg, int which) {
		activity.showConfirm(action, null);
	}
}

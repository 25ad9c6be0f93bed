/*
 * Turns system call broadcasts into ServiceMain start requests. An outgoing call may get an
 * IP-dialing prefix added to its number and is reported as STATE_OUTGOING, while phone-state
 * changes map to ringing, idle or off-hook. Before Lollipop, a ringing call with blocking on is
 * muted here, and the saved ringer mode travels in EXTRA_ACTION so the service can restore it.
 */
package com.wellenix.callerid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

public final class ReceiverMain extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
			// Result data holds the number as possibly rewritten by an earlier ordered receiver;
			// the raw extra is used only when none was set.
			String number = getResultData();
			if (number == null)
				number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			prependPrefix(context, number);
			// The service gets the number without the prefix, because prependPrefix changes only
			// the broadcast's result data.
			sendCallState(context, ServiceMain.STATE_OUTGOING, number,
					ServiceMain.NONE);

		} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
				int prevRingerMode = ServiceMain.NONE;
				// Pre-Lollipop muting happens before any rule is matched; on later versions
				// applyAction mutes only after a rule acts, so NONE is sent.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					SettingsStore.loadSettings(context);
					if (SettingsStore.blockEnabled)
						prevRingerMode = ServiceMain.muteRinger(context);
				}
				sendCallState(context, ServiceMain.STATE_RINGING,
						intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER),
						prevRingerMode);
			} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state))
				sendCallState(context, ServiceMain.STATE_IDLE, null, ServiceMain.NONE);
			else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))
				sendCallState(context, ServiceMain.STATE_OFFHOOK, null, ServiceMain.NONE);
		}
	}

	private static void sendCallState(Context context, int state, String number,
			int extra) {
		Context app = context.getApplicationContext();
		Intent intent = new Intent(app, ServiceMain.class);
		intent.setAction(ServiceMain.ACTION_CALL);
		intent.putExtra(ServiceMain.EXTRA_PHONE_STATE, state);
		// A null number is sent as "", so the service's isEmpty checks always get a string.
		intent.putExtra(ServiceMain.EXTRA_NUMBER, number != null ? number : "");
		intent.putExtra(ServiceMain.EXTRA_ACTION, extra);
		app.startService(intent);
	}

	private void prependPrefix(Context context, String number) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		final String prefix = sp.getBoolean("pref_ip_key", false) ? sp.getString(
				"pref_ip_num_key", "") : "";
		final int pfxl = prefix.length();
		// With length above 8, charAt(1) is always in range.
		if (pfxl > 0 && number != null && number.length() > 8) {
			final char c0 = number.charAt(0);
			// The prefix is added only to numbers starting with '1' or a single '0', and only if
			// they don't already start with it; with prefix "999", "13812345678" becomes
			// "99913812345678", while "0044..." is left alone.
			if ((c0 == '1' || (c0 == '0' && number.charAt(1) != '0'))
					&& !number.regionMatches(0, prefix, 0, pfxl))
				setResultData(prefix + number);
		}
	}
}

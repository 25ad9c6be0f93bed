/*
 * Handles each call-state request from ReceiverMain and ignores a repeat of the current state. For
 * an incoming call it looks the number up, matches block rules, mutes or ends the call, shows an
 * overlay and queues a call-log rewrite; dialing shows the overlay and queues the rewrite.
 * Off-hook and idle restore the ringer, shorten or end the overlay and resend a rewrite that ran
 * out of retries. All delayed work runs on one Handler as MSG_DB, MSG_HIDE and MSG_IDLE messages,
 * and handleMessage stops the service once no rewrite is kept and no MSG_DB or MSG_HIDE is queued.
 */
package com.wellenix.callerid;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.CallLog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.reflect.Method;

public final class ServiceMain extends Service implements Handler.Callback {

	/**
	 * Means nothing saved or no action; ringer modes and volumes are never negative, so it can't
	 * clash with them.
	 */
	static final int NONE = -1;

	static final int STATE_IDLE = 0, STATE_RINGING = 1, STATE_OUTGOING = 2,
			STATE_OFFHOOK = 3;

	static final int MODE_NONE = 0, MODE_SHOW = 1, MODE_DELAY = 2, MODE_ALL = 3;

	/**
	 * Added to msg.arg1 for a rewrite resent at call end; the part below it is the retry count, so
	 * 102 means flag set and retry 2.
	 */
	static final int RETRY_FLAG = 100;
	static final int DELAY_SHORT_MS = 2000;
	static final int DELAY_LONG_MS = 60000;
	static final int DELAY_MS = DELAY_SHORT_MS;
	static final int DELAY_VIEW_MS = 5000;
	static final int DELAY_IDLE_MS = 1000;

	static final String ACTION_CALL = "acs";
	static final String EXTRA_PHONE_STATE = "ps";
	static final String EXTRA_NUMBER = "pn";
	static final String EXTRA_ACTION = "pa";

	/**
	 * Appending LIMIT 1 to the sort order makes the query return at most the newest matching row.
	 */
	static final String CALL_LOG_ORDER = CallLog.Calls.DATE + " DESC LIMIT "
			+ 1;
	/**
	 * The number pattern is '%' plus the number, so it matches entries whose number ends with it,
	 * dated at or after the time bound.
	 */
	static final String CALL_LOG_WHERE = CallLog.Calls.DATE + " >= ? AND "
			+ CallLog.Calls.NUMBER + " LIKE ?";
	static final String CALL_LOG_ID_WHERE = CallLog.Calls._ID + "=?";

	/**
	 * Returns what it changed: the ringer mode before Lollipop, the ring volume after. With volume
	 * 5 it sets 0 and returns 5; with volume 0, already silent, or during a call, it returns NONE,
	 * so restoreRinger does nothing.
	 */
	static final int muteRinger(Context cxt) {
		AudioManager am;
		int savedMode = NONE;
		if ((am = (AudioManager) cxt.getSystemService(AUDIO_SERVICE)) != null
				&& am.getMode() != AudioManager.MODE_IN_CALL) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				savedMode = am.getRingerMode();
				if (savedMode != AudioManager.RINGER_MODE_SILENT)
					am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				else
					savedMode = NONE;
			} else {
				savedMode = am.getStreamVolume(AudioManager.STREAM_RING);
				if (savedMode != 0)
					am.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
				else
					savedMode = NONE;
			}
		}
		return savedMode;
	}

	/**
	 * MODE_SHOW, the allow action, returns null, so the call counts as unmatched and the ringer is
	 * restored. A reflection failure leaves the shell fallback to end the call.
	 */
	private RuleGroup applyAction(RuleGroup grp) {
		final int action = grp.getAction();
		if (action == MODE_SHOW)
			grp = null;
		else {
			// Overwrites savedRingerMode; on these versions the receiver sent NONE, so nothing
			// saved earlier is lost.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				savedRingerMode = muteRinger(this);
			
			// reject the call through the hidden ITelephony, or the shell as fallback
			if (action == RuleGroup.ACTION_BLOCK) {
				// ok turns true only after endCall is invoked without throwing; any reflection
				// failure leaves it false and runs the shell command.
				boolean ok = false;
	            Method getITel;
	            Object telephony = getSystemService(Context.TELEPHONY_SERVICE);
				try {
	            if (telephony != null && (getITel = telephony.getClass().getDeclaredMethod("getITelephony")) != null) {
	            	getITel.setAccessible(true);
		            Object iTel = getITel.invoke(telephony);
		            
		            Method endCall;
		            if (iTel != null && (endCall = iTel.getClass().getDeclaredMethod("endCall")) != null) {
		            	endCall.setAccessible(true);
		            	endCall.invoke(iTel);
		            	
		            	ok = true;
		            }
	            }
				} catch (Throwable ignored) {
				}
	            if (!ok)
					try {
						Runtime.getRuntime().exec("service call phone 5\n");
					} catch (Throwable ignored) {
					}
			}
		}

		return grp;
	}

	/**
	 * Uses the same SDK split as muteRinger to write back a mode or a volume, then resets to NONE,
	 * so the repeat calls from off-hook, idle and onDestroy do nothing.
	 */
	private void restoreRinger() {
		if (savedRingerMode != NONE) {
			AudioManager am;
			if ((am = (AudioManager) getSystemService(AUDIO_SERVICE)) != null)
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
					am.setRingerMode(savedRingerMode);
				else
					am.setStreamVolume(AudioManager.STREAM_RING, savedRingerMode,
							0);

			savedRingerMode = NONE;
		}
	}

	/**
	 * Only one hide stays queued, so a new delay replaces the old one, e.g. the 60000 ms ringing
	 * dismissal becomes 2000 ms at off-hook.
	 */
	private void scheduleDismiss(int delay) {
		handler.removeMessages(MSG_HIDE);
		handler.sendEmptyMessageDelayed(MSG_HIDE, delay);
	}

	/**
	 * elapsed is the time since the previous state change. A dialed call that goes off-hook within
	 * DELAY_MS, say after 1500 ms, keeps its pending 5000 ms dismissal and only gets an idle
	 * check.
	 */
	private void onCallOffHook(long elapsed) {
		restoreRinger();
		saveCallRecord(true);

		if (resumeState != STATE_OUTGOING || elapsed > DELAY_MS)
			scheduleDismiss(DELAY_MS);
		else
			scheduleIdle();
	}

	private void updateCallLog(Message msg) {
		// arg2 carries the action mode; obj holds the number, the located item and the lower time
		// bound as a string.
		int retry = msg.arg1, flag = retry >= RETRY_FLAG ? RETRY_FLAG : 0;
		retry -= flag;
		final int delMode = msg.arg2;
		final String number = (String) ((Object[]) msg.obj)[0];
		final DisplayItem info = (DisplayItem) ((Object[]) msg.obj)[1];
		final String timeLimit = (String) ((Object[]) msg.obj)[2];

		try {
			StringBuilder sb = new StringBuilder(255);
			if (!number.isEmpty())
				sb.append('%').append(number);
			final String logNumber = sb.toString();

			final String prefix;
			// Tag for the rewritten entry: none for MODE_SHOW, "!!" for rejected calls, "~"
			// for other rules. With text "X" and "~" the entry is "<~X~> 13800138000".
			if (delMode == MODE_SHOW)
				prefix = null;
			else if (delMode == RuleGroup.ACTION_BLOCK)
				prefix = "!!";
			else
				prefix = "~";

			sb.setLength(0);

			// Item with empty text gives "<~> number"; no item and no number gives the
			// private-number hint wrapped in the tag.
			if (info != null && info.text != null && !info.text.isEmpty()) {
				if (prefix != null)
					sb.append('<').append(prefix).append(info.text)
							.append(prefix).append("> ");
				else
					sb.append('<').append(info.text).append("> ");
				sb.append(number);
			} else if (info != null) {
				if (prefix != null)
					sb.append('<').append(prefix).append("> ");
				sb.append(number);
			} else if (!number.isEmpty()) {
				if (prefix != null)
					sb.append('<').append(prefix).append("> ").append(number);
				else
					sb.append(number);
			} else {
				if (prefix != null)
					sb.append('<').append(prefix)
							.append(getString(R.string.hint_privnum))
							.append(prefix).append('>');
				else
					sb.append('<').append(getString(R.string.hint_privnum))
							.append('>');
			}

			final ContentResolver cr = getContentResolver();
			final Cursor c = cr.query(CallLog.Calls.CONTENT_URI,
					new String[] { CallLog.Calls._ID }, CALL_LOG_WHERE,
					new String[] { timeLimit, logNumber }, CALL_LOG_ORDER);

			if (c != null) {
				if (c.moveToNext()) {
					final long id = c.getLong(0);
					c.close();

					ContentValues values = new ContentValues();
					final String[] args = new String[] { Long.toString(id) };
					values.put(CallLog.Calls.NUMBER, sb.toString());
					// a success on a retry ends the retries, a first success is checked again
					if (cr.update(CallLog.Calls.CONTENT_URI, values,
							CALL_LOG_ID_WHERE, args) > 0)
						retry = retry > 0 ? -1 : 0;
				} else
					c.close();
			}
		} catch (Throwable ignored) {
			retry = -1;
		}

		// From arg1 0, a missing row reposts with retries 1, 2 and 3, each DELAY_MS apart; after
		// the third fails, a copy goes to toSave only when the flag is clear, so the call-end
		// resend is never kept again. An exception ends retrying.
		if (retry >= 0) {
			// A copy is needed because the Looper recycles the dispatched message once
			// handleMessage returns.
			msg = Message.obtain(msg);
			if (++retry <= 3) {
				msg.arg1 = retry + flag;
				handler.sendMessageDelayed(msg, DELAY_MS);
			} else if (flag == 0) {
				toSave = Message.obtain(msg);
			}
		}
	}

	/**
	 * wm may be null and is then fetched; clearing overlayView makes a second call do nothing.
	 */
	private void removeOverlay(WindowManager wm) {
		if (overlayView != null) {
			if (wm == null)
				wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

			wm.removeView(overlayView);
			overlayView = null;
		}
	}

	private void showOverlay(DisplayItem info) {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		removeOverlay(wm);

		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);

		// The longer side is used, so position is a percentage of it: on 1080x1920 with position
		// 30, y is 576.
		int h = dm.heightPixels, w = dm.widthPixels;
		if (h <= w)
			h = w;

		WindowManager.LayoutParams p = new WindowManager.LayoutParams();
		p.horizontalWeight = 0;
		p.verticalWeight = 0;
		p.y = (int) ((h * SettingsStore.position) / 100.0F);
		p.gravity = Gravity.TOP | Gravity.CENTER;
		p.windowAnimations = android.R.style.Animation_Toast;
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		p.width = WindowManager.LayoutParams.WRAP_CONTENT;
		p.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		p.format = PixelFormat.TRANSPARENT;
		p.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;

		TextView v = new TextView(getApplicationContext());
		v.setGravity(Gravity.CENTER);
		v.setTextColor(0xFF000000 | SettingsStore.color);
		// Size is a percent of 20, so 150 gives 30.
		v.setTextSize(20.0F * SettingsStore.size / 100);
		v.setTypeface(Typeface.DEFAULT_BOLD);
		v.setText(info.toDisplayText(SettingsStore.extEnabled));

		overlayView = v;
		wm.addView(overlayView, p);
	}

	/**
	 * The locator runs only when some feature needs it. Rejected calls (ACTION_BLOCK) get no
	 * overlay.
	 */
	private void onCallIncoming(String number) {
		DisplayItem[] items = null;
		RuleGroup grp = null;

		boolean enblInfo = SettingsStore.inEnabled;
		boolean enblDB = SettingsStore.updateEnabled;
		boolean enblBlock = SettingsStore.blockEnabled
				&& SettingsStore.rules != null;

		if (enblInfo || enblDB || enblBlock)
			items = PhoneLocator.locate(this, number, 1);

		DisplayItem info;
		if (items != null && items.length > 0)
			info = items[0];
		else
			info = null;

		try {
			if (enblBlock) {
				grp = RuleGroup.match(this, info, number,
						SettingsStore.rules);
				if (grp != null)
					grp = applyAction(grp);
			}
		} catch (Throwable ignored) {
			grp = null;
		}

		if (grp == null)
			restoreRinger();

		// A rule that acted keeps the service until the call ends.
		boolean delay = grp == null;
		// The queued MSG_DB keeps the service alive, so no idle check is needed.
		if (enblDB && (info != null || grp != null)) {
			onCallRecord(number, info, grp);
			delay = false;
		}

		if (enblInfo && info != null
				&& (grp == null || grp.getAction() != RuleGroup.ACTION_BLOCK)) {
			showOverlay(info);
			// Ringing shows for up to 60 s; off-hook or idle shortens it.
			scheduleDismiss(DELAY_LONG_MS);
			delay = false;
		}

		if (delay)
			scheduleIdle();
	}

	private void onCallRecord(String number, DisplayItem info, RuleGroup grp) {
		int del = MODE_SHOW;

		if (grp != null) {
			del = grp.getAction();
		}

		// Bound is now minus 2500 ms; the query runs 2000 ms later, so an entry written near the
		// call start still matches: at now 1000000 the bound is 997500.
		String compareValue = Long.toString(System.currentTimeMillis() - DELAY_SHORT_MS
				- 500);

		Message msg = Message.obtain(handler, MSG_DB, 0, del,
				new Object[] { number, info, compareValue });
		handler.sendMessageDelayed(msg, DELAY_SHORT_MS);
		// A new record drops any rewrite kept from before.
		toSave = null;
	}

	private void saveCallRecord(boolean flag) {
		if (toSave != null) {
			// Off-hook resends with arg1 0, giving a full retry round that may keep it again; idle
			// sets RETRY_FLAG so exhaustion drops it.
			toSave.arg1 = flag ? 0 : RETRY_FLAG;
			handler.sendMessageDelayed(toSave, DELAY_SHORT_MS);
			toSave = null;
		}
	}

	private void onCallEnd() {
		restoreRinger();
		// Delay 0 removes the overlay on the next loop turn.
		scheduleDismiss(0);
		saveCallRecord(false);
	}

	private void onCallDialing(String number) {
		boolean enblInfo = SettingsStore.outEnabled;
		boolean enblDB = SettingsStore.updateEnabled;

		DisplayItem[] items = null;
		if (enblInfo || enblDB)
			items = PhoneLocator.locate(this, number, 1);

		DisplayItem info;
		if (items != null && items.length > 0)
			info = items[0];
		else
			info = null;

		if (info != null) {
			if (enblDB)
				onCallRecord(number, info, null);

			if (enblInfo) {
				showOverlay(info);
				scheduleDismiss(DELAY_VIEW_MS);
			}
		} else
			scheduleIdle();
	}

	/**
	 * MSG_IDLE has no case in handleMessage; after 1000 ms it only runs the stop check, so a call
	 * with nothing pending lets the service stop.
	 */
	private void scheduleIdle() {
		handler.sendEmptyMessageDelayed(MSG_IDLE, DELAY_IDLE_MS);
	}

	@Override
	public final boolean handleMessage(Message msg) {

		switch (msg.what) {
		case MSG_DB:
			updateCallLog(msg);
			break;

		case MSG_HIDE:
			removeOverlay(null);
			break;
		}

		// A queued MSG_IDLE does not delay stopping.
		if (toSave == null && !handler.hasMessages(MSG_DB)
				&& !handler.hasMessages(MSG_HIDE))
			stopSelf();

		return true;
	}

	@Override
	public final IBinder onBind(Intent intent) {
		return null;
	}

	private Handler handler;
	private View overlayView;
	private Message toSave;

	private int resumeState;
	private int savedRingerMode;
	private long lastStateTime;

	@Override
	public final void onCreate() {
		SettingsStore.loadSettings(this);
		handler = new Handler(this);
		resumeState = STATE_IDLE;
		toSave = null;
		lastStateTime = 0;
		savedRingerMode = NONE;
	}

	/**
	 * Clears every message type, so nothing can reach handleMessage after the handler is dropped.
	 */
	@Override
	public final void onDestroy() {
		removeOverlay(null);
		restoreRinger();
		handler.removeMessages(MSG_DB);
		handler.removeMessages(MSG_HIDE);
		handler.removeMessages(MSG_IDLE);
		handler = null;
		toSave = null;
		resumeState = STATE_IDLE;
		lastStateTime = 0;
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		if (ACTION_CALL.equals(intent.getAction())) {
			int state = intent.getIntExtra(EXTRA_PHONE_STATE, STATE_IDLE);
			// A repeated broadcast for the current state, such as a second IDLE, does nothing.
			if (state != resumeState) {
				long now = SystemClock.elapsedRealtime();
				switch (state) {
				case STATE_IDLE:
					onCallEnd();
					break;

				case STATE_OUTGOING:
					onCallDialing(intent.getStringExtra(EXTRA_NUMBER));
					break;

				case STATE_RINGING:
					// Carries the mode saved by the receiver before Lollipop, NONE otherwise.
					savedRingerMode = intent.getIntExtra(EXTRA_ACTION, NONE);
					onCallIncoming(intent.getStringExtra(EXTRA_NUMBER));
					break;

				case STATE_OFFHOOK:
					onCallOffHook(now - lastStateTime);
					break;

				default:
					scheduleIdle();
					break;
				}

				resumeState = state;
				// Kept so onCallOffHook can measure time since the last change.
				lastStateTime = now;
			}
		} else
			scheduleIdle();

		// A killed service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	/**
	 * MSG_IDLE only triggers the stop check in handleMessage.
	 */
	private static final int MSG_HIDE = 2, MSG_DB = 1, MSG_IDLE = 0;

}

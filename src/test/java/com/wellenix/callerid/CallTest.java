/*
 * Exercises ReceiverMain and ServiceMain by sending the phone's broadcasts to the application,
 * then replaying the service starts that the receiver queued, since Robolectric records
 * startService calls rather than running them. A call log provider on an in-memory SQLite table, a
 * TelephonyManager whose line counts ended calls, and the real ring volume let each test see what
 * the service did: the overlay added to the window manager, the rewritten log row, the volume and
 * the ended calls. setUp installs these services and clears the cached settings before any helper
 * runs. setPrefs writes settings and rules as the app stores them.
 */
package com.wellenix.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Jobs 10 to 13: ReceiverMain and ServiceMain on the phone's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

	/** The call log: a table of numbers and dates. */
	public static class CallLogProvider extends ContentProvider {
		/**
		 * In-memory database created in onCreate; tests insert rows through it directly and read
		 * back the number column that the service rewrites.
		 */
		SQLiteDatabase db;
		/**
		 * Counts each query the app makes, so taggingRetriesThreeTimes can tell how many tagging
		 * attempts have run.
		 */
		int queries;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			queries++;
			return db.query("calls", columns, where, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			// Updates reach the real table, which is how a tag written by the service shows up in
			// logged().
			return db.update("calls", values, where, args);
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/**
	 * Stand-in for the phone's hidden call-ending interface, which Robolectric lacks: its
	 * getITelephony hands out a line whose endCall counts the calls ended.
	 */
	public static class CallEndingTelephony extends TelephonyManager {
		public static class Line {
			int ended;
			boolean refused;

			/**
			 * Setting refused makes endCall throw SecurityException without counting, which
			 * aRuleThatActsHoldsUntilTheCallEnds uses to make blocking fail.
			 */
			void endCall() {
				if (refused) {
					throw new SecurityException();
				}
				ended++;
			}
		}

		final Line line = new Line();

		CallEndingTelephony(Context context) {
			super(context);
		}

		Object getITelephony() {
			return line;
		}
	}

	/**
	 * A Shenzhen mobile, a Guangzhou mobile and a Shenzhen landline, as the location assertions
	 * below expect.
	 */
	private static final String MOBILE = "13812345678", OTHER = "13910001234", LAND = "075512345678";

	private Application app;
	private CallLogProvider log;
	private CallEndingTelephony phone;
	private AudioManager audio;
	private ServiceController<ServiceMain> service;
	private int startId;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The settings cache is static, so it is cleared to make the service read the preferences
		// that this test writes rather than those of an earlier test.
		SettingsStore.settingsLoaded = false;
		// Registered under the call log authority, so the app's call log queries and updates reach
		// this provider.
		log = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		// Installed on the base context, so getSystemService for telephony hands the app this
		// object.
		phone = new CallEndingTelephony(app);
		((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService(Context.TELEPHONY_SERVICE, phone);
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Ring volume 5 is the baseline: a mute shows as 0, and the restore after the call shows
		// as 5 again.
		audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
	}

	private void idle(long ms) {
		// Advances the main looper's clock and runs the posts delayed up to that time; the timeout
		// and retry tests rely on this.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the services that the receiver started, as the system would. */
	private void runStartedServices() {
		// idle(0) first delivers the broadcast, so the receiver's startService calls are recorded
		// before the loop drains them.
		idle(0);
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			// One controller is built on the first start and reused, so later starts reach the
			// same running service and service.get() sees all of them.
			if (service == null) {
				service = Robolectric.buildService(ServiceMain.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
	}

	private void phoneState(String state, String number) {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		runStartedServices();
	}

	private String dial(String number) {
		final String[] result = new String[1];
		// An ordered broadcast whose initial result data is the dialed number; the final receiver
		// runs after the app's receiver and captures the result data, so a rewritten number is
		// what dial returns.
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
				null, new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						result[0] = getResultData();
					}
				}, null, Activity.RESULT_OK, number, null);
		runStartedServices();
		return result[0];
	}

	private TextView overlay() {
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
		// The last view added is the newest overlay; an empty window list means none is shown.
		return views.isEmpty() ? null : (TextView) views.get(views.size() - 1);
	}

	private void setPrefs(String rules, String... pairs) {
		android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		for (int i = 0; i < pairs.length; i += 2) {
			editor.putString(pairs[i], pairs[i + 1]);
		}
		// Blocking is switched on only when rules are given; passing null turns it off.
		editor.putBoolean("pref_block_flag", rules != null).commit();
		if (rules != null) {
			RuleParser.initKeywords();
			SettingsStore.saveRules(app, RuleParser.parseRules(RuleParser.tokenize(rules)));
		}
		SettingsStore.saveSettings(app);
		// Saving fills the settings cache, so it is cleared again to make the service load what
		// was just written.
		SettingsStore.settingsLoaded = false;
	}

	private String logged(String number) {
		// Inserts a log row with the number and the current time, rings from that number and waits
		// 2 s for the first tagging attempt before reading back the newest row.
		ContentValues values = new ContentValues();
		values.put("number", number);
		values.put("date", System.currentTimeMillis());
		log.db.insert("calls", null, values);
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
		idle(2000);
		Cursor c = log.db.rawQuery("SELECT number FROM calls ORDER BY _id DESC LIMIT 1", null);
		c.moveToFirst();
		String tagged = c.getString(0);
		c.close();
		return tagged;
	}

	@Test
	public void outgoingCallsGetTheDialingPrefix() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_ip_key", true)
				.putString("pref_ip_num_key", "17951").commit();
		// With the prefix on, 17951 goes before mobile and landline numbers, but not before a
		// number that already has it, one starting with 00, or the five-digit 95555.
		assertEquals("1795113812345678", dial(MOBILE));
		assertEquals("17951075512345678", dial(LAND));
		assertEquals("1795113812345678", dial("1795113812345678"));
		assertEquals("0012125550100", dial("0012125550100"));
		assertEquals("95555", dial("95555"));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_ip_key", false).commit();
		assertEquals(MOBILE, dial(MOBILE));
	}

	@Test
	public void ringingShowsTheCallerUntilIdle() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_cid_update_key", false).commit();
		setPrefs(null, "pref_cid_color_key", "FF0000", "pref_cid_size_key", "150");
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, MOBILE);
		TextView shown = overlay();
		assertEquals("Guangdong Shenzhen", shown.getText().toString());
		assertEquals(0xFFFF0000, shown.getCurrentTextColor());
		// The colour preference FF0000 comes back as the opaque 0xFFFF0000, and size 150 gives a
		// text size of 30.
		assertEquals(30f, shown.getTextSize(), 0.01f);
		// The service keeps running while the phone rings and stops itself once the state returns
		// to idle.
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertNull(overlay());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void overlayHidesAfterTimeouts() {
		dial(MOBILE);
		assertEquals("Guangdong Shenzhen", overlay().getText().toString());
		// An outgoing call's overlay is still shown at 4900 ms and gone at 5000 ms.
		idle(4900);
		assertTrue(overlay() != null);
		idle(100);
		assertNull(overlay());
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "55555");
		assertNull(overlay());
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, LAND);
		// An incoming landline's overlay lasts 60 s: shown at 59000 ms, gone at 60000 ms.
		idle(59000);
		assertTrue(overlay() != null);
		idle(1000);
		assertNull(overlay());
	}

	/**
	 * Mutes the Shenzhen mobile, blocks the Guangzhou mobile and lets landlines through.
	 */
	private static final String RULES = "mute num = 13812345678\nblock num = 13910001234\nallow phone = land\n";

	@Test
	public void rulesMuteBlockOrAllow() {
		setPrefs(RULES);
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, MOBILE);
		// A mute rule sets the ring volume to 0 but still shows the caller; going off-hook
		// restores 5.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals("Guangdong Shenzhen", overlay().getText().toString());
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

		phoneState(TelephonyManager.EXTRA_STATE_RINGING, OTHER);
		// The block rule ends the call through the line and shows no overlay.
		assertEquals(1, phone.line.ended);
		assertNull(overlay());
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));

		phoneState(TelephonyManager.EXTRA_STATE_RINGING, LAND);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals("Guangdong Shenzhen", overlay().getText().toString());
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		// 110 matches no rule: the volume stays, the overlay shows its service name and no further
		// call is ended.
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "110");
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals("Police", overlay().getText().toString());
		assertEquals(1, phone.line.ended);
	}

	@Test
	public void aRuleThatActsHoldsUntilTheCallEnds() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_cid_in_key", false)
				.putBoolean("pref_cid_update_key", false).commit();
		setPrefs(RULES);
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, MOBILE);
		idle(1000);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
		// After a rule has acted, the service is still running a second into the ring, and it
		// restores the volume only at idle.
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));

		phone.line.refused = true;
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, OTHER);
		// When ending the call throws SecurityException, the blocked call is still silenced.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
	}

	@Test
	public void callLogRowsAreTagged() {
		setPrefs(RULES);
		// Tags wrap the location in plain brackets for an allowed call, in tildes for a muted one
		// and in double exclamation marks for a blocked one, followed by a space and the number.
		assertEquals("<Guangdong Shenzhen> 075512345678", logged(LAND));
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertEquals("<~Guangdong Shenzhen~> 13812345678", logged(MOBILE));
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertEquals("<!!Guangdong Guangzhou!!> 13910001234", logged(OTHER));
	}

	@Test
	public void taggingRetriesThreeTimes() {
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, MOBILE);
		idle(2000);
		// One query at 2 s, four by 8 s and none more by 18 s: a first attempt plus three retries.
		assertEquals(1, log.queries);
		idle(6000);
		assertEquals(4, log.queries);
		idle(10000);
		assertEquals(4, log.queries);
	}
}

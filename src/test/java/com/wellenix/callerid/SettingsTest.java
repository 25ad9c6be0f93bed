/*
 * Checks that ActivitySettings shows coloured colour choices, the version title and a position
 * field that refuses some edits, and that values saved there come back through SettingsStore. The
 * activity is built and set up with Robolectric, and its preferences are read back by key.
 * Preferences are written, the activity is paused, and SettingsStore's static fields are cleared
 * before loadSettings runs again, so each assertion sees freshly loaded values.
 */
package com.wellenix.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 9: ActivitySettings and the settings file that the service reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Reads the colour of the first ForegroundColorSpan in an entry; it fails with a cast or index
	 * error if the entry is plain text or has no such span.
	 */
	private static int colorOf(CharSequence entry) {
		Spanned s = (Spanned) entry;
		return s.getSpans(0, s.length(), ForegroundColorSpan.class)[0].getForegroundColor();
	}

	@Test
	public void showsAndSavesTheSettings() {
		ActivityController<ActivitySettings> controller = Robolectric.buildActivity(ActivitySettings.class).setup();
		ActivitySettings activity = controller.get();

		CharSequence[] colors = ((ListPreference) activity.findPreference("pref_cid_color_key")).getEntries();
		assertEquals(0xFFFFA500, colorOf(colors[0]));
		assertEquals(0xFFFF0000, colorOf(colors[1]));
		assertEquals("White", colors[5].toString());
		assertEquals(0xFFF8F8F8, colorOf(colors[5]));
		assertEquals(0xFF000000, colorOf(colors[6]));
		assertEquals("Caller ID v1.0", activity.findPreference("pref_ver_key").getTitle().toString());

		EditText position = ((EditTextPreference) activity.findPreference("pref_cid_position_key")).getEditText();
		position.setText("10");
		// Appending "5" would make "105", so the field keeps "10"; a whole "101" below leaves it
		// empty instead.
		position.append("5");
		assertEquals("10", position.getText().toString());
		position.setText("50");
		assertEquals("50", position.getText().toString());
		position.getText().replace(0, 2, "7");
		assertEquals("7", position.getText().toString());
		position.setText("101");
		assertEquals("", position.getText().toString());

		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_cid_in_key", false)
				.putBoolean("pref_cid_ext_key", true).putString("pref_cid_size_key", "150")
				.putString("pref_cid_color_key", "FF0000").putString("pref_cid_position_key", "30").commit();
		// The load below expects the values committed above to reach SettingsStore once the
		// activity is paused.
		controller.pause();

		// Clearing settingsLoaded and zeroing the fields keeps stale values from making the checks
		// pass.
		SettingsStore.settingsLoaded = false;
		SettingsStore.size = SettingsStore.color = SettingsStore.position = 0;
		SettingsStore.inEnabled = SettingsStore.extEnabled = false;
		SettingsStore.loadSettings(activity);
		assertFalse(SettingsStore.inEnabled);
		assertTrue(SettingsStore.outEnabled);
		assertTrue(SettingsStore.extEnabled);
		assertEquals(150, SettingsStore.size);
		// The colour string "FF0000" is read as hex, giving 0xFF0000 with no alpha byte.
		assertEquals(0xFF0000, SettingsStore.color);
		assertEquals(30, SettingsStore.position);
	}
}

/*
 * Builds the settings screen from R.xml.preference and adjusts three entries: each color choice is
 * shown in its own color, the position field is limited by NumberRangeFilter, and the version
 * entry is titled with the app name and installed version. Each pause of the activity calls
 * SettingsStore.saveSettings.
 */
package com.wellenix.callerid;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public final class ActivitySettings extends PreferenceActivity {

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preference);

		final PreferenceScreen ps = getPreferenceScreen();

		final ListPreference colorPref = (ListPreference) ps
				.findPreference("pref_cid_color_key");

		final CharSequence[] entries = colorPref.getEntries();
		final CharSequence[] val = colorPref.getEntryValues();

		for (int i = entries.length - 1; i >= 0; --i) {
			SpannableString ss = new SpannableString(entries[i]);
			// Each entry value is read as hex RGB and forced opaque, so "FF0000" becomes
			// 0xFFFF0000, and the label is drawn in that color.
			final int col = 0xFF000000 | Integer.parseInt(val[i].toString(), 16);
			// Opaque white is drawn as 0xFFF8F8F8 instead.
			ss.setSpan(new ForegroundColorSpan(col == Color.WHITE ? 0xFFF8F8F8 : col), 0,
					ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			entries[i] = ss;
		}

		EditTextPreference posPref = (EditTextPreference) ps
				.findPreference("pref_cid_position_key");
		// setFilters replaces the edit text's whole filter array, so NumberRangeFilter becomes its
		// only input filter.
		posPref.getEditText().setFilters(
				new InputFilter[] { new NumberRangeFilter() });

		final Preference verPref = ps.findPreference("pref_ver_key");
		verPref.setTitle(String.format("%s v%s", getString(R.string.app_name),
				getAppVersion()));
		verPref.setSummary("by jdev <jdev@mail.example>");

	}

	/**
	 * Keeps the preset value if the package lookup throws; a null versionName is returned as is,
	 * and String.format then prints "null".
	 */
	private String getAppVersion() {
		String ver = "1.0";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
			ver = info.versionName;
		} catch (Exception e) {
		}

		return ver;
	}

	@Override
	protected final void onPause() {
		super.onPause();

		SettingsStore.saveSettings(this);
	}
}

/*
 * Keeps the app's settings in static fields, filled from the default SharedPreferences and
 * mirrored in a small binary file in the app's private files directory, with the rule groups in a
 * separate binary file. saveSettings reads and range-checks the preferences, updates the fields
 * and writes them out; loadSettings reads that file back once per process and loads the rules only
 * when blocking is on. The two must keep the same field order. The file helpers show a toast on
 * I/O errors and return null or false instead of throwing.
 */
package com.wellenix.callerid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

final class SettingsStore {

	private static final boolean DEBUG_LOG = false;

	private static final boolean SHOW_CALLER_ID = true;
	private static final boolean RECORD_CALLS = true;
	private static final boolean SHOW_NOTIFICATION = true;
	private static final boolean AUTO_START = false;

	/**
	 * Defaults applied when a preference is missing or out of range, and by resetSettings.
	 */
	private static final int DEFAULT_SIZE = 100;
	private static final int DEFAULT_COLOR = 0xFFA500;
	private static final int DEFAULT_POSITION = 50;

	static final String SETTINGS_FILE = "/settings.dat";
	static final String RULES_FILE = "/rules.dat";
	static final String CALLERID_RULES_FILE = "/callerid_rules.txt";

	static final String PREF_CID_IN = "pref_cid_in_key";
	static final String PREF_CID_OUT = "pref_cid_out_key";
	static final String PREF_CID_UPDATE = "pref_cid_update_key";

	static final String PREF_CID_EXT = "pref_cid_ext_key";

	static final String PREF_CID_SIZE = "pref_cid_size_key";
	static final String PREF_CID_COLOR = "pref_cid_color_key";
	static final String PREF_CID_POSITION = "pref_cid_position_key";

	static final String PREF_BLOCK_INIT = "pref_block_init";
	static final String PREF_BLOCK_FLAG = "pref_block_flag";
	static final String PREF_BLOCK_RULE = "pref_block_rule";

	static final String PREF_IP = "pref_ip_key";

	static final String PREF_IP_NUM = "pref_ip_num_key";
	static final String PREF_VER = "pref_ver_key";

	/**
	 * Set only after a full successful read, so a missing or broken file leaves it false and the
	 * next loadSettings call tries again.
	 */
	static boolean settingsLoaded;

	static boolean inEnabled;
	static boolean outEnabled;
	static boolean updateEnabled;
	static boolean extEnabled;
	static boolean blockEnabled;

	static int size;
	static int color;
	static int position;

	/**
	 * Cached rule groups; null when blocking is off or no rules file could be read.
	 */
	static RuleGroup[] rules;

	/**
	 * Parses the stored value as hex RGB: "FF0000" gives 0xFF0000, while a missing, non-hex,
	 * negative or larger value such as "1000000" falls back to DEFAULT_COLOR.
	 */
	static int readColor(SharedPreferences pref, String kc) {
		int color = DEFAULT_COLOR;
		try {
			final int c = Integer.parseInt(pref.getString(kc, ""), 16);
			if (c >= 0 && c <= 0xFFFFFF)
				color = c;
		} catch (Exception e) {
		}
		return color;
	}

	/**
	 * Accepts 0 to bound inclusive; a missing preference reads as "", fails to parse and yields
	 * defVal.
	 */
	static int readBoundedInt(SharedPreferences pref, String k, int bound, int defVal) {
		int val = defVal;
		try {
			final int v = Integer.parseInt(pref.getString(k, ""));
			if (v >= 0 && v <= bound)
				val = v;
		} catch (Exception e) {
		}
		return val;
	}

	static String getRulesFilePath() {
		return Environment.getExternalStorageDirectory() + CALLERID_RULES_FILE;
	}

	static String getIpNumberPrefix(Context context) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns "" whenever the IP prefix preference is off, even if a prefix is stored.
		return pref.getBoolean(PREF_IP, false) ? pref.getString(PREF_IP_NUM, "") : "";
	}

	static String readRawResource(Context context, int resId) {
		String data = null;
		try {
			data = readStream(context.getResources().openRawResource(resId));
		} catch (Throwable e) {
			showIoError(context, "");
		}
		return data;
	}

	static String getPrefString(Context context, String key, String defVal) {
		return getPreferences(context).getString(key, defVal);
	}

	/**
	 * Rejoins lines with '\n', so \r\n endings become \n and a last line without a newline gains
	 * one; the reader uses the platform default charset and is closed here.
	 */
	static String readStream(InputStream in) throws IOException {
		final StringBuilder sb = new StringBuilder();
		BufferedReader r = null;
		try {
			r = new BufferedReader(new InputStreamReader(in));
			for (;;) {
				final String l = r.readLine();
				if (l == null)
					break;
				sb.append(l).append('\n');
			}
		} finally {
			if (r != null)
				try {
					r.close();
				} catch (Throwable e) {
				}
		}
		return sb.toString();
	}

	static void putPrefBoolean(Context context, String key, boolean val) {
		getPreferences(context).edit().putBoolean(key, val).commit();
	}

	static boolean getPrefBoolean(Context context, String key) {
		return getPreferences(context).getBoolean(key, false);
	}

	/**
	 * Updates the cached rules only after the write and flush succeed; any failure returns false
	 * and leaves the cache as it was.
	 */
	static boolean saveRules(Context context, RuleGroup... rules) {
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new FileOutputStream(
					context.getFilesDir() + RULES_FILE));

			RuleGroup.writeAll(out, rules);
			out.flush();
			SettingsStore.rules = rules;
		} catch (Throwable e) {
			return false;
		} finally {
			try {
				out.close();
			} catch (Throwable e) {
			}
		}
		return true;
	}

	static boolean readPrefBoolean(SharedPreferences pref, String k, boolean defVal) {
		return pref.getBoolean(k, defVal);
	}

	static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	static String readFile(Context context, String path) {
		String data = null;
		try {
			data = readStream(new FileInputStream(path));
		} catch (Throwable e) {
			showIoError(context, path);
		}
		return data;
	}

	private static void resetSettings() {
		blockEnabled = false;
		inEnabled = true;
		outEnabled = true;
		updateEnabled = true;
		extEnabled = false;
		size = DEFAULT_SIZE;
		color = DEFAULT_COLOR;
		position = DEFAULT_POSITION;
		rules = null;
	}

	static void putPrefString(Context context, String key, String val) {
		getPreferences(context).edit().putString(key, val).commit();
	}

	private static void showIoError(Context context, String file) {
		final String msg = String.format(context.getString(R.string.hint_io_error), file);
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * On any failure a toast is shown, the path is deleted and false is returned.
	 */
	static boolean writeFile(Context context, String path, String data) {
		PrintStream out = null;
		try {
			out = new PrintStream(new File(path));
			out.print(data);
			out.flush();
			// A print stream keeps its write errors to itself until asked.
			if (out.checkError())
				throw new IOException(path);
		} catch (Exception e) {
			showIoError(context, path);
			try {
				new File(path).delete();
			} catch (Throwable ex) {
			}
			return false;
		} finally {
			try {
				out.close();
			} catch (Throwable e) {
			}
		}
		return true;
	}

	/**
	 * Returns null when the file is missing or RuleGroup.readAll fails.
	 */
	static RuleGroup[] loadRules(Context context) {
		RuleGroup[] rules = null;

		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(
					context.getFilesDir() + RULES_FILE));

			rules = RuleGroup.readAll(in);
		} catch (Throwable e) {
		} finally {
			try {
				in.close();
			} catch (Throwable e) {
			}
		}
		return rules;
	}

	static void saveSettings(Context context) {
		final SharedPreferences pref = getPreferences(context);
		// Defaults here match resetSettings; size and position are also range-checked, so a size
		// above 999 or a position above 100 reverts to the default.
		blockEnabled = readPrefBoolean(pref, PREF_BLOCK_FLAG, false);
		inEnabled = readPrefBoolean(pref, PREF_CID_IN, true);
		outEnabled = readPrefBoolean(pref, PREF_CID_OUT, true);
		updateEnabled = readPrefBoolean(pref, PREF_CID_UPDATE, true);
		extEnabled = readPrefBoolean(pref, PREF_CID_EXT, false);

		size = readBoundedInt(pref, PREF_CID_SIZE, 999, DEFAULT_SIZE);
		color = readColor(pref, PREF_CID_COLOR);
		position = readBoundedInt(pref, PREF_CID_POSITION, 100, DEFAULT_POSITION);

		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new FileOutputStream(
					context.getFilesDir() + SETTINGS_FILE));
			// Field order here is the file format and must match loadSettings; extEnabled comes
			// last.
			out.writeBoolean(blockEnabled);
			out.writeBoolean(inEnabled);
			out.writeBoolean(outEnabled);
			out.writeBoolean(updateEnabled);
			out.writeInt(size);
			out.writeInt(color);
			out.writeInt(position);
			out.writeBoolean(extEnabled);
			out.flush();
		} catch (Throwable e) {
			Toast.makeText(context, R.string.hint_settings_save, Toast.LENGTH_LONG).show();
		} finally {
			try {
				out.close();
			} catch (Throwable e) {
			}
		}
	}

	static void loadSettings(Context context) {
		if (!settingsLoaded) {
			DataInputStream in = null;
			try {
				in = new DataInputStream(new FileInputStream(
						context.getFilesDir() + SETTINGS_FILE));
				// Reads in the order saveSettings writes.
				blockEnabled = in.readBoolean();
				inEnabled = in.readBoolean();
				outEnabled = in.readBoolean();
				updateEnabled = in.readBoolean();
				size = in.readInt();
				color = in.readInt();
				position = in.readInt();
				// read() returns -1 at end of file, so a file without the final flag gives false
				// instead of an exception.
				extEnabled = in.read() > 0;
				// Rules are read from disk only when blocking is on.
				rules = blockEnabled ? loadRules(context) : null;
				settingsLoaded = true;
			} catch (FileNotFoundException e) {
				resetSettings();
			} catch (Throwable ex) {
				resetSettings();
				Toast.makeText(context, R.string.hint_settings_load, Toast.LENGTH_LONG).show();
			} finally {
				try {
					in.close();
				} catch (Throwable e) {
				}
			}
		}
	}
}

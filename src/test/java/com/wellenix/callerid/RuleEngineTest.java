/*
 * Parses rule text with RuleParser, locates the number with PhoneLocator and asks RuleGroup.match
 * which group applies, covering fields, operators, action order, missing values and parse errors.
 * The Contacts provider answers queries on the phone_lookup, data and groups tables: lookup by
 * number gives a key and display name, the data table gives a group id for a key, and the groups
 * table gives a title for an id. setUp sets up the parser keywords before any tokenize and
 * registers that provider.
 */
package com.wellenix.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rule engine that jobs 4, 7 and 12 rest on: RuleParser, RuleGroup and CallRule. */
@RunWith(RobolectricTestRunner.class)
public class RuleEngineTest {

	/** A contacts provider with two contacts, Ann (Family) and Bob (Work), on one number. */
	public static class Contacts extends ContentProvider {
		static final String[][] PEOPLE = { { "13812345678", "ann", "Ann", "1" }, { "13812345678", "bob", "Bob", "2" } };
		static final String[][] GROUPS = { { "1", "Family" }, { "2", "Work" } };

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(columns);
			String table = uri.getPathSegments().get(0);
			for (String[] p : PEOPLE) {
				// For phone_lookup the number is the last path segment and each match adds its key
				// and name; for data the first selection argument is a lookup key and yields that
				// contact's group id.
				if (table.equals("phone_lookup") && p[0].equals(uri.getLastPathSegment())) {
					c.addRow(new Object[] { p[1], p[2] });
				} else if (table.equals("data") && p[1].equals(args[0])) {
					c.addRow(new Object[] { p[3] });
				}
			}
			for (String[] g : GROUPS) {
				// Group rows take their id from the first selection argument and yield its title.
				if (table.equals("groups") && g[0].equals(args[0])) {
					c.addRow(new Object[] { g[1] });
				}
			}
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		RuleParser.initKeywords();
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	/** The line of the group that the number matches, or -1. */
	private int match(String rules, String number) {
		// Only the first located item is matched, or null when the number has no location; the
		// result is the matched group's line, counted from 0.
		RuleGroup[] groups = RuleParser.parseRules(RuleParser.tokenize(rules));
		DisplayItem[] items = PhoneLocator.locate(context, number, 1);
		RuleGroup group = RuleGroup.match(context, items == null ? null : items[0], number, groups);
		return group == null ? -1 : group.getLine();
	}

	private boolean hits(String condition, String number) {
		return match("block " + condition, number) == 0;
	}

	private static final String MOBILE = "13812345678", OTHER = "13910001234", LAND = "075512345678";

	@Test
	public void operatorsOnFields() {
		boolean[] expected = { true, false, true, false, true, false, true, true, false, false, true, true, true, true,
				false, true, true, true };
		// zone compares as a number (755 < 756), ~ takes a regular expression, and group holds
		// every group of the number's contacts, each one followed by a comma.
		String[] conditions = { "num = 13812345678", "num != 13812345678", "city ~ Shen", "city !~ Shen",
				"city !~ Beijing", "city = Beijing", "city = Shenzhen", "zone < 756", "zone > 755", "zone >= 756",
				"zone <= 755", "code = 440300", "country = 86", "num ~ ^138", "country != 86", "name = Ann",
				"group ~ \"^Work,Family,$\"", "name !~ Carl" };
		for (int i = 0; i < conditions.length; i++) {
			assertEquals(conditions[i], expected[i], hits(conditions[i], MOBILE));
		}
		assertEquals(false, hits("name = Ann", OTHER));
		assertEquals(true, hits("country = 44", "+442079460000"));
		// With and, both conditions must hold.
		assertEquals(true, hits("zone = 755 and code = 440300", LAND));
	}

	@Test
	public void callerAndPhoneKinds() {
		assertEquals(true, hits("caller = contact", MOBILE));
		assertEquals(false, hits("caller = contact", OTHER));
		assertEquals(true, hits("caller != unknown", MOBILE));
		assertEquals(true, hits("caller = unknown", OTHER));
		assertEquals(false, hits("caller != contact", MOBILE));
		assertEquals(true, hits("phone = mobile", OTHER));
		assertEquals(false, hits("phone = mobile", LAND));
		assertEquals(true, hits("phone = land", LAND));
		assertEquals(true, hits("phone != land", MOBILE));
		assertEquals(true, hits("phone = mobile", "110"));
		assertEquals(false, hits("phone = mobile", "120"));
	}

	@Test
	public void hourAndWeekday() {
		assertEquals(true, hits("hour >= 0 and hour <= 23 and weekday >= 1 and weekday <= 7", MOBILE));
		assertEquals(false, hits("hour > 23", MOBILE));
		assertEquals(false, hits("weekday < 1", MOBILE));
	}

	@Test
	public void allowGoesBeforeBlockBeforeMuteThenLineOrder() {
		assertEquals(2, match("mute num = 13812345678\nblock num = 13812345678\nallow num = 13812345678\n", MOBILE));
		assertEquals(1, match("mute num = 13812345678\nblock num = 13812345678\n", MOBILE));
		assertEquals(1, match("block city = Beijing\nblock num = 13812345678\nblock phone = mobile", MOBILE));
		assertEquals(2, match("allow num = 1\nmute caller = unknown\nmute phone = mobile", MOBILE));
	}

	@Test
	public void aFieldWithNoValueFailsItsGroup() {
		// 55555 has no location, so city has no value and even . fails, while num two lines below
		// always has one.
		assertEquals(-1, match("block city ~ .", "55555"));
		// A 130 number has no location, so zone fails and takes the whole and-group down with it.
		assertEquals(-1, match("block zone = 755 and num = 13812345678", MOBILE.replace("138", "130")));
		assertEquals(0, match("block num ~ 555", "55555"));
		assertEquals(-1, match("block name ~ .", OTHER));
		assertEquals(-1, match("block group ~ .", OTHER));
		assertEquals(-1, match("block num = 13812345678", ""));
	}

	@Test
	public void badLinesGiveNoRules() {
		// Each line fails: no condition, a value the field does not take, an operator hour does
		// not take, a non-number for hour, a dangling and, an invalid pattern, an unclosed quote,
		// a stray backslash, and an unknown word.
		for (String line : new String[] { "block", "allow caller = mobile", "block phone = contact", "block hour ~ 5",
				"block hour > x", "block num = 1 and", "block city ~ \"(\"", "block num = \"1", "block \\x", "hello" }) {
			assertNull(line, RuleParser.parseRules(RuleParser.tokenize(line)));
		}
	}
}

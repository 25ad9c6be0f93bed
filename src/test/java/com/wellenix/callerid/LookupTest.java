/*
 * Drives ActivityQuery by typing into its input field and reading the rows of its output list, and
 * calls PhoneLocator.locate directly to see the prefix that each result was matched on. type()
 * waits 200 ms after setting the text because the lookup runs only once typing pauses;
 * waitsForTypingToStop pins that delay down. Long pressing a laid-out row opens an item dialog
 * whose first entry depends on the row: it copies an ordinary result and dials a service number.
 */
package com.wellenix.callerid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.ClipboardManager;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 2: the number typed into ActivityQuery, its rows and their context menus. */
@RunWith(RobolectricTestRunner.class)
public class LookupTest {

	private ActivityQuery activity;
	private ListView list;

	@Before
	public void open() {
		activity = Robolectric.buildActivity(ActivityQuery.class).setup().get();
		list = (ListView) activity.findViewById(R.id.output);
	}

	private String[] type(String number) {
		((TextView) activity.findViewById(R.id.input)).setText(number);
		// 200 ms after the last edit is long enough for the delayed lookup to have filled the
		// list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		String[] rows = new String[list.getCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
		}
		return rows;
	}

	@Test
	public void listsTheLocationOfEachKindOfNumber() {
		assertArrayEquals(new String[] { "Guangdong Province Shenzhen City\nChina Mobile GSM" }, type("138 1234 5678"));
		assertArrayEquals(new String[] { "Guangdong Province Shenzhen City\nChina Telecom Fixed line" },
				type("0755-12345678"));
		assertArrayEquals(new String[] { "Europe United Kingdom\nCode 44 IDD 00 NDD 0 Digits 10" },
				type("+442079460000"));
		assertArrayEquals(new String[] { "North America United States\nCode 1 IDD 011 NDD 1 Digits 10",
				"North America Canada\nCode 1 IDD 011 NDD 1 Digits 10" }, type("0012125550100"));
		// A leading +86 is dropped, so the rows equal those of the bare mobile number.
		assertArrayEquals(type("13812345678"), type("+8613812345678"));
		assertArrayEquals(new String[] { "Beijing Municipality\nChina Telecom Fixed line" }, type("008601012345678"));
		assertArrayEquals(new String[] { "China Merchants Bank\nBank" }, type("95555"));
		assertArrayEquals(new String[] { "Emergency Police\nFree call" }, type("110"));
	}

	@Test
	public void listsNothingForTooShortOrUnknownNumbers() {
		assertEquals(0, type("").length);
		assertEquals(0, type("1").length);
		// Numbers with no entry list nothing, just as the empty and one-digit inputs do.
		assertEquals(0, type("55555").length);
		assertEquals(0, type("0999123456").length);
		assertEquals(0, type("13012345678").length);
	}

	@Test
	public void waitsForTypingToStop() {
		((TextView) activity.findViewById(R.id.input)).setText("110");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertEquals(0, list.getCount());
		((TextView) activity.findViewById(R.id.input)).setText("1101");
		// The edit to 1101 restarts the wait: 150 ms later nothing is listed, yet 50 ms more, 200
		// ms after that edit, gives one row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertEquals(0, list.getCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertEquals(1, list.getCount());
	}

	private static String[] locate(String number, int limit) {
		DisplayItem[] items = PhoneLocator.locate(RuntimeEnvironment.getApplication(), number, limit);
		// A null result counts as no rows; each row is the short display text followed by the
		// matched prefix in brackets.
		String[] rows = new String[items == null ? 0 : items.length];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = items[i].toDisplayText(true) + " (" + items[i].prefix + ")";
		}
		return rows;
	}

	@Test
	public void locatorReadsShortFormsPrefixesAndRanges() {
		assertArrayEquals(new String[] { "Guangdong Shenzhen\nCMCC GSM (13812345678)" }, locate("13812345678", 1));
		assertArrayEquals(new String[] { "Guangdong Province Shenzhen City\nChina Telecom Fixed line (12345678)" },
				locate("075512345678", 2));
		assertArrayEquals(new String[] { "Hong Kong (12345678)" }, locate("+85212345678", 1));
		// a dialing prefix of rank 1 is stripped, and stands alone when the rest is unknown
		assertArrayEquals(new String[] { "Guangdong Province Guangzhou City\nChina Mobile GSM (13910001234)" },
				locate("1795113910001234", 0));
		assertArrayEquals(new String[] { "China Mobile IP\nIP dialing (17951)" }, locate("1795113012345678", 0));
		// the range table takes a landline's local number over, and refines section 1380013
		assertArrayEquals(new String[] { "China Merchants Bank\nBank (95555)" }, locate("02195555", 0));
		// The label still names the landline's city, while the display text shows the bank from
		// the range table.
		assertEquals("Shanghai Municipality",
				PhoneLocator.locate(RuntimeEnvironment.getApplication(), "02195555", 0)[0].getLabel());
		assertArrayEquals(new String[] { "China Mobile test line\nCarrier (13800138000)" }, locate("13800138000", 0));
	}

	private AlertDialog longPress(int position) {
		// Idling lets the list lay out child views, so getChildAt returns the row to long press.
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(position).performLongClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void copiesARow() {
		type("13812345678");
		AlertDialog menu = longPress(0);
		shadowOf(menu).clickOnItem(0);
		ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copy puts the number on the line above the row's two lines.
		assertEquals("13812345678\nGuangdong Province Shenzhen City\nChina Mobile GSM", cm.getText().toString());
		assertEquals(activity.getString(R.string.hint_copy), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dialsAServiceRow() {
		type("10086");
		shadowOf(longPress(0)).clickOnItem(0);
		Intent dial = shadowOf(activity).getNextStartedActivity();
		// On a service row the first menu entry dials instead, starting ACTION_DIAL with a tel:
		// URI.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());
	}
}

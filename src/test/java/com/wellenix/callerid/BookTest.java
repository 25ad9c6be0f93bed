/*
 * Drives ActivityBook under Robolectric as a user would: rows() reads the labels of the list that
 * the content ViewSwitcher currently shows, and tap() clicks a row and reads the level it leads
 * to. Back presses walk up the levels until the activity finishes at the top. The options menu
 * toggles a filter box that narrows the shown rows. SwitcherShadow is installed through @Config
 * because the switcher swaps between two lists and every read goes through getCurrentView.
 */
package com.wellenix.callerid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewAnimator;

/** Job 3: browsing the number book in ActivityBook. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookTest.SwitcherShadow.class)
public class BookTest {

	/**
	 * Robolectric's ViewAnimator shadow keeps the shown child apart from the field that
	 * ViewSwitcher.getNextView reads; this makes getNextView read the same child as the shadow.
	 */
	@Implements(ViewSwitcher.class)
	public static class SwitcherShadow extends ShadowViewAnimator {
		@RealObject
		private ViewSwitcher real;

		@Implementation
		protected View getNextView() {
			// With two children, the next view is whichever one is not displayed: shown child 0
			// gives child 1, and any other index gives child 0.
			return real.getChildAt(real.getDisplayedChild() == 0 ? 1 : 0);
		}
	}

	private ActivityBook activity;

	@Before
	public void open() {
		activity = Robolectric.buildActivity(ActivityBook.class).setup().get();
	}

	private ListView current() {
		// Looked up afresh on each call, since a tap or back press may change which of the
		// switcher's children is shown.
		return (ListView) ((ViewSwitcher) activity.findViewById(R.id.content)).getCurrentView();
	}

	private String[] rows() {
		// Runs queued main-thread work first, so a list change posted by the last tap or back
		// press is in place before counting.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = current();
		String[] rows = new String[list.getCount()];
		for (int i = 0; i < rows.length; i++) {
			// Each row is built anew through the adapter with no recycled view and read as one
			// TextView, so two-line entries come back joined by a newline.
			rows[i] = ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
		}
		return rows;
	}

	private String[] tap(int position) {
		shadowOf(current()).performItemClick(position);
		return rows();
	}

	private static final String[] TOP = { "Country codes", "Regions", "Service numbers", "Short numbers" };

	@Test
	public void drillsDownAndBackUp() {
		assertArrayEquals(TOP, rows());
		assertArrayEquals(new String[] { "North America", "Europe", "Asia" }, tap(0));
		assertArrayEquals(new String[] { "United States 1\nIDD 011 NDD 1 Digits 10", "Canada 1\nIDD 011 NDD 1 Digits 10" },
				tap(0));
		activity.onBackPressed();
		assertArrayEquals(new String[] { "North America", "Europe", "Asia" }, rows());
		activity.onBackPressed();
		assertArrayEquals(TOP, rows());
		assertArrayEquals(new String[] { "Beijing Municipality 10\nDivision 110000  Zip 100000",
				"Shanghai Municipality 21\nDivision 310000  Zip 200000", "Guangdong Province\nDivision 440000" }, tap(1));
		assertArrayEquals(new String[] { "Guangzhou City 20\nDivision 440100  Zip 510000",
				"Shenzhen City 755\nDivision 440300  Zip 518000" }, tap(2));
		// a city has no children: the level stays
		assertEquals(2, tap(1).length);
		// Two back presses return from the cities through the regions to the top, so tap(2) opens
		// Service numbers, and its third row, Banks, opens the bank list.
		activity.onBackPressed();
		activity.onBackPressed();
		assertArrayEquals(new String[] { "Dialing prefixes", "Carriers", "Banks" }, tap(2));
		assertArrayEquals(new String[] { "China Merchants Bank 95555", "Industrial and Commercial Bank 95588" }, tap(2));
		activity.onBackPressed();
		activity.onBackPressed();
		assertArrayEquals(new String[] { "Emergency", "Service" }, tap(3));
		assertArrayEquals(new String[] { "Emergency Police\nFree call", "Emergency Fire\nFree call",
				"Emergency Ambulance\nFree call" }, tap(0));
		activity.onBackPressed();
		activity.onBackPressed();
		// From the emergency list, two back presses reach the top level, which still keeps the
		// activity open; only the next back press finishes it.
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void topLevelRowsHaveNoMenu() {
		rows();
		// rows() is called here only for its looper idle, which lets the list lay out child views
		// for getChildAt to return.
		current().getChildAt(0).performLongClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private String[] filtered(int count) throws InterruptedException {
		// Filtered rows may need more than one idle to arrive, so this polls up to 100 times with
		// 10 ms sleeps, about one second, until the count matches; on a timeout rows() returns
		// whatever is shown and the array assertion fails.
		for (int i = 0; i < 100 && current().getCount() != count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return rows();
	}

	@Test
	public void filterBoxFiltersTheRows() throws InterruptedException {
		EditText filter = (EditText) activity.findViewById(R.id.filter);
		assertEquals(View.GONE, filter.getVisibility());
		tap(0);
		shadowOf(activity).clickMenuItem(R.id.action_filter);
		assertEquals(View.VISIBLE, filter.getVisibility());
		filter.setText("Eu");
		assertArrayEquals(new String[] { "Europe" }, filtered(1));
		// America matches North America, so a filter term is not matched only against the start of
		// a row.
		filter.setText("America");
		assertArrayEquals(new String[] { "North America" }, filtered(1));
		shadowOf(activity).clickMenuItem(R.id.action_filter);
		assertEquals(View.GONE, filter.getVisibility());
		// Hiding the box brings back all three continents of the level that tap(0) opened.
		assertEquals(3, filtered(3).length);
	}
}

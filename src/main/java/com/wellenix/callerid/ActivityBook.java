/*
 * Shows a list of caller entries that the user drills into level by level. Tapping an entry asks
 * PhoneLocator for its children and shows them on the other page of a two-page ViewSwitcher, while
 * the adapter being left is pushed onto a history stack. Back, whether from the activity or from a
 * key event on the switcher, pops that stack and swaps the stored adapter back in. Once the stack
 * is empty, back falls through to normal handling. The filter box, context menus and filter toggle
 * all act on whichever list is current, through currentAdapter().
 */
package com.wellenix.callerid;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import java.util.ArrayDeque;
import java.util.Arrays;

public final class ActivityBook extends Activity implements TextWatcher, View.OnKeyListener,
		AdapterView.OnItemClickListener {

	private EditText filterInput;
	private ViewSwitcher switcher;
	/**
	 * Adapters of earlier levels, most recent first; it is empty at the top level, which is how
	 * back knows to leave the activity.
	 */
	private ArrayDeque<CallerAdapter> history;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book);

		DisplayItem.loadLabels(this);

		history = new ArrayDeque<CallerAdapter>();

		switcher = (ViewSwitcher) findViewById(R.id.content);
		switcher.setOnKeyListener(this);

		// The two pages take turns being current and next, so both need the same context menu and
		// click wiring.
		ListView resultList0 = (ListView) switcher.getChildAt(0);
		ListView resultList1 = (ListView) switcher.getChildAt(1);

		registerForContextMenu(resultList0);
		registerForContextMenu(resultList1);

		resultList0.setOnItemClickListener(this);
		resultList1.setOnItemClickListener(this);

		// A null parent asks for the top level; only the first page gets an adapter here, and the
		// second gets one on each push or pop.
		DisplayItem[] items = PhoneLocator.lookupItems(this, null);
		CallerAdapter adapter = new CallerAdapter(items);
		resultList0.setAdapter(adapter);

		filterInput = (EditText) findViewById(R.id.filter);
		filterInput.addTextChangedListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_book, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean rc = true;

		switch (item.getItemId()) {

		case R.id.action_filter:
			setFilterVisible(filterInput.getVisibility() == View.GONE);

			break;

		default:
			rc = super.onOptionsItemSelected(item);
			break;
		}

		return rc;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, view, menuInfo);

		CallerAdapter adapter = currentAdapter();
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;

		int menuId = adapter.getMenuId(acmi.position);
		if (menuId != 0) {
			getMenuInflater().inflate(menuId, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		try {
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			CallerAdapter adapter = currentAdapter();
			adapter.handleMenuAction(this, item.getItemId(), acmi.position);
		} catch (Throwable t) {
		}

		return true;
	}

	@Override
	public void onBackPressed() {

		if (!popHistory()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		
		Adapter adapter = parent.getAdapter();
		DisplayItem item = (DisplayItem) adapter.getItem(pos);

		DisplayItem[] items = PhoneLocator.lookupItems(this, item);
		// A null or empty result means the entry has no children, so the view stays where it is.
		if (items != null && items.length > 0) {

			// Only the first item decides the order. Range results sort with
			// CallerComparator(true), and results whose first item has a count of 5 sort with
			// CallerComparator(false). Anything else keeps the order lookupItems returned.
			if (items[0].kind == DisplayItem.KIND_RANGE) {
				Arrays.sort(items, new CallerComparator(true));
			} else if (items[0].getCount() == 5) {
				Arrays.sort(items, new CallerComparator(false));
			}

			CallerAdapter resultAdapter = new CallerAdapter(items);
			pushAdapter(resultAdapter);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Back is acted on at key release; it is consumed only when a level was popped, and
		// otherwise false lets it pass on.
		return (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) ? popHistory() : false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {

		CallerAdapter adapter = currentAdapter();

		adapter.applyFilter(s);
	}

	private void pushAdapter(CallerAdapter resultAdapter) {

		// The adapter being left must be saved before showNext, because afterwards the current
		// view is the new one.
		history.addFirst(currentAdapter());

		filterInput.setVisibility(View.GONE);

		ListView nextView = (ListView) switcher.getNextView();
		nextView.setAdapter(resultAdapter);

		switcher.showNext();
	}

	private boolean popHistory() {

		boolean popped = false;

		CallerAdapter source = history.pollFirst();

		if (source != null) {

			// The filter box reappears only if the restored adapter was filtered when it was left,
			// so the box matches the list it filters.
			filterInput.setVisibility(source.isFiltered() ? View.VISIBLE : View.GONE);

			ListView nextView = (ListView) switcher.getNextView();
			nextView.setAdapter(source);
			switcher.showNext();

			popped = true;
		}

		return popped;
	}

	private CallerAdapter currentAdapter() {
		return (CallerAdapter) ((ListView) switcher.getCurrentView()).getAdapter();
	}

	private void setFilterVisible(boolean visible) {
		// Hiding passes null to applyFilter to clear filtering; showing reapplies whatever text is
		// already in the box.
		CharSequence s = null;

		if (visible) {
			filterInput.setVisibility(View.VISIBLE);
			s = filterInput.getText();
		} else {
			filterInput.setVisibility(View.GONE);
		}

		currentAdapter().applyFilter(s);
	}
}

/*
 * Looks up a number as the user types it. Each text change cancels any pending query message and
 * posts a new one 200 ms later, so only the text left after a pause is looked up. The handler is
 * built in onCreate and runs the lookup through PhoneLocator.locate, then hands the items to the
 * single result adapter. That adapter also supplies each row's context menu and actions. The
 * options menu opens the rule editor, the number book and settings.
 */
package com.wellenix.callerid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class ActivityQuery extends Activity implements Handler.Callback, TextWatcher, TextView.OnEditorActionListener {

	/**
	 * The only message kind, used both to post and to cancel pending lookups.
	 */
	private static final int MSG_QUERY = 1;

	private Handler handler;
	private CallerAdapter resultAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query);

		handler = new Handler(this);

		DisplayItem.loadLabels(this);

		resultAdapter = new CallerAdapter(null);

		ListView resultList = (ListView) findViewById(R.id.output);
		registerForContextMenu(resultList);
		resultList.setAdapter(resultAdapter);

		TextView numberInput = (TextView) findViewById(R.id.input);
		numberInput.setOnEditorActionListener(this);
		numberInput.addTextChangedListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean rc = true;

		switch (item.getItemId()) {

		case R.id.action_rule_edit:
			startActivity(new Intent(this, ActivityRule.class));
			break;

		case R.id.action_viewbook:
			startActivity(new Intent(this, ActivityBook.class));
			break;

		case R.id.action_settings:
			startActivity(new Intent(this, ActivitySettings.class));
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

		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int menuId = resultAdapter.getMenuId(acmi.position);
		if (menuId != 0) {
			getMenuInflater().inflate(menuId, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		try {
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			resultAdapter.handleMenuAction(this, item.getItemId(), acmi.position);
		} catch (Throwable t) {
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Drops any lookup still queued, so handleMessage cannot run against the adapter reference
		// cleared below.
		handler.removeMessages(MSG_QUERY);
		handler = null;

		resultAdapter = null;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Claims every editor action without doing anything; lookups come only from text changes.
		return true;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {

		// The text is copied to a String because the Editable keeps changing while the message
		// waits.
		Message msg = Message.obtain(handler, MSG_QUERY, 0, 0, s.toString());

		// Cancelling first is the debounce: typing 5, 55 and 555 within 200 ms leaves only the 555
		// query to run.
		handler.removeMessages(MSG_QUERY);
		handler.sendMessageDelayed(msg, 200);
	}

	@Override
	public boolean handleMessage(Message msg) {

		switch (msg.what) {

		case MSG_QUERY:
			// The latest typed text goes to locate with a third argument of 0, and the result
			// replaces the adapter's items.
			DisplayItem[] items = PhoneLocator.locate(this, (String) msg.obj, 0);
			resultAdapter.setItems(items);
			break;
		}

		return true;
	}
}

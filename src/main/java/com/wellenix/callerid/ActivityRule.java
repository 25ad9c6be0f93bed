/*
 * Edits a text of rules, coloring its tokens as the user types and compiling the text into
 * RuleGroup arrays on demand. Each edit marks the text dirty, drops the compiled groups and
 * re-tokenizes. checkRule parses when the text is dirty, or when a deep check finds nothing
 * compiled, and reports the first syntax error as a bracketed hint. Save stores the compiled
 * groups and the raw text, and test hands the parsed and compiled rules to the test screen through
 * the static sharedState. Import, export, reset and back may first ask for confirmation through a
 * dialog given an ACTION_ code.
 */
package com.wellenix.callerid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import java.util.ArrayList;

public final class ActivityRule extends Activity implements TextWatcher, View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Request code for the test screen; onActivityResult clears sharedState without checking it.
	 */
	static final int REQUEST_TEST = 0;

	/**
	 * Action codes passed to showConfirm; chaining each from the one before keeps them distinct, 1
	 * to 4.
	 */
	static final int ACTION_IMPORT = 1;

	static final int ACTION_EXPORT = ACTION_IMPORT + 1;

	static final int ACTION_RESET = ACTION_EXPORT + 1;

	static final int ACTION_BACK = ACTION_RESET + 1;

	/**
	 * Holds {parsed rules, compiled groups} for the test screen; set by testRule and cleared when
	 * that screen returns.
	 */
	static Object[] sharedState;

	private EditText editor;

	private ArrayList<RuleParser> parsedRules;

	/**
	 * Null after any edit, so null means either not compiled yet or compiling failed.
	 */
	private RuleGroup[] compiledRules;

	/**
	 * True after edits since the last save, and also when the bundled default text was loaded and
	 * never saved; it forces a fresh parse in checkRule and a confirmation on back.
	 */
	private boolean rulesDirty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rule);

		RuleParser.initKeywords();

		editor = (EditText) findViewById(R.id.edit);
		editor.addTextChangedListener(this);

		// pref_block_init is set only by a successful save, so until then the editor shows the
		// bundled default rules and starts dirty.
		if (SettingsStore.getPrefBoolean(this, "pref_block_init")) {

			editor.setText(PreferenceManager
					.getDefaultSharedPreferences(this)
					.getString("pref_block_rule", ""));

			rulesDirty = false;

		} else {

			editor.setText(SettingsStore.readRawResource(this, R.raw.r));

			rulesDirty = true;
		}

		// Applies the stored enabled state without writing it back.
		setRuleEnabled(SettingsStore.getPrefBoolean(this, "pref_block_flag"), false);

		ViewGroup toolbar = (ViewGroup) findViewById(R.id.toolbar);
		for (int i = toolbar.getChildCount() - 1; i >= 0; --i) {
			toolbar.getChildAt(i).setOnClickListener(this);
		}

		// setText above fired afterTextChanged, which filled these; they are reset, so the first
		// check tokenizes the editor text afresh.
		parsedRules = null;
		compiledRules = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_rule, menu);

		MenuItem toggle = menu.findItem(R.id.action_rule_toggle);
		if (toggle != null) {

			Switch sw = (Switch) toggle.getActionView();
			sw.setChecked(SettingsStore.getPrefBoolean(this, "pref_block_flag"));
			sw.setOnCheckedChangeListener(this);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean rc = true;

		switch (item.getItemId()) {

		case R.id.action_rule_help:
			startActivity(new Intent(this, ActivityRuleHelp.class));
			break;

		case R.id.action_rule_enable:
			setRuleEnabled(true, true);
			break;

		case R.id.action_rule_disable:
			setRuleEnabled(false, true);
			break;

		case R.id.action_rule_toggle:
			setRuleEnabled(item.isChecked(), true);
			break;

		default:
			rc = super.onOptionsItemSelected(item);
			break;
		}

		return rc;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		setRuleEnabled(isChecked, true);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		rulesDirty = false;

		parsedRules = null;
		compiledRules = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from the test screen ends its use of the shared rules, so the reference is
		// dropped whatever the request or result.
		sharedState = null;
	}

	@Override
	public void onBackPressed() {

		if (rulesDirty) {
			showConfirm(ACTION_BACK, R.string.hint_rule_dirty);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.action_save:
			saveRule();
			break;

		case R.id.action_test:
			testRule();
			break;

		case R.id.action_import:
			importRule(true);
			break;

		case R.id.action_export:
			exportRule(true);
			break;

		case R.id.action_reset:
			resetRule(true);
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {

		rulesDirty = true;
		compiledRules = null;

		// Old highlight spans are removed first; otherwise spans from earlier tokenizations would
		// pile up and color stale ranges.
		ColorStyleSpan[] spans = s.getSpans(0, s.length(), ColorStyleSpan.class);
		if (spans != null) {
			for (ColorStyleSpan span : spans) {
				s.removeSpan(span);
			}
		}

		parsedRules = RuleParser.tokenize(s);
		for (RuleParser rule : parsedRules) {

			for (RuleToken token : rule.tokens) {

				// Token kinds not listed here get no span and keep the default style.
				switch (token.kind) {

				case RuleParser.KIND_COMMENT:
					s.setSpan(new ColorStyleSpan(0xFFA0A0A0, Typeface.NORMAL), token.start, token.end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					break;

				case RuleParser.KIND_RULE_START:
					s.setSpan(new ColorStyleSpan(0xFF7F0055, Typeface.BOLD), token.start, token.end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					break;

				case RuleParser.KIND_LOGIC:
					s.setSpan(new ColorStyleSpan(0xFF0000C0, Typeface.BOLD), token.start, token.end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					break;

				case RuleParser.KIND_EQUALITY:
				case RuleParser.KIND_MATCH:
				case RuleParser.KIND_COMPARE:
				case RuleParser.KIND_TARGET_TYPE:
				case RuleParser.KIND_TARGET_NUMBER:
					s.setSpan(new ColorStyleSpan(Color.BLACK, Typeface.BOLD), token.start, token.end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					break;
				}
			}
		}
	}

	final void showConfirm(int action, int textId) {
		showConfirm(action, getString(textId));
	}

	/**
	 * A non-null text shows an OK/Cancel dialog whose OK listener is given the action. A null text
	 * runs the action at once with prompt false, so each action method must accept false without
	 * asking again.
	 */
	final void showConfirm(int action, String text) {

		if (text != null) {

			// The Holo light theme is passed only on API levels that accept a theme argument.
			AlertDialog.Builder dialog = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
					: new AlertDialog.Builder(this);

			dialog.setMessage(text)
					.setNegativeButton(R.string.action_cancel, null)
					.setPositiveButton(R.string.action_ok, new RuleClickListener(this, action))
					.show();

		} else {

			switch (action) {
			case ACTION_BACK:
				// super is called so the dirty check in this class's onBackPressed is skipped.
				super.onBackPressed();
				break;
			case ACTION_IMPORT:
				importRule(false);
				break;
			case ACTION_EXPORT:
				exportRule(false);
				break;
			case ACTION_RESET:
				resetRule(false);
				break;
			}
		}
	}

	private void importRule(boolean prompt) {

		// Asks only when the editor already holds text; an empty editor is filled straight away.
		if (prompt && hasEditorText()) {

			showConfirm(ACTION_IMPORT, R.string.hint_rule_import);

		} else {

			String sdcard = SettingsStore.getRulesFilePath();

			String ruleText = SettingsStore.readFile(this, sdcard);
			if (ruleText != null) {

				// Setting the text fires afterTextChanged, which marks the rules dirty until the
				// next save.
				setEditorText(ruleText);

				Toast.makeText(this, String.format(getString(R.string.hint_rule_imported), sdcard), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void setEditorText(String text) {
		editor.setText(text);
	}

	private void exportRule(boolean prompt) {

		// Only a prompted export checks syntax, and only shallowly. On an error, the dialog shows
		// the hint and is given ACTION_EXPORT for its OK.
		if (prompt) {
			String hint = checkRule(false, false);
			if (hint != null) {
				showConfirm(ACTION_EXPORT, String.format(getString(R.string.hint_rule_error), hint));
				return;
			}
		}

		String sdcard = SettingsStore.getRulesFilePath();

		boolean done = SettingsStore.writeFile(this, sdcard, getEditorText());
		if (done) {
			Toast.makeText(this, String.format(getString(R.string.hint_rule_exported), sdcard), Toast.LENGTH_SHORT).show();
		}
	}

	private void resetRule(boolean prompt) {

		boolean reset = true;

		// With text present, only the dialog is shown here; the reset waits for the ACTION_RESET
		// path.
		if (prompt && hasEditorText()) {

			reset = false;

			showConfirm(ACTION_RESET, R.string.hint_rule_import);
		}

		if (reset) {
			String defaultText = SettingsStore.readRawResource(this, R.raw.r);
			if (defaultText != null) {
				setEditorText(defaultText);
			}
		}
	}

	private boolean hasEditorText() {

		CharSequence s = editor.getText();
		return (s != null && s.length() > 0);
	}

	private void testRule() {

		// A deep check compiles even when the text is clean but nothing is compiled, since the
		// test screen needs compiled groups.
		String hint = checkRule(true, true);

		if (hint == null) {

			// The lists are handed over by reference through the static field rather than in the
			// Intent.
			sharedState = new Object[] { parsedRules, compiledRules };
			startActivityForResult(new Intent(this, ActivityRuleTest.class), REQUEST_TEST);
		}
	}

	private void saveRule() {

		String hint = checkRule(false, true);

		if (hint == null) {

			hint = getString(R.string.hint_rule_saved);

			// With nothing compiled, for example clean text that was never re-parsed, only the
			// text is stored. Otherwise the compiled groups must save first, and a failure leaves
			// the text unsaved and the rules dirty.
			if (compiledRules == null || SettingsStore.saveRules(this, compiledRules)) {

				String ruleText = getEditorText();

				PreferenceManager
						.getDefaultSharedPreferences(this)
						.edit()
						.putString("pref_block_rule", ruleText)
						.commit();

				SettingsStore.putPrefBoolean(this, "pref_block_init", true);

				rulesDirty = false;

			} else {

				hint = getString(R.string.err_code_save);
			}

			Toast.makeText(this, hint, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Disabling greys out the editor and every toolbar button. save persists the flag and is false
	 * when only restoring the stored state.
	 */
	private void setRuleEnabled(boolean enabled, boolean save) {

		String title = String.format(getString(R.string.lab_rule_status),
				getString(R.string.action_rule_edit),
				getString(enabled ? R.string.action_rule_enable : R.string.action_rule_disable));

		setTitle(title);

		ViewGroup toolbar = (ViewGroup) findViewById(R.id.toolbar);
		for (int i = toolbar.getChildCount() - 1; i >= 0; --i) {
			toolbar.getChildAt(i).setEnabled(enabled);
		}

		editor.setEnabled(enabled);

		if (save) {
			SettingsStore.putPrefBoolean(this, "pref_block_flag", enabled);
			SettingsStore.saveSettings(this);
		}

		// Until a first save, the bundled text counts as dirty only while rules are enabled, so
		// back with rules disabled leaves without asking.
		if (!SettingsStore.getPrefBoolean(this, "pref_block_init")) {
			rulesDirty = enabled;
		}
	}

	private String checkRule(boolean deep, boolean prompt) {

		// For example, after loading saved text with no edits, a shallow check returns null
		// without parsing.
		if (rulesDirty || (deep && compiledRules == null)) {

			// Tokenizes the editor text only when no edit has already done so, as right after
			// onCreate.
			ArrayList<RuleParser> tokenizedRules = (parsedRules != null) ? parsedRules
					: (parsedRules = RuleParser.tokenize(editor.getText()));

			compiledRules = RuleParser.parseRules(tokenizedRules);

			// A null result with tokens present means compiling failed. The rules are scanned in
			// order, and the first one with a bad token supplies the message.
			if (compiledRules == null && tokenizedRules != null) {

				StringBuilder sb = new StringBuilder();

				boolean found = false;
				for (RuleParser rp : tokenizedRules) {

					if (appendSyntaxErrors(rp, sb)) {
						found = true;
						break;
					}
				}

				// Compiling failed, but no token is marked bad, so no message can be built and the
				// check passes.
				if (!found) {
					return null;
				}

				String str = sb.toString();

				if (prompt) {
					Toast.makeText(this, String.format(getString(R.string.hint_rule_check), str), Toast.LENGTH_LONG).show();
				}

				return str;
			}
		}

		return null;
	}

	/**
	 * On a bad token, this writes "label: a [b] c" into sb, bracketing the first bad token. A bad
	 * token has kind KIND_NONE or a positive errorCode. Returns true only if one is found.
	 */
	private boolean appendSyntaxErrors(RuleParser rule, StringBuilder sb) {

		boolean errorFound = false;

		if (rule != null) {

			int errorCode = 0;

			ArrayList<RuleToken> tokens = rule.tokens;

			for (RuleToken token : tokens) {

				if (token.kind == RuleParser.KIND_NONE) {
					errorCode = R.string.err_sytx_tk;
				} else {
					// errorState values 1 to 5 choose a message; any other value leaves errorCode
					// at 0, and scanning goes on.
					switch (token.errorState) {

					case 1:
						errorCode = R.string.err_sytx_act;
						break;

					case 2:
						errorCode = R.string.err_sytx_tag;
						break;

					case 3:
						errorCode = R.string.err_sytx_and;
						break;

					case 4:
						errorCode = R.string.err_sytx_opt;
						break;

					case 5:
						errorCode = R.string.err_sytx_val;
						break;
					}
				}

				if (errorCode != 0) {
					break;
				}
			}

			if (errorCode != 0) {

				// Clears anything an earlier rule left in sb, so only this rule's message remains.
				sb.setLength(0);
				sb.append(getString(errorCode)).append(':');

				for (RuleToken token : tokens) {

					sb.append(' ');

					// errorFound stops later bad tokens from being bracketed, so at most one pair
					// of brackets appears.
					if (!errorFound && (token.kind == RuleParser.KIND_NONE || token.errorState > 0)) {

						errorFound = true;
						sb.append('[').append(token.text).append(']');

					} else {
						sb.append(token.text);
					}
				}
			}
		}

		return errorFound;
	}

	private String getEditorText() {
		return editor.getText().toString();
	}
}

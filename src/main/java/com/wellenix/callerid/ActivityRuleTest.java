/*
 * Tests a number against the rules compiled in the rule editor. The parsed and compiled rules are
 * read from ActivityRule.sharedState, the number is located, and RuleGroup.match decides whether
 * any group hits. The report is built as styled text: bold headings, the number's label and
 * detail, and on a hit the source text of the matching rule. Any failure along the way, including
 * missing shared rules, replaces the report with the exception message.
 */
package com.wellenix.callerid;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class ActivityRuleTest extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rule_test);

		findViewById(R.id.action_test).setOnClickListener(this);
		((TextView) findViewById(R.id.input)).setOnEditorActionListener(this);
	}

	@Override
	public void onClick(View v) {
		runTest();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		runTest();
		return true;
	}

	private void runTest() {

		CharSequence output = null;

		try {

			// rules shared by the rule editor
			Object[] shared = ActivityRule.sharedState;

			// Each missing piece throws the same test-code error, whose message becomes the
			// output.
			throwIfMissing(shared == null);

			// parsed rule
			ArrayList parsedRules = (ArrayList) shared[0];

			throwIfMissing(parsedRules == null);

			// compiled rule
			RuleGroup[] rules = (RuleGroup[]) shared[1];

			throwIfMissing(rules == null);

			TextView input = (TextView) findViewById(R.id.input);
			String number = input.getText().toString();

			SpannableStringBuilder str = new SpannableStringBuilder();

			// look up the label of the input number
			DisplayItem[] items = PhoneLocator.locate(this, number, 2);

			appendHeading(str, R.string.lab_test_input);
			str.append("\n");
			// An unknown number still goes on to matching, with a null item and only the raw
			// number.
			if (items == null || items.length == 0 || items[0] == null) {
				str.append(getString(R.string.lab_test_unknown)).append("\n\n");
				items = null;
			} else {
				str.append(items[0].text).append("\n");
				// A blank line ends the block either way: after the detail, or alone when the
				// detail is empty.
				if (items[0].detail.length() > 0) {
					str.append(items[0].detail).append("\n\n");
				} else {
					str.append("\n");
				}
			}

			// check the rule group
			RuleGroup matched = RuleGroup.match(this, items != null ? items[0] : null, number, rules);
			appendHeading(str, R.string.lab_test_result);
			str.append("\n");
			// null means no group matched, which is reported as a pass.
			if (matched == null) {
				str.append(getString(R.string.lab_test_result_pass)).append("\n");
			} else {
				str.append(getString(R.string.lab_test_result_hit)).append("\n");

				// The matched group's line indexes parsedRules to show the source text of that
				// rule.
				RuleParser r = (RuleParser) parsedRules.get(matched.getLine());
				String text = r.toString();
				appendSpan(str, text, 0xFFA52A2A, false);
				str.append("\n");
			}

			output = str;

		} catch (Throwable t) {
			output = t.getMessage();
		}

		TextView outputView = (TextView) findViewById(R.id.output);
		outputView.setText(output);
	}

	private void appendHeading(SpannableStringBuilder str, int textId) {
		appendSpan(str, getString(textId), Color.BLACK, true);
	}

	private static void appendSpan(SpannableStringBuilder str, String text, int color, boolean bold) {

		ColorStyleSpan span = new ColorStyleSpan(color, bold ? Typeface.BOLD : Typeface.NORMAL);

		// The span covers exactly the appended text, from the old length to the new, and
		// SPAN_INCLUSIVE_EXCLUSIVE keeps it from spreading to text appended later.
		int start = str.length();
		int end = str.append(text).length();

		str.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
	}

	private void throwIfMissing(boolean missed) throws Exception {
		if (missed) {
			throw new Exception(getString(R.string.err_test_code));
		}
	}
}

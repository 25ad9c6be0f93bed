/*
 * Shows the bundled rule help, read from a raw resource and rendered as HTML, leaving the view
 * untouched when the read returns null.
 */
package com.wellenix.callerid;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class ActivityRuleHelp extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rule_help);

		TextView tv = (TextView) findViewById(R.id.content);
		String text = SettingsStore.readRawResource(this, R.raw.h);
		if (text != null) {
			tv.setText(Html.fromHtml(text, null, null));
		}
	}
}

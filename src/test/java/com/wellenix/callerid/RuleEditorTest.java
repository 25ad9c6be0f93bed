/*
 * Drives ActivityRule, the rule text editor, through its toolbar buttons and menu, and checks what
 * lands in the preferences, the rules file and the toasts. Tests that edit first enable blocking
 * from the menu, because switchesBlockingOnAndOff shows the editor and some toolbar buttons
 * disabled while it is off. Dialogs for reset, import and leaving with unsaved text are answered
 * through confirm(). The test and help screens are built from the intents that ActivityRule
 * starts.
 */
package com.wellenix.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 to 8: ActivityRule, ActivityRuleTest and ActivityRuleHelp. */
@RunWith(RobolectricTestRunner.class)
public class RuleEditorTest {

	private ActivityRule activity;

	@Before
	public void open() {
		// ActivityRule keeps a static sharedState that outlives an activity; clearing it and the
		// settings cache makes each build, including the reopen in savesCompiledRulesAndTheirText,
		// read only what is stored.
		ActivityRule.sharedState = null;
		SettingsStore.settingsLoaded = false;
		activity = Robolectric.buildActivity(ActivityRule.class).setup().get();
	}

	private TextView editor() {
		return (TextView) activity.findViewById(R.id.edit);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * Presses the positive button of the newest dialog, then idles so that the work it posts is
	 * done before the assertions.
	 */
	private void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String raw() {
		// The default rule text kept as a raw resource, which a fresh editor shows when nothing
		// has been saved.
		return SettingsStore.readRawResource(activity, R.raw.r);
	}

	@Test
	public void savesCompiledRulesAndTheirText() {
		assertEquals(raw(), editor().getText().toString());
		shadowOf(activity).clickMenuItem(R.id.action_rule_enable);
		String text = raw() + "block phone = land\n";
		editor().setText(text);
		click(R.id.action_save);
		assertEquals(activity.getString(R.string.hint_rule_saved), ShadowToast.getTextOfLatestToast());
		RuleGroup[] saved = SettingsStore.loadRules(activity);
		// allow before block before mute, each keeping its line
		assertEquals(3, saved.length);
		assertEquals(1, saved[0].getAction());
		assertEquals(3, saved[0].getLine());
		assertEquals(4, saved[1].getAction());
		assertEquals(6, saved[1].getLine());
		assertEquals(7, saved[2].getAction());
		assertEquals(4, saved[2].getLine());
		// The text is stored verbatim next to the compiled groups.
		assertEquals(text, PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_block_rule", null));
		activity.onBackPressed();
		// Back right after a save finishes at once, with no question about unsaved text.
		assertTrue(activity.isFinishing());
		open();
		// The reopened editor shows the saved text rather than the default.
		assertEquals(text, editor().getText().toString());
	}

	@Test
	public void aBadTokenIsShownInBracketsAndNothingIsSaved() {
		shadowOf(activity).clickMenuItem(R.id.action_rule_enable);
		editor().setText("allow caller = contact\nblock caller = friend # a friend\n");
		click(R.id.action_save);
		// The message names the error, then repeats the faulty line with the bad token in square
		// brackets, its comment included.
		assertEquals(String.format(activity.getString(R.string.hint_rule_check),
				activity.getString(R.string.err_sytx_val) + ": block caller = [friend] # a friend"),
				ShadowToast.getTextOfLatestToast());
		// A failed save stores neither the compiled groups nor the text.
		assertNull(SettingsStore.loadRules(activity));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("pref_block_rule"));
		editor().setText("block city < 5");
		click(R.id.action_save);
		// The city field does not take <, and or is rejected between conditions.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(activity.getString(R.string.err_sytx_opt) + ": block city [<] 5"));
		editor().setText("block num = 1 or num = 2");
		click(R.id.action_save);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(activity.getString(R.string.err_sytx_and) + ": block num = 1 [or] num = 2"));
	}

	@Test
	public void resetAndBackAskFirst() {
		shadowOf(activity).clickMenuItem(R.id.action_rule_enable);
		editor().setText("block num = 1\n");
		click(R.id.action_reset);
		// Reset leaves the text alone until the dialog is confirmed.
		assertEquals("block num = 1\n", editor().getText().toString());
		confirm();
		assertEquals(raw(), editor().getText().toString());
		activity.onBackPressed();
		// With unsaved changes, back asks first and finishes only once confirmed.
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.hint_rule_dirty),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exportsAndImportsTheRulesFile() throws Exception {
		File file = new File(SettingsStore.getRulesFilePath());
		file.getParentFile().mkdirs();
		shadowOf(activity).clickMenuItem(R.id.action_rule_enable);
		editor().setText("block num = 110\n");
		click(R.id.action_export);
		// Export writes the editor text to the rules file as UTF-8.
		assertEquals("block num = 110\n", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		assertEquals(String.format(activity.getString(R.string.hint_rule_exported), file), ShadowToast.getTextOfLatestToast());
		editor().setText("# other\n");
		click(R.id.action_import);
		// As with reset, import replaces the text only after confirmation.
		assertEquals("# other\n", editor().getText().toString());
		confirm();
		assertEquals("block num = 110\n", editor().getText().toString());
		file.delete();
		click(R.id.action_import);
		confirm();
		// Importing a missing file shows the I/O error toast and keeps the text.
		assertEquals(String.format(activity.getString(R.string.hint_io_error), file), ShadowToast.getTextOfLatestToast());
		assertEquals("block num = 110\n", editor().getText().toString());
	}

	@Test
	public void switchesBlockingOnAndOff() {
		ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.toolbar);
		for (boolean on : new boolean[] { true, false }) {
			shadowOf(activity).clickMenuItem(on ? R.id.action_rule_enable : R.id.action_rule_disable);
			assertEquals("Call rules: Blocking " + (on ? "on" : "off"), activity.getTitle().toString());
			assertEquals(on, toolbar.getChildAt(0).isEnabled());
			// Toolbar buttons 0 and 4 and the editor follow the switch.
			assertEquals(on, toolbar.getChildAt(4).isEnabled());
			assertEquals(on, editor().isEnabled());
			assertEquals(on, SettingsStore.getPrefBoolean(activity, "pref_block_flag"));
			SettingsStore.settingsLoaded = false;
			// blockEnabled is set to the wrong value before loading, so the next assertion holds
			// only if loadSettings read the flag back.
			SettingsStore.blockEnabled = !on;
			SettingsStore.loadSettings(activity);
			assertEquals(on, SettingsStore.blockEnabled);
		}
	}

	private String test(String number) {
		// peek leaves the intent queued, so each call builds the test screen from the same intent.
		Intent intent = shadowOf(activity).peekNextStartedActivity();
		Activity screen = Robolectric.buildActivity(ActivityRuleTest.class, intent).setup().get();
		((TextView) screen.findViewById(R.id.input)).setText(number);
		screen.findViewById(R.id.action_test).performClick();
		return ((TextView) screen.findViewById(R.id.output)).getText().toString();
	}

	@Test
	public void testsANumberAgainstTheRules() {
		// Built with no intent from the editor, the test screen shows err_test_code.
		assertEquals(activity.getString(R.string.err_test_code), test("13812345678"));
		shadowOf(activity).clickMenuItem(R.id.action_rule_enable);
		editor().setText("# test\nallow num = 110\nblock city ~ Shenzhen and phone = mobile\n");
		click(R.id.action_test);
		assertEquals(ActivityRuleTest.class.getName(), shadowOf(activity).peekNextStartedActivity().getComponent().getClassName());
		// The output gives the number's location, then either the matching rule line as typed or a
		// note that the call passes.
		assertEquals("Number\nGuangdong Province Shenzhen City\nChina Mobile GSM\n\nResult\nThis rule matches:\n"
				+ "block city ~ Shenzhen and phone = mobile\n", test("13812345678"));
		assertEquals("Number\nGuangdong Province Guangzhou City\nChina Mobile GSM\n\nResult\n"
				+ "No rule matches, the call passes\n", test("13910001234"));
		assertTrue(test("110").endsWith("This rule matches:\nallow num = 110\n"));
	}

	@Test
	public void showsTheRuleHelp() {
		shadowOf(activity).clickMenuItem(R.id.action_rule_help);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		Activity help = Robolectric.buildActivity(ActivityRuleHelp.class, intent).setup().get();
		String text = ((TextView) help.findViewById(R.id.content)).getText().toString();
		// The help text starts with its title line and says what block does.
		assertTrue(text, text.startsWith("Call rules\n"));
		assertTrue(text, text.contains("block ends the call."));
	}
}

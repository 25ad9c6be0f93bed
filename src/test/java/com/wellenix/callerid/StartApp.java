package com.wellenix.callerid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: opens the manifest's launcher activity as the home screen would, types the number
 * given as -Dnumber into it and prints the rows that its list then shows. The plain test run
 * skips it; run it with: mvn -q test -Dtest=StartApp -Dnumber=13812345678
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityInfo info = launch.resolveActivityInfo(context.getPackageManager(), 0);
		Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch)
				.setup().get();
		((TextView) activity.findViewById(R.id.input)).setText(System.getProperty("number", ""));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		ListView list = (ListView) activity.findViewById(R.id.output);
		System.out.println(info.name + " lists " + list.getCount() + " rows for " + System.getProperty("number", ""));
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println(((TextView) list.getAdapter().getView(i, null, list)).getText());
		}
	}
}

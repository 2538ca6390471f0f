/*
 * Checks the home-screen widget end to end under Robolectric. It binds widget id 7 to the provider
 * and sends the update broadcast so onUpdate runs. It then clicks the widget's image and expects
 * CapturingService to be started with an intent that has no action.
 */
package com.lannorel.android.screeeeenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptureAppWidgetProviderTest {

	@Test public void tapOnTheWidgetStartsACaptureSession() {
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
		// Id 7 is arbitrary. The same id is used in the broadcast extra and in getViewFor below.
		shadowOf(appWidgetManager).bindAppWidgetId(7, new ComponentName(app, CaptureAppWidgetProvider.class));

		// the home screen asks the manifest's provider to update the widget
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setPackage(app.getPackageName())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {7}));
		// The broadcast is delivered through the main looper, so onUpdate has run only after this
		// idle.
		shadowOf(Looper.getMainLooper()).idle();

		shadowOf(appWidgetManager).getViewFor(7).findViewById(R.id.image_view_appwidget).performClick();

		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(CapturingService.class.getName(), service.getComponent().getClassName());
		// A null action matches what the Start button sends, so the widget and the main screen
		// begin sessions the same way.
		assertNull(service.getAction());
	}

}

/*
 * Launches MainActivity under Robolectric and checks the description and the Start label. It then
 * clicks Start and expects CapturingService to be started with an action-less intent while the
 * activity finishes.
 */
package com.lannorel.android.screeeeenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test public void startButtonStartsACaptureSession() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		TextView description = (TextView) activity.findViewById(R.id.text_view_description);
		assertEquals(activity.getString(R.string.text_view_main_description), description.getText().toString());
		Button start = (Button) activity.findViewById(R.id.button_start);
		// Compared against a literal, so this holds only while the layout's label for the test
		// locale reads Start.
		assertEquals("Start", start.getText().toString());

		start.performClick();

		Intent service = Shadows.shadowOf(activity).getNextStartedService();
		assertEquals(CapturingService.class.getName(), service.getComponent().getClassName());
		assertNull(service.getAction());
		// finish() is called right after startService, so the activity is already finishing when
		// the click returns.
		assertTrue(activity.isFinishing());
	}

}

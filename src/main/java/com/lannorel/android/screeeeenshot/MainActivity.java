package com.lannorel.android.screeeeenshot;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

/**
 * Shows the tutorial clip and the description. Start begins a capture session and leaves the
 * screen, so the user can go to the app to capture.
 */
public class MainActivity extends Activity {

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		final VideoView videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tutorial));
		videoView.start();
	}

	public void handleStart(View v) {
		// A plain intent (no action) is how CapturingService starts a session.
		startService(new Intent(this, CapturingService.class));
		finish();
	}

}

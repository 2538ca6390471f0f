/*
 * Checks ShareHandlerActivity, which takes several shared images, copies them into the external
 * cache as frames of one capture, and opens StitchFramesActivity on them. Frames are ordered by
 * file modification time, not by the order they were shared. The capture id must survive a
 * recreate that happens while copying. A wrong action, a single image, or a file in the app's own
 * data directory is refused with the unexpected-action toast and finish.
 */
package com.lannorel.android.screeeeenshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;

import com.lannorel.android.screeeeenshot.helpers.ScreeeeenshotHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareHandlerActivityTest {

	private Application mApp;

	@Before public void setUp() {
		Frames.setUpDevice();
		mApp = RuntimeEnvironment.getApplication();
	}

	private ActivityController<ShareHandlerActivity> open(String action, File... images) {
		ArrayList<Uri> uris = new ArrayList<>();
		for (File image : images) uris.add(Uri.fromFile(image));
		// The URIs always go in EXTRA_STREAM as a list, even with ACTION_SEND. A refusal there
		// therefore comes from the action, not from the extra's type.
		return Robolectric.buildActivity(ShareHandlerActivity.class, new Intent(action)
				.setType("image/png")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)).setup();
	}

	private ShareHandlerActivity share(String action, File... images) {
		ShareHandlerActivity activity = open(action, images).get();
		// The copying runs in the held loaders, so its results arrive only after load.
		Frames.load();
		return activity;
	}

	private File image(File dir, String name, int width, long lastModified) throws Exception {
		// Four 100-row bands make each image 400 rows high. Only the width varies, which lets the
		// copies be told apart.
		File image = Frames.write(new File(dir, name), width, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
		// Milliseconds since the epoch. These values, not file names, decide the frame order.
		image.setLastModified(lastModified);
		return image;
	}

	private void assertRefused(ShareHandlerActivity activity) {
		assertEquals(mApp.getString(R.string.toast_share_handler_error_unexpected_action), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Reset so that a second refusal in the same test is judged on its own toast.
		ShadowToast.reset();
	}

	@Test public void sharedImagesBecomeFramesOldestFirst() throws Exception {
		File pictures = Environment.getExternalStorageDirectory();
		// The newer, 240-wide image is shared first, yet it must come second.
		File newer = image(pictures, "newer.png", 240, 2000000000000L);
		File older = image(pictures, "older.png", 200, 1000000000000L);

		ShareHandlerActivity activity = share(Intent.ACTION_SEND_MULTIPLE, newer, older);

		Intent stitch = shadowOf(activity).getNextStartedActivity();
		assertEquals(StitchFramesActivity.class.getName(), stitch.getComponent().getClassName());
		assertArrayEquals(new int[] {0, 1}, stitch.getIntArrayExtra("FRAME_IDS"));
		long captureId = stitch.getLongExtra("CAPTURE_ID", -1);
		File cacheDir = mApp.getExternalCacheDir();
		// Frame 0 is 200 wide, so it is the older image.
		assertEquals(200, BitmapFactory.decodeFile(ScreeeeenshotHelper.getFrameFullpath(cacheDir, captureId, 0)).getWidth());
		assertEquals(240, BitmapFactory.decodeFile(ScreeeeenshotHelper.getFrameFullpath(cacheDir, captureId, 1)).getWidth());
		assertTrue(activity.isFinishing());
	}

	@Test public void rotationWhileCopyingKeepsTheFramesFindable() throws Exception {
		File pictures = Environment.getExternalStorageDirectory();
		ActivityController<ShareHandlerActivity> controller = open(Intent.ACTION_SEND_MULTIPLE,
				image(pictures, "a.png", 240, 1000000000000L), image(pictures, "b.png", 240, 2000000000000L));

		// the clock moves on, so a capture id taken anew would differ
		SystemClock.sleep(1000);
		// Recreated after the clock moved on. Finding frame 1 under the id in the started intent
		// shows that the id was kept across recreation.
		controller.recreate();
		Frames.load();

		long captureId = shadowOf(mApp).getNextStartedActivity().getLongExtra("CAPTURE_ID", -1);
		assertTrue(new File(ScreeeeenshotHelper.getFrameFullpath(mApp.getExternalCacheDir(), captureId, 1)).exists());
	}

	@Test public void wrongActionOrASingleImageIsRefused() throws Exception {
		File pictures = Environment.getExternalStorageDirectory();
		File a = image(pictures, "a.png", 240, 1000000000000L);
		File b = image(pictures, "b.png", 240, 2000000000000L);

		// Two images with ACTION_SEND, then one image with ACTION_SEND_MULTIPLE. Both are refused
		// the same way.
		assertRefused(share(Intent.ACTION_SEND, a, b));
		assertRefused(share(Intent.ACTION_SEND_MULTIPLE, a));
	}

	@Test public void fileInsideTheAppsOwnDataIsRefused() throws Exception {
		// Placed in the app's private data directory and shared after an acceptable image, so one
		// bad file refuses the whole share.
		File own = image(new File(mApp.getApplicationInfo().dataDir), "own.png", 240, 1000000000000L);
		File b = image(Environment.getExternalStorageDirectory(), "b.png", 240, 2000000000000L);

		assertRefused(share(Intent.ACTION_SEND_MULTIPLE, b, own));
	}

}

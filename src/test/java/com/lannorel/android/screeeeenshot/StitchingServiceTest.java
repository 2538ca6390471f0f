/*
 * Runs StitchingService on frames in the external cache and checks the single PNG saved under
 * Pictures/Screenshots. Its name is Screenshot_, then a four-digit number and five two-digit
 * numbers joined by dashes. Each frame is cut from its top stitch row up to its bottom stitch row,
 * and the cuts are stacked. The file is passed to the media scanner, and onScanCompleted, called
 * by the test itself, posts notification 0 with a preview, a view intent and a Share chooser.
 * Other tests cover a single frame, a missing frame (retry notification) and absent or empty frame
 * ids (fatal notification).
 */
package com.lannorel.android.screeeeenshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StitchingServiceTest {

	private static final long CAPTURE_ID = 17;

	private Application mApp;
	private File mScreenshotsDir;

	@Before public void setUp() {
		Frames.setUpDevice();
		mApp = RuntimeEnvironment.getApplication();
		// The output directory on external storage, read by onlyScreenshot.
		mScreenshotsDir = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots");
	}

	private StitchingService stitch(Intent intent) {
		// Start id 1. The tests read the output right after this returns, so the stitch is
		// finished by then.
		return Robolectric.buildService(StitchingService.class, intent).create().startCommand(0, 1).get();
	}

	private Notification notification() {
		return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	private File onlyScreenshot() {
		File[] files = mScreenshotsDir.listFiles();
		// Exactly one file, so a second output or a stray file fails here.
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("Screenshot_\\d{4}(-\\d\\d){5}\\.png"));
		return files[0];
	}

	@Test public void framesAreCutToTheirSeamsAndStackedIntoOnePng() throws Exception {
		Frames.write(CAPTURE_ID, 0, 240, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
		Frames.write(CAPTURE_ID, 1, 240, Color.CYAN, Color.MAGENTA, Color.WHITE, Color.BLACK);

		// Top stitches are first rows and bottom stitches are end rows, with the end excluded: 250
		// - 0 = 250 and 400 - 150 = 250.
		StitchingService service = stitch(new Intent()
				.putExtra("CAPTURE_ID", CAPTURE_ID)
				.putExtra("FRAME_IDS", new int[] {0, 1})
				.putExtra("TOP_STITCH_LOCATIONS", new int[] {0, 150})
				.putExtra("BOTTOM_STITCH_LOCATIONS", new int[] {250, 400}));

		File screenshot = onlyScreenshot();
		Bitmap stitched = BitmapFactory.decodeFile(screenshot.getPath());
		assertEquals(240, stitched.getWidth());
		assertEquals(250 + 250, stitched.getHeight());
		// frame 0's rows 0 to 249, then frame 1's rows 150 to 399
		assertEquals(Color.RED, stitched.getPixel(5, 10));
		// Row 240 is frame 0's row 240, in its third band (200–299), so blue. Row 260 is frame 1's
		// row 150 + 10 = 160, in its second band, so magenta. Row 490 is frame 1's row 390, so
		// black.
		assertEquals(Color.BLUE, stitched.getPixel(5, 240));
		assertEquals(Color.MAGENTA, stitched.getPixel(5, 260));
		assertEquals(Color.BLACK, stitched.getPixel(5, 490));
		// The saved path was handed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(screenshot.getAbsolutePath()));

		Uri mediaUri = Uri.parse("content://media/external/images/media/1");
		// No scan callback arrives on its own here, so the test calls onScanCompleted itself with
		// a media URI.
		service.onScanCompleted(screenshot.getAbsolutePath(), mediaUri);

		Notification done = notification();
		assertEquals(mApp.getString(R.string.notification_stitching_done_content_title), shadowOf(done).getContentTitle());
		// The 500-row stitch is previewed at big_picture_max_height. The next test shows that a
		// shorter stitch keeps its height.
		assertEquals(mApp.getResources().getDimensionPixelSize(R.dimen.big_picture_max_height),
				shadowOf(done).getBigPicture().getHeight());
		// Tapping the notification opens the media URI, while Share sends the file URI wrapped in
		// a chooser.
		assertEquals(mediaUri, shadowOf(done.contentIntent).getSavedIntent().getData());
		assertEquals("Share", done.actions[0].title.toString());
		Intent chooser = shadowOf(done.actions[0].actionIntent).getSavedIntent();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(screenshot), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test public void stitchShorterThanThePreviewIsPreviewedWhole() throws Exception {
		Frames.write(CAPTURE_ID, 0, 240, Color.RED);
		Frames.write(CAPTURE_ID, 1, 240, Color.BLUE);

		StitchingService service = stitch(new Intent()
				.putExtra("CAPTURE_ID", CAPTURE_ID)
				.putExtra("FRAME_IDS", new int[] {0, 1})
				.putExtra("TOP_STITCH_LOCATIONS", new int[] {0, 0})
				.putExtra("BOTTOM_STITCH_LOCATIONS", new int[] {100, 100}));
		service.onScanCompleted(onlyScreenshot().getAbsolutePath(), Uri.parse("content://media/external/images/media/1"));

		// Two 100-row frames give a 200-row stitch, previewed at its full height.
		assertEquals(200, shadowOf(notification()).getBigPicture().getHeight());
	}

	@Test public void singleFrameIsMovedAsItIs() throws Exception {
		File frame = Frames.write(CAPTURE_ID, 0, 240, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);

		// No stitch rows are passed, because one frame needs none.
		stitch(new Intent().putExtra("CAPTURE_ID", CAPTURE_ID).putExtra("FRAME_IDS", new int[] {0}));

		// The frame leaves the cache and becomes the screenshot with its 400 rows unchanged.
		assertFalse(frame.exists());
		assertEquals(400, BitmapFactory.decodeFile(onlyScreenshot().getPath()).getHeight());
	}

	@Test public void missingFrameAsksForARetry() throws Exception {
		Frames.write(CAPTURE_ID, 0, 240, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
		Intent intent = new Intent()
				.putExtra("CAPTURE_ID", CAPTURE_ID)
				.putExtra("FRAME_IDS", new int[] {0, 1})
				.putExtra("TOP_STITCH_LOCATIONS", new int[] {0, 0})
				.putExtra("BOTTOM_STITCH_LOCATIONS", new int[] {400, 400});

		// Frame 1 was never written.
		stitch(intent);

		assertEquals(mApp.getString(R.string.notification_stitching_error_retry_title), shadowOf(notification()).getContentTitle());
		Intent retry = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(StitchingService.class.getName(), retry.getComponent().getClassName());
		// The retry intent re-sends the same frame ids to StitchingService.
		assertArrayEquals(new int[] {0, 1}, retry.getIntArrayExtra("FRAME_IDS"));
	}

	@Test public void noOrZeroFrameIdsAreFatal() {
		// No FRAME_IDS extra at all.
		stitch(new Intent().putExtra("CAPTURE_ID", CAPTURE_ID));
		assertEquals(mApp.getString(R.string.notification_stitching_error_fatal_title), shadowOf(notification()).getContentTitle());
		// Cleared so that the next check reads the new notification 0.
		mApp.getSystemService(NotificationManager.class).cancelAll();

		// An empty array fails the same way.
		stitch(new Intent().putExtra("CAPTURE_ID", CAPTURE_ID).putExtra("FRAME_IDS", new int[0]));
		assertEquals(mApp.getString(R.string.notification_stitching_error_fatal_title), shadowOf(notification()).getContentTitle());
	}

}

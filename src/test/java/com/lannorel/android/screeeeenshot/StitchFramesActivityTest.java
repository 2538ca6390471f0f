/*
 * Drives StitchFramesActivity over frames of capture 17. Each frame is four 100-row colour bands,
 * so 400 rows. For each neighbouring pair, the view shows the top frame's lower part above the
 * bottom frame's upper part. Arrow buttons and drags move the two seams, Previous and Next step
 * between pairs and keep each pair's seams, and Next on the last pair sends every frame's stitch
 * rows to StitchingService. Other tests cover arrows pressed before loading and frames of unequal
 * width.
 */
package com.lannorel.android.screeeeenshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;

import com.lannorel.android.screeeeenshot.views.StitchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StitchFramesActivityTest {

	private static final long CAPTURE_ID = 17;

	private StitchFramesActivity mActivity;

	@Before public void setUp() {
		Frames.setUpDevice();
	}

	private ActivityController<StitchFramesActivity> build(int... frameIds) {
		ActivityController<StitchFramesActivity> controller = Robolectric.buildActivity(StitchFramesActivity.class,
				new Intent().putExtra("CAPTURE_ID", CAPTURE_ID).putExtra("FRAME_IDS", frameIds));
		mActivity = controller.get();
		return controller;
	}

	private void open(int... frameIds) {
		build(frameIds).setup();
		// Frame files must already exist, because load runs the held loaders that read them.
		Frames.load();
	}

	private void click(int id) {
		mActivity.findViewById(id).performClick();
	}

	/** A finger drag on the stitch view from y by dy view pixels. */
	private void drag(StitchView view, float y, float dy) {
		long now = SystemClock.uptimeMillis();
		// All three events share one time and x = 10. Only y changes, by dy.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, y + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y + dy, 0));
	}

	@Test public void seamsChosenOnEachPairGoToStitching() throws Exception {
		for (int i = 0; i < 3; i++) {
			Frames.write(CAPTURE_ID, i, 240, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
		}
		open(0, 1, 2);
		StitchView stitchView = (StitchView) mActivity.findViewById(R.id.stitch_view);
		Button previous = (Button) mActivity.findViewById(R.id.button_previous);
		Button next = (Button) mActivity.findViewById(R.id.button_next);

		// the first pair starts at the seam: the whole top frame above the whole bottom frame
		assertEquals(400, stitchView.getBottomStitchOfTopFrame());
		assertEquals(0, stitchView.getTopStitchOfBottomFrame());
		Bitmap shown = Bitmap.createBitmap(stitchView.getWidth(), stitchView.getHeight(), Bitmap.Config.ARGB_8888);
		stitchView.draw(new Canvas(shown));
		// Yellow at the top is the top frame's last band and red at the bottom is the bottom
		// frame's first band; they meet at the seam in between.
		assertEquals(Color.YELLOW, shown.getPixel(5, 5));
		assertEquals(Color.RED, shown.getPixel(5, shown.getHeight() - 5));
		// Previous is disabled on the first pair, and Next keeps its label while pairs remain.
		assertFalse(previous.isEnabled());
		assertEquals("Next", next.getText().toString());

		// Each press moves a seam by one frame row: two top_down presses give 400 - 2 = 398, and
		// three bottom_up presses give 0 + 3 = 3.
		click(R.id.image_button_top_down);
		click(R.id.image_button_top_down);
		click(R.id.image_button_bottom_up);
		click(R.id.image_button_bottom_up);
		click(R.id.image_button_bottom_up);
		assertEquals(398, stitchView.getBottomStitchOfTopFrame());
		assertEquals(3, stitchView.getTopStitchOfBottomFrame());

		// The second pair starts at 400 again, and since it is the last pair the button now reads
		// Continue.
		click(R.id.button_next);
		assertEquals(400, stitchView.getBottomStitchOfTopFrame());
		assertEquals("Continue", next.getText().toString());

		// Going back restores the first pair's 398 and 3.
		click(R.id.button_previous);
		assertEquals(398, stitchView.getBottomStitchOfTopFrame());
		assertEquals(3, stitchView.getTopStitchOfBottomFrame());

		click(R.id.button_next);
		// 30 view pixels up in the bottom half are 10 frame rows at the 3x zoom
		drag(stitchView, stitchView.getHeight() * 3 / 4, -30);
		assertEquals(10, stitchView.getTopStitchOfBottomFrame());
		// Next on the last pair acts as Continue.
		click(R.id.button_next);

		Intent stitch = shadowOf(mActivity).getNextStartedService();
		assertEquals(StitchingService.class.getName(), stitch.getComponent().getClassName());
		assertArrayEquals(new int[] {0, 1, 2}, stitch.getIntArrayExtra("FRAME_IDS"));
		// Each frame's top stitch: 0 for frame 0, then 3 and 10 from the two pairs. Each bottom
		// stitch: 398 from the first pair, 400 for the untouched second pair, and 400 for the last
		// frame, which is never cut.
		assertArrayEquals(new int[] {0, 3, 10}, stitch.getIntArrayExtra("TOP_STITCH_LOCATIONS"));
		assertArrayEquals(new int[] {398, 400, 400}, stitch.getIntArrayExtra("BOTTOM_STITCH_LOCATIONS"));
		// The activity finishes with RESULT_OK after handing off.
		assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
		assertTrue(mActivity.isFinishing());
	}

	@Test public void framesLoadedBeforeTheFirstLayoutStartAtTheSeam() throws Exception {
		Frames.write(CAPTURE_ID, 0, 240, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
		Frames.write(CAPTURE_ID, 1, 240, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
		// Created and started but not resumed or visible, so the frames arrive before any layout.
		ActivityController<StitchFramesActivity> controller = build(0, 1).create().start();

		// an arrow pressed while the frames load has nothing to move
		click(R.id.image_button_top_up);
		// After the early arrow press and a late first layout, the seam still starts at the top
		// frame's full 400 rows.
		Frames.load();
		controller.resume().visible();

		assertEquals(400, ((StitchView) mActivity.findViewById(R.id.stitch_view)).getBottomStitchOfTopFrame());
	}

	@Test public void framesOfDifferentWidthsAreRefused() throws Exception {
		Frames.write(CAPTURE_ID, 0, 240, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
		Frames.write(CAPTURE_ID, 1, 200, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
		// Frames 240 and 200 wide get a toast and finish, and no stitching starts.
		open(0, 1);

		assertEquals(mActivity.getString(R.string.toast_stitch_frames_error_different_widths), ShadowToast.getTextOfLatestToast());
		assertTrue(mActivity.isFinishing());
		assertNull(shadowOf(mActivity).getNextStartedService());
	}

}

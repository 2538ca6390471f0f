/*
 * Opens SelectFramesActivity on capture 17 and checks which frames reach the next step. Tapping a
 * thumbnail rejects that frame, and Continue sends the remaining ones to StitchFramesActivity, or
 * to StitchingService when exactly one is left. With none left, Continue is disabled. Frame files
 * are written after setup but before load(), because Frames holds the loaders until then.
 */
package com.lannorel.android.screeeeenshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectFramesActivityTest {

	/**
	 * Arbitrary capture id. Frame files are named from it, and it is passed in the intent.
	 */
	private static final long CAPTURE_ID = 17;

	private SelectFramesActivity mActivity;
	private GridView mGrid;

	@Before public void setUp() {
		Frames.setUpDevice();
	}

	/** Opens the screen on frames as wide as a grid column, so their thumbnails need no scaling. */
	private void open(int frames) throws Exception {
		mActivity = Robolectric.buildActivity(SelectFramesActivity.class, new Intent()
				.putExtra("CAPTURE_ID", CAPTURE_ID)
				.putExtra("NUM_FRAMES", frames)).setup().get();
		mGrid = (GridView) mActivity.findViewById(R.id.grid_view_frames_container);
		for (int i = 0; i < frames; i++) {
			// Each frame is two 100-row bands, red over green.
			Frames.write(CAPTURE_ID, i, mGrid.getColumnWidth(), Color.RED, Color.GREEN);
		}
		Frames.load();
	}

	private void tap(int position) {
		// The position doubles as the row id. The child at the same index is the tapped view,
		// which holds while all items fit on screen.
		mGrid.performItemClick(mGrid.getChildAt(position), position, position);
	}

	private void pressContinue() {
		mActivity.findViewById(R.id.button_continue).performClick();
	}

	@Test public void rejectedFrameIsLeftOutOfStitching() throws Exception {
		open(3);
		// Three frames in two columns, so the third wraps onto a second row.
		assertEquals(2, mGrid.getNumColumns());
		assertEquals(3, mGrid.getChildCount());
		// drawing fails on a thumbnail that was recycled
		mGrid.draw(new Canvas(Bitmap.createBitmap(mGrid.getWidth(), mGrid.getHeight(), Bitmap.Config.ARGB_8888)));

		tap(1);
		pressContinue();

		Intent stitch = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(StitchFramesActivity.class.getName(), stitch.getComponent().getClassName());
		assertEquals(CAPTURE_ID, stitch.getLongExtra("CAPTURE_ID", -1));
		// Frame 1 was tapped, so frames 0 and 2 remain, in order.
		assertArrayEquals(new int[] {0, 2}, stitch.getIntArrayExtra("FRAME_IDS"));
	}

	@Test public void oneFrameLeftIsSavedAndNoneLeftDisablesContinue() throws Exception {
		open(3);
		tap(0);
		tap(2);
		pressContinue();

		Intent service = shadowOf(mActivity).getNextStartedService();
		assertEquals(StitchingService.class.getName(), service.getComponent().getClassName());
		// Rejecting two of three leaves only frame 1, which goes straight to StitchingService.
		assertArrayEquals(new int[] {1}, service.getIntArrayExtra("FRAME_IDS"));

		tap(1);
		// Rejecting the last remaining frame disables Continue.
		assertFalse(mActivity.findViewById(R.id.button_continue).isEnabled());
	}

	@Test public void noFramesLoadedGoesBackToMainScreen() throws Exception {
		mActivity = Robolectric.buildActivity(SelectFramesActivity.class, new Intent()
				.putExtra("CAPTURE_ID", CAPTURE_ID)
				.putExtra("NUM_FRAMES", 2)).setup().get();
		// No frame files were written, so loading finds nothing and the screen hands back to
		// MainActivity.
		Frames.load();

		assertEquals(MainActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
	}

}

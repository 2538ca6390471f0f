/*
 * Loads the frames of one capture through a loader and steps through each adjacent pair in a
 * StitchView, where the cut between the upper and lower frame is adjusted. The chosen cut rows are
 * kept per frame in two arrays, with -1 meaning not chosen yet. Next stores the view's cuts for
 * the current pair and advances. After the last pair, the capture id, the frame ids and both
 * arrays go to StitchingService and the activity finishes. A null load result means the frames
 * differ in width, an empty one means a load error, and a single frame sends the user to
 * MainActivity.
 */
package com.lannorel.android.screeeeenshot;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lannorel.android.screeeeenshot.loaders.StitchFramesAsyncLoader;
import com.lannorel.android.screeeeenshot.views.StitchView;

import java.util.ArrayList;
import java.util.Arrays;

public class StitchFramesActivity extends Activity implements LoaderManager.LoaderCallbacks<ArrayList<Bitmap>> {

	private ProgressBar mThrobberProgressBar;
	private Button mPreviousButton;
	private Button mNextButton;
	private StitchView mStitchView;

	private long mCaptureId;
	private int[] mFrameIds;

	/**
	 * Per frame index: top is the first row kept and bottom is the row where the kept band ends,
	 * as StitchingService takes bottom minus top as its height.
	 */
	private int[] mTopStitchLocations;
	private int[] mBottomStitchLocations;

	private ArrayList<Bitmap> mBitmaps;
	/**
	 * Index of the upper frame of the pair on screen, from 0 to frame count minus 2.
	 */
	private int mCurrentFrame;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// FRAME_IDS must be present, because its length sizes both cut arrays below.
		mCaptureId = getIntent().getLongExtra("CAPTURE_ID", -1);
		mFrameIds = getIntent().getIntArrayExtra("FRAME_IDS");

		setContentView(R.layout.activity_stitch_frames);

		mPreviousButton = (Button) findViewById(R.id.button_previous);
		mNextButton = (Button) findViewById(R.id.button_next);
		mThrobberProgressBar = (ProgressBar) findViewById(R.id.progress_bar_throbber);
		mStitchView = (StitchView) findViewById(R.id.stitch_view);

		mTopStitchLocations = new int[mFrameIds.length];
		mBottomStitchLocations = new int[mFrameIds.length];
		// -1 marks a cut not chosen yet; setStitchBitmaps only restores cuts that are
		// non-negative.
		Arrays.fill(mTopStitchLocations, -1);
		Arrays.fill(mBottomStitchLocations, -1);

		getLoaderManager().initLoader(0, null, this);
	}

	@Override public Loader<ArrayList<Bitmap>> onCreateLoader(int id, Bundle args) {
		return new StitchFramesAsyncLoader(this, mCaptureId, mFrameIds);
	}

	@Override public void onLoadFinished(Loader<ArrayList<Bitmap>> loader, ArrayList<Bitmap> data) {
		if (data != null) {
			switch (data.size()) {
			case 0:
				Toast.makeText(this, R.string.toast_stitch_frames_error_loading, Toast.LENGTH_LONG).show();
				setResult(RESULT_CANCELED);
				finish();
				break;

			case 1:
				Intent singleFrameIntent = new Intent(this, MainActivity.class)
											.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(singleFrameIntent);
				finish();
				break;

			default:
				mThrobberProgressBar.setVisibility(View.GONE);
				mNextButton.setEnabled(true);

				mBitmaps = data;

				// the top of the first frame and the bottom of the last frame are always kept whole
				mTopStitchLocations[0] = 0;
				// For a last frame 1920 rows tall, the bottom cut becomes 1920, so the band runs
				// to its end.
				mBottomStitchLocations[mBottomStitchLocations.length - 1] = data.get(data.size() - 1).getHeight();

				mCurrentFrame = 0;
				setStitchBitmaps();
				updateButtons();
				break;
			}
		} else {
			Toast.makeText(this, R.string.toast_stitch_frames_error_different_widths, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override public void onLoaderReset(Loader<ArrayList<Bitmap>> loader) {
		mThrobberProgressBar.setVisibility(View.VISIBLE);
		mNextButton.setEnabled(false);
		mPreviousButton.setEnabled(false);

		// Clears both frames from the view while the loader has no data.
		mStitchView.setBitmaps(null, null);
	}

	public void handlePrevious(View v) {
		// Cuts changed on the current pair are not stored when going back; only handleNext records
		// them.
		mCurrentFrame--;
		setStitchBitmaps();
		updateButtons();
	}

	public void handleNext(View v) {
		// Both cuts are read from the view before the index moves on, since the view holds only
		// the pair on screen.
		mBottomStitchLocations[mCurrentFrame] = mStitchView.getBottomStitchOfTopFrame();
		mTopStitchLocations[mCurrentFrame+1] = mStitchView.getTopStitchOfBottomFrame();

		mCurrentFrame++;
		// n frames make n-1 pairs. With 3 frames, Next on pair 1 makes the index 2, which is not
		// below 2, so the service is started.
		if (mCurrentFrame < (mTopStitchLocations.length - 1)) {
			setStitchBitmaps();
		} else {
			startService(
				new Intent(this, StitchingService.class)
					.putExtra("CAPTURE_ID", mCaptureId)
					.putExtra("FRAME_IDS", mFrameIds)
					.putExtra("TOP_STITCH_LOCATIONS", mTopStitchLocations)
					.putExtra("BOTTOM_STITCH_LOCATIONS", mBottomStitchLocations)
			);

			setResult(RESULT_OK);
			finish();
		}

		updateButtons();
	}

	public void handleTopUp(View v) {
		mStitchView.appendShiftDeltaY(true, -1f);
	}

	public void handleTopDown(View v) {
		mStitchView.appendShiftDeltaY(true, 1f);
	}

	public void handleBottomUp(View v) {
		mStitchView.appendShiftDeltaY(false, -1f);
	}

	public void handleBottomDown(View v) {
		mStitchView.appendShiftDeltaY(false, 1f);
	}

	private void setStitchBitmaps() {
		mStitchView.setBitmaps(mBitmaps.get(mCurrentFrame), mBitmaps.get(mCurrentFrame + 1));
		mStitchView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));

		// Both cuts are set only when this pair was passed before with Next, so returning to it
		// shows the earlier choice.
		if ((mBottomStitchLocations[mCurrentFrame] >= 0) &&
			(mTopStitchLocations[mCurrentFrame + 1] >= 0)
		) {
			mStitchView.setStitches(mBottomStitchLocations[mCurrentFrame], mTopStitchLocations[mCurrentFrame + 1]);
		}
	}

	private void updateButtons() {
		mPreviousButton.setEnabled(mCurrentFrame > 0);
		// On the last pair (index n-2) the button reads Continue, because the next press starts
		// stitching.
		if (mCurrentFrame < (mTopStitchLocations.length - 2)) {
			mNextButton.setText(R.string.button_next);
		} else {
			mNextButton.setText(R.string.button_continue);
		}
	}

}

/*
 * Lets the user pick which frames of one capture go into the final screenshot. The grid's column
 * count comes from the frame count, and each time layout yields a new nonzero column width the
 * loader is restarted to decode thumbnails at that width. Loaded images replace the adapter's
 * list, and an empty result sends the user back to MainActivity. Taps toggle a per-frame rejected
 * flag and keep a running accepted count. handleContinue uses that count to send a single frame
 * straight to StitchingService, or to pass the accepted frame ids, in order, to
 * StitchFramesActivity, finishing here once that activity reports success.
 */
package com.lannorel.android.screeeeenshot;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lannorel.android.screeeeenshot.loaders.SelectFramesAsyncLoader;

import java.util.ArrayList;

public class SelectFramesActivity extends Activity
        implements LoaderManager.LoaderCallbacks<ArrayList<BitmapDrawable>>, ViewTreeObserver.OnGlobalLayoutListener {

	private static final int REQUEST_CODE_STITCH = 0;

	// members
	private ArrayList<BitmapDrawable> mBitmaps;
	/**
	 * Indexed by frame id; true means the user excluded that frame from the result.
	 */
	private boolean[] mRejectedFrames;
	/**
	 * Count of frames not rejected; starts at mNumFrames and changes by one per tap, so it matches
	 * the false entries in mRejectedFrames.
	 */
	private int mAcceptedFrames;
	private int mNumCols;
	private int mColWidth;
	private int mNumFrames;
	private long mCaptureId;

	private GridView mFramesContainerGridView;
	private ProgressBar mThrobberProgressBar;
	private Button mContinueButton;

	private FramesGridAdapter mFramesGridAdapter;

	// methods
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mCaptureId = getIntent().getLongExtra("CAPTURE_ID", -1);
		mNumFrames = getIntent().getIntExtra("NUM_FRAMES", -1);
		setContentView(R.layout.activity_select_frames);

		mThrobberProgressBar = (ProgressBar) findViewById(R.id.progress_bar_throbber);
		mFramesContainerGridView = (GridView) findViewById(R.id.grid_view_frames_container);
		mContinueButton = (Button) findViewById(R.id.button_continue);
		mAcceptedFrames = mNumFrames;
		mBitmaps = new ArrayList<BitmapDrawable>();
		mRejectedFrames = new boolean[mNumFrames];

		// calculating column count and initializing the FramesGridAdapter
		mNumCols = Math.min(
				(int) Math.ceil(Math.sqrt(mNumFrames)),
				getResources().getInteger(R.integer.frames_container_grid_max_cols)
		);
		// The column count just computed gives a roughly square grid: 5 frames give ceil(sqrt 5) =
		// 3 columns, capped by the frames_container_grid_max_cols resource.
		mFramesGridAdapter = new FramesGridAdapter(SelectFramesActivity.this);

		// setting up the grid view
		mFramesContainerGridView.setNumColumns(mNumCols);
		mFramesContainerGridView.setAdapter(mFramesGridAdapter);
		mFramesContainerGridView.setOnItemClickListener(mFramesGridAdapter);

		// No load starts here; onGlobalLayout starts it once the grid has a measured width,
		// because thumbnails are sized to the column width.
		mFramesContainerGridView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// After a failed or cancelled stitch the activity stays open, so the user can change the
		// selection.
		if (requestCode == REQUEST_CODE_STITCH && resultCode == Activity.RESULT_OK) {
			finish();
		}
	}

	@Override
	public Loader<ArrayList<BitmapDrawable>> onCreateLoader(final int i, final Bundle bundle) {
		// Requests every captured frame, ids 0 to mNumFrames-1, so grid position equals frame id.
		final int[] nFrameIds = new int[mNumFrames];
		for (int j = 0; j < mNumFrames; j++) {
			nFrameIds[j] = j;
		}

		// onGlobalLayout sets mColWidth before it restarts the loader, so thumbnails are decoded
		// at the current column width.
		return new SelectFramesAsyncLoader(SelectFramesActivity.this, mCaptureId, nFrameIds, mColWidth);
	}

	@Override
	public void onLoadFinished(final Loader<ArrayList<BitmapDrawable>> arrayListLoader, final ArrayList<BitmapDrawable> bitmaps) {
		// An empty result sends the user to MainActivity in a fresh task instead of showing an
		// empty grid.
		if (bitmaps.size() > 0) {
			mBitmaps = bitmaps;

			mThrobberProgressBar.setVisibility(View.GONE);
			mFramesContainerGridView.startAnimation(AnimationUtils.loadAnimation(SelectFramesActivity.this, R.anim.fade_in));

			// updating the adapter with the new image array
			mFramesGridAdapter.notifyDataSetChanged();
		} else {
			startActivity(new Intent(SelectFramesActivity.this, MainActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			finish();
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<BitmapDrawable>> arrayListLoader) {
		// Keeps the adapter's list object but empties it, and shows the throbber until a new load
		// finishes.
		mBitmaps.clear();

		mThrobberProgressBar.setVisibility(View.VISIBLE);

		// updating the adapter with the new image array
		mFramesGridAdapter.notifyDataSetChanged();
	}

	@Override
	public void onGlobalLayout() {
		final int newColWidth;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			newColWidth = getColumnWidthJellyBeanOrUp();
		} else {
			newColWidth = getColumnWidthLessThanJellyBean();
		}

		// Layout passes fire often, so the loader restarts only on a real width change; a zero
		// width from an unmeasured grid is ignored.
		if ((mColWidth != newColWidth) && (newColWidth != 0)) {
			mColWidth = newColWidth;
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private int getColumnWidthJellyBeanOrUp() {
		return mFramesContainerGridView.getColumnWidth();
	}

	private int getColumnWidthLessThanJellyBean() {
		// Divides the grid width evenly, so 720 px over 3 columns gives 240.
		return mFramesContainerGridView.getWidth()/ mNumCols;
	}

	public void handleContinue(final View v) {
		// The route depends on how many frames are still accepted.
		switch (mAcceptedFrames) {
			case 0:
				// nothing to do when every frame is rejected
				break;
			case 1:
				// simply run the StitchingService with a single frame
				for (int i = 0; i < mNumFrames; i++) {
					if (!mRejectedFrames[i]) {
						// Sends the first non-rejected frame; with 3 frames and frames 0 and 2
						// rejected, this sends {1}.
						final Intent stitchService = new Intent(SelectFramesActivity.this, StitchingService.class)
								.putExtra("CAPTURE_ID", mCaptureId)
								.putExtra("FRAME_IDS", new int[] {i});
						startService(stitchService);
						break;
					}
				}

				finish();
				break;
			default:
				// open StitchFramesActivity
				final int[] frameIds = new int[mAcceptedFrames];
				// i walks every frame while j advances only on accepted ones; 4 frames with frame
				// 1 rejected give {0, 2, 3}.
				for (int i = 0, j = 0; i < mNumFrames; i++) {
					if (!mRejectedFrames[i]) {
						frameIds[j++] = i;
					}
				}

				final Intent stitchFramesIntent = new Intent(SelectFramesActivity.this, StitchFramesActivity.class)
						.putExtra("CAPTURE_ID", mCaptureId)
						.putExtra("FRAME_IDS", frameIds);
				// Started for a result so onActivityResult can close this screen after a
				// successful stitch.
				startActivityForResult(stitchFramesIntent, REQUEST_CODE_STITCH);
				break;
		}
	}

	////// internal private classes
	private final class FramesGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		final Context mContext;

		public FramesGridAdapter(final Context context) {
			mContext = context.getApplicationContext();
		}

		@Override
		public View getView(final int i, View view, final ViewGroup viewGroup) {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.grid_item_frame, null);
				// Caching the ImageView in the tag spares a lookup each time a recycled cell is
				// bound.
				view.setTag(R.id.image_view_frame, view.findViewById(R.id.image_view_frame));
			}

			final ImageView frameImageView = (ImageView) view.getTag(R.id.image_view_frame);

			frameImageView.setImageDrawable(getItem(i));

			// Opacity is set again on every bind so that a recycled cell shows the rejected state
			// of its new frame.
			if (mRejectedFrames[i]) {
				frameImageView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.half_faded_noanim));
			} else {
				frameImageView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.full_opacity_noanim));
			}

			return view;
		}

		@Override
		public long getItemId(final int i) {
			return i;
		}

		@Override
		public BitmapDrawable getItem(final int i) {
			return mBitmaps.get(i);
		}

		@Override
		public int getCount() {
			return mBitmaps.size();
		}

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			// Holds the state after this tap; the flag is stored last, after the count and button
			// are updated.
			final boolean isFrameRejected = !mRejectedFrames[position];
			final ImageView frameImageView = (ImageView) view.getTag(R.id.image_view_frame);

			if (isFrameRejected) {
				frameImageView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.half_fade_out));
				mAcceptedFrames--;
			} else {
				frameImageView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.full_opacity_noanim));
				mAcceptedFrames++;
			}

			// Continue stays disabled while every frame is rejected.
			mContinueButton.setEnabled(mAcceptedFrames > 0);

			mRejectedFrames[position] = isFrameRejected;
		}
	}
}

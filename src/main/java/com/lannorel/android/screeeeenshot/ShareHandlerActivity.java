/*
 * Accepts a share of several images, checks that it is an ACTION_SEND_MULTIPLE with an image MIME
 * type and at least two stream URIs, and then starts a loader over those URIs that is tagged with
 * a capture id. If the loader reports true, the stitching screen opens with the same capture id
 * and the frame ids 0 to n-1. Bad input or a false result shows an error toast. The activity
 * finishes in every case.
 */
package com.lannorel.android.screeeeenshot;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.lannorel.android.screeeeenshot.loaders.ShareHandlerAsyncLoader;

import java.util.ArrayList;

public class ShareHandlerActivity extends Activity implements LoaderManager.LoaderCallbacks<Boolean> {

	/**
	 * Also read in onLoadFinished to size the frame-id array, so it is set again from the intent
	 * on every create.
	 */
	private ArrayList<Uri> mImageUris;
	private long mCaptureId;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_handler);

		// The capture id is the launch time in milliseconds. The loader and the stitching screen
		// both get it, so they refer to the same set of frames; a recreated screen keeps it, as its
		// loader does.
		mCaptureId = (savedInstanceState == null)
				? System.currentTimeMillis()
				: savedInstanceState.getLong("CAPTURE_ID");

		try {
			Intent intent = getIntent();
			String action = intent.getAction();
			String type = intent.getType();

			if ((action == null) || !action.equals(Intent.ACTION_SEND_MULTIPLE) ||
				(type == null) || !type.startsWith("image/")
			) {
				throw new IllegalArgumentException();
			}

			mImageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			// At least two images are required; a share of one image ends here with the error
			// toast.
			if ((mImageUris == null) || (mImageUris.size() < 2)) {
				throw new IllegalArgumentException();
			}

			// initLoader may call onCreateLoader at once, which reads mImageUris and mCaptureId,
			// so both must be set before this call.
			getLoaderManager().initLoader(0, null, this);
		} catch (IllegalArgumentException e) {
			toastGenericError();
			finish();
		}
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("CAPTURE_ID", mCaptureId);
	}

	@Override public Loader<Boolean> onCreateLoader(int id, Bundle args) {
		return new ShareHandlerAsyncLoader(this, mImageUris, mCaptureId);
	}

	@Override public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
		if (data) {
			// Frame ids are positions in share order, so three shared images give {0, 1, 2}.
			int[] frameIds = new int[mImageUris.size()];
			for (int i = 0; i < frameIds.length; i++) {
				frameIds[i] = i;
			}

			Intent intent = new Intent(this, StitchFramesActivity.class)
							.putExtra("CAPTURE_ID", mCaptureId)
							.putExtra("FRAME_IDS", frameIds);

			startActivity(intent);
		} else {
			toastGenericError();
		}

		// Reached on both success and failure, so this screen never stays behind the stitching
		// screen.
		finish();
	}

	@Override public void onLoaderReset(Loader<Boolean> loader) { }

	private void toastGenericError() {
		(Toast.makeText(this, R.string.toast_share_handler_error_unexpected_action, Toast.LENGTH_LONG))
			  .show();
	}

}

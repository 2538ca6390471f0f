/*
 * Decodes the full-size cached frames of one capture in the background so they can be stitched
 * together. Every decoded frame must have the same width as the first one; at the first differing
 * width the load returns null instead of a list. Missing or undecodable frames are skipped.
 * Decoded bitmaps are kept across starts and recycled on reset.
 */
package com.lannorel.android.screeeeenshot.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lannorel.android.screeeeenshot.helpers.ScreeeeenshotHelper;

import java.io.File;
import java.util.ArrayList;

public class StitchFramesAsyncLoader extends AsyncTaskLoader<ArrayList<Bitmap>> {
    private File mCacheDir;
    private long mCaptureId;
    private int[] mFrameIds;
    private ArrayList<Bitmap> mBitmaps;

    public StitchFramesAsyncLoader(Context context, long captureId, int[] frameIds) {
        super(context);
        mCacheDir = context.getExternalCacheDir();
        mCaptureId = captureId;
        mFrameIds = frameIds;
        mBitmaps = new ArrayList<>(frameIds.length);
    }

    @Override
    public ArrayList<Bitmap> loadInBackground() {
        // A width of -1 marks that no frame has been decoded yet, so the first frame sets the
        // width.
        int tempWidth = -1;

        if (mBitmaps.size() == 0) {
            for (int frame : mFrameIds) {
                Bitmap tempImage = BitmapFactory.decodeFile(ScreeeeenshotHelper.getFrameFullpath(mCacheDir, mCaptureId, frame));

                if (tempImage != null) {
                    // All frames must share the same width to be stitched
                    if (tempImage.getWidth() != tempWidth && tempWidth >= 0) {
                        tempImage.recycle();
                        // The mismatching frame is recycled here because it was never added to the
                        // list.
                        return null;
                    }
                    tempWidth = tempImage.getWidth();

                    mBitmaps.add(tempImage);
                }
            }
        }

        return mBitmaps;
    }

    @Override
    public void deliverResult(ArrayList<Bitmap> data) {
        // A result that arrives while the loader is stopped is not delivered.
        if (isStarted()) super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        if (mBitmaps == null || mBitmaps.size() == 0) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();

        if (mBitmaps != null) {
            for (Bitmap bitmap : mBitmaps) {
                // The loader owns these bitmaps, so they are recycled before the list is dropped.
                bitmap.recycle();
            }
            mBitmaps.clear();
            mBitmaps = null;
        }
    }
}

/*
 * Loads the cached frame images of one capture in the background as thumbnails for display. Each
 * image is scaled to a fixed width with its aspect ratio kept and wrapped in a drawable. Results
 * stay in a list kept across starts, so a restart delivers the same list without decoding again.
 * Reset recycles every bitmap and drops the list.
 */
package com.lannorel.android.screeeeenshot.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.lannorel.android.screeeeenshot.helpers.ScreeeeenshotHelper;

import java.io.File;
import java.util.ArrayList;

public class SelectFramesAsyncLoader extends AsyncTaskLoader<ArrayList<BitmapDrawable>> {
    private Resources mRes;
    private File mCacheDir;
    private long mCaptureId;
    private int[] mFrameIds;
    private int mImageMaxWidth;
    private ArrayList<BitmapDrawable> mBitmaps;

    public SelectFramesAsyncLoader(Context context, long captureId, int[] frameIds, int imageMaxWidth) {
        super(context);
        mRes = context.getResources();
        mCacheDir = context.getExternalCacheDir();
        mCaptureId = captureId;
        mFrameIds = frameIds;
        mImageMaxWidth = imageMaxWidth;
        mBitmaps = new ArrayList<>(frameIds.length);
    }

    @Override
    public ArrayList<BitmapDrawable> loadInBackground() {
        // Decoding happens only while the list is empty, so a repeated load returns the list
        // already built.
        if (mBitmaps.size() == 0) {
            for (int frame : mFrameIds) {
                Bitmap tempImage = BitmapFactory.decodeFile(ScreeeeenshotHelper.getFrameFullpath(mCacheDir, mCaptureId, frame));

                // A frame whose file is missing or cannot be decoded is skipped, so the list can
                // be shorter than the frame ids.
                if (tempImage != null) {
                    // Keeps the aspect ratio at the target width: with a maximum width of 360 and
                    // a 1080x1920 image, 360/1080*1920 gives a height of 640.
                    int tempHeight = Math.round((float) mImageMaxWidth / tempImage.getWidth() * tempImage.getHeight());
                    Bitmap thumb = Bitmap.createScaledBitmap(tempImage, mImageMaxWidth, tempHeight,true);
                    // Only the scaled copy is kept, so the full-size decode is recycled right
                    // away, unless it already had the size and is itself the thumbnail.
                    if (thumb != tempImage) tempImage.recycle();
                    mBitmaps.add(new BitmapDrawable(mRes, thumb));
                }
            }
        }

        return mBitmaps;
    }

    @Override
    public void deliverResult(ArrayList<BitmapDrawable> data) {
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
            for (BitmapDrawable bitmap : mBitmaps) {
                // The loader owns these thumbnails, so their bitmaps are recycled before the list
                // is dropped.
                bitmap.getBitmap().recycle();
            }
            mBitmaps.clear();
            mBitmaps = null;
        }
    }
}

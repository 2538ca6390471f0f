/*
 * Copies images handed in as URIs into the external cache as the numbered frames of one capture,
 * in background. Content URIs are resolved to a file path through the media store's data column,
 * and file URIs use their path directly. Any other scheme, or a file whose canonical path lies in
 * the app's own data directory, makes the load fail. Files are sorted by last-modified time and
 * copied as frames 0, 1, 2 and on. The result is true on success and false on any exception. After
 * a success the copy is not repeated on later starts until reset.
 */
package com.lannorel.android.screeeeenshot.loaders;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lannorel.android.screeeeenshot.helpers.ScreeeeenshotHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class ShareHandlerAsyncLoader extends AsyncTaskLoader<Boolean> {
    /**
     * The application context is kept rather than the one passed in.
     */
    private Context mContext;
    private List<Uri> mImageUris;
    private long mCaptureId;
    private boolean mIsDone = false;

    public ShareHandlerAsyncLoader(Context context, List<Uri> imageUris, long captureId) {
        super(context);

        mContext = context.getApplicationContext();

        mImageUris = imageUris;
        mCaptureId = captureId;
    }

    @Override
    public Boolean loadInBackground() {
        try {
            List<File> imageFiles = new ArrayList<>(mImageUris.size());

            for (Uri tempUri : mImageUris) {
                String scheme = tempUri.getScheme();
                File tempFile;
                // Throws a null pointer exception for a URI with no scheme, which the catch below
                // turns into false.
                if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                    Cursor mediaData = mContext.getContentResolver().query(tempUri, null, null, null, null);
                    try {
                        mediaData.moveToFirst();
                        tempFile = new File(mediaData.getString(mediaData.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                    } finally {
                        mediaData.close();
                    }
                } else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
                    tempFile = new File(tempUri.getPath());
                } else throw new IllegalArgumentException();

                if (isInsideDataDir(tempFile)) throw new IllegalArgumentException();

                imageFiles.add(tempFile);
            }

            // The commons-io comparator orders files from oldest to newest modification time, so
            // the oldest image becomes frame 0.
            Collections.sort(imageFiles, new LastModifiedFileComparator());

            File cacheDir = mContext.getExternalCacheDir();
            for (int i = 0; i < imageFiles.size(); i++) {
                File inputFile = imageFiles.get(i);
                // Frames are numbered by sorted position, not by the order of the URIs.
                File outputFile = new File(ScreeeeenshotHelper.getFrameFullpath(cacheDir, mCaptureId, i));

                FileUtils.copyFile(inputFile, outputFile);
            }

            mIsDone = true;
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean isInsideDataDir(File file) throws IOException {
        String dataDir = new File(mContext.getApplicationInfo().dataDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        // The separator check keeps a sibling path such as "/d/app2/x" from matching a data
        // directory "/d/app", while "/d/app" itself and "/d/app/x" do match.
        return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
    }

    @Override
    public void deliverResult(Boolean data) {
        if (isStarted()) super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        // Once a copy has succeeded, starting again does not copy again.
        if (!mIsDone) {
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

        mIsDone = false;
    }
}

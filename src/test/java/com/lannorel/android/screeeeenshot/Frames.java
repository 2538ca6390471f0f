package com.lannorel.android.screeeeenshot;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;

import com.lannorel.android.screeeeenshot.helpers.ScreeeeenshotHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Test helpers: a device with external storage, frames as real PNGs, and loaders run on demand. */
final class Frames {

	static final int BAND_HEIGHT = 100;

	private static PausedExecutorService sLoaders;

	/** Mounts external storage and holds the loaders' background work until {@link #load()}. */
	static void setUpDevice() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sLoaders = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(sLoaders);
	}

	/** Runs the loaders' background work and delivers their results. */
	static void load() {
		sLoaders.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Writes a frame into the external cache under its capture name: one band of each colour. */
	static File write(long captureId, int frameId, int width, int... bandColors) throws IOException {
		File cacheDir = RuntimeEnvironment.getApplication().getExternalCacheDir();
		return write(new File(ScreeeeenshotHelper.getFrameFullpath(cacheDir, captureId, frameId)), width, bandColors);
	}

	static File write(File file, int width, int... bandColors) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, BAND_HEIGHT * bandColors.length, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		for (int i = 0; i < bandColors.length; i++) {
			paint.setColor(bandColors[i]);
			canvas.drawRect(0, i * BAND_HEIGHT, width, (i + 1) * BAND_HEIGHT, paint);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

}

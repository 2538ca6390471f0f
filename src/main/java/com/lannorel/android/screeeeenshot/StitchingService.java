/*
 * Builds the final image from a capture's cached frames and the cut rows chosen during stitching.
 * onStartCommand checks external storage and reads the extras. A single frame file is moved into
 * Pictures/Screenshots. For several frames, each frame is decoded, each kept band is drawn one
 * below the other on a new bitmap, and the result is written there as PNG. The media scanner is
 * then asked to index the file, and onScanCompleted posts a done notification with a cropped
 * preview and view and share actions. Every notification uses id 0, so each one replaces the last.
 * I/O failures post a retry notification that resends the same intent, and argument errors post a
 * fatal one.
 */
package com.lannorel.android.screeeeenshot;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lannorel.android.screeeeenshot.helpers.ScreeeeenshotHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class StitchingService extends Service implements MediaScannerConnection.OnScanCompletedListener {

	private static final String TAG = StitchingService.class.getSimpleName();

	/**
	 * Subfolder created under the public Pictures directory.
	 */
	private static final String DIRECTORY_SCREENSHOTS = "Screenshots";

	private Resources mRes;
	private NotificationManager mNotificationManager;

	@Override public void onCreate() {
		super.onCreate();

		mRes = getResources();

		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override public int onStartCommand(final Intent intent, int flags, int startId) {
		try {
			// An unmounted card becomes an IOException, so it gets the retry notification rather
			// than the fatal one.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				throw new IOException(
					getString(R.string.service_stitching_error_external_unwritable)
				);
			}

			long captureId = intent.getLongExtra("CAPTURE_ID", -1);
			int[] frameIds = intent.getIntArrayExtra("FRAME_IDS");
			int[] topStitchLocations = intent.getIntArrayExtra("TOP_STITCH_LOCATIONS");
			int[] bottomStitchLocations = intent.getIntArrayExtra("BOTTOM_STITCH_LOCATIONS");

			File cacheDir = getExternalCacheDir();
			// Called before the frame ids are checked, so the target directory is created even for
			// a command that then fails.
			File stitchedFile = getStitchedFile();

			if (frameIds == null) {
				throw new IllegalArgumentException(getString(R.string.service_stitching_error_no_frame_ids));
			}

			// Zero ids is fatal; one id skips decoding and moves the file as it is.
			switch (frameIds.length) {
			case 0:
				throw new IllegalArgumentException(getString(R.string.service_stitching_error_zero_frame_ids));

			case 1:
				handleSingleFrame(cacheDir, captureId, frameIds[0], stitchedFile);
				break;

			default:
				handleMultipleFrames(cacheDir, captureId, frameIds, topStitchLocations, bottomStitchLocations, stitchedFile);
				break;
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
			showNotificationErrorRetry(intent);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			showNotificationErrorRetry(intent);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e.getMessage(), e);
			showNotificationErrorFatal();
		}

		// Each command runs to completion on this callback, so the service can stop as soon as it
		// returns.
		stopSelf();

		// If the process is killed, the system does not restart the service to redeliver this
		// command.
		return START_NOT_STICKY;
	}

	@Override public IBinder onBind(Intent intent) {
		return null;
	}

	@Override public void onScanCompleted(String path, Uri uri) {
		showNotificationDone(path, uri);
	}

	private File getStitchedFile() {
		File stitchedDir = new File(
			Environment.getExternalStorageDirectory(),
			Environment.DIRECTORY_PICTURES + File.separator + DIRECTORY_SCREENSHOTS
		);
		stitchedDir.mkdirs();
		// The file name holds the current time to the second; Locale.US keeps the digits ASCII
		// whatever the device locale is.
		String stitchedFileName =
			"Screenshot_" +
			(new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US)).format(new Date()) +
			".png";

		return new File(stitchedDir, stitchedFileName);
	}

	private void handleSingleFrame(File cacheDir, long captureId, int frameId, File stitchedFile) throws IOException {
		showNotificationSavingSingleFrame();
		// The cached frame is moved rather than copied, so it is no longer in the cache
		// afterwards.
		FileUtils.moveFile(new File(ScreeeeenshotHelper.getFrameFullpath(cacheDir, captureId, frameId)), stitchedFile);
		addImageToMediaStore(stitchedFile);
	}

	private void handleMultipleFrames(File cacheDir, long captureId, int[] frameIds, int[] topStitchLocations,
			int[] bottomStitchLocations, File stitchedFile) throws IOException {
		showNotificationStitchingStarting();

		ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>(frameIds.length);
		for (int frameId : frameIds) {
			Bitmap bitmap = BitmapFactory.decodeFile(ScreeeeenshotHelper.getFrameFullpath(cacheDir, captureId, frameId));
			// decodeFile returns null for a missing or undecodable file. Turning that into a
			// FileNotFoundException routes it to the retry notification.
			if (bitmap == null) {
				throw new FileNotFoundException(
					String.format(
						Locale.US,
						getString(R.string.service_stitching_error_frame_not_found),
						ScreeeeenshotHelper.getFrameFullpath(cacheDir, captureId, frameId)
					)
				);
			}
			bitmaps.add(bitmap);
		}
		// Every band is drawn at the first frame's width.
		int stitchedWidth = bitmaps.get(0).getWidth();
		int stitchedHeight = 0;
		for (int i = 0; i < frameIds.length; i++) {
			// Bands with bottom at or above top add nothing. Cuts (0,1500), (300,1600) and
			// (200,1920) give 1500 + 1300 + 1720 = 4520 rows.
			stitchedHeight += Math.max(bottomStitchLocations[i]-topStitchLocations[i], 0);
		}

		// If every band is empty the height is 0, createBitmap throws IllegalArgumentException,
		// and the catch posts the fatal notification.
		Bitmap stitchedBitmap = Bitmap.createBitmap(stitchedWidth, stitchedHeight, Bitmap.Config.ARGB_8888);
		Canvas stitchedCanvas = new Canvas(stitchedBitmap);
		int heightCounter = 0;
		Rect sourceRect = new Rect();
		Rect destinationRect = new Rect();
		Paint basicPaint = new Paint();
		for (int i = 0; i < frameIds.length; i++) {
			int deltaHeight = bottomStitchLocations[i]-topStitchLocations[i];
			// Uses the same positive test as the height sum, so heightCounter ends exactly at
			// stitchedHeight.
			if (deltaHeight > 0) {
				// Rect bottoms are exclusive, so the band covers rows top to bottom - 1 of frame i
				// and lands at the next free row of the output.
				sourceRect.set(0, topStitchLocations[i], stitchedWidth, bottomStitchLocations[i]);
				destinationRect.set(0, heightCounter, stitchedWidth, heightCounter+deltaHeight);
				stitchedCanvas.drawBitmap(bitmaps.get(i), sourceRect, destinationRect, basicPaint);
				heightCounter += deltaHeight;
			}
		}

		FileOutputStream stitchedFileOutputStream = new FileOutputStream(stitchedFile);
		// PNG is lossless, so the quality argument 100 has no effect.
		stitchedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stitchedFileOutputStream);
		stitchedFileOutputStream.flush();
		stitchedFileOutputStream.close();

		addImageToMediaStore(stitchedFile);

	}

	/**
	 * A null MIME type lets the scanner infer it from the extension, and passing this as the
	 * listener routes the result to onScanCompleted.
	 */
	private void addImageToMediaStore(File stitchedFile) {
		// The service stops itself right after this, so the scan is bound to the application,
		// which outlives it and still gets the completion callback.
		MediaScannerConnection.scanFile(getApplicationContext(), new String[] { stitchedFile.getAbsolutePath() }, null, this);
	}

	private void showNotificationSavingSingleFrame() {
		// Ongoing with auto-cancel off, so it stays up until a later notification with id 0
		// replaces it.
		mNotificationManager.notify(
			0,
			new NotificationCompat.Builder(this)
				.setAutoCancel(false)
				.setSmallIcon(R.drawable.ic_stat_notification)
				.setContentTitle(getString(R.string.notification_stitching_saving_single_frame_content_title))
				.setContentText(getString(R.string.notification_stitching_generating_or_saving_content_text))
				.setOngoing(true)
				.setTicker(getString(R.string.notification_stitching_generating_or_saving_ticker))
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.build()
		);
	}

	private void showNotificationStitchingStarting() {
		mNotificationManager.notify(
			0,
			new NotificationCompat.Builder(this)
				.setAutoCancel(false)
				.setSmallIcon(R.drawable.ic_stat_notification)
				.setContentTitle(getString(R.string.notification_stitching_generating_content_title))
				.setContentText(getString(R.string.notification_stitching_generating_or_saving_content_text))
				.setOngoing(true)
				.setTicker(getString(R.string.notification_stitching_generating_or_saving_ticker))
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.build()
		);
	}

	private void showNotificationDone(String stitchedFilePath, Uri mediaUri) {
		// A file URI is attached to the share intent, while the view action uses the media store
		// URI from the scan.
		Uri fileUri = Uri.parse("file://" + stitchedFilePath);

		Paint overlayPaint = new Paint();
		overlayPaint.setColor(mRes.getColor(R.color.notification_big_picture_overlay_color));

		// Decoded mutable, so that the crop, which is the bitmap itself when the band covers it
		// whole, can take the overlay.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		Bitmap bitmap = BitmapFactory.decodeFile(stitchedFilePath, options);
		int bigPictureHeight = Math.min(mRes.getDimensionPixelSize(R.dimen.big_picture_max_height), bitmap.getHeight());
		// Crops a band of big_picture_max_height rows centred vertically, or the whole image if it
		// is shorter. A 3120-row image with a 512-pixel band starts at row (3120 - 512) / 2 = 1304.
		int bitmapStartY = (bitmap.getHeight() - bigPictureHeight) / 2;
		bitmap = Bitmap.createBitmap(bitmap, 0, bitmapStartY, bitmap.getWidth(), bigPictureHeight);
		Canvas canvas = new Canvas(bitmap);
		// Fills the whole crop with the overlay colour on top of the picture.
		canvas.drawRect(0f, 0f, canvas.getWidth(), canvas.getHeight(), overlayPaint);

		Intent viewIntent = new Intent(Intent.ACTION_VIEW, mediaUri)
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Intent shareIntent = Intent.createChooser(
			new Intent(Intent.ACTION_SEND)
				.setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, fileUri),
			getString(R.string.action_share_using)
		).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Both PendingIntents use request code 0, but their intents have different actions, so
		// they stay separate. FLAG_ONE_SHOT lets the view action be used once.
		PendingIntent viewPendingIntent = PendingIntent.getActivity(this,
			0,
			viewIntent,
			PendingIntent.FLAG_ONE_SHOT
		);
		PendingIntent sharePendingIntent = PendingIntent.getActivity(this,
			0,
			shareIntent,
			0
		);

		// Replaces the ongoing progress notification with the same id and is dismissed when
		// tapped.
		mNotificationManager.notify(
			0,
			new NotificationCompat.BigPictureStyle(
				new NotificationCompat.Builder(this)
					.setAutoCancel(true)
					.setSmallIcon(R.drawable.ic_stat_notification)
					.setContentTitle(getString(R.string.notification_stitching_done_content_title))
					.setContentText(getString(R.string.notification_stitching_done_content_text))
					.setContentIntent(viewPendingIntent)
					.setOngoing(false)
					.addAction(
						R.drawable.ic_menu_share,
						getString(R.string.action_share),
						sharePendingIntent
					)
					.setPriority(NotificationCompat.PRIORITY_MAX)
			).bigPicture(bitmap).build()
		);
	}

	private void showNotificationErrorRetry(Intent intent) {
		// Tapping restarts the service with the same intent and extras. FLAG_UPDATE_CURRENT puts
		// the newest failed command's extras into an existing retry intent.
		PendingIntent retryPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		mNotificationManager.notify(
			0,
			new NotificationCompat.Builder(this)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.ic_stat_notification)
				.setContentTitle(getString(R.string.notification_stitching_error_retry_title))
				.setContentText(getString(R.string.notification_stitching_error_retry_text))
				.setContentIntent(retryPendingIntent)
				.setOngoing(false)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.build()
		);
	}

	/**
	 * Has no tap action, because rerunning a command with bad arguments would fail the same way.
	 */
	private void showNotificationErrorFatal() {
		mNotificationManager.notify(
			0,
			new NotificationCompat.Builder(this)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.ic_stat_notification)
				.setContentTitle(getString(R.string.notification_stitching_error_fatal_title))
				.setContentText(getString(R.string.notification_stitching_error_fatal_text))
				.setOngoing(false)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.build()
		);
	}

}

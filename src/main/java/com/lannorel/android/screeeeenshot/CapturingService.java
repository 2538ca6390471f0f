package com.lannorel.android.screeeeenshot;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.lannorel.android.screeeeenshot.helpers.ScreeeeenshotHelper;
import com.google.marvin.talkingdialer.ShakeDetector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;

/**
 * Keeps one root shell open for the whole capture session. Each shake writes a screencap command
 * into it, and the notification's Done and Cancel actions end the session.
 */
public class CapturingService extends Service implements ShakeDetector.ShakeListener {

	// constants
	private static final String TAG = "CapturingService";

	/**
	 * Poll interval used by handleDoneIntent while it waits for an in-flight capture to finish.
	 */
	private static final int SLEEP_MS = 10;

	// members
	private AtomicBoolean mIsRootShellIdle = new AtomicBoolean(false);

	private boolean mIsCapturing = false;

	/**
	 * Start time in milliseconds. Together with the frame index it names each frame file, and it
	 * is passed on to stitching.
	 */
	private long mCaptureId;

	/**
	 * Number of frames captured so far, which is also the index of the next frame file; stored
	 * frames are 0 to mFrameId - 1.
	 */
	private int mFrameId;

	private File mExternalCacheDir;

	private MediaPlayer mMediaPlayer;

	private Process mRootShellProcess;

	private OutputStream mRootShellOutputStream;

	private InputStream mRootShellInputStream;

	private NotificationManager mNotificationManager;

	private ShakeDetector mShakeDetector;

	// methods
	////// overrides
	@Override
	public void onCreate() {
		super.onCreate();

		try {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Toast.makeText(this, R.string.service_capturing_create_error_external_storage, Toast.LENGTH_LONG).show();
				stopSelf();
			} else {
				// getting the cache dir
				mExternalCacheDir = this.getExternalCacheDir();

				// setting up NotificationManager
				mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

				// setting up (pre-loading) the MediaPlayer
				AssetFileDescriptor fd = getResources().openRawResourceFd(R.raw.camera_click);
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				mMediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				mMediaPlayer.prepare();
				fd.close();

				// setting up (pre-loading) the ShakeDetector
				mShakeDetector = new ShakeDetector(this, this);

				// running a command to get root access
				popCapturingNotification(R.string.notification_capturing_ticker_asking_for_root);
				// The su process stays open for the service's lifetime, so root is requested once
				// and every later command goes to its stdin.
				mRootShellProcess = Runtime.getRuntime().exec("su");
				mRootShellOutputStream = mRootShellProcess.getOutputStream();
				mRootShellInputStream = mRootShellProcess.getInputStream();
			}
		} catch (Exception e) {
			// Any setup failure, including su being refused, is reported as missing root.
			errorFatalNoRoot(e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system restarts the sticky service with a null intent, which counts as a plain start.
		final String action = (intent == null) ? null : intent.getAction();
		if (action == null) {
			handleStartEvent();
		} else {
			// These action strings must match the ones built in popCapturingNotification; a null
			// action is a plain start and unknown actions are ignored.
			if (action.equals("com.lannorel.android.screeeeenshot.DONE_ACTION")) {
				handleDoneIntent();
			} else if (action.equals("com.lannorel.android.screeeeenshot.CANCEL_ACTION")) {
				handleCancelIntent();
			}
		}

		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// setting flags
		mIsCapturing = false;
		// Clearing the idle flag stops a late shake from starting a capture thread on a shell that
		// is about to close.
		mIsRootShellIdle.set(false);

		// onCreate may have failed before setting these up
		// clearing the notification
		if (mNotificationManager != null) mNotificationManager.cancel(0);

		// cleaning the ShakeDetector
		if (mShakeDetector != null) mShakeDetector.shutdown();

        // cleaning the MediaPlayer
        if (mMediaPlayer != null) mMediaPlayer.release();

		// closing rootShell
		try {
			// Closing stdin gives the shell end of input so it can exit before waitFor.
			mRootShellInputStream.close();
			mRootShellOutputStream.close();
			mRootShellProcess.waitFor();
		} catch (IOException e) {
			Log.e(TAG, "Unable to close the root shell output stream.", e);
		} catch (InterruptedException e) {
			Log.e(TAG, "Interrupted while waiting for root shell finish.", e);
		} catch (NullPointerException e) {
			Log.e(TAG, "NullPointerException thrown while destroying service.", e);
		} catch (Exception e) {
			Log.e(TAG, "Exception thrown while destroying service.", e);
		}
	}

	@Override
	public void onShakeDetected() {
		// Action in return to shake event
        this.handleShakeEvent();
	}

	////// helpers
	private void handleStartEvent() {
		// onCreate failed, has shown its error and stopped the service, so there is no shell to start.
		if (mRootShellProcess == null) {
			return;
		}

		// A second start while capturing only shows a toast; the cache is not wiped, so captured
		// frames survive.
		if (!mIsCapturing) {
            // cleaning the cache dir
            cleanCacheDirectory(mExternalCacheDir);

            // initializing members
            mCaptureId = System.currentTimeMillis();
            mFrameId = 0;

			try {
				// Blocks until the shell answers, so capturing is marked ready only once su is
				// actually running; a closed shell throws.
				delayingCommand(mRootShellOutputStream, mRootShellInputStream);

				mIsRootShellIdle.set(true);
				mIsCapturing = true;

				popCapturingNotification(R.string.notification_capturing_ticker_first_appearance);
			} catch (IOException e) {
                errorFatalNoRoot(e);
			}
		} else {
			Toast.makeText(this, R.string.service_capturing_start_error_already_started, Toast.LENGTH_SHORT).show();
		}
	}

	private void handleShakeEvent() {
		// compareAndSet lets only one capture thread run at a time; shakes while a frame is
		// pending are dropped.
		if (mIsRootShellIdle.compareAndSet(true, false)) {
			(new Thread(new Runnable() {
                @Override
                public void run() {
                    handleShakeEventRunnableAction();
                }
            })).start();
		}
	}

    private void handleShakeEventRunnableAction() {
        try {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                throw new IOException("External storage is not mounted.");
            }

            // Uses the index before the increment, so the first frame is 0.
            screencapCommand(mRootShellOutputStream);
            popCapturingNotification(R.string.notification_capturing_ticker_capturing_frame);
            mMediaPlayer.start();

            mFrameId++;

            // The shell runs commands in order, so the echo reply arrives only after screencap has
            // written the file.
            delayingCommand(mRootShellOutputStream, mRootShellInputStream);
            popCapturingNotification(R.string.notification_capturing_ticker_captured_frame);
        } catch (final Exception e) {
			// if capturing is still in progress, an error occurred
			if (mIsCapturing) {
				Log.e(TAG, "Unexpected error.", e);
				final int message = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
						? R.string.service_capturing_create_error_unexpected
						: R.string.service_capturing_create_error_external_storage;
				// This runs on the capture thread, which has no Looper, so the toast is shown from
				// the main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(CapturingService.this, message, Toast.LENGTH_LONG).show();
						stopSelf();
					}
				});
			}
        }

        // Reset on every path, including errors, so Done never waits on a capture that has ended.
        mIsRootShellIdle.set(true);
    }

	private void handleDoneIntent() {
		// waiting for the current screenshot to finish
		if (!mIsRootShellIdle.get()) {
			Toast.makeText(this, R.string.service_capturing_done_wait_for_screenshot, Toast.LENGTH_SHORT).show();
			try {
				while (!mIsRootShellIdle.get()) {
					Thread.sleep(SLEEP_MS);
				}
			} catch (InterruptedException e) {
				errorFatalUnexpected(e);
				return;
			}
		}

		switch (mFrameId) {
			case 0:
				// you have to capture at least one frame to merge something you know
				Toast.makeText(this, R.string.service_capturing_done_error_no_frames_captured, Toast.LENGTH_LONG).show();
				break;
			// new int[1] is {0}, the only frame index.
			case 1:
				// simply run the StitchingService with a single frame
				final Intent stitchService = new Intent(this, StitchingService.class)
                        .putExtra("CAPTURE_ID", mCaptureId)
                        .putExtra("FRAME_IDS", new int[1]);
				startService(stitchService);
				break;
			default:
				// open SelectFramesActivity for captured screenshots
				final Intent stitchFramesIntent = new Intent(this, SelectFramesActivity.class)
						.putExtra("CAPTURE_ID", mCaptureId)
						.putExtra("NUM_FRAMES", mFrameId)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(stitchFramesIntent);
				break;
		}

		// and we stop the service
		stopSelf();
	}

	private void handleCancelIntent() {
		// basically, we just cancel it
		stopSelf();
	}

	private void popCapturingNotification(final int tickerTextResource) {
		final Intent doneIntent = new Intent("com.lannorel.android.screeeeenshot.DONE_ACTION");
		final Intent cancelIntent = new Intent("com.lannorel.android.screeeeenshot.CANCEL_ACTION");

		// Both use request code 0 but differ in action, so they stay two distinct PendingIntents.
		final PendingIntent doneActionIntent = PendingIntent.getService(this, 0, doneIntent, 0);
		final PendingIntent cancelActionIntent = PendingIntent.getService(this, 0, cancelIntent, 0);

		final NotificationCompat.BigTextStyle big = new NotificationCompat.BigTextStyle(
				new NotificationCompat.Builder(this)
						.setAutoCancel(true)
				        .setSmallIcon(R.drawable.ic_stat_notification)
				        .setContentTitle(getString(R.string.notification_capturing_content_title))
				        .setContentText(getString(R.string.notification_capturing_content_text))
				        .setContentIntent(doneActionIntent)
				        .setDeleteIntent(cancelActionIntent)
				        .setTicker(getString(tickerTextResource))
						.setPriority(NotificationCompat.PRIORITY_MAX));

		// Posted under fixed id 0, so each call replaces the same notification and onDestroy's
		// cancel(0) removes it.
		final Notification notification = big.setBigContentTitle(getString(R.string.notification_capturing_content_title))
				.bigText(getString(R.string.notification_capturing_big_text))
				.build();

		// updating the notification
		mNotificationManager.notify(0, notification);
	}

	private void screencapCommand(final OutputStream stream) throws IOException {
		try {
			// The trailing newline makes the shell run the command.
			final String command = String.format(Locale.US, "/system/bin/screencap -p %s\n",
					ScreeeeenshotHelper.getFrameFullpath(mExternalCacheDir, mCaptureId, mFrameId));
			stream.write(command.getBytes("ASCII"));
			stream.flush();
		} catch (UnsupportedEncodingException e) {
			// this should never happen
			throw new RuntimeException(e);
		}
	}

	private void delayingCommand(final OutputStream outStream, final InputStream inStream) throws IOException {
		try {
			// -n makes the reply exactly one byte, which read() consumes. A leftover newline would
			// make the next read return at once without waiting.
			outStream.write("echo -n 0\n".getBytes("ASCII"));
			outStream.flush();

			// su exits when root is refused, and the read then ends at -1.
			if (inStream.read() == -1) {
				throw new IOException("The root shell has exited.");
			}
		} catch (UnsupportedEncodingException e) {
			// this should never happen
			throw new RuntimeException(e);
		}
	}

	private void cleanCacheDirectory(final File cacheDir) {
		try {
			// Removes frames from earlier sessions; a failure is only logged.
			FileUtils.cleanDirectory(cacheDir);
		} catch (IOException e) {
			// this is a non-fatal exception, it doesn't have to cause the service to stop
			Log.e(TAG, "Non-fatal error while cleaning the cache directory.", e);
		}
	}

	private void errorFatalNoRoot(Exception e) {
		Log.e(TAG, "Exception thrown while trying to start service.", e);
		Toast.makeText(this, R.string.service_capturing_create_error_no_root, Toast.LENGTH_LONG).show();
		stopSelf();
	}

	private void errorFatalUnexpected(Exception e) {
		Log.e(TAG, "Unexpected exception thrown.", e);
		Toast.makeText(this, R.string.service_capturing_create_error_unexpected, Toast.LENGTH_LONG).show();
		stopSelf();
	}

}

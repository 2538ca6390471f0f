/*
 * Drives CapturingService through whole sessions under Robolectric. A plain start intent opens a
 * session and posts notification 0, and simulated accelerometer shakes make the service write
 * frames into the external cache. The notification's content and delete intents are fed back into
 * the same service instance as Done and Cancel. The tests check where Done leads:
 * SelectFramesActivity for several frames, StitchingService for one, and only a toast for none.
 * Other tests cover a second start, missing or lost storage, and a restart with a null intent.
 */
package com.lannorel.android.screeeeenshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;

import com.lannorel.android.screeeeenshot.helpers.ScreeeeenshotHelper;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CapturingServiceTest {

	private Application mApp;
	private SensorManager mSensorManager;
	private ServiceController<CapturingService> mController;
	/**
	 * Timestamp of the last simulated event, in nanoseconds. It only grows, one second per shake.
	 */
	private long mShakeTimestamp;

	@Before public void setUpDevice() {
		mApp = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mSensorManager = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(mSensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Every media data source reports a 100 ms duration and no preparation delay, so a
		// MediaPlayer set up by the service has media info to prepare with.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@After public void closeRootShell() {
		// mController stays null only if a test never built a service. Destroying it ends the
		// session before the next test.
		if (mController != null) mController.destroy();
	}

	/** Starts a session the way the Start button does: a plain intent. */
	private CapturingService startSession() {
		// No flags and start id 1. Commands delivered later in a test use start id 2.
		mController = Robolectric.buildService(CapturingService.class, new Intent()).create().startCommand(0, 1);
		return mController.get();
	}

	private void shake() throws InterruptedException {
		// One second in nanoseconds, so the first shake is stamped 1000000000 and each later one a
		// second after the previous.
		mShakeTimestamp += 1000000000L;
		shadowOf(mSensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {0f, 0f, 3 * SensorManager.GRAVITY_EARTH})
				.setTimestamp(mShakeTimestamp)
				.build());
		// Gives work started by the shake a moment before the file count is read. shakeUntilFrames
		// polls, so it does not rely on one frame per shake.
		Thread.sleep(10);
	}

	/** Shakes the device until the capture session has written the given number of frames. */
	private void shakeUntilFrames(int frames) throws InterruptedException {
		File cacheDir = mApp.getExternalCacheDir();
		// Up to 1000 shakes, stopping once the cache holds the wanted count. The assert after the
		// loop catches both too few files and an overshoot, and it counts every file in the
		// external cache, not only frames.
		for (int i = 0; i < 1000 && cacheDir.list().length < frames; i++) {
			shake();
		}
		assertEquals(frames, cacheDir.list().length);
	}

	/** The notification's tap (Done) or dismissal (Cancel), delivered as Android would. */
	private void deliver(PendingIntent pendingIntent) {
		// getSavedIntent is the intent wrapped in the PendingIntent. Resolving it first confirms
		// it targets CapturingService before it is replayed.
		Intent intent = shadowOf(pendingIntent).getSavedIntent();
		assertEquals(CapturingService.class.getName(),
				mApp.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		// Replayed on the same service instance with start id 2, as the system does when the
		// PendingIntent fires.
		mController.withIntent(intent).startCommand(0, 2);
	}

	private Notification capturingNotification() {
		// The session's notification is looked up under id 0.
		return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	@Test public void twoShakesThenDoneOpenSelectFrames() throws Exception {
		startSession();
		// Called twice so that the second call waits for a frame beyond the first.
		shakeUntilFrames(1);
		shakeUntilFrames(2);

		deliver(capturingNotification().contentIntent);

		// After Done, notification 0 still carries the captured-frame ticker.
		assertEquals(mApp.getString(R.string.notification_capturing_ticker_captured_frame),
				capturingNotification().tickerText.toString());
		Intent select = shadowOf(mApp).getNextStartedActivity();
		assertEquals(SelectFramesActivity.class.getName(), select.getComponent().getClassName());
		// The -1 default would flag a missing extra.
		assertEquals(2, select.getIntExtra("NUM_FRAMES", -1));
		long captureId = select.getLongExtra("CAPTURE_ID", -1);
		for (int frame = 0; frame < 2; frame++) {
			String path = ScreeeeenshotHelper.getFrameFullpath(mApp.getExternalCacheDir(), captureId, frame);
			// Both frames are found under the capture id carried by the intent and decode as
			// 400-row bitmaps.
			assertEquals(400, BitmapFactory.decodeFile(path).getHeight());
		}
		assertTrue(shadowOf(mController.get()).isStoppedBySelf());
	}

	@Test public void doneAfterOneShakeStitchesThatFrame() throws Exception {
		startSession();
		shakeUntilFrames(1);

		deliver(capturingNotification().contentIntent);

		Intent stitch = shadowOf(mApp).getNextStartedService();
		assertEquals(StitchingService.class.getName(), stitch.getComponent().getClassName());
		// With one frame the selection step is skipped, and frame 0 goes straight to stitching.
		assertArrayEquals(new int[] {0}, stitch.getIntArrayExtra("FRAME_IDS"));
	}

	@Test public void doneWithoutFramesOnlyToasts() {
		startSession();

		deliver(capturingNotification().contentIntent);

		// With no frames Done shows only a toast: no activity or service is started, and the
		// service stops itself.
		assertEquals(mApp.getString(R.string.service_capturing_done_error_no_frames_captured), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(mApp).getNextStartedActivity());
		assertNull(shadowOf(mApp).getNextStartedService());
		assertTrue(shadowOf(mController.get()).isStoppedBySelf());
	}

	@Test public void secondStartWhileCapturingKeepsTheFrames() throws Exception {
		startSession();
		shakeUntilFrames(1);

		// A second plain start mid-session is refused with a toast, and the frame already in the
		// cache is kept.
		mController.withIntent(new Intent()).startCommand(0, 2);

		assertEquals(mApp.getString(R.string.service_capturing_start_error_already_started), ShadowToast.getTextOfLatestToast());
		assertEquals(1, mApp.getExternalCacheDir().list().length);
	}

	@Test public void cancelStopsTheSession() {
		startSession();

		// deleteIntent is what fires when the notification is swiped away.
		deliver(capturingNotification().deleteIntent);

		assertTrue(shadowOf(mController.get()).isStoppedBySelf());
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	@Test public void storageNotMountedToastsAndStops() {
		// Storage is unmounted before the service is created, so the start fails with the storage
		// toast and the service stops itself.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

		// The start command still arrives, and closeRootShell destroys the service.
		CapturingService service = startSession();

		assertEquals(mApp.getString(R.string.service_capturing_create_error_external_storage), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test public void storageLostWhileCapturingToastsAndStops() throws Exception {
		startSession();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

		// Storage is lost mid-session. Shaking continues until a toast appears, at most 1000
		// times, and each idle lets toasts posted to the main looper show.
		for (int i = 0; i < 1000 && ShadowToast.getTextOfLatestToast() == null; i++) {
			shake();
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(mApp.getString(R.string.service_capturing_create_error_external_storage), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(mController.get()).isStoppedBySelf());
	}

	@Test public void stickyRestartWithoutAnIntentStartsASession() {
		mController = Robolectric.buildService(CapturingService.class).create();

		// A null intent is how the system restarts a sticky service. Here it opens a session just
		// as a plain intent does.
		mController.get().onStartCommand(null, 0, 1);

		assertEquals(mApp.getString(R.string.notification_capturing_ticker_first_appearance),
				capturingNotification().tickerText.toString());
	}

}

/*
 * A small working replacement for the ShakeDetector that the app takes from another project,
 * which no registry serves. Only the members the app calls: it listens to the accelerometer and
 * reports a shake, and shutdown() stops listening.
 */
package com.google.marvin.talkingdialer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {

    public interface ShakeListener {
        void onShakeDetected();
    }

    /** A shake is an acceleration of more than this many g. */
    private static final double SHAKE_THRESHOLD_G = 2.0;

    /** One shake is reported at most once in this many nanoseconds. */
    private static final long SHAKE_GAP_NS = 500000000L;

    private final SensorManager mSensorManager;
    private final ShakeListener mListener;
    private long mLastShakeNs = -SHAKE_GAP_NS;

    public ShakeDetector(Context context, ShakeListener listener) {
        mListener = listener;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
    }

    public void shutdown() {
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        final float x = event.values[0], y = event.values[1], z = event.values[2];
        final double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;

        if (g > SHAKE_THRESHOLD_G && event.timestamp - mLastShakeNs >= SHAKE_GAP_NS) {
            mLastShakeNs = event.timestamp;
            mListener.onShakeDetected();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}

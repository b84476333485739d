/*
 * Turns accelerometer readings into shake callbacks. onResume registers this listener for the
 * default accelerometer, each reading's magnitude is compared with the threshold, and the time in
 * mLastShake spaces the callbacks apart. Callers must pair onResume with onPause, or readings keep
 * arriving.
 */
package com.quavatro.ingkee.log.upload.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Shake detector on the accelerometer: an acceleration above SHAKE_THRESHOLD (about 1.9 g) counts
 * as a shake, at most one per SHAKE_INTERVAL_MS. Sensing runs between onResume and onPause.
 */
public class IKShakeShake implements SensorEventListener {

    /**
     * Compared with the vector length in m/s²; gravity alone gives about 9.8 at rest, so a reading
     * needs roughly twice that.
     */
    public static final float SHAKE_THRESHOLD = 19f;
    public static final long SHAKE_INTERVAL_MS = 1000;

    public interface OnShakeListener {
        void onShake();
    }

    private final SensorManager mSensorManager;
    private OnShakeListener mListener;
    /**
     * elapsedRealtime of the last reported shake; 0 means none yet, so the first strong reading is
     * never held back.
     */
    private long mLastShake;

    public IKShakeShake(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setOnShakeListener(OnShakeListener listener) {
        mListener = listener;
    }

    public void onResume() {
        // A device with no sensor service or no accelerometer leaves sensing off without error.
        Sensor sensor = mSensorManager == null ? null : mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void onPause() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // Example: x=12, y=10, z=9.8 gives about 18.4, below 19, so the reading is ignored.
        if (Math.sqrt(x * x + y * y + z * z) < SHAKE_THRESHOLD) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so the 1000
        // ms gap holds; readings inside the gap do not move mLastShake.
        if (mLastShake != 0 && now - mLastShake < SHAKE_INTERVAL_MS) {
            return;
        }
        mLastShake = now;
        if (mListener != null) {
            mListener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}

/*
 * Passes gyroscope readings to the native sample method, but only while motion is enabled, the
 * host is resumed and a gyroscope exists. setEnabled, onResume and onPause each change one
 * condition and then call update, which registers or unregisters the listener to match. Each
 * sensor event is remapped to the stored display rotation before it is sent. The first
 * UnsatisfiedLinkError turns off all later native calls.
 */
package com.dravalin.relink;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Surface;

final class MotionSensor implements SensorEventListener {
    private static final String TAG = "MHGU";

    private final SensorManager manager;
    private final Sensor gyro;

    private volatile int rotation = Surface.ROTATION_0;
    private volatile boolean enabled;
    private volatile boolean resumed;
    private volatile boolean sampling;
    private volatile boolean nativeOk = true;

    MotionSensor(Context context) {
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gyro = manager != null ? manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) : null;
        if (gyro == null) {
            Log.i(TAG, "motion: no gyroscope");
        }
    }

    void setEnabled(boolean on) {
        if (enabled == on) return;
        enabled = on;
        update();
    }

    void setRotation(int rot) {
        rotation = rot;
    }

    void onResume(int rot) {
        rotation = rot;
        resumed = true;
        update();
    }

    void onPause() {
        resumed = false;
        update();
    }

    private void update() {
        // update returns early when nothing changed, so repeated calls never register the listener
        // twice.
        boolean want = enabled && resumed && manager != null && gyro != null;
        if (want == sampling) return;
        if (want) {
            // sampling is set before registering so events that arrive during registration pass
            // the check in onSensorChanged; it is cleared again if registration fails.
            sampling = true;
            if (!manager.registerListener(this, gyro, SensorManager.SENSOR_DELAY_GAME)) {
                sampling = false;
                Log.w(TAG, "motion: the gyroscope does not register");
            } else {
                Log.i(TAG, "motion: on");
            }
        } else {
            sampling = false;
            if (manager != null) manager.unregisterListener(this, gyro);
            // Stopping sends zero rates with timestamp 0, so the last value the native side gets
            // is no motion.
            send(0, 0, 0);
            Log.i(TAG, "motion: off");
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!sampling) return;

        float yaw = event.values[0];
        float pitch = event.values[1];

        // Remap the gyro axes to the current display rotation.
        float a;
        float b;
        // Example: at ROTATION_90 with yaw 1 and pitch 2, a is 1 and b is -2, so send gets (-1,
        // -2).
        switch (rotation) {
            case Surface.ROTATION_90: a = yaw; b = -pitch; break;
            case Surface.ROTATION_180: a = -pitch; b = -yaw; break;
            case Surface.ROTATION_270: a = -yaw; b = pitch; break;
            case Surface.ROTATION_0:
            default: a = pitch; b = yaw; break;
        }
        send(-a, b, event.timestamp);
    }

    private void send(float a, float b, long timestamp) {
        if (!nativeOk) return;
        try {
            sample(a, b, timestamp);
        } catch (UnsatisfiedLinkError e) {
            // Once cleared, send returns at once, so the missing native method is not retried on
            // every event.
            nativeOk = false;
            Log.w(TAG, "motion: no native sample (" + e + ")");
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    private static native void sample(float a, float b, long timestamp);
}

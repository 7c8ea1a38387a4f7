/*
 * Detects shaking from the default accelerometer. start registers the listener. Each event that
 * arrives at least intervalMs after the last accepted one has gravity filtered out, and its
 * largest axis value raises a counter at or above threshold or lowers it below. When the counter
 * reaches requiredShakes, the listener fires and the count restarts. stop unregisters the
 * listener.
 */
package app.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

public class ShakeDetector implements SensorEventListener {
    private Context context;
    /**
     * Starts at zero, so the first samples after start count most of the resting gravity as linear
     * acceleration until the estimate settles.
     */
    private float[] gravity = {0.0f, 0.0f, 0.0f};
    private long lastShakeTime;
    private float[] linearAcceleration = {0.0f, 0.0f, 0.0f};
    private OnShakeListener listener;
    private SensorManager sensorManager;
    private int shakeCount;
    /**
     * start overwrites these defaults through adjustThresholds whenever it finds a sensor.
     */
    private int requiredShakes = 5;
    private int threshold = 6;
    private int intervalMs = 100;

    public interface OnShakeListener {
        void onShake();
    }

    /**
     * One specific sensor name and model pair gets threshold 5 and 5 shakes. Every other sensor
     * gets 6 and 6.
     */
    private void adjustThresholds(Sensor sensor) {
        String sensorName = sensor.getName();
        String model = Build.MODEL;
        if (sensorName.equals("LSM330DLC 3-axis Accelerometer") && model.equals("")) {
            this.threshold = 5;
            this.requiredShakes = 5;
            return;
        }
        this.threshold = 6;
        this.requiredShakes = 6;
    }

    /**
     * Takes the signed maximum and truncates it, so (-9.0, 2.7, 6.9) gives 6, and all-negative
     * axes give a negative value.
     */
    private int maxAcceleration() {
        float[] arr = this.linearAcceleration;
        float maxVal = arr[0];
        if (arr[1] > maxVal) {
            maxVal = arr[1];
        }
        if (arr[2] > maxVal) {
            maxVal = arr[2];
        }
        return (int) maxVal;
    }

    private void resetShakeCount() {
        this.shakeCount = 0;
    }

    /**
     * Keeps 0.8 of the old gravity and adds about 0.2 of the new sample. Starting from zero, a z
     * reading of 9.8 gives gravity 1.96 and linear acceleration 7.84.
     */
    private void filterAcceleration(SensorEvent event) {
        float[] arr = this.gravity;
        arr[0] = (arr[0] * 0.8f) + (event.values[0] * 0.19999999f);
        arr[1] = (arr[1] * 0.8f) + (event.values[1] * 0.19999999f);
        arr[2] = (arr[2] * 0.8f) + (event.values[2] * 0.19999999f);
        float[] dst = this.linearAcceleration;
        dst[0] = event.values[0] - arr[0];
        dst[1] = event.values[1] - arr[1];
        dst[2] = event.values[2] - arr[2];
    }

    /**
     * Type 1 is the accelerometer, and delay 1 is the game rate.
     */
    public void start() {
        this.sensorManager = (SensorManager) this.context.getSystemService("sensor");
        SensorManager sm = this.sensorManager;
        if (sm != null) {
            Sensor sensor = sm.getDefaultSensor(1);
            if (sensor != null) {
                adjustThresholds(sensor);
                this.sensorManager.registerListener(this, sensor, 1);
            }
        }
    }

    public void stop() {
        SensorManager sm = this.sensorManager;
        if (sm != null) {
            sm.unregisterListener(this);
        }
    }

    public ShakeDetector(Context ctx, OnShakeListener listener) {
        this.context = ctx;
        this.listener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long ts = System.currentTimeMillis();
        if (ts - this.lastShakeTime >= ((long) this.intervalMs)) {
            this.lastShakeTime = ts;
            filterAcceleration(event);
            int maxVal = maxAcceleration();
            // A quiet sample lowers a positive count and returns. With strong, quiet, strong
            // samples the count goes 1, 0, 1, so separated bursts do not add up.
            if (maxVal >= 0 && maxVal < this.threshold) {
                int i = this.shakeCount;
                if (i > 0) {
                    this.shakeCount = i - 1;
                    return;
                }
            }
            int currentThreshold = this.threshold;
            if (maxVal >= currentThreshold) {
                int newCount = this.shakeCount + 1;
                this.shakeCount = newCount;
                // Equality followed by a reset means each run of requiredShakes strong samples
                // fires once.
                if (newCount == this.requiredShakes) {
                    this.listener.onShake();
                    resetShakeCount();
                }
            }
        }
    }
}

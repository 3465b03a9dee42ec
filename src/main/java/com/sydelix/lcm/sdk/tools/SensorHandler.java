/*
 * Detects a shake gesture from accelerometer readings and notifies a callback.
 * registerSensorCallback builds one listener that reads and writes the handler's fields (last
 * reading, last accepted sample time, hit count and time of the first hit), so those fields carry
 * state from one sensor event to the next. unregisterSensorCallback removes that listener from the
 * sensor service.
 */
package com.sydelix.lcm.sdk.tools;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.sydelix.lcm.base.utils.LCMLog;

public class SensorHandler {

    private static final int SHAKE_THRESHOLD = 600;

    private final Activity activity;
    private SensorEventListener listener;
    /**
     * Starts at 0, so on the first event the time gap is the whole clock value; the speed comes
     * out near zero, and that event only seeds lastX, lastY and lastZ.
     */
    private long lastUpdate = 0;
    private float lastX;
    private float lastY;
    private float lastZ;
    private int count;
    private long time;

    public SensorHandler(Activity activity) {
        this.activity = activity;
    }

    public void registerSensorCallback(final SensorCallback callback) {
        LCMLog.d("register sensor callback");
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            return;
        }
        final Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Hits gathered under an earlier registration do not carry over, and the old listener is
        // removed so two listeners are never left registered.
        count = 0;
        if (listener != null) {
            sensorManager.unregisterListener(listener);
        }
        listener = new SensorEventListener() {

            @Override
            public void onSensorChanged(SensorEvent event) {
                Sensor mySensor = event.sensor;
                if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    float x = event.values[0];
                    float y = event.values[1];
                    float z = event.values[2];

                    long curTime = System.currentTimeMillis();
                    long diffTime = curTime - lastUpdate;
                    // Samples within 100 ms of the last accepted one are dropped entirely,
                    // including their reading.
                    if (diffTime > 100) {
                        lastUpdate = curTime;

                        // Change in the sum of the three axes per millisecond, times 10000; for
                        // example, a sum change of 7 over 110 ms gives 7 / 110 * 10000 ≈ 636,
                        // which is above 600 and counts as a hit.
                        float speed = Math.abs(x + y + z - lastX - lastY - lastZ) / diffTime * 10000;
                        if (speed > SHAKE_THRESHOLD) {
                            LCMLog.d("current speed: " + speed);
                            if (count == 0) {
                                time = curTime;
                            }
                            count++;
                            // The count resets on every fourth hit; the callback fires only if the
                            // first and fourth hits are under 1500 ms apart, so four hits spread
                            // over two seconds are thrown away.
                            if (count > 3) {
                                LCMLog.d("hit the speed 4 times");
                                count = 0;
                                if (curTime - time < 1500) {
                                    LCMLog.d("in less than 1.5 seconds");
                                    if (callback != null) {
                                        callback.onSensorEventValid();
                                    }
                                }
                            }
                        }

                        // Stored only for accepted samples, so each difference is taken against
                        // the last sample that passed the 100 ms gate.
                        lastX = x;
                        lastY = y;
                        lastZ = z;
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        sensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void unregisterSensorCallback() {
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null || listener == null) {
            return;
        }
        sensorManager.unregisterListener(listener);
    }

    public interface SensorCallback {
        void onSensorEventValid();
    }

}

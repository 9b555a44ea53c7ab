/*
 * Watches the gyroscope and reports a shock to a JavaScript callback when the rotation rate varies
 * too much across the last 15 samples. start resets the sample count and registers this object as
 * the listener. onSensorChanged fills a ring buffer, scores its spread and posts the score through
 * postCallback; with autostop on, it then unregisters itself. The interval, sensitivity, autostop
 * flag and callback are plain fields set from JavaScript, so they can change between samples.
 */
package com.sec.factory.cameralyzer.module;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.webkit.JavascriptInterface;

import com.sec.factory.cameralyzer.CameralyzerLog;

@SuppressLint("JavascriptInterface")
public class ShockDetector extends Module implements SensorEventListener {
    private SensorManager mManager;
    private Sensor mSensor;

    final int MAX_COUNT = 15;
    /**
     * Ring buffer of the last MAX_COUNT gyroscope readings (x, y, z in rad/s); the next sample
     * goes into slot mCount % MAX_COUNT.
     */
    float[][] mValues = new float[MAX_COUNT][3];
    int mCount = 0;
    /**
     * Time of the last reported shock, in ms; start does not reset it, so the interval still
     * applies after a restart.
     */
    long mLatestDetected = 0;
    boolean mAutoStop = true;
    private int mInterval = 2000;
    /**
     * Threshold on the scaled score; 50 matches a summed spread of 0.1 rad/s.
     */
    private int mSensitivity = 50;

    JsCallback mCallback;

    public ShockDetector(Context context, String moduleName) {
        super(context, moduleName);
        TAG = "CZR/ShockDetector";

        mManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }

    @JavascriptInterface
    public boolean autostop() {
        return mAutoStop;
    }
    @JavascriptInterface
    public int getInterval() {
        return mInterval;
    }
    @JavascriptInterface
    public int getSensitivity() {
        return mSensitivity;
    }
 
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int idx = mCount % MAX_COUNT;

        mValues[idx][0] = event.values[0];
        mValues[idx][1] = event.values[1];
        mValues[idx][2] = event.values[2];

        // The first MAX_COUNT samples after start only fill the buffer, so no score is computed
        // from stale or empty slots.
        if(mCount < MAX_COUNT) {
            mCount++;
            return;
        }
        mCount++;

        if(mLatestDetected + mInterval > System.currentTimeMillis())
            return;                // wait for time interval

        // Per axis, the spread is the population standard deviation, sqrt(mean of squares − square
        // of mean). For example, x at 0.06 and y at 0.04 with z steady gives 0.1 × 500 = 50, which
        // is not above the default of 50.
        float[] sum = {0, 0, 0};
        float[] sqsum = {0, 0, 0};
        for (int i = 0; i < MAX_COUNT; i++) {
            sum[0] += mValues[i][0];
            sum[1] += mValues[i][1];
            sum[2] += mValues[i][2];

            sqsum[0] += mValues[i][0] * mValues[i][0];
            sqsum[1] += mValues[i][1] * mValues[i][1];
            sqsum[2] += mValues[i][2] * mValues[i][2];
        }

        float intensity = (float)(
                Math.sqrt(sqsum[0] / MAX_COUNT - sum[0] * sum[0] / (MAX_COUNT * MAX_COUNT))
                + Math.sqrt(sqsum[1] / MAX_COUNT - sum[1] * sum[1] / (MAX_COUNT * MAX_COUNT))
                + Math.sqrt(sqsum[2] / MAX_COUNT - sum[2] * sum[2] / (MAX_COUNT * MAX_COUNT))
                )
                * 500;   // 0.1 rad/s => 50

        CameralyzerLog.debug(TAG, "onSensorChanged: values " + intensity);

        // Only a score strictly above the threshold counts; a NaN score, from a variance rounded
        // below zero, never does.
        if(intensity > mSensitivity) {
            mLatestDetected = System.currentTimeMillis();
            CameralyzerLog.debug(TAG, "onSensorChanged: Shock detected. intensity - " + intensity);
            postCallback(mCallback, "" + intensity);

            // After unregistering, no more samples arrive until start is called again, which also
            // refills the buffer.
            if (mAutoStop) {
                stop();
                CameralyzerLog.debug(TAG, "onSensorChanged: stopped by autostop");
            }
        }
    }

    @Override
    public void release() {
        stop();
    }

    @JavascriptInterface
    public void setCallback(String ref) {
        mCallback = makeCallback(ref);
    }
    @JavascriptInterface
    public void setInterval(int ms) {
        mInterval = ms;
    }
    @JavascriptInterface
    public void setSensitivity(int value) {
        mSensitivity = value;
    }
    @JavascriptInterface
    public void start() {
        mCount = 0;
        // SENSOR_DELAY_UI sets the sample rate, and so how much time the 15-sample window spans.
        mManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
    }

    @JavascriptInterface
    public void stop() {
        mManager.unregisterListener(this);
    }

    @JavascriptInterface
    public void autostop(boolean enable) {
        CameralyzerLog.debug(TAG, "autostop: " + enable);
        mAutoStop = enable;
    }
}

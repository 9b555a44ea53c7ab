/*
 * Declares a typed camera2 CaptureResult key, read as an Integer, for a vendor luminance metadata
 * entry.
 */
package com.sec.factory.cameralyzer;

import android.hardware.camera2.CaptureResult;

public class SingleLuminanceKey {
    public final static CaptureResult.Key<Integer> singleLuminance = new CaptureResult.Key<>("samsung.android.sensor.singleLuminance", int.class);
}

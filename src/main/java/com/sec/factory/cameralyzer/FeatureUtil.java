package com.sec.factory.cameralyzer;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.SemSystemProperties;
import android.util.Log;

import app.camera.vendor.VendorCharacteristicKeys;

public class FeatureUtil {
    private static final String TAG = "CZR/FeatureUtil";

    /**
     * 1 when a camera reports a multi-calibration capture size, else 0.
     */
    public static int isMulticalSupported(Context context) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Stops at the first camera that reports the key. An exception on any id leaves the
            // loop, so later cameras are not checked and the result is 0.
            for (String id : cameraManager.getCameraIdList()) {
                if (cameraManager.getCameraCharacteristics(id).get(VendorCharacteristicKeys.multiCalibrationCaptureSize) != null) {
                    return 1;
                }
            }
        } catch (Throwable t) {
            // Any Throwable, errors included, is logged, and the method falls through to 0.
            Log.e(TAG, "isMulticalSupported: " + t);
        }
        return 0;
    }

    /**
     * The model's own feature file under www/model_feature/, "" when it has none: no model has
     * one, so every model reads the folder of its device name.
     */
    public static String getModelFeatureName() {
        return "";
    }

    public static String getDeviceNameFromProperty() {
        return SemSystemProperties.get("ro.product.vendor.device");
    }

    public static String getDeviceNameFromBuild() {
        return Build.DEVICE;
    }
}

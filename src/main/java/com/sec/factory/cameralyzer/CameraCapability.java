/*
 * Reads camera2 characteristics once, through a lazily created singleton. It finds whether any
 * listed camera reports the vendor physical sensor type key, and whether any camera has type 6
 * (under display) or type 7 (upper sensor). initialize must run with a context and a
 * comma-separated id list before getInstance returns non-null; later initialize calls return the
 * first instance and ignore their arguments. The results live in static flags that default to
 * false and are read through the instance getters.
 */
package com.sec.factory.cameralyzer;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.util.Log;

import app.camera.vendor.VendorCharacteristicKeys;

import java.util.Arrays;

public class CameraCapability {
    /**
     * Created by the first initialize call only; null until then.
     */
    private static CameraCapability instance;

    private static boolean udcSupported;
    private static boolean upperSensorSupported;
    private static boolean physicalTypeSupported;

    private CameraManager cameraManager;
    /**
     * Stays null when no id list was given, which hasCameraIds reports.
     */
    private String[] cameraIds = null;

    /**
     * cameraIds is a comma-separated id list; null or any failure leaves all three flags false instead
     * of throwing.
     */
    private CameraCapability(Context context, String cameraIds) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        try {
            Log.i("CZR/CameraCapability", "CameraCapability: " + cameraIds);
            if (cameraIds == null) {
                Log.e("CZR/CameraCapability", "CameraCapability: failed to read supported camera ids");
            } else {
                // Ids are used exactly as split, so "0,1,2" probes the cameras "0", "1" and "2".
                this.cameraIds = cameraIds.split(",");
                // Each detection catches its own per-camera failures and stops at the first match,
                // so one unreadable camera skips only that id.
                detectPhysicalTypeSupport();
                detectUdcSupport();
                detectUpperSensorType();
            }
        } catch (Throwable t) {
            Log.e("CZR/CameraCapability", "CameraCapability: failed to init " + t);
        }
    }

    private void detectPhysicalTypeSupport() {
        boolean isPhysicalTypeSupported = false;

        for (String cameraId : Arrays.asList(cameraIds)) {
            try {
                // Any non-null value of the key counts, whatever the type, so this flag can be
                // true while both other flags stay false.
                if (cameraManager.getCameraCharacteristics(cameraId).get(VendorCharacteristicKeys.physicalType) != null) {
                    isPhysicalTypeSupported = true;
                    break;
                }
            } catch (Throwable t) {
                Log.e("CZR/CameraCapability", "isPhysicalTypeSupported: SENSOR_INFO_PHYSICAL_TYPE is not supported " + t);
            }
        }

        Log.i("CZR/CameraCapability", "isPhysicalTypeSupported " + isPhysicalTypeSupported);
        // Assigned to a static, so every caller sees the same result through any instance.
        physicalTypeSupported = isPhysicalTypeSupported;
    }

    private void detectUdcSupport() {
        if (cameraIds == null) return;
        boolean isUDCSupported = false;

        for (String cameraId : Arrays.asList(cameraIds)) {
            try {
                // physical sensor type 6: under display camera
                if (cameraManager.getCameraCharacteristics(cameraId).get(VendorCharacteristicKeys.physicalType).intValue() == 6) {
                    isUDCSupported = true;
                    break;
                }
            } catch (Throwable t) {
                Log.e("CZR/CameraCapability", "isUDCSupported: SENSOR_INFO_PHYSICAL_TYPE is not supported " + t);
            }
        }

        Log.i("CZR/CameraCapability", "isUDCSupported " + isUDCSupported);
        udcSupported = isUDCSupported;
    }
    private void detectUpperSensorType() {
        if (cameraIds == null) return;
        boolean isUpperSensorSupported = false;

        for (String cameraId : Arrays.asList(cameraIds)) {
            try {
                // physical sensor type 7: upper camera sensor
                if (cameraManager.getCameraCharacteristics(cameraId).get(VendorCharacteristicKeys.physicalType).intValue() == 7) {
                    isUpperSensorSupported = true;
                    break;
                }
            } catch (Throwable t) {
                Log.e("CZR/CameraCapability", "isUpperCameraSensorTypeSupported: SENSOR_INFO_PHYSICAL_TYPE is not supported " + t);
            }
        }

        Log.i("CZR/CameraCapability", "isUpperCameraSensorTypeSupported " + isUpperSensorSupported);
        upperSensorSupported = isUpperSensorSupported;
    }

    public static CameraCapability getInstance() {
        return instance;
    }

    public static CameraCapability initialize(Context context, String cameraIds) {
        if (instance == null) {
            instance = new CameraCapability(context, cameraIds);
        }
        return getInstance();
    }

    public boolean isUdcSupported() {
        return udcSupported;
    }
    public boolean isUpperSensorSupported() {
        return upperSensorSupported;
    }

    public boolean hasCameraIds() {
        return cameraIds != null;
    }

    /**
     * New type: upper cameras are marked by physical sensor type 7 instead of the id range 70-79.
     */
    public boolean supportsNewType() {
        // Returns the same flag as isUpperSensorSupported.
        return upperSensorSupported;
    }
    public boolean supportsPhysicalType() {
        return physicalTypeSupported;
    }
}

/*
 * Holds one camera's id and CameraCharacteristics, with an order and a type code that callers set
 * after construction. The type code is null until setTypeCode runs. Property pairs a function over
 * the characteristics with its result type, and getProperty runs that function on each call, so
 * FOV and MASTER_ID are computed again on every read rather than stored. The getters marked
 * @JavascriptInterface are the ones a WebView can call from page script.
 */
package com.sec.factory.cameralyzer.module;

import android.hardware.camera2.CameraCharacteristics;
import android.webkit.JavascriptInterface;

import app.camera.vendor.VendorCharacteristicKeys;

import com.sec.factory.cameralyzer.CameraId;

import java.util.function.Function;

/**
 * One camera of CameraInfos: its id, characteristics, order and type code ("RW1", "RW1_RT1").
 */
public class CameraEntry {
    /**
     * A value derived from the camera's characteristics.
     */
    public static final class Property<T> {
        private final Function<CameraCharacteristics, T> getter;

        /**
         * The constructor is private, so only CameraEntry can make a Property, and FOV and
         * MASTER_ID are the only ones callers can pass.
         */
        private Property(Function<CameraCharacteristics, T> getter) {
            this.getter = getter;
        }
    }

    public static final Property<Float> FOV = new Property<>(CameraId::computeFov);
    /**
     * Null when the camera's characteristics lack the vendor key, since CameraCharacteristics.get
     * returns null for an absent key.
     */
    public static final Property<String> MASTER_ID =
            new Property<>(c -> c.get(VendorCharacteristicKeys.masterPhysicalId));

    private final String mCameraId;
    private final CameraCharacteristics mCharacteristics;
    private int mOrder;
    private String mTypeCode = null;

    public CameraEntry(String id, CameraCharacteristics characteristics) {
        mCameraId = id;
        mCharacteristics = characteristics;
    }

    public CameraCharacteristics getCharacteristics() {
        return mCharacteristics;
    }

    public <T> T getCharacteristic(CameraCharacteristics.Key<T> key) {
        return mCharacteristics.get(key);
    }

    public <T> T getProperty(Property<T> property) {
        return property.getter.apply(mCharacteristics);
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    @JavascriptInterface
    public String getTypeCode() {
        return mTypeCode;
    }

    public void setTypeCode(String typeCode) {
        mTypeCode = typeCode;
    }

    @JavascriptInterface
    public String getCameraId() {
        return mCameraId;
    }

    /**
     * Reads the same field as getTypeCode, so the page gets the type code under either name.
     */
    @JavascriptInterface
    public String getType() {
        return mTypeCode;
    }
}

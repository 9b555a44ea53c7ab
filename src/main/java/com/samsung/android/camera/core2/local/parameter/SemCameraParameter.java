/*
 * Assembles a semicolon-separated key=value string from typed keys and hands it to a camera device
 * through PdkUtil. A Builder starts filled with a default for every key, callers override entries
 * with setParameter, and build serializes the map into a SemCameraParameter holding only that
 * string. That string is its toString, which applyToCameraDevice sends.
 */
package com.samsung.android.camera.core2.local.parameter;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.util.Pair;

import com.samsung.android.camera.core2.local.internal.PdkUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class SemCameraParameter {
    public static final Key<Boolean> INFO_FIRST_ENTRANCE = new Key<>("first-entrance");
    public static final Key<Boolean> INFO_SAMSUNG_CAMERA = new Key<>("samsungcamera");
    public static final Key<Boolean> INFO_FACTORY_TEST = new Key<>("factorytest");

    public static final Key<Integer> CONTROL_SHOOTING_MODE = new Key<>("shootingmode");
    public static final Key<Integer> CONTROL_RECORDING_MAX_FPS = new Key<>("recording-fps");
    public static final Key<Boolean> CONTROL_SW_VDIS = new Key<>("sw-vdis");
    public static final Key<Boolean> CONTROL_VIDEO_BEAUTY_FACE = new Key<>("video-beautyface");
    public static final Key<Pair<String, String>> CONTROL_DEVICE_SWITCHING = new Key<>("device-switching");
    public static final Key<Integer> CONTROL_VT_MODE = new Key<>("vtmode");
    public static final Key<String> CONTROL_OPERATION_MODE = new Key<>("operation_mode");
    public static final String OPERATION_MODE_NONE = "none";
    public static final String OPERATION_MODE_CROSS_APP = "crossapp";
    public static final String OPERATION_MODE_AR_CORE ="arcore";
    public static final String OPERATION_MODE_SMART_STAY ="smartstay";

    public static final String OPERATION_MODE_DRAMTEST ="dramtest";

    public static final Integer SSM_SHOT_MODE_MULTI = 1;
    public static final Integer SSM_SHOT_MODE_SINGLE = 2;
    public static final Integer SSM_SHOT_MODE_MULTI_FRC = 3;
    public static final Integer SSM_SHOT_MODE_SINGLE_FRC = 4;
    public static final Key<Integer> CONTROL_SSM_SHOT_MODE = new Key<>("ssm_shot_mode");

    public static final Key<String> CONTROL_RECORDING_DR_MODE = new Key<>("recording_dr_mode");
    public static final String  RECORDING_DR_MODE_SDR = "sdr";
    public static final String  RECORDING_DR_MODE_HDR10 = "hdr10";
    public static final Key<Boolean> CONTROL_SW_SUPER_VDIS = new Key<>("sw-super_vdis");

    public static final Integer SENSOR_STREAM_TYPE_NORMAL =0;
    /**
     * Holds the same Integer value, 1, as SSM_SHOT_MODE_MULTI.
     */
    public static final Integer SENSOR_STREAM_TYPE_CROP =SSM_SHOT_MODE_MULTI;
    public static final Key<Integer> SENSOR_STREAM_TYPE = new Key<>("stream_type");


    private String mParameters;

    private SemCameraParameter(String parameters) {
        mParameters = parameters;
    }


    /**
     * Only null arguments are rejected. If the reflected setter is unavailable or fails, PdkUtil
     * just logs, so this returns normally without applying anything.
     */
    public static void applyToCameraDevice(CameraDevice device, SemCameraParameter parameters)throws IllegalAccessException, CameraAccessException {
        if (device == null) {
            throw new IllegalArgumentException("device must not be null");
        }
        if (parameters == null) {
            throw new IllegalArgumentException("parameters must not be null");
        }
        PdkUtil.setSamsungParameter(device, parameters.toString());
    }

    /**
     * Sends the raw string as-is, with no check that it follows the key=value; format that build
     * produces.
     */
    public static void applyToCameraDevice(CameraDevice device, String parameters) throws IllegalAccessException, CameraAccessException {
        if (device == null) {
            throw new IllegalArgumentException("device must not be null");
        }
        if (parameters == null) {
            throw new IllegalArgumentException("parameters must not be null");
        }
        PdkUtil.setSamsungParameter(device, parameters);
    }

    public static Builder createBuilder() {
        return createDefaultBuilder();
    }

    /**
     * Every key is set here in a fixed order, and the insertion-ordered map keeps that order in
     * the output; later setParameter calls replace values in place. CONTROL_DEVICE_SWITCHING is
     * seeded with null, which build skips, so a default build goes from video-beautyface=false;
     * straight to vtmode=0;.
     */
    private static Builder createDefaultBuilder() {
        Builder builder = new Builder();
        builder.setParameter(INFO_FIRST_ENTRANCE, false);
        builder.setParameter(INFO_SAMSUNG_CAMERA, false);
        builder.setParameter(INFO_FACTORY_TEST, false);

        builder.setParameter(CONTROL_SHOOTING_MODE, 0);
        builder.setParameter(CONTROL_RECORDING_MAX_FPS, 0);
        builder.setParameter(CONTROL_SW_VDIS, false);
        builder.setParameter(CONTROL_VIDEO_BEAUTY_FACE, false);
        builder.setParameter(CONTROL_DEVICE_SWITCHING, null);
        builder.setParameter(CONTROL_VT_MODE, 0);
        builder.setParameter(CONTROL_OPERATION_MODE, OPERATION_MODE_NONE);
        builder.setParameter(CONTROL_SSM_SHOT_MODE, 0);
        builder.setParameter(CONTROL_RECORDING_DR_MODE, RECORDING_DR_MODE_SDR);
        builder.setParameter(CONTROL_SW_SUPER_VDIS, false);
        builder.setParameter(SENSOR_STREAM_TYPE, SENSOR_STREAM_TYPE_NORMAL);

        return builder;
    }

    @Override
    public String toString() {
        return mParameters;
    }

    /**
     * Has no equals or hashCode override, so map lookups go by identity. With the private
     * constructor, only the constants declared above exist, and each maps to its own entry.
     */
    public static class Key<T> {
        private Key(String key) {
            mKey = key;
        }

        private String mKey;

        public String getKey() {
            return mKey;
        }
    }

    public static class Builder {
        private final Map<Key<?>, Object> mParametersMap;

        private Builder() {
            mParametersMap = new LinkedHashMap<>();
        }

        /**
         * Returns null both for a key never set and for one set to null, such as the default
         * CONTROL_DEVICE_SWITCHING; the cast to T is unchecked.
         */
        public synchronized <T> T getParameter(Key<T> key) {
            return (T) mParametersMap.get(key);
        }

        public synchronized <T> void setParameter(Key<T> key, T value) {
            mParametersMap.put(key, value);
        }

        /**
         * Walks entries in insertion order under the same lock as the setters and skips null
         * values. A Pair is written as key=first,second; so Pair("0","2") gives
         * device-switching=0,2;. Anything else goes through Objects.toString, so 30 for
         * CONTROL_RECORDING_MAX_FPS gives recording-fps=30;.
         */
        public synchronized SemCameraParameter build() {
            StringBuilder stringBuilder = new StringBuilder();
            for (Key<?> key : mParametersMap.keySet()) {
                Object o = mParametersMap.get(key);
                if (o == null) {
                    continue;
                } else if (o instanceof Pair) {
                    stringBuilder.append(String.format("%s=%s,%s;", key.getKey(), ((Pair<String, String>) o).first, ((Pair<String, String>) o).second));
                } else {
                    stringBuilder.append(String.format("%s=%s;", key.getKey(), Objects.toString(o)));
                }
            }
            return new SemCameraParameter(stringBuilder.toString());
        }
    }

}

/*
 * Declares typed CaptureRequest keys for vendor camera settings, plus static helpers that read and
 * write those keys on CaptureRequest.Builder objects and keep the builder's exceptions from
 * reaching the caller. Each key is created once, when the class loads, by passing a dotted key
 * name and a TypeReference to PdkUtil.createCaptureRequestKey. The helpers come in two layers. The
 * single-builder get and set make the actual Builder calls inside a try block. The map-based
 * overloads choose builders from a map keyed by a pair of camera ID and physical camera ID set,
 * then hand each chosen builder to the single-builder versions. Every helper reports bad input
 * with a log line and returns null or does nothing, rather than throwing.
 */
package com.samsung.android.camera.core2.local.vendorkey;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Log;
import android.util.Pair;

import com.samsung.android.camera.core2.local.internal.PdkUtil;
import com.samsung.android.camera.core2.local.internal.TypeReference;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Only static members are shown here, so callers use the keys and helpers directly on the class
 * without creating an instance.
 */
public final class SemCaptureRequest extends SemCameraMetadata {
    /**
     * Log tag for every error line written by the helpers below; none of the helpers throws on bad
     * input, so these log lines are the only trace of a rejected call.
     */
    private static final String TAG = "SemCaptureRequest";

    /**
     * Each key pairs a dotted name with a TypeReference that fixes its value type. Here int.class
     * is passed while the field is typed Key<Integer>, so values are set and read in boxed form,
     * and get can return null where an int is expected.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_BEAUTY_FACE_RETOUCH_LEVEL =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.beautyFaceRetouchLevel",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_BEAUTY_FACE_SKIN_COLOR =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.beautyFaceSkinColor",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    /**
     * The whole int array travels as one value, so reading it returns the full array and setting
     * it replaces the full array, not single elements.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<int[]> CONTROL_BODY_BEAUTY_PARAMETERS =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.bodyBeautyParameters",
                    TypeReference.createSpecializedTypeReference(int[].class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_BOKEH_BLUR_STRENGTH =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.bokehBlurStrength",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    /**
     * An anonymous TypeReference subclass is used because Pair<Integer, Integer> is a generic type
     * with no class literal; the subclass keeps both Integer type arguments, which a plain
     * Pair.class could not carry.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Pair<Integer, Integer>> CONTROL_BOKEH_SPECIAL_EFFECT_INFO =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.bokehSpecialEffectInfo",
                    new TypeReference<Pair<Integer, Integer>>() {
                    }
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_BURST_SHOT_FPS =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.burstShotFps",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_CAPTURE_HINT =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.captureHint",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_COLOR_TEMPERATURE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.colorTemperature",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_DYNAMIC_SHOT_EXTRA_INFO =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.dynamicShotExtraInfo",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_DYNAMIC_SHOT_HINT =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.dynamicShotHint",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    /**
     * boolean.class backs a Key<Boolean>, following the same primitive-to-boxed pattern as the int
     * keys.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Boolean> CONTROL_DYNAMIC_SW_VIDEO_STABILIZATION =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.dynamicSwVideoStabilization",
                    TypeReference.createSpecializedTypeReference(boolean.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Boolean> CONTROL_DUAL_CAMERA_DISABLE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.dualCameraDisable",
                    TypeReference.createSpecializedTypeReference(boolean.class)
            );

    /**
     * long.class backs a Key<Long>, so the value is a 64-bit number passed in boxed form.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Long> CONTROL_LATEST_PREVIEW_TIMESTAMP =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.latestPreviewTimestamp",
                    TypeReference.createSpecializedTypeReference(long.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_LENS_DISTORTION_CORRECTION_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.lensDistortionCorrectionMode",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_LIGHT_CONDITION_ENABLE_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.lightConditionEnableMode",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_LIVE_HDR_LEVEL =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.liveHdrLevel",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_LIVE_HDR_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.liveHdrMode",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_METERING_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.meteringMode",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_MULTI_AF_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.multiAfMode",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_PAF_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.pafMode",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_RECORDING_DR_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.recordingDrMode",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_RECORDING_MAX_FPS =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.recordingMaxFps",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_RECORDING_MOTION_SPEED_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.recordingMotionSpeedMode",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_REPEATING_REQUEST_HINT =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.repeatingRequestHint",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Long> CONTROL_REQUEST_BUILD_NUMBER =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.requestBuildNumber",
                    TypeReference.createSpecializedTypeReference(long.class)
            );

    /**
     * A long array key; like the int array key above, it is read and written as one whole array.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<long[]> CONTROL_SCENE_DETECTION_INFO =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.sceneDetectionInfo",
                    TypeReference.createSpecializedTypeReference(long[].class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_SHOOTING_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.shootingMode",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_SSM_SHOT_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.ssmShotMode",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_STILL_CAPTURE_TRIGGER =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.stillCaptureTrigger",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_SUPER_NIGHT_SHOT_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.superNightShotMode",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    /**
     * Unlike the other array keys, this one holds platform MeteringRectangle objects rather than
     * primitives, so each element carries its own rectangle fields.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<MeteringRectangle[]> CONTROL_SUPER_SLOW_MOTION_AUTO_DETECT_REGIONS =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.superSlowMotionAutoDetectRegions",
                    TypeReference.createSpecializedTypeReference(MeteringRectangle[].class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_SUPER_SLOW_MOTION_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.superSlowMotionMode",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_SUPER_SLOW_MOTION_TRIGGER =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.superSlowMotionTrigger",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Boolean> CONTROL_SW_SUPER_VIDEO_STABILIZATION =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.swSuperVideoStabilization",
                    TypeReference.createSpecializedTypeReference(boolean.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Boolean> CONTROL_SW_VIDEO_STABILIZATION =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.swVideoStabilization",
                    TypeReference.createSpecializedTypeReference(boolean.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_TRANSIENT_ACTION =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.transientAction",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Boolean> CONTROL_VIDEO_BEAUTY_FACE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.videoBeautyFace",
                    TypeReference.createSpecializedTypeReference(boolean.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_WB_LEVEL =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.wbLevel",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> CONTROL_ZOOM_IN_OUT_PHOTO =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.control.zoomInOutPhoto",
                    TypeReference.createSpecializedTypeReference(int.class)
            );


    /**
     * The keys from here down use names under a led group rather than the control group above; the
     * declaration pattern is unchanged.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> LED_CURRENT =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.led.current",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> LED_MAX_TIME =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.led.maxTime",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Long> LED_PULSE_DELAY =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.led.pulseDelay",
                    TypeReference.createSpecializedTypeReference(long.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Long> LED_PULSE_WIDTH =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.led.pulseWidth",
                    TypeReference.createSpecializedTypeReference(long.class)
            );


    /**
     * Keys grouped under a lens prefix; both focus position keys take int values.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> LENS_FOCUS_LENS_POS =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.lens.focusLensPos",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> LENS_FOCUS_LENS_POS_STALL =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.lens.focusLensPosStall",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> LENS_OPTICAL_STABILIZATION_OPERATION_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.lens.opticalStabilizationOperationMode",
                    TypeReference.createSpecializedTypeReference(int.class)
            );


    /**
     * Keys grouped under a scaler prefix begin here.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> SCALER_FLIP_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.scaler.flipMode",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    /**
     * The only key in this class backed by float.class, so its values are read and written as
     * Float.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Float> SCALER_ZOOM_RATIO =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.scaler.zoomRatio",
                    TypeReference.createSpecializedTypeReference(float.class)
            );

    /**
     * Keys grouped under a sensor prefix close the key list.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> SENSOR_GAIN =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.sensor.gain",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> SENSOR_SENSOR_FLIP_MODE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.sensor.sensorFlipMode",
                    TypeReference.createSpecializedTypeReference(int.class)
            );

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureRequest.Key<Integer> SENSOR_STREAM_TYPE =
            PdkUtil.createCaptureRequestKey(
                    "samsung.android.sensor.streamType",
                    TypeReference.createSpecializedTypeReference(int.class)
            );


    /* Utility */
    public static <T> T get(
            CaptureRequest.Builder builder,
            CaptureRequest.Key<T> key) {
        // A null builder is reported and answered with null, the same result as an unset or
        // failing key, so a null return alone does not tell the caller which case happened.
        if (builder == null) {
            Log.e(TAG, "IllegalArgumentException - builder must not be null");
            return null;
        }

        // A null key is rejected before the builder is touched.
        if (key == null) {
            Log.e(TAG, "IllegalArgumentException - key must not be null");
            return null;
        }

        // Starts as null so that a caught exception leaves null as the result.
        T result = null;
        try {
            // CaptureRequest.Builder.get returns null for a key that has not been set. Any
            // exception thrown here is caught below, whatever its type, and logged as an
            // unsupported key.
            result = builder.get(key);
        } catch (Exception e) {
            /* UnsupportedOperationException */
            Log.e(TAG, "UnsupportedOperationException - " + key + " is not supported");
        }

        // The result is null in four cases: null builder, null key, unset key, or an exception
        // from the builder.
        return result;
    }

    /**
     * This method is to get custom key in a logical CaptureRequest.Builder.
     *
     * @param builderMap Map of CaptureRequest.Builder which you want to get the data of key.
     * @param cameraId   ID which corresponds to the builder of the builder which the data is
     *                   stored.
     * @param key        key to get the data.
     */
    public static <T> T get(
            Map<Pair<String, Set<String>>, CaptureRequest.Builder> builderMap,
            String cameraId,
            CaptureRequest.Key<T> key) {
        // The checks run in order (map, emptiness, cameraId, key), and the first one that fails
        // decides which message is logged.
        if (builderMap == null) {
            Log.e(TAG, "IllegalArgumentException - builderMap must not be null");
            return null;
        }

        // An empty map would also give null from the loop below; this check adds a distinct log
        // message for that case.
        if (builderMap.keySet().isEmpty()) {
            Log.e(TAG, "IllegalArgumentException - builderMap must not be empty");
            return null;
        }

        // Rejecting null here means the Objects.equals match below only compares real IDs,
        // although a map entry whose pair has a null first element can still be present.
        if (cameraId == null) {
            Log.e(TAG, "IllegalArgumentException - cameraId must not be null");
            return null;
        }

        if (key == null) {
            Log.e(TAG, "IllegalArgumentException - key must not be null");
            return null;
        }

        T result = null;
        // Only the first element of each map key, the camera ID, is compared; the physical ID set
        // is ignored. Example: with entries ("0", {"2","3"}) to builder A and ("1", null) to
        // builder B, asking for "1" reads from B, and asking for "5" matches nothing and returns
        // null.
        for (Pair<String, Set<String>> builderMapKey : builderMap.keySet()) {
            if (Objects.equals(builderMapKey.first, cameraId)) {
                // The matched builder is read through the single-builder get, so its null checks
                // and exception handling apply here as well.
                result = get(builderMap.get(builderMapKey), key);
                // The loop stops at the first match. If two entries share a camera ID but have
                // different physical sets, which builder gets read depends on the map's iteration
                // order.
                break;
            }
        }
        // Stays null when no entry matches cameraId.
        return result;
    }

    public static <T> void set(
            CaptureRequest.Builder builder,
            Set<String> physicalCameraIdSet,
            CaptureRequest.Key<T> key,
            T value) {
        // A null builder or key makes this method a logged no-op, so the request is left
        // unchanged.
        if (builder == null) {
            Log.e(TAG, "IllegalArgumentException - builder must not be null");
            return;
        }

        if (key == null) {
            Log.e(TAG, "IllegalArgumentException - key must not be null");
            return;
        }

        try {
            // The logical request value is set first, before any physical camera values.
            builder.set(key, value);
            // A null physical ID set is allowed and means only the logical value is set; an empty
            // set has the same effect.
            if (physicalCameraIdSet != null) {
                for (String physicalCameraId : physicalCameraIdSet) {
                    // Writes the same value for each physical camera ID in the set. An exception
                    // partway through the loop leaves the logical value and the earlier physical
                    // values in place, because nothing is undone in the catch block below.
                    builder.setPhysicalCameraKey(key, value, physicalCameraId);
                }
            }
        } catch (Exception e) {
            /* UnsupportedOperationException */
            Log.e(TAG, "UnsupportedOperationException - " + key + " is not supported");
        }
    }

    /**
     * This method is to update custom key in a logical CaptureRequest.Builder.
     * It sets value at key on every builder matching cameraId and on its physical cameras.
     *
     * @param builderMap Map of CaptureRequest.Builder which you want to set the new data of key.
     * @param cameraId   ID which corresponds to the builder of the builder which the data is
     *                   stored.
     * @param key        key to store new data.
     * @param value      data which you want to store.
     */
    public static <T> void set(
            Map<Pair<String, Set<String>>, CaptureRequest.Builder> builderMap,
            String cameraId,
            CaptureRequest.Key<T> key,
            T value) {
        // These checks match the map-based get, but on failure they return without writing to any
        // builder.
        if (builderMap == null) {
            Log.e(TAG, "IllegalArgumentException - builderMap must not be null");
            return;
        }

        if (builderMap.keySet().isEmpty()) {
            Log.e(TAG, "IllegalArgumentException - builderMap must not be empty");
            return;
        }

        if (cameraId == null) {
            Log.e(TAG, "IllegalArgumentException - cameraId must not be null");
            return;
        }

        if (key == null) {
            Log.e(TAG, "IllegalArgumentException - key must not be null");
            return;
        }

        // Unlike the map-based get, this loop has no break, so every entry whose camera ID matches
        // is updated. Example: with entries ("0", {"2","3"}) and ("0", null), both builders
        // receive the value; the first also receives it for physical cameras 2 and 3.
        for (Pair<String, Set<String>> builderMapKey : builderMap.keySet()) {
            if (Objects.equals(builderMapKey.first, cameraId)) {
                final CaptureRequest.Builder builder = builderMap.get(builderMapKey);
                // The physical ID set comes from the map key, not from the builder, so each
                // builder's physical values follow the set it was stored under.
                final Set<String> physicalCameraIdSet = builderMapKey.second;
                set(builder, physicalCameraIdSet, key, value);
            }
        }
    }

    public static CaptureRequest.Builder findBuilder(
            Map<Pair<String, Set<String>>, CaptureRequest.Builder> builderMap,
            Pair<String, Set<String>> builderMapKey) {
        // Unlike get and set, this lookup accepts an empty map and simply finds nothing there.
        if (builderMap == null) {
            Log.e(TAG, "IllegalArgumentException - builderMap must not be null");
            return null;
        }

        if (builderMapKey == null) {
            Log.e(TAG, "IllegalArgumentException - builderMapKey must not be null");
            return null;
        }

        // An exact map lookup: android.util.Pair equality compares both the camera ID and the
        // physical ID set, and set equality compares contents, so a pair with the same ID but a
        // different set returns null.
        return builderMap.get(builderMapKey);
    }
}

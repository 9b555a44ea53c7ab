/*
 * Declares the vendor capture-result keys this camera layer reads from a CaptureResult, plus one
 * static helper that reads a key without throwing. Each key is a public static final field, built
 * once during class initialization by PdkUtil.createCaptureResultKey from a dotted tag name and a
 * TypeReference for the value type. The field's generic parameter fixes what callers get back.
 * Callers pass a CaptureResult and a key to get, which checks both for null, delegates to
 * CaptureResult.get, and turns any thrown Exception into a logged error and a null result. No
 * instance state exists; every member is static.
 */
package com.samsung.android.camera.core2.local.vendorkey;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Log;
import android.util.Pair;

import com.samsung.android.camera.core2.local.internal.PdkUtil;
import com.samsung.android.camera.core2.local.internal.TypeReference;

/**
 * Final, with only static members, so it is used by name and never instantiated. None of the code
 * below calls anything inherited from SemCameraMetadata.
 */
public final class SemCaptureResult extends SemCameraMetadata {
    /**
     * Log tag for the three error messages written by get; changing it changes how those messages
     * are filtered in logcat.
     */
    private static final String TAG = "SemCaptureResult";

    /**
     * Every key below follows one pattern: the constant name is the tag's section plus its
     * camelCase leaf in upper snake case, so CONTROL_BEAUTY_FACE_RETOUCH_LEVEL maps to
     * samsung.android.control.beautyFaceRetouchLevel. The string is only matched at run time, so a
     * misspelled tag still compiles and silently produces a different key.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_BEAUTY_FACE_RETOUCH_LEVEL =
            PdkUtil.createCaptureResultKey("samsung.android.control.beautyFaceRetouchLevel",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Integer-valued keys pass the primitive int.class while the field is typed Key<Integer>.
     * Reading one through get therefore yields a boxed Integer that can be null, and assigning it
     * straight to an int throws NullPointerException when it is.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_BEAUTY_FACE_SKIN_COLOR =
            PdkUtil.createCaptureResultKey("samsung.android.control.beautyFaceSkinColor",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Plain int with no range or unit imposed by this declaration; what a given index means is
     * decided by whoever fills the tag, not by this class.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_BEAUTY_SCENE_INDEX =
            PdkUtil.createCaptureResultKey("samsung.android.control.beautySceneIndex",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Declared separately from the parameters array that follows. Nothing here checks that this
     * count agrees with that array's length, so readers must not index the array by this count
     * without a bounds check.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_BODY_BEAUTY_BODY_COUNT =
            PdkUtil.createCaptureResultKey("samsung.android.control.bodyBeautyBodyCount",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Delivered as int[] with no fixed length here; readers must check both null and length before
     * indexing.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> CONTROL_BODY_BEAUTY_PARAMETERS =
            PdkUtil.createCaptureResultKey("samsung.android.control.bodyBeautyParameters",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * Keep the TypeReference class consistent with the field's generic type (int.class for
     * Integer, int[].class for int[], and so on) when copying this pattern for a new key.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_BOKEH_BLUR_STRENGTH =
            PdkUtil.createCaptureResultKey("samsung.android.control.bokehBlurStrength",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Array of platform MeteringRectangle objects rather than raw ints, so each region arrives
     * already wrapped; the array reference itself may still be null.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<MeteringRectangle[]> CONTROL_BOKEH_FOCUSED_RECTS =
            PdkUtil.createCaptureResultKey("samsung.android.control.bokehFocusedRects",
                    TypeReference.createSpecializedTypeReference(MeteringRectangle[].class));

    /**
     * Pair<Integer, Integer> has no class literal that carries its type arguments, so an anonymous
     * TypeReference subclass (the empty braces) is created instead of calling
     * createSpecializedTypeReference. It is the only key in this class built that way.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Pair<Integer, Integer>> CONTROL_BOKEH_SPECIAL_EFFECT_INFO =
            PdkUtil.createCaptureResultKey("samsung.android.control.bokehSpecialEffectInfo",
                    new TypeReference<Pair<Integer, Integer>>() {
                    });

    /**
     * The state is a bare int; this class defines no constants for its values, so comparisons
     * elsewhere rely on numbers agreed with the tag's producer.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_BOKEH_STATE =
            PdkUtil.createCaptureResultKey("samsung.android.control.bokehState",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_BRIGHTNESS_VALUE =
            PdkUtil.createCaptureResultKey("samsung.android.control.brightnessValue",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Like every key here, this is created during static initialization; if
     * PdkUtil.createCaptureResultKey throws for any one field, the whole class fails to initialize
     * with ExceptionInInitializerError and no key can be used.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_BURST_SHOT_FPS =
            PdkUtil.createCaptureResultKey("samsung.android.control.burstShotFps",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_CAPTURE_HINT =
            PdkUtil.createCaptureResultKey("samsung.android.control.captureHint",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Read as Integer, not float, even though the name suggests a physical quantity; any scaling
     * is left to the reader.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_COLOR_TEMPERATURE =
            PdkUtil.createCaptureResultKey("samsung.android.control.colorTemperature",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_DYNAMIC_SHOT_CONDITION =
            PdkUtil.createCaptureResultKey("samsung.android.control.dynamicShotCondition",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Paired by name with the condition and hint keys around it, but each is a separate tag and
     * any of them can be present without the others.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_DYNAMIC_SHOT_EXTRA_INFO =
            PdkUtil.createCaptureResultKey("samsung.android.control.dynamicShotExtraInfo",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_DYNAMIC_SHOT_HINT =
            PdkUtil.createCaptureResultKey("samsung.android.control.dynamicShotHint",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Boolean keys use boolean.class. Through get, null means the result did not carry a value or
     * the read failed, and it should not be treated as false without a deliberate choice.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Boolean> CONTROL_DYNAMIC_SW_VIDEO_STABILIZATION =
            PdkUtil.createCaptureResultKey("samsung.android.control.dynamicSwVideoStabilization",
                    TypeReference.createSpecializedTypeReference(boolean.class));

    /**
     * The three DOF keys are independent int[] tags. Nothing here ties the length or layout of one
     * to another.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> CONTROL_DOF_MULTI_DATA =
            PdkUtil.createCaptureResultKey("samsung.android.control.dofMultiData",
                    TypeReference.createSpecializedTypeReference(int[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> CONTROL_DOF_MULTI_INFO =
            PdkUtil.createCaptureResultKey("samsung.android.control.dofMultiInfo",
                    TypeReference.createSpecializedTypeReference(int[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> CONTROL_DOF_SINGLE_DATA =
            PdkUtil.createCaptureResultKey("samsung.android.control.dofSingleData",
                    TypeReference.createSpecializedTypeReference(int[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Boolean> CONTROL_DUAL_CAMERA_DISABLE =
            PdkUtil.createCaptureResultKey("samsung.android.control.dualCameraDisable",
                    TypeReference.createSpecializedTypeReference(boolean.class));

    /**
     * Distinct from the platform's own exposure compensation key; this one lives in the
     * samsung.android.control section and is read only through this constant.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_EV_COMPENSATION_VALUE =
            PdkUtil.createCaptureResultKey("samsung.android.control.evCompensationValue",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_FACTORY_DRAM_TEST_STATE =
            PdkUtil.createCaptureResultKey("samsung.android.control.factoryDramTestState",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Typed Long via long.class, so it keeps full 64-bit range. Unbox only after a null check,
     * since get can return null.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Long> CONTROL_LATEST_PREVIEW_TIMESTAMP =
            PdkUtil.createCaptureResultKey("samsung.android.control.latestPreviewTimestamp",
                    TypeReference.createSpecializedTypeReference(long.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Boolean> CONTROL_LENS_DIRTY_DETECT =
            PdkUtil.createCaptureResultKey("samsung.android.control.lensDirtyDetect",
                    TypeReference.createSpecializedTypeReference(boolean.class));

    /**
     * A vendor tag separate from any platform distortion-correction key; choosing the wrong
     * constant reads a different tag, and the compiler cannot tell them apart because both are
     * Integer.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_LENS_DISTORTION_CORRECTION_MODE =
            PdkUtil.createCaptureResultKey("samsung.android.control.lensDistortionCorrectionMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_LIGHT_CONDITION =
            PdkUtil.createCaptureResultKey("samsung.android.control.lightCondition",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_LIGHT_CONDITION_ENABLE_MODE =
            PdkUtil.createCaptureResultKey("samsung.android.control.lightConditionEnableMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Level, mode and state are three separate Integer tags. This class does not relate their
     * values; any ordering between them is up to the producer.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_LIVE_HDR_LEVEL =
            PdkUtil.createCaptureResultKey("samsung.android.control.liveHdrLevel",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_LIVE_HDR_MODE =
            PdkUtil.createCaptureResultKey("samsung.android.control.liveHdrMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_LIVE_HDR_STATE =
            PdkUtil.createCaptureResultKey("samsung.android.control.liveHdrState",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_METERING_MODE =
            PdkUtil.createCaptureResultKey("samsung.android.control.meteringMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_MULTI_AF_MODE =
            PdkUtil.createCaptureResultKey("samsung.android.control.multiAfMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_OBJECT_TRACKING_STATE =
            PdkUtil.createCaptureResultKey("samsung.android.control.objectTrackingState",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_PAF_MODE =
            PdkUtil.createCaptureResultKey("samsung.android.control.pafMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_RECORDING_DR_MODE =
            PdkUtil.createCaptureResultKey("samsung.android.control.recordingDrMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_RECORDING_MAX_FPS =
            PdkUtil.createCaptureResultKey("samsung.android.control.recordingMaxFps",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_RECORDING_MOTION_SPEED_MODE =
            PdkUtil.createCaptureResultKey("samsung.android.control.recordingMotionSpeedMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_REPEATING_REQUEST_HINT =
            PdkUtil.createCaptureResultKey("samsung.android.control.repeatingRequestHint",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Long-valued like the timestamp key above; both use long.class, so the field type is
     * Key<Long>.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Long> CONTROL_REQUEST_BUILD_NUMBER =
            PdkUtil.createCaptureResultKey("samsung.android.control.requestBuildNumber",
                    TypeReference.createSpecializedTypeReference(long.class));

    /**
     * String values use the class String directly. Along with Rect it is one of only two
     * non-primitive, non-array types passed to createSpecializedTypeReference here.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<String> CONTROL_RUNNING_PHYSICAL_ID =
            PdkUtil.createCaptureResultKey("samsung.android.control.runningPhysicalId",
                    TypeReference.createSpecializedTypeReference(String.class));

    /**
     * The field's type Key<long[]> makes get return long[], so confusing it with one of the many
     * int[] keys is caught by the compiler rather than at run time.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<long[]> CONTROL_SCENE_DETECTION_INFO =
            PdkUtil.createCaptureResultKey("samsung.android.control.sceneDetectionInfo",
                    TypeReference.createSpecializedTypeReference(long[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_SHOOTING_MODE =
            PdkUtil.createCaptureResultKey("samsung.android.control.shootingMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Boolean> CONTROL_SHUTTER_NOTIFICATION =
            PdkUtil.createCaptureResultKey("samsung.android.control.shutterNotification",
                    TypeReference.createSpecializedTypeReference(boolean.class));

    /**
     * Constants are grouped by section but not strictly sorted inside one (STR before SSM here,
     * DOF after DYNAMIC above). Search by tag string before adding a key, because a second field
     * with the same tag would compile without complaint.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_STR_BV_OFFSET =
            PdkUtil.createCaptureResultKey("samsung.android.control.strBvOffset",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_SSM_SHOT_MODE =
            PdkUtil.createCaptureResultKey("samsung.android.control.ssmShotMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_STILL_CAPTURE_PROGRESS =
            PdkUtil.createCaptureResultKey("samsung.android.control.stillCaptureProgress",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_STILL_CAPTURE_TRIGGER =
            PdkUtil.createCaptureResultKey("samsung.android.control.stillCaptureTrigger",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_SUPER_NIGHT_SHOT_MODE =
            PdkUtil.createCaptureResultKey("samsung.android.control.superNightShotMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Second MeteringRectangle[] key. It follows the same null rules as the bokeh regions above.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<MeteringRectangle[]> CONTROL_SUPER_SLOW_MOTION_AUTO_DETECT_REGIONS =
            PdkUtil.createCaptureResultKey("samsung.android.control.superSlowMotionAutoDetectRegions",
                    TypeReference.createSpecializedTypeReference(MeteringRectangle[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_SUPER_SLOW_MOTION_MODE =
            PdkUtil.createCaptureResultKey("samsung.android.control.superSlowMotionMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_SUPER_SLOW_MOTION_STATE =
            PdkUtil.createCaptureResultKey("samsung.android.control.superSlowMotionState",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_SUPER_SLOW_MOTION_TRIGGER =
            PdkUtil.createCaptureResultKey("samsung.android.control.superSlowMotionTrigger",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Two separate Boolean tags, this one and the next, both about software stabilization. A
     * reader wanting either one must query both.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Boolean> CONTROL_SW_SUPER_VIDEO_STABILIZATION =
            PdkUtil.createCaptureResultKey("samsung.android.control.swSuperVideoStabilization",
                    TypeReference.createSpecializedTypeReference(boolean.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Boolean> CONTROL_SW_VIDEO_STABILIZATION =
            PdkUtil.createCaptureResultKey("samsung.android.control.swVideoStabilization",
                    TypeReference.createSpecializedTypeReference(boolean.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_TOUCH_AE_STATE =
            PdkUtil.createCaptureResultKey("samsung.android.control.touchAeState",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_TRANSIENT_ACTION =
            PdkUtil.createCaptureResultKey("samsung.android.control.transientAction",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Boolean> CONTROL_VIDEO_BEAUTY_FACE =
            PdkUtil.createCaptureResultKey("samsung.android.control.videoBeautyFace",
                    TypeReference.createSpecializedTypeReference(boolean.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_WB_LEVEL =
            PdkUtil.createCaptureResultKey("samsung.android.control.wbLevel",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Integer, unlike the Float zoom ratio in the scaler section; the two are different tags and
     * cannot substitute for each other.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> CONTROL_ZOOM_IN_OUT_PHOTO =
            PdkUtil.createCaptureResultKey("samsung.android.control.zoomInOutPhoto",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Raw bytes with no structure imposed here. The two jpeg debug-info keys are the only byte[]
     * keys in this class, and each is read whole.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<byte[]> JPEG_IMAGE_DEBUG_INFO_APP4 =
            PdkUtil.createCaptureResultKey("samsung.android.jpeg.imageDebugInfoApp4",
                    TypeReference.createSpecializedTypeReference(byte[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<byte[]> JPEG_IMAGE_DEBUG_INFO_APP5 =
            PdkUtil.createCaptureResultKey("samsung.android.jpeg.imageDebugInfoApp5",
                    TypeReference.createSpecializedTypeReference(byte[].class));

    /**
     * String-valued jpeg key; get returns it as-is or null, and no format is checked here.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<String> JPEG_IMAGE_UNIQUE_ID =
            PdkUtil.createCaptureResultKey("samsung.android.jpeg.imageUniqueId",
                    TypeReference.createSpecializedTypeReference(String.class));

    /**
     * Start of the led section, which mixes Integer keys (current, max time) with Long keys (pulse
     * delay, width). The declared type of each field decides which one get returns.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> LED_CURRENT =
            PdkUtil.createCaptureResultKey("samsung.android.led.current",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Declared among the led keys although its tag is in the sensor section
     * (samsung.android.sensor.photoDiodeMonitoringValue). The constant name follows the tag, not
     * its position in the file.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> SENSOR_PHOTODIODE_MONITORING_VALUE =
            PdkUtil.createCaptureResultKey("samsung.android.sensor.photoDiodeMonitoringValue",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> LED_MAX_TIME =
            PdkUtil.createCaptureResultKey("samsung.android.led.maxTime",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Long where the neighbouring led values are Integer; the long.class argument and the
     * Key<Long> type must change together if this is ever edited.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Long> LED_PULSE_DELAY =
            PdkUtil.createCaptureResultKey("samsung.android.led.pulseDelay",
                    TypeReference.createSpecializedTypeReference(long.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Long> LED_PULSE_WIDTH =
            PdkUtil.createCaptureResultKey("samsung.android.led.pulseWidth",
                    TypeReference.createSpecializedTypeReference(long.class));

    /**
     * Position and stall position are separate Integer tags in the lens section. Nothing here
     * orders or compares them.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> LENS_FOCUS_LENS_POS =
            PdkUtil.createCaptureResultKey("samsung.android.lens.focusLensPos",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> LENS_FOCUS_LENS_POS_STALL =
            PdkUtil.createCaptureResultKey("samsung.android.lens.focusLensPosStall",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * The tag has a two-level section, lens.info, which the constant name flattens to the
     * LENS_INFO_ prefix.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> LENS_INFO_CURRENT_INFO =
            PdkUtil.createCaptureResultKey("samsung.android.lens.info.currentInfo",
                    TypeReference.createSpecializedTypeReference(int[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> LENS_INFO_FOCAL_LENGTH_IN_35MM_FILM =
            PdkUtil.createCaptureResultKey("samsung.android.lens.info.focalLengthIn35mmFilm",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> LENS_OPTICAL_STABILIZATION_OPERATION_MODE =
            PdkUtil.createCaptureResultKey("samsung.android.lens.opticalStabilizationOperationMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> SCALER_FLIP_MODE =
            PdkUtil.createCaptureResultKey("samsung.android.scaler.flipMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Typed as android.graphics.Rect through Rect.class, so the region arrives as one object, not
     * as separate ints.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Rect> SCALER_VALID_IMAGE_REGION =
            PdkUtil.createCaptureResultKey("samsung.android.scaler.validImageRegion",
                    TypeReference.createSpecializedTypeReference(Rect.class));

    /**
     * The only float-valued key in this class, read back as a boxed Float.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Float> SCALER_ZOOM_RATIO =
            PdkUtil.createCaptureResultKey("samsung.android.scaler.zoomRatio",
                    TypeReference.createSpecializedTypeReference(float.class));

    /**
     * The sensor section has several gain- and exposure-related Integer tags; each constant reads
     * exactly one tag, and none is derived from another here.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> SENSOR_CAPTURE_TOTAL_GAIN =
            PdkUtil.createCaptureResultKey("samsung.android.sensor.captureTotalGain",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> SENSOR_CAPTURE_EV =
            PdkUtil.createCaptureResultKey("samsung.android.sensor.captureEv",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> SENSOR_DRC_RATIO =
            PdkUtil.createCaptureResultKey("samsung.android.sensor.drcRatio",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> SENSOR_GAIN =
            PdkUtil.createCaptureResultKey("samsung.android.sensor.gain",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> SENSOR_GYRO_STATE =
            PdkUtil.createCaptureResultKey("samsung.android.sensor.gyroState",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> SENSOR_MULTILUMINANCES =
            PdkUtil.createCaptureResultKey("samsung.android.sensor.multiLuminances",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * The doubled SENSOR_ comes from the leaf name sensorFlipMode itself. It is a different tag
     * from scaler.flipMode above.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> SENSOR_SENSOR_FLIP_MODE =
            PdkUtil.createCaptureResultKey("samsung.android.sensor.sensorFlipMode",
                    TypeReference.createSpecializedTypeReference(int.class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<Integer> SENSOR_STREAM_TYPE =
            PdkUtil.createCaptureResultKey("samsung.android.sensor.streamType",
                    TypeReference.createSpecializedTypeReference(int.class));

    /**
     * Exposure time is long[] while the sensitivity key that follows is int[]. Both are arrays
     * whose lengths are not fixed here, so index them only after checking each one separately.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<long[]> SENSOR_WDR_EXPOSURE_TIME =
            PdkUtil.createCaptureResultKey("samsung.android.sensor.wdrExposureTime",
                    TypeReference.createSpecializedTypeReference(long[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> SENSOR_WDR_SENSITIVITY =
            PdkUtil.createCaptureResultKey("samsung.android.sensor.wdrSensitivity",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * Start of the statistics section; both keys in it are int[] with no length imposed by this
     * class.
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> STATISTICS_RGB_SAMPLES =
            PdkUtil.createCaptureResultKey("samsung.android.statistics.rgbSamples",
                    TypeReference.createSpecializedTypeReference(int[].class));

    @SamsungPublicKey
    @SamsungVendorKey
    public static final CaptureResult.Key<int[]> STATISTICS_VIDEO_OPTIMIZER =
            PdkUtil.createCaptureResultKey("samsung.android.statistics.videoOptimizer",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * Reads one key from a result and returns null instead of throwing. T is fixed by the key, so
     * for example get(result, SCALER_ZOOM_RATIO) returns Float and get(result,
     * CONTROL_BODY_BEAUTY_PARAMETERS) returns int[]. It accepts any CaptureResult.Key, not only
     * the ones declared above.
     */
    public static <T> T get(CaptureResult captureResult, CaptureResult.Key<T> key) {
        // The result is checked before the key, so when both are null only the result message is
        // logged.
        if (captureResult == null) {
            // Logged as an error with the exception's name in the text, but nothing is thrown; the
            // caller only sees a null return.
            Log.e(TAG, "IllegalArgumentException - captureResult must not be null");
            return null;
        }
        // Guards the delegated call below, so a null key never reaches CaptureResult.get.
        if (key == null) {
            Log.e(TAG, "IllegalArgumentException - key must not be null");
            return null;
        }

        // Starts as null so that the catch path falls through to the same return with no value.
        T t = null;
        // The try covers only the lookup, so the argument checks above never reach the catch.
        try {
            // Delegates to the platform CaptureResult.get, which returns null when the result does
            // not contain the key. That null is passed through unchanged.
            t = captureResult.get(key);
        } catch (Exception e) {
            // Catches every Exception but not Errors. Whatever the exception's type, the same
            // message is logged with the key's string form, and the exception object itself is not
            // logged.
            Log.e(TAG, "UnsupportedOperationException - " + key + " is not supported");
        }
        // Null comes back on four paths: null result, null key, a thrown Exception, or
        // CaptureResult.get returning null. Callers cannot tell these apart from the return value,
        // and unboxing it into int, long, float or boolean without a null check throws
        // NullPointerException.
        return t;
    }
}

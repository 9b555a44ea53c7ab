/*
 * Declares a fixed table of vendor capture-result metadata keys, each built once during class
 * initialization by passing a dotted tag name and a TypeTokens value to
 * SamsungPdkUtil.createCaptureResultKey. Callers read per-frame values by handing one of these
 * constants to CaptureResult.get, which returns a value of the key's generic type, or null when a
 * frame does not carry that tag. The class has no methods and no instance state, and every member
 * is a final static reference, so the keys are visible to every thread once the class has loaded.
 * Initializers run top to bottom, and an exception from any one of them fails loading of the whole
 * class.
 */
package app.camera.vendor;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import camera.samsung.pdk.SamsungPdkUtil;
import camera.samsung.pdk.TypeTokens;

// Samsung vendor-specific capture result keys
public final class VendorCaptureKeys extends VendorKeyBase {
    /**
     * The generic parameter is the boxed Long, while the token names the primitive long.class.
     * Every int, boolean and float key below pairs a wrapper type with a primitive token in the
     * same way. Because CaptureResult.get returns null for an absent tag, assigning the result
     * straight to a primitive long unboxes it and throws NullPointerException on frames without
     * this tag.
     */
    public static final CaptureResult.Key<Long> latestPreviewTimestamp
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.latestPreviewTimestamp", TypeTokens.of(long.class));
    /**
     * createCaptureResultKey receives the quoted string, not the Java field name. Renaming a field
     * therefore affects only Java callers, while editing the quoted text changes which tag is
     * looked up.
     */
    public static final CaptureResult.Key<Integer> evCompensationValue
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.evCompensationValue", TypeTokens.of(int.class));
    public static final CaptureResult.Key<Integer> brightnessValue
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.brightnessValue", TypeTokens.of(int.class));
    public static final CaptureResult.Key<Integer> burstShotFps
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.burstShotFps", TypeTokens.of(int.class));
    public static final CaptureResult.Key<Integer> lensDistortionCorrectionMode
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.lensDistortionCorrectionMode", TypeTokens.of(int.class));
    public static final CaptureResult.Key<Integer> strBvOffset
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.strBvOffset", TypeTokens.of(int.class));
    /**
     * A Boolean key yields TRUE, FALSE or null. Testing the unboxed value in an if statement
     * throws on null, so a missing tag has to be handled separately from false.
     */
    public static final CaptureResult.Key<Boolean> lensDirtyDetect
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.lensDirtyDetect", TypeTokens.of(boolean.class));
    public static final CaptureResult.Key<Boolean> dualCameraDisable
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.dualCameraDisable", TypeTokens.of(boolean.class));
    /**
     * Three Integer keys and a region array share the superSlowMotion prefix in the control
     * namespace. Nothing in this class maps these integers to meanings, so code that compares them
     * must supply its own constants.
     */
    public static final CaptureResult.Key<Integer> superSlowMotionMode
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.superSlowMotionMode", TypeTokens.of(int.class));
    public static final CaptureResult.Key<Integer> superSlowMotionState
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.superSlowMotionState", TypeTokens.of(int.class));
    public static final CaptureResult.Key<Integer> superSlowMotionTrigger
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.superSlowMotionTrigger", TypeTokens.of(int.class));
    /**
     * The key fixes only the element type, not the array length. A returned array may be empty, so
     * check its length before indexing. Each MeteringRectangle holds a rectangle plus a metering
     * weight.
     */
    public static final CaptureResult.Key<MeteringRectangle[]> superSlowMotionAutoDetectRegions
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.superSlowMotionAutoDetectRegions",
            TypeTokens.of(MeteringRectangle[].class));
    public static final CaptureResult.Key<Integer> repeatingRequestHint
    = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.repeatingRequestHint", TypeTokens.of(int.class));
    /**
     * The value comes back as a boxed Long, so comparing two results with == compares object
     * identity. That identity only happens to match for values in the small cached range of -128
     * to 127. Use equals, or unbox after a null check.
     */
    public static final CaptureResult.Key<Long> requestBuildNumber
    = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.requestBuildNumber", TypeTokens.of(long.class));
    /**
     * This and the next two keys return raw int arrays with no layout described here. Index
     * meanings and the expected length are left to the reader of the returned array.
     */
    public static final CaptureResult.Key<int[]> dofMultiInfo
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.dofMultiInfo", TypeTokens.of(int[].class));
    public static final CaptureResult.Key<int[]> bokehSpecialEffectInfo
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.bokehSpecialEffectInfo", TypeTokens.of(int[].class));
    public static final CaptureResult.Key<int[]> dofMultiData
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.dofMultiData", TypeTokens.of(int[].class));
    /**
     * As with the region key above, the array length is unconstrained, and the array itself is
     * null when the tag is absent.
     */
    public static final CaptureResult.Key<MeteringRectangle[]> bokehFocusedRects
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.bokehFocusedRects",
            TypeTokens.of(MeteringRectangle[].class));
    public static final CaptureResult.Key<int[]> dofSingleData
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.dofSingleData", TypeTokens.of(int[].class));
    public static final CaptureResult.Key<Boolean> shutterNotification
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.shutterNotification", TypeTokens.of(boolean.class));
	public static final CaptureResult.Key<Integer> beautyFaceRetouchLevel
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.beautyFaceRetouchLevel", TypeTokens.of(int.class));
	public static final CaptureResult.Key<Integer> beautyFaceSkinColor
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.beautyFaceSkinColor", TypeTokens.of(int.class));
	public static final CaptureResult.Key<Integer> beautySceneIndex
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.beautySceneIndex", TypeTokens.of(int.class));
	public static final CaptureResult.Key<Integer> bodyBeautyBodyCount
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.bodyBeautyBodyCount", TypeTokens.of(int.class));
	public static final CaptureResult.Key<Integer> bokehBlurStrength
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.bokehBlurStrength", TypeTokens.of(int.class));
    public static final CaptureResult.Key<Integer> bokehState
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.bokehState", TypeTokens.of(int.class));
	public static final CaptureResult.Key<Integer> captureHint
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.captureHint", TypeTokens.of(int.class));
    public static final CaptureResult.Key<Integer> colorTemperature
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.colorTemperature", TypeTokens.of(int.class));
	public static final CaptureResult.Key<Integer> dynamicShotCondition
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.dynamicShotCondition", TypeTokens.of(int.class));
	public static final CaptureResult.Key<Integer> dynamicShotExtraInfo
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.dynamicShotExtraInfo", TypeTokens.of(int.class));
    public static final CaptureResult.Key<Integer> dynamicShotHint
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.dynamicShotHint", TypeTokens.of(int.class));
    public static final CaptureResult.Key<Boolean> dynamicSwVideoStabilization
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.dynamicSwVideoStabilization",
            TypeTokens.of(boolean.class));
    public static final CaptureResult.Key<Integer> objectTrackingState
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.objectTrackingState", TypeTokens.of(int.class));
	public static final CaptureResult.Key<Integer> liveHdrLevel
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.liveHdrLevel", TypeTokens.of(int.class));
	public static final CaptureResult.Key<Integer> liveHdrMode
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.liveHdrMode", TypeTokens.of(int.class));
	public static final CaptureResult.Key<Integer> liveHdrState
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.liveHdrState", TypeTokens.of(int.class));
	public static final CaptureResult.Key<Integer> lightConditionEnableMode
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.lightConditionEnableMode", TypeTokens.of(int.class));
	public static final CaptureResult.Key<Integer> lightCondition
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.lightCondition", TypeTokens.of(int.class));
    public static final CaptureResult.Key<Integer> meteringMode
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.meteringMode", TypeTokens.of(int.class));
    public static final CaptureResult.Key<Integer> multiAfMode
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.multiAfMode", TypeTokens.of(int.class));
    public static final CaptureResult.Key<Integer> pafMode
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.pafMode", TypeTokens.of(int.class));
	public static final CaptureResult.Key<Integer> recordingDrMode
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.recordingDrMode", TypeTokens.of(int.class));
	public static final CaptureResult.Key<Integer> recordingMaxFps
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.recordingMaxFps", TypeTokens.of(int.class));
	public static final CaptureResult.Key<Integer> recordingMotionSpeedMode
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.recordingMotionSpeedMode", TypeTokens.of(int.class));
    /**
     * This is the only String key in the control namespace. Compare it with equals, and handle
     * null when the tag is missing.
     */
    public static final CaptureResult.Key<String> runningPhysicalId
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.runningPhysicalId", TypeTokens.of(String.class));
	/**
	 * This is one of two long[] keys, the other being wdrExposureTime. Its elements are 64-bit, so
	 * copying them into int variables truncates them.
	 */
	public static final CaptureResult.Key<long[]> sceneDetectionInfo
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.sceneDetectionInfo", TypeTokens.of(long[].class));
    public static final CaptureResult.Key<Integer> shootingMode
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.shootingMode", TypeTokens.of(int.class));
	public static final CaptureResult.Key<Integer> ssmShotMode
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.ssmShotMode", TypeTokens.of(int.class));
	public static final CaptureResult.Key<Integer> stillCaptureProgress
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.stillCaptureProgress", TypeTokens.of(int.class));
	public static final CaptureResult.Key<Integer> stillCaptureTrigger
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.stillCaptureTrigger", TypeTokens.of(int.class));
	/**
	 * The tag sits in the sensor namespace even though the field is placed among control keys.
	 * Position in this file does not follow the namespace, so any grouping by prefix must go by
	 * the quoted string.
	 */
	public static final CaptureResult.Key<int[]> multiLuminances
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.sensor.multiLuminances", TypeTokens.of(int[].class));
    public static final CaptureResult.Key<Integer> superNightShotMode
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.superNightShotMode", TypeTokens.of(int.class));
    public static final CaptureResult.Key<Boolean> swSuperVideoStabilization
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.swSuperVideoStabilization", TypeTokens.of(boolean.class));
    public static final CaptureResult.Key<Boolean> swVideoStabilization
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.swVideoStabilization", TypeTokens.of(boolean.class));
	public static final CaptureResult.Key<Integer> touchAeState
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.touchAeState", TypeTokens.of(int.class));
	public static final CaptureResult.Key<Integer> transientAction
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.transientAction", TypeTokens.of(int.class));
    public static final CaptureResult.Key<Boolean> videoBeautyFace
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.videoBeautyFace", TypeTokens.of(boolean.class));
    public static final CaptureResult.Key<Integer> wbLevel
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.wbLevel", TypeTokens.of(int.class));
    public static final CaptureResult.Key<Integer> zoomInOutPhoto
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.zoomInOutPhoto", TypeTokens.of(int.class));
    public static final CaptureResult.Key<Integer> rangeSensorMode
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.rangeSensorMode", TypeTokens.of(int.class));

    /**
     * Both statistics-namespace keys return int arrays whose length and element order are not
     * fixed by the key.
     */
    public static final CaptureResult.Key<int[]> videoOptimizer
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.statistics.videoOptimizer", TypeTokens.of(int[].class));
    public static final CaptureResult.Key<int[]> rgbSamples
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.statistics.rgbSamples", TypeTokens.of(int[].class));

    /**
     * These two keys return raw byte arrays from the jpeg namespace. Nothing here parses their
     * contents, and they differ only in the App4 and App5 suffix of the tag.
     */
    public static final CaptureResult.Key<byte[]> imageDebugInfoApp4
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.jpeg.imageDebugInfoApp4", TypeTokens.of(byte[].class));
    public static final CaptureResult.Key<byte[]> imageDebugInfoApp5
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.jpeg.imageDebugInfoApp5", TypeTokens.of(byte[].class));
    /**
     * This is the second String key, in the jpeg namespace. It is null on frames that do not
     * report it.
     */
    public static final CaptureResult.Key<String> imageUniqueId
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.jpeg.imageUniqueId", TypeTokens.of(String.class));

    /**
     * In the led group, the field names add a led prefix to the tag suffix, so ledCurrent reads
     * the tag ending in current. Searching for a tag by its text therefore needs the string, not
     * the field name. Current and maxTime are Integer, while pulseDelay and pulseWidth are Long.
     */
    public static final CaptureResult.Key<Integer> ledCurrent
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.led.current", TypeTokens.of(int.class));
    /**
     * This tag is in the sensor namespace, placed between led keys.
     */
    public static final CaptureResult.Key<Integer> photoDiodeMonitoringValue
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.sensor.photoDiodeMonitoringValue", TypeTokens.of(int.class));
    public static final CaptureResult.Key<Integer> ledMaxTime
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.led.maxTime", TypeTokens.of(int.class));
    public static final CaptureResult.Key<Long> ledPulseDelay
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.led.pulseDelay", TypeTokens.of(long.class));
    public static final CaptureResult.Key<Long> ledPulseWidth
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.led.pulseWidth", TypeTokens.of(long.class));

    /**
     * This sensor-namespace block runs through sensorFlipMode. All of its keys are Integer except
     * wdrSensitivity, an int array, and wdrExposureTime, a long array.
     */
    public static final CaptureResult.Key<Integer> gyroState
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.sensor.gyroState", TypeTokens.of(int.class));
    public static final CaptureResult.Key<Integer> captureEv
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.sensor.captureEv", TypeTokens.of(int.class));
    public static final CaptureResult.Key<Integer> captureTotalGain
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.sensor.captureTotalGain", TypeTokens.of(int.class));
    public static final CaptureResult.Key<Integer> drcRatio
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.sensor.drcRatio", TypeTokens.of(int.class));
    public static final CaptureResult.Key<Integer> gain
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.sensor.gain", TypeTokens.of(int.class));
    /**
     * wdrSensitivity and wdrExposureTime have different element types and separate lengths.
     * Pairing their elements by index assumes equal lengths, which neither key enforces.
     */
    public static final CaptureResult.Key<int[]> wdrSensitivity
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.sensor.wdrSensitivity", TypeTokens.of(int[].class));
    public static final CaptureResult.Key<long[]> wdrExposureTime
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.sensor.wdrExposureTime", TypeTokens.of(long[].class));
    public static final CaptureResult.Key<Integer> streamType
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.sensor.streamType", TypeTokens.of(int.class));
    /**
     * sensorFlipMode uses the sensor namespace, while flipMode further down uses the scaler
     * namespace. They are separate tags, so one cannot stand in for the other in a lookup.
     */
    public static final CaptureResult.Key<Integer> sensorFlipMode
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.sensor.sensorFlipMode", TypeTokens.of(int.class));

    /**
     * This Integer key is in the lens namespace.
     */
    public static final CaptureResult.Key<Integer> opticalStabilizationOperationMode
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.lens.opticalStabilizationOperationMode", TypeTokens.of(int.class));
    /**
     * Although it sits among lens keys, this tag and the next one are in the control namespace.
     */
    public static final CaptureResult.Key<int[]> bodyBeautyParameters
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.bodyBeautyParameters", TypeTokens.of(int[].class));
    public static final CaptureResult.Key<Integer> factoryDramTestState
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.control.factoryDramTestState", TypeTokens.of(int.class));
    /**
     * focusLensPos and focusLensPosStall are separate Integer tags in the lens namespace, each
     * read on its own.
     */
    public static final CaptureResult.Key<Integer> focusLensPos
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.lens.focusLensPos", TypeTokens.of(int.class));
    public static final CaptureResult.Key<Integer> focusLensPosStall
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.lens.focusLensPosStall", TypeTokens.of(int.class));
    /**
     * This key and the next use the nested lens.info prefix. The field currentLensInfo reads the
     * tag whose suffix is currentInfo.
     */
    public static final CaptureResult.Key<Integer> focalLengthIn35mmFilm
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.lens.info.focalLengthIn35mmFilm", TypeTokens.of(int.class));
    public static final CaptureResult.Key<int[]> currentLensInfo
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.lens.info.currentInfo", TypeTokens.of(int[].class));
    /**
     * flipMode is in the scaler namespace and is distinct from the sensor-namespace sensorFlipMode
     * above.
     */
    public static final CaptureResult.Key<Integer> flipMode
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.scaler.flipMode", TypeTokens.of(int.class));
    /**
     * This is the only Float key. Reading it into a primitive float needs the same null check as
     * the Integer keys.
     */
    public static final CaptureResult.Key<Float> zoomRatio
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.scaler.zoomRatio", TypeTokens.of(float.class));
    /**
     * This is the only key typed as android.graphics.Rect. It is also the last initializer to run
     * when the class loads, so a failure here still prevents every key above from being usable.
     */
    public static final CaptureResult.Key<Rect> validImageRegion
        = SamsungPdkUtil.createCaptureResultKey("samsung.android.scaler.validImageRegion", TypeTokens.of(Rect.class));
}

/*
 * Publishes vendor capture request keys as public static final constants. Each key is created once
 * during class initialization by passing a dotted tag name and a type token to
 * createCaptureRequestKey. Callers set values for these keys on a CaptureRequest.Builder before
 * building a request. The settings cover beauty and bokeh, HDR, metering and focus modes,
 * stabilization switches, slow-motion controls, LED timing, lens position, zoom, flip and sensor
 * gain. The class keeps no mutable state, and the generic type on each field decides what
 * Builder.set accepts, so it is kept in line with the token beside it.
 */
package app.camera.vendor;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import camera.samsung.pdk.SamsungPdkUtil;
import camera.samsung.pdk.TypeTokens;

/**
 * Holds constants only and, like VendorCharacteristicKeys, gains nothing from VendorKeyBase but
 * the common supertype. If any key creation throws a runtime exception during static
 * initialization, the first access fails with ExceptionInInitializerError and later accesses fail
 * with NoClassDefFoundError.
 */
public final class VendorRequestKeys extends VendorKeyBase {

  /**
   * Scalar keys are declared Integer because generics cannot take primitives, while the token
   * names int.class. An int argument to Builder.set is autoboxed, and reading the key back from a
   * request returns null when it was never set.
   */
  public static final CaptureRequest.Key<Integer> beautyFaceRetouchLevel = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.beautyFaceRetouchLevel", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Integer> beautyFaceSkinColor = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.beautyFaceSkinColor", TypeTokens.typeOf(int.class));

  /**
   * Array-valued keys such as this one and bokehSpecialEffectInfo take the whole int[] in one set
   * call. This class does not define what each slot means.
   */
  public static final CaptureRequest.Key<int[]> bodyBeautyParameters = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.bodyBeautyParameters", TypeTokens.typeOf(int[].class));

  public static final CaptureRequest.Key<Integer> bokehBlurStrength = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.bokehBlurStrength", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<int[]> bokehSpecialEffectInfo = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.bokehSpecialEffectInfo", TypeTokens.typeOf(int[].class));

  public static final CaptureRequest.Key<Integer> burstShotFps = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.burstShotFps", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Integer> captureHint = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.captureHint", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Integer> colorTemperature = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.colorTemperature", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Integer> dynamicShotExtraInfo = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.dynamicShotExtraInfo", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Integer> dynamicShotHint = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.dynamicShotHint", TypeTokens.typeOf(int.class));

  /**
   * Boolean switches accept true or false directly. The stabilization, dual-camera and video
   * beauty toggles in this class all follow the same pattern.
   */
  public static final CaptureRequest.Key<Boolean> dynamicSwVideoStabilization = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.dynamicSwVideoStabilization", TypeTokens.typeOf(boolean.class));

  public static final CaptureRequest.Key<Boolean> dualCameraDisable = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.dualCameraDisable", TypeTokens.typeOf(boolean.class));

  /**
   * Typed Long, so an int expression does not compile as the value. For example,
   * set(latestPreviewTimestamp, 5) fails because 5 boxes to Integer, while 5L or a long variable
   * works. requestBuildNumber, ledPulseDelay and ledPulseWidth follow the same rule.
   */
  public static final CaptureRequest.Key<Long> latestPreviewTimestamp = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.latestPreviewTimestamp", TypeTokens.typeOf(long.class));

  public static final CaptureRequest.Key<Integer> lensDistortionCorrectionMode = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.lensDistortionCorrectionMode", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Integer> lightConditionEnableMode = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.lightConditionEnableMode", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Integer> liveHdrLevel = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.liveHdrLevel", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Integer> liveHdrMode = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.liveHdrMode", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Integer> meteringMode = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.meteringMode", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Integer> multiAfMode = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.multiAfMode", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Integer> pafMode = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.pafMode", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Integer> recordingDrMode = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.recordingDrMode", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Integer> recordingMaxFps = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.recordingMaxFps", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Integer> recordingMotionSpeedMode = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.recordingMotionSpeedMode", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Integer> repeatingRequestHint = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.repeatingRequestHint", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Long> requestBuildNumber = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.requestBuildNumber", TypeTokens.typeOf(long.class));

  public static final CaptureRequest.Key<Integer> rangeSensorMode = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.rangeSensorMode", TypeTokens.typeOf(int.class));

  /**
   * Takes a long[], not an int[]; an int[] cannot be passed in its place because Java arrays of
   * primitives do not widen.
   */
  public static final CaptureRequest.Key<long[]> sceneDetectionInfo = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.sceneDetectionInfo", TypeTokens.typeOf(long[].class));

  public static final CaptureRequest.Key<Integer> shootingMode = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.shootingMode", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Integer> ssmShotMode = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.ssmShotMode", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Integer> stillCaptureTrigger = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.stillCaptureTrigger", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Integer> superNightShotMode = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.superNightShotMode", TypeTokens.typeOf(int.class));

  /**
   * Each MeteringRectangle carries x, y, width, height and a weight, and all regions are supplied
   * together as one array.
   */
  public static final CaptureRequest.Key<MeteringRectangle[]> superSlowMotionAutoDetectRegions = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.superSlowMotionAutoDetectRegions",
      TypeTokens.typeOf(MeteringRectangle[].class));

  public static final CaptureRequest.Key<Integer> superSlowMotionMode = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.superSlowMotionMode", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Integer> superSlowMotionTrigger = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.superSlowMotionTrigger", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Boolean> swSuperVideoStabilization = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.swSuperVideoStabilization", TypeTokens.typeOf(boolean.class));

  public static final CaptureRequest.Key<Boolean> swVideoStabilization = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.swVideoStabilization", TypeTokens.typeOf(boolean.class));

  public static final CaptureRequest.Key<Integer> transientAction = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.transientAction", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Boolean> videoBeautyFace = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.videoBeautyFace", TypeTokens.typeOf(boolean.class));

  public static final CaptureRequest.Key<Integer> wbLevel = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.wbLevel", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Integer> zoomInOutPhoto = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.control.zoomInOutPhoto", TypeTokens.typeOf(int.class));

  /**
   * The LED settings mix types: current and maxTime are Integer, while pulseDelay and pulseWidth
   * are Long. A value computed as long must be cast to int for the first two, and an int must be
   * widened for the last two.
   */
  public static final CaptureRequest.Key<Integer> ledCurrent = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.led.current", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Integer> ledMaxTime = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.led.maxTime", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Long> ledPulseDelay = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.led.pulseDelay", TypeTokens.typeOf(long.class));

  public static final CaptureRequest.Key<Long> ledPulseWidth = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.led.pulseWidth", TypeTokens.typeOf(long.class));

  /**
   * focusLensPos and focusLensPosStall are separate Integer tags, so setting one on a builder
   * leaves the other unset.
   */
  public static final CaptureRequest.Key<Integer> focusLensPos = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.lens.focusLensPos", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Integer> focusLensPosStall = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.lens.focusLensPosStall", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Integer> opticalStabilizationOperationMode = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.lens.opticalStabilizationOperationMode", TypeTokens.typeOf(int.class));

  /**
   * Flip control appears under two sections, scaler.flipMode here and sensor.sensorFlipMode
   * further down. These are distinct tags, and the characteristic flipAvailableModes shares the
   * scaler section with this one.
   */
  public static final CaptureRequest.Key<Integer> flipMode = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.scaler.flipMode", TypeTokens.typeOf(int.class));

  /**
   * A Float key, so a double literal such as 2.0 does not compile as the value; write 2.0f
   * instead. The zoom limits in VendorCharacteristicKeys are Float scalars as well.
   */
  public static final CaptureRequest.Key<Float> zoomRatio = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.scaler.zoomRatio", TypeTokens.typeOf(float.class));

  /**
   * sensorGain and streamType are plain Integer values in the sensor section. Like the other
   * scalars, they are boxed on set and read back as an Integer that can be null.
   */
  public static final CaptureRequest.Key<Integer> sensorGain = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.sensor.gain", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Integer> sensorFlipMode = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.sensor.sensorFlipMode", TypeTokens.typeOf(int.class));

  public static final CaptureRequest.Key<Integer> streamType = SamsungPdkUtil.createCaptureRequestKey(
      "samsung.android.sensor.streamType", TypeTokens.typeOf(int.class));
}

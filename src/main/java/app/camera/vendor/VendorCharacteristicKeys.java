/*
 * Publishes vendor camera characteristic keys as public static final constants. Each key is
 * created once during class initialization by passing a dotted tag name and a type token to
 * createCameraKey. Callers pass these constants to CameraCharacteristics.get to read fixed
 * per-device capability data: mode lists, frame-rate and stream configuration arrays, zoom limits,
 * view angles, sensor rectangles and raw calibration bytes. There is no mutable state and no call
 * order beyond ordinary class initialization. The generic type on each field is the type get
 * returns, so it is kept in line with the token beside it.
 */
package app.camera.vendor;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.BlackLevelPattern;
import android.util.Size;
import camera.samsung.pdk.SamsungPdkUtil;
import camera.samsung.pdk.TypeTokens;

/**
 * Final, with no instance fields or methods, so it exists only to hold constants. VendorKeyBase
 * declares no members, so the superclass adds a shared type and nothing else. Fields are
 * initialized in textual order the first time the class is touched. If any key-creation call
 * throws a runtime exception, initialization fails with ExceptionInInitializerError, and every
 * later access to the class throws NoClassDefFoundError.
 */
public final class VendorCharacteristicKeys extends VendorKeyBase {

  /**
   * Each int[] mode list comes back as raw integers that this class gives no meaning, so entries
   * must be matched against constants defined elsewhere. The dotted prefix, here control, groups
   * tags by metadata section. Later fields move on to depth, jpeg, lens.info, logicalMultiCamera,
   * request, scaler and sensor.
   */
  public static final CameraCharacteristics.Key<int[]> aeAvailableModes = SamsungPdkUtil.createCameraKey(
      "samsung.android.control.aeAvailableModes", TypeTokens.typeOf(int[].class));

  public static final CameraCharacteristics.Key<int[]> afAvailableModes = SamsungPdkUtil.createCameraKey(
      "samsung.android.control.afAvailableModes", TypeTokens.typeOf(int[].class));

  /**
   * Its name stem matches the request key burstShotFps in VendorRequestKeys. That key is set as a
   * single Integer, while this capability comes back as an int[].
   */
  public static final CameraCharacteristics.Key<int[]> availableBurstShotFps = SamsungPdkUtil.createCameraKey(
      "samsung.android.control.availableBurstShotFps", TypeTokens.typeOf(int[].class));

  public static final CameraCharacteristics.Key<int[]> availableEffects = SamsungPdkUtil.createCameraKey(
      "samsung.android.control.availableEffects", TypeTokens.typeOf(int[].class));

  public static final CameraCharacteristics.Key<int[]> availableFeatures = SamsungPdkUtil.createCameraKey(
      "samsung.android.control.availableFeatures", TypeTokens.typeOf(int[].class));

  public static final CameraCharacteristics.Key<int[]> availableFpsRangeConfigurations = SamsungPdkUtil.createCameraKey(
      "samsung.android.control.availableFpsRangeConfigurations", TypeTokens.typeOf(int[].class));

  public static final CameraCharacteristics.Key<int[]> awbAvailableModes = SamsungPdkUtil.createCameraKey(
      "samsung.android.control.awbAvailableModes", TypeTokens.typeOf(int[].class));

  public static final CameraCharacteristics.Key<int[]> lensDistortionCorrectionAvailableModes = SamsungPdkUtil.createCameraKey(
      "samsung.android.control.lensDistortionCorrectionAvailableModes", TypeTokens.typeOf(int[].class));

  public static final CameraCharacteristics.Key<int[]> liveHdrAvailableModes = SamsungPdkUtil.createCameraKey(
      "samsung.android.control.liveHdrAvailableModes", TypeTokens.typeOf(int[].class));

  /**
   * This key and mfHdrEvCompensationList are float arrays, so they are not interchangeable with
   * the int[] keys around them even though the creation call looks the same.
   */
  public static final CameraCharacteristics.Key<float[]> llHdrEvCompensationList = SamsungPdkUtil.createCameraKey(
      "samsung.android.control.llHdrEvCompensationList", TypeTokens.typeOf(float[].class));

  public static final CameraCharacteristics.Key<int[]> meteringAvailableMode = SamsungPdkUtil.createCameraKey(
      "samsung.android.control.meteringAvailableMode", TypeTokens.typeOf(int[].class));

  public static final CameraCharacteristics.Key<float[]> mfHdrEvCompensationList = SamsungPdkUtil.createCameraKey(
      "samsung.android.control.mfHdrEvCompensationList", TypeTokens.typeOf(float[].class));

  public static final CameraCharacteristics.Key<int[]> multiAfAvailableModes = SamsungPdkUtil.createCameraKey(
      "samsung.android.control.multiAfAvailableModes", TypeTokens.typeOf(int[].class));

  /**
   * Generics cannot take primitives, so the key is declared Boolean while its token names
   * boolean.class. get therefore returns a boxed value that is null when the characteristic is not
   * set, and unboxing it directly would then throw NullPointerException. The request-side pafMode
   * key is an Integer, not a Boolean.
   */
  public static final CameraCharacteristics.Key<Boolean> pafAvailableMode = SamsungPdkUtil.createCameraKey(
      "samsung.android.control.pafAvailableMode", TypeTokens.typeOf(boolean.class));

  public static final CameraCharacteristics.Key<int[]> ssmRecordableImageCount = SamsungPdkUtil.createCameraKey(
      "samsung.android.control.ssmRecordableImageCount", TypeTokens.typeOf(int[].class));

  public static final CameraCharacteristics.Key<int[]> availableDepthStreamConfigurations = SamsungPdkUtil.createCameraKey(
      "samsung.android.depth.availableDepthStreamConfigurations", TypeTokens.typeOf(int[].class));

  /**
   * Returns android.util.Size objects directly instead of a flat numeric array, so callers need no
   * width and height unpacking for this key.
   */
  public static final CameraCharacteristics.Key<Size[]> availableThumbnailSizes = SamsungPdkUtil.createCameraKey(
      "samsung.android.jpeg.availableThumbnailSizes", TypeTokens.typeOf(Size[].class));

  public static final CameraCharacteristics.Key<int[]> availableOpticalStabilizationOperationMode = SamsungPdkUtil.createCameraKey(
      "samsung.android.lens.info.availableOpticalStabilizationOperationMode",
      TypeTokens.typeOf(int[].class));

  /**
   * Horizontal angles come as a float[], while verticalViewAngle below is a single Float. Code
   * reading both must treat one as an array and the other as a scalar.
   */
  public static final CameraCharacteristics.Key<float[]> horizontalViewAngles = SamsungPdkUtil.createCameraKey(
      "samsung.android.lens.info.horizontalViewAngles", TypeTokens.typeOf(float[].class));

  public static final CameraCharacteristics.Key<Float> verticalViewAngle = SamsungPdkUtil.createCameraKey(
      "samsung.android.lens.info.verticalViewAngle", TypeTokens.typeOf(float.class));

  /**
   * Opaque bytes with no structure imposed here; whoever reads this key must parse the blob, as
   * with intrinsicCalibration at the end of the class.
   */
  public static final CameraCharacteristics.Key<byte[]> dualCalibration = SamsungPdkUtil.createCameraKey(
      "samsung.android.logicalMultiCamera.dualCalibration", TypeTokens.typeOf(byte[].class));

  /**
   * A single String, whereas physicalDevices, in the same logicalMultiCamera section but declared
   * near the end, is a String[].
   */
  public static final CameraCharacteristics.Key<String> masterPhysicalId = SamsungPdkUtil.createCameraKey(
      "samsung.android.logicalMultiCamera.masterPhysicalId", TypeTokens.typeOf(String.class));

  public static final CameraCharacteristics.Key<int[]> availableSessionKeys = SamsungPdkUtil.createCameraKey(
      "samsung.android.request.availableSessionKeys", TypeTokens.typeOf(int[].class));

  public static final CameraCharacteristics.Key<int[]> availableHighSpeedVideoConfigurations = SamsungPdkUtil.createCameraKey(
      "samsung.android.scaler.availableHighSpeedVideoConfigurations", TypeTokens.typeOf(int[].class));

  public static final CameraCharacteristics.Key<int[]> availableIrisStreamConfigurations = SamsungPdkUtil.createCameraKey(
      "samsung.android.scaler.availableIrisStreamConfigurations", TypeTokens.typeOf(int[].class));

  /**
   * Minimum and maximum digital zoom are separate scalar Float keys. A caller needing the range
   * reads both, and either may be null when not set. The request key zoomRatio is also a Float.
   */
  public static final CameraCharacteristics.Key<Float> availableMaxDigitalZoom = SamsungPdkUtil.createCameraKey(
      "samsung.android.scaler.availableMaxDigitalZoom", TypeTokens.typeOf(float.class));

  public static final CameraCharacteristics.Key<Float> availableMinDigitalZoom = SamsungPdkUtil.createCameraKey(
      "samsung.android.scaler.availableMinDigitalZoom", TypeTokens.typeOf(float.class));

  /**
   * The picture, tetra picture and preview stream configurations each come in crop, full and plain
   * variants, all as flat int[]. How entries are grouped inside each array is left to whoever
   * reads the key.
   */
  public static final CameraCharacteristics.Key<int[]> availableCropPictureStreamConfigurations = SamsungPdkUtil.createCameraKey(
      "samsung.android.scaler.availableCropPictureStreamConfigurations", TypeTokens.typeOf(int[].class));

  public static final CameraCharacteristics.Key<int[]> availableFullPictureStreamConfigurations = SamsungPdkUtil.createCameraKey(
      "samsung.android.scaler.availableFullPictureStreamConfigurations", TypeTokens.typeOf(int[].class));

  public static final CameraCharacteristics.Key<int[]> availablePictureStreamConfigurations = SamsungPdkUtil.createCameraKey(
      "samsung.android.scaler.availablePictureStreamConfigurations", TypeTokens.typeOf(int[].class));

  public static final CameraCharacteristics.Key<Size> multiCalibrationCaptureSize = SamsungPdkUtil.createCameraKey(
      "samsung.android.scaler.multiCalibrationCaptureSize", TypeTokens.typeOf(Size.class));

  public static final CameraCharacteristics.Key<int[]> availableTetraPictureStreamConfigurations = SamsungPdkUtil.createCameraKey(
      "samsung.android.scaler.availableTetraPictureStreamConfigurations", TypeTokens.typeOf(int[].class));

  public static final CameraCharacteristics.Key<int[]> availableCropTetraPictureStreamConfigurations = SamsungPdkUtil.createCameraKey(
      "samsung.android.scaler.availableCropTetraPictureStreamConfigurations", TypeTokens.typeOf(int[].class));

  public static final CameraCharacteristics.Key<int[]> availableFullTetraPictureStreamConfigurations = SamsungPdkUtil.createCameraKey(
      "samsung.android.scaler.availableFullTetraPictureStreamConfigurations", TypeTokens.typeOf(int[].class));

  public static final CameraCharacteristics.Key<int[]> availableCropPreviewStreamConfigurations = SamsungPdkUtil.createCameraKey(
      "samsung.android.scaler.availableCropPreviewStreamConfigurations", TypeTokens.typeOf(int[].class));

  public static final CameraCharacteristics.Key<int[]> availableFullPreviewStreamConfigurations = SamsungPdkUtil.createCameraKey(
      "samsung.android.scaler.availableFullPreviewStreamConfigurations", TypeTokens.typeOf(int[].class));

  public static final CameraCharacteristics.Key<int[]> availablePreviewStreamConfigurations = SamsungPdkUtil.createCameraKey(
      "samsung.android.scaler.availablePreviewStreamConfigurations", TypeTokens.typeOf(int[].class));

  public static final CameraCharacteristics.Key<int[]> availableThumbnailStreamConfigurations = SamsungPdkUtil.createCameraKey(
      "samsung.android.scaler.availableThumbnailStreamConfigurations", TypeTokens.typeOf(int[].class));

  public static final CameraCharacteristics.Key<int[]> availableVideoConfigurations = SamsungPdkUtil.createCameraKey(
      "samsung.android.scaler.availableVideoConfigurations", TypeTokens.typeOf(int[].class));

  public static final CameraCharacteristics.Key<int[]> availableVideoBeautyConfigurations = SamsungPdkUtil.createCameraKey(
      "samsung.android.scaler.availableVideoBeautyConfigurations", TypeTokens.typeOf(int[].class));

  public static final CameraCharacteristics.Key<int[]> flipAvailableModes = SamsungPdkUtil.createCameraKey(
      "samsung.android.scaler.flipAvailableModes", TypeTokens.typeOf(int[].class));

  /**
   * Returned as the platform BlackLevelPattern type, so values are read through its accessors
   * rather than indexed as an array.
   */
  public static final CameraCharacteristics.Key<BlackLevelPattern> blackLevelPattern = SamsungPdkUtil.createCameraKey(
      "samsung.android.sensor.blackLevelPattern", TypeTokens.typeOf(BlackLevelPattern.class));

  /**
   * Crop and full active-array sizes are separate Rect keys, so a caller comparing the two regions
   * must read each one.
   */
  public static final CameraCharacteristics.Key<Rect> cropActiveArraySize = SamsungPdkUtil.createCameraKey(
      "samsung.android.sensor.info.cropActiveArraySize", TypeTokens.typeOf(Rect.class));

  public static final CameraCharacteristics.Key<Rect> fullActiveArraySize = SamsungPdkUtil.createCameraKey(
      "samsung.android.sensor.info.fullActiveArraySize", TypeTokens.typeOf(Rect.class));

  public static final CameraCharacteristics.Key<String[]> sensorName = SamsungPdkUtil.createCameraKey(
      "samsung.android.sensor.info.sensorName", TypeTokens.typeOf(String[].class));

  /**
   * Carries a control prefix although it is declared among the sensor keys. Each field is created
   * independently, so its position in the file has no effect on the tag it refers to.
   */
  public static final CameraCharacteristics.Key<int[]> specialFunctionsAvailableFpsRanges = SamsungPdkUtil.createCameraKey(
      "samsung.android.control.specialFunctionsAvailableFpsRanges", TypeTokens.typeOf(int[].class));

  /**
   * Declared Integer with an int.class token, so like the other scalar keys it yields a boxed
   * value that can be null.
   */
  public static final CameraCharacteristics.Key<Integer> physicalType = SamsungPdkUtil.createCameraKey(
      "samsung.android.sensor.info.physicalType", TypeTokens.typeOf(int.class));

  public static final CameraCharacteristics.Key<String[]> physicalDevices = SamsungPdkUtil.createCameraKey(
      "samsung.android.logicalMultiCamera.physicalDevices", TypeTokens.typeOf(String[].class));

  public static final CameraCharacteristics.Key<byte[]> intrinsicCalibration = SamsungPdkUtil.createCameraKey(
      "samsung.android.sensor.info.intrinsicCalibration", TypeTokens.typeOf(byte[].class));
}

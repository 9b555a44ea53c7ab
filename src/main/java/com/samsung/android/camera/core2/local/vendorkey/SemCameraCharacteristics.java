package com.samsung.android.camera.core2.local.vendorkey;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.BlackLevelPattern;
import android.util.Log;
import android.util.Range;
import android.util.Size;

import com.samsung.android.camera.core2.local.internal.PdkUtil;
import com.samsung.android.camera.core2.local.internal.TypeReference;

import java.util.List;

/**
 * Holds the vendor characteristic keys and static helpers for reading them. Each key pairs a
 * "samsung.android." tag name with a value type. Changing either string or type changes which
 * entry a lookup asks for and what type it returns. The class is final, and nothing in it depends
 * on an instance.
 */
@SuppressWarnings({"unused"})

public final class SemCameraCharacteristics extends SemCameraMetadata {

    // Log tag shared by every message that get() and its error paths write.
    private static final String TAG = "SemCameraCharacteristics";

    /**
     * <p>
     * List of Exposure modes for auto-exposure routine that are supported by this camera device.
     * </p>
     *
     * @see SemCaptureRequest#CONTROL_AE_MODE
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_AE_AVAILABLE_MODES =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.control.aeAvailableModes",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * List of auto-focus (AF) modes that are supported by this camera device.
     * </p>
     *
     * @see SemCaptureRequest#CONTROL_AF_MODE
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_AF_AVAILABLE_MODES =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.control.afAvailableModes",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * Available burst shot fps range.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_AVAILABLE_BURST_SHOT_FPS =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.control.availableBurstShotFps",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * List of available effects for SemCaptureRequest#CONTROL_EFFECT_MODE parameter
     * </p>
     *
     * <p>
     * This key lists the effects supported by the camera device, via SemCaptureRequest#CONTROL_EFFECT_MODE.
     * This includes the mandatory effect SemCaptureRequest#CONTROL_EFFECT_MODE_OFF, as well as
     * all optional vendor-defined effects.
     * Notice that this field is only relevant for modes that explicitly refer effect modes.
     * For other modes the effect should always be default and the field should be ignored.
     * </p>
     *
     * @see SemCaptureRequest#CONTROL_EFFECT_MODE
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_AVAILABLE_EFFECTS =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.control.availableEffects",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * List of available features (vendor) for SemCaptureRequest#CONTROL_FEATURE parameter
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_AVAILABLE_FEATURES =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.control.availableFeatures",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * List of auto-white-balance modes for SemCaptureRequest#CONTROL_AWB_MODE that are supported by this camera device.
     * </p>
     *
     * @see SemCaptureRequest#CONTROL_AWB_MODE
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_AWB_AVAILABLE_MODES =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.control.awbAvailableModes",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * Available color temperature range.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Range<Integer>> CONTROL_COLOR_TEMPERATURE_RANGE =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.control.colorTemperatureRange",
                    new TypeReference<Range<Integer>>() {
                    });

    /**
     * <p>
     * List of frame rate ranges for CONTROL_EFFECT_AE_TARGET_FPS_RANGE supported by
     * this camera device.
     * </p>
     *
     * @see SemCaptureRequest#CONTROL_AE_TARGET_FPS_RANGE
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Range<Integer>[]> CONTROL_EFFECT_AE_AVAILABLE_TARGET_FPS_RANGES =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.control.effectAeAvailableTargetFpsRanges",
                    new TypeReference<Range<Integer>[]>() {
                    });

    /**
     * <p>
     * List of lens distortion correction modes for SemCaptureRequest#CONTROL_LENS_DISTORTION_CORRECTION_MODE that are
     * supported by this camera device.
     * </p>
     *
     * @see SemCaptureRequest#CONTROL_LENS_DISTORTION_CORRECTION_MODE
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_LENS_DISTORTION_CORRECTION_AVAILABLE_MODES =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.control.lensDistortionCorrectionAvailableModes",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * Available LiveHDR mode.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_LIVE_HDR_AVAILABLE_MODES =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.control.liveHdrAvailableModes",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * Available level range for LiveHDR.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Range<Integer>> CONTROL_LIVE_HDR_LEVEL_RANGE =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.control.liveHdrLevelRange",
                    new TypeReference<Range<Integer>>() {
                    });

    /**
     * <p>
     * EV compensation list for SemCaptureRequest#CONTROL_LL_HDR_MODE
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<float[]> CONTROL_LL_HDR_EV_COMPENSATION_LIST =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.control.llHdrEvCompensationList",
                    TypeReference.createSpecializedTypeReference(float[].class));

    /**
     * <p>
     * List of metering modes that are supported by this camera device.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_METERING_AVAILABLE_MODES =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.control.meteringAvailableMode",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * EV compensation list for SemCaptureRequest#CONTROL_MF_HDR_MODE
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<float[]> CONTROL_MF_HDR_EV_COMPENSATION_LIST =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.control.mfHdrEvCompensationList",
                    TypeReference.createSpecializedTypeReference(float[].class));

    /**
     * <p>
     * List of auto-focus modes of multi AF region that are supported by this camera
     * device.
     * </p>
     *
     * @see SemCaptureRequest#CONTROL_MULTI_AF_MODE
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_MULTI_AF_AVAILABLE_MODES =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.control.multiAfAvailableModes",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * Availability of Phase Auto-Focus.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Boolean> CONTROL_PAF_AVAILABLE =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.control.pafAvailableMode",
                    TypeReference.createSpecializedTypeReference(boolean.class));

    /**
     * <p>
     * Available fps ranges for vendor defined special functions ({@link SemCaptureRequest#CONTROL_SELECT_EFFECT},
     * {@link SemCaptureRequest#CONTROL_SINGLE_TAKE}, {@link SemCaptureRequest#CONTROL_AUTO_FRAME}).
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_SPECIAL_FUNCTIONS_AVAILABLE_FPS_RANGES =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.control.specialFunctionsAvailableFpsRanges",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * The number of images that can be recorded in SSM mode
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> CONTROL_SSM_RECORDABLE_IMAGE_COUNT =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.control.ssmRecordableImageCount",
                    TypeReference.createSpecializedTypeReference(int[].class));


    /**
     * <p>
     * Available white balance level range.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Range<Integer>> CONTROL_WB_LEVEL_RANGE =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.control.wbLevelRange",
                    new TypeReference<Range<Integer>>() {
                    });

    /**
     * <p>
     * The available depth dataspace stream configurations that this
     * camera device supports.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> DEPTH_AVAILABLE_DEPTH_STREAM_CONFIGURATIONS =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.depth.availableDepthStreamConfigurations",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * List of Thumbnail size supported by the camera device.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Size[]> JPEG_AVAILABLE_THUMBNAIL_SIZES =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.jpeg.availableThumbnailSizes",
                    TypeReference.createSpecializedTypeReference(Size[].class));

    /**
     * <p>
     * Available current value range for the LED.
     * </p>
     *
     * @see SemCaptureRequest#LED_CURRENT
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Range<Integer>> LED_CURRENT_RANGE =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.led.currentRange",
                    new TypeReference<Range<Integer>>() {
                    });

    /**
     * <p>
     * Available LED Max on time range.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Range<Integer>> LED_MAX_TIME_RANGE =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.led.maxTimeRange",
                    new TypeReference<Range<Integer>>() {
                    });

    /**
     * <p>
     * Available pulse delay time range.
     * </p>
     *
     * @see SemCaptureRequest#LED_PULSE_DELAY
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Range<Long>> LED_PULSE_DELAY_RANGE =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.led.pulseDelayRange",
                    new TypeReference<Range<Long>>() {
                    });

    /**
     * <p>
     * Available pulse width time range.
     * </p>
     *
     * @see SemCaptureRequest#LED_PULSE_WIDTH
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Range<Long>> LED_PULSE_WIDTH_RANGE =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.led.pulseWidthRange",
                    new TypeReference<Range<Long>>() {
                    });

    /**
     * <p>
     * List of optical stabilization operation modes that are supported by this camera
     * device.
     * </p>
     *
     * @see SemCaptureRequest#LENS_OPTICAL_STABILIZATION_MODE
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION_OPERATION_MODES =
            PdkUtil.createCameraCharacteristicsKey(
                    "samsung.android.lens.info.availableOpticalStabilizationOperationMode",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * The horizontal view angles of the camera.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<float[]> LENS_INFO_HORIZONTAL_VIEW_ANGLES =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.lens.info.horizontalViewAngles",
                    TypeReference.createSpecializedTypeReference(float[].class));

    /**
     * <p>
     * The vertical view angle of the camera.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Float> LENS_INFO_VERTICAL_VIEW_ANGLE =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.lens.info.verticalViewAngle",
                    TypeReference.createSpecializedTypeReference(float.class));

    /**
     * <p>
     * Dual calibration data of the logical multi camera.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<byte[]> LOGICAL_MULTI_CAMERA_DUAL_CALIBRATION =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.logicalMultiCamera.dualCalibration",
                    TypeReference.createSpecializedTypeReference(byte[].class));

    /**
     * <p>
     * The main camera of this logical camera device.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<String> LOGICAL_MULTI_CAMERA_MASTER_PHYSICAL_ID =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.logicalMultiCamera.masterPhysicalId",
                    TypeReference.createSpecializedTypeReference(String.class));

    /**
     * <p>
     * A list of available session keys for CaptureRequest.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> REQUEST_AVAILABLE_SESSION_KEYS =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.request.availableSessionKeys",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * The available high speed video configurations that this
     * camera device supports.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_HIGH_SPEED_VIDEO_CONFIGURATIONS =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.scaler.availableHighSpeedVideoConfigurations",
                    TypeReference.createSpecializedTypeReference(int[].class));
    /**
     * <p>
     * List of available Iris stream configurations.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_IRIS_STREAM_CONFIGURATIONS =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.scaler.availableIrisStreamConfigurations",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * The available max digital zoom.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Float> SCALER_AVAILABLE_MAX_DIGITAL_ZOOM =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.scaler.availableMaxDigitalZoom",
                    TypeReference.createSpecializedTypeReference(float.class));

    /**
     * <p>
     * The available min digital zoom.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Float> SCALER_AVAILABLE_MIN_DIGITAL_ZOOM =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.scaler.availableMinDigitalZoom",
                    TypeReference.createSpecializedTypeReference(float.class));

    /**
     * <p>
     * Available Crop Picture Stream Configurations for picture resolution supported by camera device.
     * </p>
     *
     * @see SemCaptureRequest#SCALER_CROP_REGION
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_CROP_PICTURE_STREAM_CONFIGURATIONS =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.scaler.availableCropPictureStreamConfigurations",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * Available Full Picture Stream Configurations for picture resolution supported by camera device.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_FULL_PICTURE_STREAM_CONFIGURATIONS =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.scaler.availableFullPictureStreamConfigurations",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * Supported picture sizes for the camera device.
     * </p>
     *
     * @see SemCaptureRequest#SCALER_CROP_REGION
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_PICTURE_STREAM_CONFIGURATIONS =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.scaler.availablePictureStreamConfigurations",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * List of available Tetra Picture Stream Configurations for picture resolution supported by camera device.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_TETRA_PICTURE_STREAM_CONFIGURATIONS =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.scaler.availableTetraPictureStreamConfigurations",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * List of available Crop Tetra Picture Stream Configurations for picture resolution supported by camera device.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_CROP_TETRA_PICTURE_STREAM_CONFIGURATIONS =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.scaler.availableCropTetraPictureStreamConfigurations",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * List of available Full Tetra Picture Stream Configurations for picture resolution supported by camera device.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_FULL_TETRA_PICTURE_STREAM_CONFIGURATIONS =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.scaler.availableFullTetraPictureStreamConfigurations",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * List of Crop Preview Stream Configurations size supported by the camera device.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_CROP_PREVIEW_STREAM_CONFIGURATIONS =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.scaler.availableCropPreviewStreamConfigurations",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * List of Full Preview Stream Configurations size supported by the camera device.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_FULL_PREVIEW_STREAM_CONFIGURATIONS =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.scaler.availableFullPreviewStreamConfigurations",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * List of Preview Stream Configurations size supported by the camera device.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_PREVIEW_STREAM_CONFIGURATIONS =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.scaler.availablePreviewStreamConfigurations",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * List of Thumbnail Stream Configurations size supported by the camera device.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_THUMBNAIL_STREAM_CONFIGURATIONS =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.scaler.availableThumbnailStreamConfigurations",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * Available Video Stream Configurations size supported by the camera device.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_VIDEO_CONFIGURATIONS =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.scaler.availableVideoConfigurations",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * List of available Video Beauty stream configurations.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_AVAILABLE_VIDEO_BEAUTY_CONFIGURATIONS =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.scaler.availableVideoBeautyConfigurations",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * The list of image flip available that this camera device supports.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<int[]> SCALER_FLIP_AVAILABLE_MODES =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.scaler.flipAvailableModes",
                    TypeReference.createSpecializedTypeReference(int[].class));

    /**
     * <p>
     * The black level pattern of the sensor.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<BlackLevelPattern> SENSOR_BLACK_LEVEL_PATTERN =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.sensor.blackLevelPattern",
                    TypeReference.createSpecializedTypeReference(BlackLevelPattern.class));

    /**
     * <p>
     * Available sensor gain range.
     * </p>
     *
     * @see SemCaptureRequest#SENSOR_SENSITIVITY
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Range<Integer>> SENSOR_GAIN_RANGE =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.sensor.gainRange",
                    new TypeReference<Range<Integer>>() {
                    });

    /**
     * <p>
     * The area of sensor which is valid cropped image for this physical camera device within {@link
     * SemCaptureResult#SENSOR_INFO_ACTIVE_ARRAY_SIZE <code>android.sensor.info.activeArraySize</code>}.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Rect> SENSOR_INFO_CROP_ACTIVE_ARRAY_SIZE =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.sensor.info.cropActiveArraySize",
                    TypeReference.createSpecializedTypeReference(Rect.class));

    /**
     * <p>
     * The area of sensor which is original full active array region including margin for this physical camera device within {@link
     * SemCaptureResult#SENSOR_INFO_ACTIVE_ARRAY_SIZE <code>android.sensor.info.activeArraySize</code>}.
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Rect> SENSOR_INFO_FULL_ACTIVE_ARRAY_SIZE =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.sensor.info.fullActiveArraySize",
                    TypeReference.createSpecializedTypeReference(Rect.class));

    /**
     * <p>
     * A list of the connected sensor names
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<String[]> SENSOR_INFO_SENSOR_NAME =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.sensor.info.sensorName",
                    TypeReference.createSpecializedTypeReference(String[].class));

    /**
     * <p>
     * Sensor physical type
     * </p>
     */
    @SamsungPublicKey
    @SamsungVendorKey
    public static final CameraCharacteristics.Key<Integer> SENSOR_INFO_PHYSICAL_TYPE =
            PdkUtil.createCameraCharacteristicsKey("samsung.android.sensor.info.physicalType",
                    TypeReference.createSpecializedTypeReference(Integer.TYPE));

    /**
     * <p>Get a value from CameraCharacteristics for the given key.</p>
     *
     * @param cameraCharacteristics The characteristics to read from
     * @param key The key to get
     * @param <T> Type of the value
     * @return The corresponding value for the <code>key</code>
     * or {@code null} if either argument is {@code null} or the <code>key</code> is not supported
     */
    public static <T> T get(CameraCharacteristics cameraCharacteristics, CameraCharacteristics.Key<T> key) {
        // A null characteristics object is logged and turned into a null result instead of an
        // exception. Callers therefore see the same null as for an unsupported key, and must not
        // treat null as meaning the key is absent.
        if (cameraCharacteristics == null) {
            // The text names IllegalArgumentException, but nothing is thrown; this line only logs
            // it.
            Log.e(TAG, "IllegalArgumentException - " + "cameraCharacteristics must not be null");
            return null;
        }
        // A null key is handled like a null characteristics object: it is logged, and null is
        // returned without a lookup. Both argument checks run before the try block, so their
        // messages stay separate from the lookup failure message below.
        if (key == null) {
            // As above, the exception name appears only in the log text, and the caller gets null.
            Log.e(TAG, "IllegalArgumentException - " + "key must not be null");
            return null;
        }

        // Starts as null so that the return below yields null when the lookup throws. An entry the
        // lookup finds absent also comes back as null, so both cases return the same value.
        T value = null;
        // Every exception from the lookup is caught here, not only one kind. A vendor key the
        // device does not publish, or one whose stored value cannot be read as T, ends in a log
        // line and a null result. It never reaches the caller as an exception.
        try {
            // The platform lookup on CameraCharacteristics returns null for a key it does not
            // hold. For boxed results such as Boolean, Float or Integer, callers must check for
            // null before unboxing.
            value = cameraCharacteristics.get(key);
        } catch (Exception e) {
            // This message is logged for any caught exception, whatever its actual type, and the
            // exception itself is not logged. When a lookup fails, this line and the key's string
            // form are all that reach the log.
            Log.e(TAG, "UnsupportedOperationException - " + key + " is not supported");
        }
        // Returns the value only when the lookup completed. Otherwise it returns the null set
        // above.
        return value;
    }

    /**
     *
     * <p>A list of the available session keys for CaptureRequest.
     * </p>
     *
     * @return A list of the keys.
     *
     */
    @SuppressWarnings("unchecked")
    public static List<CaptureRequest.Key<?>> getAvailableSessionKeys(CameraCharacteristics cameraCharacteristics) {
        // The list of session keys is built by PdkUtil from REQUEST_AVAILABLE_SESSION_KEYS,
        // together with the CaptureRequest class and key type given here. A class literal cannot
        // name the generic type CaptureRequest.Key<?>, so the raw Class cast is used to pass the
        // key type. The cast of the result to List<CaptureRequest.Key<?>> is unchecked. Because of
        // erasure, no element is checked against that type at this point, so a wrong element would
        // only fail later, where it is read as a key. Null arguments are handed to PdkUtil
        // unchanged and are not checked here, unlike in get().
        return (List<CaptureRequest.Key<?>>) PdkUtil.getAvailableSamsungKeyList(cameraCharacteristics,
                CaptureRequest.class, (Class) CaptureRequest.Key.class, REQUEST_AVAILABLE_SESSION_KEYS);
    }

}

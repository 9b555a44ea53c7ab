/*
 * Stands in for one camera of the device's camera HAL: its static metadata (the characteristics
 * that the device's camera service reports, vendor tags included), the defaults its request
 * templates hold, and the scene its sensor sees. Made from one camera's entries of the host's
 * cameras.properties (see CameraHost).
 */
package com.sec.factory.cameralyzer.host;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.BlackLevelPattern;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class HostCamera {
    /** HAL pixel formats that the stream configuration tables use for the public ones. */
    static final int HAL_BLOB = 0x21;
    static final int HAL_Y16 = 0x20363159;

    /** The exposure that renders the scene as it is: 10 ms at ISO 100. */
    static final long BASE_EXPOSURE_NS = 10_000_000L;
    static final int BASE_ISO = 100;
    static final Range<Integer> ISO_RANGE = new Range<>(50, 3200);
    static final Range<Long> EXPOSURE_RANGE = new Range<>(13_000L, 500_000_000L);
    static final long MAX_FRAME_DURATION = 500_000_000L;
    static final Rational EV_STEP = new Rational(1, 10);
    static final Range<Integer> EV_RANGE = new Range<>(-20, 20);
    static final int WHITE_LEVEL = 1023;
    static final int BLACK_LEVEL = 64;
    static final int LENS_MAX_CODE = 1023;
    /** Columns of optical black pixels right of the active array. */
    static final int OPTICAL_BLACK_BAND = 64;

    @SuppressWarnings("unchecked")
    static final Range<Integer>[] FPS_RANGES = new Range[] {
            new Range<>(15, 15), new Range<>(24, 24), new Range<>(15, 30), new Range<>(30, 30)};

    final String id;
    final boolean front;
    final int orientation;
    final SizeF physicalSize;
    final float[] focalLengths;
    final float[] apertures;
    final Size pixelArray;
    final Rect activeArray;
    final int[] afModes;
    final float minFocusDistance;
    final boolean flash;
    final boolean ois;
    /** The scene file; CameraHost.setScene changes it. */
    volatile String scene;
    final List<String> physicalIds;
    final Map<Integer, List<Size>> sizes = new LinkedHashMap<>();
    final Map<String, Object> vendor = new LinkedHashMap<>();
    final Map<String, Class<?>> vendorTypes = new LinkedHashMap<>();

    HostCamera(String id, Properties p) {
        this.id = id;
        front = "front".equals(get(p, "facing", "back"));
        orientation = Integer.parseInt(get(p, "orientation", "90"));
        String[] ps = get(p, "physicalSize", "6.4x4.8").split("x");
        physicalSize = new SizeF(Float.parseFloat(ps[0]), Float.parseFloat(ps[1]));
        focalLengths = floats(get(p, "focalLengths", "4.3"));
        apertures = floats(get(p, "apertures", "1.8"));
        Size pixels = Size.parseSize(get(p, "pixelArray", "4032x3024"));
        int[] a = ints(get(p, "activeArray", "0,0," + pixels.getWidth() + "," + pixels.getHeight()));
        activeArray = new Rect(a[0], a[1], a[2], a[3]);
        // the optical black band: the columns right of the active array, added where it fills the pixel array
        pixelArray = activeArray.right < pixels.getWidth() ? pixels
                : new Size(pixels.getWidth() + OPTICAL_BLACK_BAND, pixels.getHeight());
        afModes = ints(get(p, "afModes", "0"));
        minFocusDistance = Float.parseFloat(get(p, "minFocusDistance", "0"));
        flash = Boolean.parseBoolean(get(p, "flash", "false"));
        ois = Boolean.parseBoolean(get(p, "ois", "false"));
        scene = get(p, "scene", "");
        physicalIds = new ArrayList<>();
        for (String pid : get(p, "physicalIds", "").split(",")) {
            if (!pid.trim().isEmpty()) physicalIds.add(pid.trim());
        }
        sizes.put(ImageFormat.JPEG, sizes(get(p, "jpeg", "")));
        sizes.put(ImageFormat.YUV_420_888, sizes(get(p, "yuv", "")));
        sizes.put(ImageFormat.RAW_SENSOR, sizes(get(p, "raw", "")));
        sizes.put(ImageFormat.DEPTH16, sizes(get(p, "depth", "")));
        String prefix = "camera." + id + ".vendor.";
        for (String name : p.stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                String tag = name.substring(prefix.length());
                String value = p.getProperty(name).trim();
                int colon = value.indexOf(':');
                String type = value.substring(0, colon).trim();
                vendorTypes.put(tag, typeClass(type));
                vendor.put(tag, parse(type, value.substring(colon + 1).trim()));
            }
        }
        String pictureTable = "samsung.android.scaler.availablePictureStreamConfigurations";
        if (!vendor.containsKey(pictureTable)) {
            List<Integer> table = new ArrayList<>();
            for (Map.Entry<Integer, List<Size>> e : sizes.entrySet()) {
                for (Size s : e.getValue()) {
                    table.add(e.getKey());
                    table.add(s.getWidth());
                    table.add(s.getHeight());
                    table.add(0);
                }
            }
            vendorTypes.put(pictureTable, int[].class);
            vendor.put(pictureTable, table.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    private String get(Properties p, String name, String def) {
        String v = p.getProperty("camera." + id + "." + name);
        return v == null ? def : v.trim();
    }

    boolean hasAf() {
        for (int m : afModes) {
            if (m == CameraMetadata.CONTROL_AF_MODE_AUTO) return true;
        }
        return false;
    }

    boolean supportsAf(int mode) {
        for (int m : afModes) {
            if (m == mode) return true;
        }
        return false;
    }

    List<Size> sizes(int format) {
        List<Size> list = sizes.get(format);
        return list == null ? new ArrayList<>() : list;
    }

    /** The characteristics, built the way the device's camera service reports them. */
    CameraCharacteristics buildCharacteristics() {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        s.set(CameraCharacteristics.INFO_VERSION, "cameralyzer host camera " + id);
        List<Integer> caps = new ArrayList<>();
        caps.add(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE);
        caps.add(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR);
        caps.add(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING);
        caps.add(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_READ_SENSOR_SETTINGS);
        caps.add(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE);
        if (!sizes(ImageFormat.RAW_SENSOR).isEmpty()) {
            caps.add(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW);
        }
        if (!sizes(ImageFormat.DEPTH16).isEmpty()) {
            caps.add(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT);
        }
        if (!physicalIds.isEmpty()) {
            caps.add(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA);
            s.set(CameraCharacteristics.LOGICAL_MULTI_CAMERA_PHYSICAL_IDS,
                    (String.join("\0", physicalIds) + "\0").getBytes(StandardCharsets.UTF_8));
            s.set(CameraCharacteristics.LOGICAL_MULTI_CAMERA_SENSOR_SYNC_TYPE,
                    CameraMetadata.LOGICAL_MULTI_CAMERA_SENSOR_SYNC_TYPE_CALIBRATED);
        }
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, caps.stream().mapToInt(Integer::intValue).toArray());
        s.set(CameraCharacteristics.REQUEST_PARTIAL_RESULT_COUNT, 1);
        s.set(CameraCharacteristics.REQUEST_PIPELINE_MAX_DEPTH, (byte) 8);
        s.set(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC, 3);
        s.set(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC_STALLING, 1);
        s.set(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_RAW, 1);
        s.set(CameraCharacteristics.SYNC_MAX_LATENCY, CameraMetadata.SYNC_MAX_LATENCY_PER_FRAME_CONTROL);

        s.set(CameraCharacteristics.LENS_FACING, front ? CameraMetadata.LENS_FACING_FRONT : CameraMetadata.LENS_FACING_BACK);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, focalLengths);
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, apertures);
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FILTER_DENSITIES, new float[] {0f});
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, ois ? new int[] {0, 1} : new int[] {0});
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, minFocusDistance);
        s.set(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE, minFocusDistance > 0 ? 0.5f : 0f);
        s.set(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION,
                CameraMetadata.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_CALIBRATED);
        s.set(CameraCharacteristics.LENS_DISTORTION, new float[] {0f, 0f, 0f, 0f, 0f});
        float fx = focalLengths[0] / physicalSize.getWidth() * activeArray.width();
        s.set(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION,
                new float[] {fx, fx, activeArray.width() / 2f, activeArray.height() / 2f, 0f});
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);

        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, flash ? new int[] {0, 1, 2, 3} : new int[] {0, 1});
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES, new int[] {0, 1, 2, 3});
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, FPS_RANGES);
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, EV_RANGE);
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, EV_STEP);
        s.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true);
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, afModes);
        s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8});
        s.set(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, true);
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS, new int[] {0, 1, 2});
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_MODES, new int[] {0, 1, 2});
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[] {0, 1});
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, new int[] {0, 1});
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 0);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, hasAf() ? 1 : 0);
        s.set(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES, new int[] {0, 1, 2});
        s.set(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES, new int[] {0, 1, 2});
        s.set(CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES, new int[] {0, 1, 2});
        s.set(CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES, new int[] {0, 1, 2});
        s.set(CameraCharacteristics.SHADING_AVAILABLE_MODES, new int[] {0, 1, 2});
        s.set(CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES, new int[] {0, 1, 2});
        s.set(CameraCharacteristics.TONEMAP_MAX_CURVE_POINTS, 64);
        s.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[] {0, 1});
        s.set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, 10);
        s.set(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES,
                new Size[] {new Size(0, 0), new Size(320, 240), new Size(512, 384)});
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        s.set(CameraCharacteristics.SCALER_CROPPING_TYPE, CameraMetadata.SCALER_CROPPING_TYPE_CENTER_ONLY);
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streamConfigurationMap());
        s.set(CameraCharacteristics.DEPTH_DEPTH_IS_EXCLUSIVE, false);

        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, activeArray);
        s.set(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE, activeArray);
        s.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, pixelArray);
        s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, physicalSize);
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, ISO_RANGE);
        s.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, EXPOSURE_RANGE);
        s.set(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION, MAX_FRAME_DURATION);
        s.set(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL, WHITE_LEVEL);
        s.set(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT,
                CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB);
        s.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
        s.set(CameraCharacteristics.SENSOR_INFO_LENS_SHADING_APPLIED, true);
        s.set(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY, 800);
        s.set(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN,
                new BlackLevelPattern(new int[] {BLACK_LEVEL, BLACK_LEVEL, BLACK_LEVEL, BLACK_LEVEL}));
        s.set(CameraCharacteristics.SENSOR_OPTICAL_BLACK_REGIONS,
                new Rect[] {new Rect(activeArray.right, 0, pixelArray.getWidth(), pixelArray.getHeight())});
        s.set(CameraCharacteristics.SENSOR_AVAILABLE_TEST_PATTERN_MODES, new int[] {0});
        s.set(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1, CameraMetadata.SENSOR_REFERENCE_ILLUMINANT1_D65);

        for (Map.Entry<String, Object> e : vendor.entrySet()) {
            s.set(vendorKey(e.getKey()), e.getValue());
        }
        return c;
    }

    @SuppressWarnings("unchecked")
    private CameraCharacteristics.Key<Object> vendorKey(String tag) {
        return new CameraCharacteristics.Key<>(tag, (Class<Object>) vendorTypes.get(tag));
    }

    private StreamConfigurationMap streamConfigurationMap() {
        List<StreamConfiguration> configs = new ArrayList<>();
        List<StreamConfigurationDuration> minDurations = new ArrayList<>();
        List<StreamConfigurationDuration> stalls = new ArrayList<>();
        List<StreamConfiguration> depth = new ArrayList<>();
        List<StreamConfigurationDuration> depthDurations = new ArrayList<>();
        List<StreamConfigurationDuration> depthStalls = new ArrayList<>();
        int[][] colorFormats = {
                {ImageFormat.JPEG, HAL_BLOB},
                {ImageFormat.YUV_420_888, ImageFormat.YUV_420_888},
                {ImageFormat.RAW_SENSOR, ImageFormat.RAW_SENSOR},
                {ImageFormat.YUV_420_888, ImageFormat.PRIVATE}};
        for (int[] f : colorFormats) {
            for (Size size : sizes(f[0])) {
                configs.add(new StreamConfiguration(f[1], size.getWidth(), size.getHeight(), false));
                minDurations.add(new StreamConfigurationDuration(f[1], size.getWidth(), size.getHeight(), 33_333_333L));
                stalls.add(new StreamConfigurationDuration(f[1], size.getWidth(), size.getHeight(),
                        f[1] == HAL_BLOB || f[1] == ImageFormat.RAW_SENSOR ? 33_333_333L : 0L));
            }
        }
        for (Size size : sizes(ImageFormat.DEPTH16)) {
            depth.add(new StreamConfiguration(HAL_Y16, size.getWidth(), size.getHeight(), false));
            depthDurations.add(new StreamConfigurationDuration(HAL_Y16, size.getWidth(), size.getHeight(), 33_333_333L));
            depthStalls.add(new StreamConfigurationDuration(HAL_Y16, size.getWidth(), size.getHeight(), 0L));
        }
        return new StreamConfigurationMap(
                configs.toArray(new StreamConfiguration[0]),
                minDurations.toArray(new StreamConfigurationDuration[0]),
                stalls.toArray(new StreamConfigurationDuration[0]),
                depth.toArray(new StreamConfiguration[0]),
                depthDurations.toArray(new StreamConfigurationDuration[0]),
                depthStalls.toArray(new StreamConfigurationDuration[0]),
                null, null, null, null, null, null, null, null, null, null, null, true, false);
    }

    /** Fills a new request with the defaults the device's template of this type holds. */
    void fillTemplate(CaptureRequest.Builder b, int template) {
        boolean still = template == CameraDevice.TEMPLATE_STILL_CAPTURE
                || template == CameraDevice.TEMPLATE_VIDEO_SNAPSHOT
                || template == CameraDevice.TEMPLATE_ZERO_SHUTTER_LAG;
        boolean manual = template == CameraDevice.TEMPLATE_MANUAL;
        int intent;
        switch (template) {
            case CameraDevice.TEMPLATE_STILL_CAPTURE: intent = CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE; break;
            case CameraDevice.TEMPLATE_RECORD: intent = CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD; break;
            case CameraDevice.TEMPLATE_VIDEO_SNAPSHOT: intent = CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_SNAPSHOT; break;
            case CameraDevice.TEMPLATE_ZERO_SHUTTER_LAG: intent = CaptureRequest.CONTROL_CAPTURE_INTENT_ZERO_SHUTTER_LAG; break;
            case CameraDevice.TEMPLATE_MANUAL: intent = CaptureRequest.CONTROL_CAPTURE_INTENT_MANUAL; break;
            default: intent = CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW;
        }
        int afMode = CaptureRequest.CONTROL_AF_MODE_OFF;
        if (!manual) {
            if (template == CameraDevice.TEMPLATE_RECORD && supportsAf(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
                afMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
            } else if (supportsAf(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                afMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
            }
        }
        int quality = still ? CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY : CaptureRequest.NOISE_REDUCTION_MODE_FAST;
        b.set(CaptureRequest.CONTROL_CAPTURE_INTENT, intent);
        b.set(CaptureRequest.CONTROL_MODE, manual ? CaptureRequest.CONTROL_MODE_OFF : CaptureRequest.CONTROL_MODE_AUTO);
        b.set(CaptureRequest.CONTROL_AE_MODE, manual ? CaptureRequest.CONTROL_AE_MODE_OFF : CaptureRequest.CONTROL_AE_MODE_ON);
        b.set(CaptureRequest.CONTROL_AE_LOCK, false);
        b.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        b.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                template == CameraDevice.TEMPLATE_RECORD ? new Range<>(30, 30) : new Range<>(15, 30));
        b.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO);
        b.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        b.set(CaptureRequest.CONTROL_AF_MODE, afMode);
        b.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        b.set(CaptureRequest.CONTROL_AWB_MODE, manual ? CaptureRequest.CONTROL_AWB_MODE_OFF : CaptureRequest.CONTROL_AWB_MODE_AUTO);
        b.set(CaptureRequest.CONTROL_AWB_LOCK, false);
        b.set(CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_OFF);
        b.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        b.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
        MeteringRectangle[] noRegion = {new MeteringRectangle(0, 0, 0, 0, 0)};
        b.set(CaptureRequest.CONTROL_AE_REGIONS, noRegion);
        b.set(CaptureRequest.CONTROL_AF_REGIONS, noRegion);
        b.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        b.set(CaptureRequest.LENS_APERTURE, apertures[0]);
        b.set(CaptureRequest.LENS_FOCAL_LENGTH, focalLengths[0]);
        b.set(CaptureRequest.LENS_FILTER_DENSITY, 0f);
        b.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0f);
        b.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                ois ? CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON : CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
        b.set(CaptureRequest.SENSOR_EXPOSURE_TIME, BASE_EXPOSURE_NS);
        b.set(CaptureRequest.SENSOR_SENSITIVITY, BASE_ISO);
        b.set(CaptureRequest.SENSOR_FRAME_DURATION, 33_333_333L);
        b.set(CaptureRequest.SENSOR_TEST_PATTERN_MODE, CaptureRequest.SENSOR_TEST_PATTERN_MODE_OFF);
        b.set(CaptureRequest.NOISE_REDUCTION_MODE, quality);
        b.set(CaptureRequest.EDGE_MODE, quality);
        b.set(CaptureRequest.COLOR_CORRECTION_MODE, still ? CaptureRequest.COLOR_CORRECTION_MODE_HIGH_QUALITY
                : CaptureRequest.COLOR_CORRECTION_MODE_FAST);
        b.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, quality);
        b.set(CaptureRequest.HOT_PIXEL_MODE, quality);
        b.set(CaptureRequest.SHADING_MODE, quality);
        b.set(CaptureRequest.TONEMAP_MODE, still ? CaptureRequest.TONEMAP_MODE_HIGH_QUALITY : CaptureRequest.TONEMAP_MODE_FAST);
        b.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);
        b.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_OFF);
        b.set(CaptureRequest.JPEG_QUALITY, (byte) 95);
        b.set(CaptureRequest.JPEG_THUMBNAIL_QUALITY, (byte) 95);
        b.set(CaptureRequest.JPEG_THUMBNAIL_SIZE, new Size(512, 384));
        b.set(CaptureRequest.JPEG_ORIENTATION, 0);
        b.set(CaptureRequest.SCALER_CROP_REGION, new Rect(activeArray));
        // the vendor's template entries
        b.set(new CaptureRequest.Key<>("samsung.android.control.captureHint", int.class), 0);
        b.set(new CaptureRequest.Key<>("samsung.android.control.shootingMode", int.class), 0);
        b.set(new CaptureRequest.Key<>("samsung.android.control.repeatingRequestHint", int.class), 0);
        b.set(new CaptureRequest.Key<>("samsung.android.sensor.streamType", int.class), 0);
        b.set(new CaptureRequest.Key<>("samsung.android.lens.focusLensPos", int.class), 0);
        b.set(new CaptureRequest.Key<>("samsung.android.lens.opticalStabilizationOperationMode", int.class), 0);
        b.set(new CaptureRequest.Key<>("samsung.android.scaler.zoomRatio", float.class), 1f);
        b.set(new CaptureRequest.Key<>("samsung.android.scaler.flipMode", int.class), 0);
    }

    // ---- parsing

    static float[] floats(String s) {
        String[] parts = s.split(",");
        float[] out = new float[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = Float.parseFloat(parts[i].trim());
        return out;
    }

    static int[] ints(String s) {
        if (s.trim().isEmpty()) return new int[0];
        String[] parts = s.split(",");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = Integer.parseInt(parts[i].trim());
        return out;
    }

    static List<Size> sizes(String s) {
        List<Size> out = new ArrayList<>();
        for (String part : s.split(",")) {
            if (!part.trim().isEmpty()) out.add(Size.parseSize(part.trim()));
        }
        return out;
    }

    static Class<?> typeClass(String type) {
        switch (type) {
            case "int": return int.class;
            case "long": return long.class;
            case "float": return float.class;
            case "boolean": return boolean.class;
            case "String": return String.class;
            case "int[]": return int[].class;
            case "long[]": return long[].class;
            case "float[]": return float[].class;
            case "String[]": return String[].class;
            case "Rect": return Rect.class;
            case "Size": return Size.class;
            default: throw new IllegalArgumentException("unknown vendor tag type " + type);
        }
    }

    static Object parse(String type, String v) {
        switch (type) {
            case "int": return Integer.parseInt(v);
            case "long": return Long.parseLong(v);
            case "float": return Float.parseFloat(v);
            case "boolean": return Boolean.parseBoolean(v);
            case "String": return v;
            case "int[]": return ints(v);
            case "long[]": {
                int[] i = ints(v);
                long[] l = new long[i.length];
                for (int k = 0; k < i.length; k++) l[k] = i[k];
                return l;
            }
            case "float[]": return v.isEmpty() ? new float[0] : floats(v);
            case "String[]": return v.isEmpty() ? new String[0] : v.split(",");
            case "Rect": {
                int[] r = ints(v);
                return new Rect(r[0], r[1], r[2], r[3]);
            }
            case "Size": return Size.parseSize(v);
            default: throw new IllegalArgumentException("unknown vendor tag type " + type);
        }
    }
}

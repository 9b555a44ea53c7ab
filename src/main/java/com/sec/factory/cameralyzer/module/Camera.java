/*
 * Wraps one camera2 device for calls from WebView JavaScript. Static characteristics are returned
 * as strings or numbers, and script can set request values, run preview and take still bursts. A
 * preview builder and a still builder are kept, and most setters write the same key into both so
 * preview and stills agree. The usual order is: setId (run by the constructor) to load
 * characteristics, open or openBlocked to create the builders, streams_js to register streams and
 * configure the session, repeatingStreams_js or captureStreams_js to pick targets, then repeat_js
 * or capture_js. Callbacks run on a private HandlerThread, and the newest preview result feeds the
 * getters that report live values.
 */
package com.sec.factory.cameralyzer.module;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.TonemapCurve;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SemSystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.webkit.JavascriptInterface;

import app.camera.vendor.VendorCaptureKeys;
import app.camera.vendor.VendorCharacteristicKeys;
import app.camera.vendor.VendorRequestKeys;
import camera.samsung.params.CameraParameters;

import com.sec.factory.cameralyzer.AppState;
import com.sec.factory.cameralyzer.CameraId;
import com.sec.factory.cameralyzer.CameraUtils;
import com.sec.factory.cameralyzer.CameralyzerLog;
import com.sec.factory.cameralyzer.R;
import com.sec.factory.cameralyzer.SingleLuminanceKey;
import com.sec.factory.cameralyzer.Tokens;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

/**
 * One instance serves one camera id at a time. Characteristics, builders, session and streams are
 * all per-instance state, so two Camera objects can drive two devices side by side, each with its
 * own background thread.
 */
public class Camera extends Module {
    /**
     * Rewritten by setId to append the type code, so log lines from different cameras can be told
     * apart.
     */
    private String TAG = "CZR/Camera";
    private Context mContext;

    /**
     * Orders sizes by pixel area. Both products are widened to long before the subtraction, and
     * signum folds the long difference to -1, 0 or 1, so no int overflow can flip the sign of the
     * result.
     */
    static class SizeAreaComparator implements Comparator<Size> {
        @Override
        public int compare(Size size, Size other) {
            return Long.signum((long) size.getWidth() * size.getHeight() - (long) other.getWidth() * other.getHeight());
        }
    }

    /**
     * Called once per completed frame of a repeating request, with the frame's result. Returning
     * true tells repeat that the wait is over, and repeat then counts down its latch.
     */
    interface CaptureResultCheck {
        boolean isDone(CaptureResult result);
    }
    /**
     * Chooses between the full and the binning stream type in setFullSizeMode. It also decides
     * whether chooseMaxSize ignores the format and returns the largest RAW-based size.
     */
    public boolean mFullSizeMode = true;
    /**
     * Streams configured into the session. clearTarget and the stream pickers remove these
     * surfaces from a builder before adding the chosen subset, sync captures wait on their
     * latches, and closeCamera closes them.
     */
    protected ArrayList<CameraStream> mStreams = new ArrayList<>();
    /**
     * Handler for the background looper. All device, session and capture callbacks are posted
     * here, and it is null after stopBackgroundThread.
     */
    protected Handler mCameraBackgroundHandler = null;
    /**
     * Looper thread created by startBackgroundThread and ended by stopBackgroundThread.
     */
    protected HandlerThread mBackgroundThread = null;
    private String mCameraId;
    private String mCommand;
    /**
     * Numeric camera id parsed from mCameraId in setId. It picks the fps policy in
     * infoOptimalFpsRange, and it is added into the error codes, e.g. id 2 with the open-error
     * offset gives 2 + 60000 + 1300 = 61302.
     */
    int mNoId = -1;


    /**
     * Order matters: mManager must exist before setId reads characteristics through it, and the
     * background thread is started after setId so the thread name carries the resolved camera id.
     */
    public Camera(final Context context, String id) {
        super(context, "Camera("+id+")");
        CameralyzerLog.info(TAG, "Camera: create");
        mContext = context;
        // Keeps the system camera service; openCamera and getCameraCharacteristics go through it.
        mManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        // Instance field initializers have run by now, so mSoundPool is still null here and the
        // shutter sound is loaded during construction.
        if (mSoundPool == null){
            initSound();
        }
        // Resolves the id and loads characteristics; the info getters depend on this having
        // worked.
        setId(id);
        startBackgroundThread();
    }

    /**
     * Type code looked up from CameraId for the given type name. infoOptimalSize reads its second
     * character, so it must be at least two characters long before that call.
     */
    String mTypeCode = "";
    /**
     * Builder for session parameters. reqOperationMode creates it lazily from defaults, and
     * closeCamera drops it.
     */
    CameraParameters.ParametersBuilder mScpBuilder;

    /**
     * Streams that the preview builder targets, set by repeatingStreams_js. repeat feeds every
     * preview result to them.
     */
    ArrayList<CameraStream> mRepeatingStreams = new ArrayList<>();
    /**
     * Streams that the still builder targets, set by captureStreams_js. addCaptureSetting adds
     * their surfaces to each queued request.
     */
    ArrayList<CameraStream> mCaptureStreams = new ArrayList<>();

    /**
     * Snapshots of the still builder. capture_js and captureAsync_js submit the whole list as one
     * burst, so settings can differ between shots of the same burst.
     */
    ArrayList<CaptureRequest> mCaptureSettingQueue = new ArrayList<>();
    ArrayList<CaptureRequest> mRepeatingSettingQueue = new ArrayList<>();

    /**
     * Exposure program used by aeMode_js: "p" selects an auto-exposure mode that depends on the
     * flash, and "m" turns auto exposure off. Other values leave the AE mode unchanged.
     */
    String mAeMode = "p";
    /**
     * FlashMode: off, on, auto, redeye, torch
     */
     String mFlashMode = "off";

    /**
     * Preview request template. It is null until createBuilder runs after open, so the setters
     * that do not call openBlocked need the device opened first.
     */
    private CaptureRequest.Builder mRepeatingBuilder;
    /**
     * Still request template, created beside the preview builder. Changes reach a capture only
     * through the snapshot taken in addCaptureSetting.
     */
    private CaptureRequest.Builder mCaptureBuilder;
    private SoundPool mSoundPool = null;
    private int mShutterSoundId = 0;
    private boolean mIsSoundPlayed = false;
    private CameraCharacteristics mCharacteristics = null;
    /**
     * Set in onOpened and cleared on error or close. Most req getters and setters test it to
     * decide whether to open the device on demand.
     */
    private CameraDevice mDevice = null;
    /**
     * Set only by configure's onConfigured callback. repeat, startAf and capture log an error and
     * skip submission while it is null.
     */
    private CameraCaptureSession mSession = null;
    private CameraManager mManager;
    private boolean mIsSoundEnabled = true;
    /**
     * Set to true when repeat submits a repeating request, and cleared by stopRepeating and
     * closeCamera.
     */
    private boolean mIsPreviewing = false;

    /**
     * Overwritten with each completed preview frame, including frames from an earlier repeating
     * request. It is null until the first frame arrives, so reqTv, reqLensPos, reqPanFocusPos and
     * singleLuminance_js need preview to be running.
     */
    private CaptureResult mLatestPreviewResult = null;

    private static final String[] OIS_VALUE = new String[]{
            "off",
            "on"
    };
    /**
     * Vendor capture-hint values. They pair by position with CAPTURE_HINT_VALUE, e.g. index 3 maps
     * 100 to "main".
     */
    private static final int[] CAPTURE_HINT_NO = new int[] {
            0,
            1, 2,
            100,101,
    };
    /**
     * Names matched against CAPTURE_HINT_NO by position; lookups go through the three-argument
     * intToString and stringToInt.
     */
    private static final String[] CAPTURE_HINT_VALUE = new String[] {
            "none",
            "burst", "animatedgif",
            "main", "second"
    };
    /**
     * The position of a name is the vendor shooting-mode value, e.g. "auto" is 1 and "pro" is 5.
     */
    private static final String[] SHOOTING_MODE_VALUE = new String[] {
            "none",
            "auto", "beauty", "video", "panorama", "pro", "selectivefocus", "hdr", "night", "food", "pip",
            "antifog", "wideselfie", "slowmotion", "interactive", "sports", "hypermotion", "animatedgif",
        "coloriris", "aquascene", "superslowmotion", "dualbokeh", "facelock", "multibiometric",
            "sticker", "singlebokeh", "labs", "rearcamselfie",
            "bokehvideo", "instagramphoto", "illuminance",
            "supernight"
    };
    /**
     * "full" at index 0 and "cropped" at index 1 line up with SENSOR_STREAM_FULL and
     * SENSOR_STREAM_BINNING.
     */
    private static final String[] SENSOR_STREAM_VALUE = new String[] {
            "full",
            "cropped"
    };
    /**
     * Position equals the CONTROL_EFFECT_MODE constant, from OFF at 0 to AQUA at 8.
     */
    private static final String[] EFFECT_VALUE = new String[] {
            "off",
            "mono",
            "negative",
            "solarize",
            "sepia",
            "posterize",
            "whiteboard",
            "blackboard",
            "aqua",
    };
    /**
     * Position equals the CONTROL_MODE constant, OFF 0 through OFF_KEEP_STATE 3.
     */
    private static final String[] CONTROL_VALUE = {
            "off",
            "auto",
            "usescenemode",
            "offkeepstate",
    };
    private static final String[] SCENE_VALUE = {
            "disabled",
            "facepriority",
            "action",
            "portrait",
            "landscape",
            "night_portrait",
            "theatre",
            "beach",
            "snow",
            "sunset",
            "steadyphoto",
            "fireworks",
            "sports",
            "party",
            "candlelight",
            "barcode",
            "highspeedvideo",
            "hdr",
    };
    /**
     * Position equals the CONTROL_AWB_MODE constant, e.g. "daylight" is 5 and "shade" is 8.
     */
    private static final String[] AWB_VALUE = {
            "off",
            "auto",
            "incandescent",
            "fluorescent",
            "warmfluorescent",
            "daylight",
            "cloudydaylight",
            "twilight",
            "shade",
    };
    /**
     * Position equals the INFO_SUPPORTED_HARDWARE_LEVEL constant; level 3 has the name "3".
     */
    private static final String[] HARDWARE_LEVEL_VALUE = {
            "limited",
            "full",
            "legacy",
            "3",
            "external",
    };
    /**
     * Stores the flag and applies it at once. When the device is not yet open and the vendor
     * feature is present, the crop step inside setFullSizeMode goes through reqCropRegion, which
     * opens the device first.
     */
    public void enableFullSizeMode(boolean enable) {
        mFullSizeMode = enable;
        setFullSizeMode();
    }
    @JavascriptInterface
    public int enableSound(boolean enable) {
        CameralyzerLog.debug(TAG, "enableSound: "+enable);
        mIsSoundEnabled = enable;
        if(enable && mSoundPool == null){
            initSound();
        }
        return 0;
    }


    @JavascriptInterface
    public int enableVdis(boolean enable) {
        int value;
        if(enable) value = CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON;
        else value = CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF;
        mRepeatingBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, value);
        mCaptureBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, value);
        return 0;
    }
    @JavascriptInterface
    public int caf() {
        return focusContinuous();
    }
    @JavascriptInterface
    public int jsId() {
        CameralyzerLog.debug(TAG, "JsId: get");
        return mNoId;
    }

    @JavascriptInterface
    @SuppressLint("MissingPermission")
    public void open() {
        CameralyzerLog.debug(TAG, "open: id - "+mCameraId);
        try {
            if (mDevice != null) {
                mDevice.close();
                mDevice = null;
            }
            // Callbacks arrive on the background handler, so onOpened runs there.
            mManager.openCamera(mCameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice cameraDevice) {
                    CameralyzerLog.info(TAG, "onOpened: ");
                    mDevice = cameraDevice;
                    // Builders are created before 'opened' is posted, so script reacting to that
                    // state finds them ready.
                    createBuilder();
                    // Vendor session parameters are applied right after open, including an
                    // operation mode stored earlier by setOperationMode.
                    setSamsungCamera(mDevice);
                    postStateCallback("{state:'opened'}");
                }

                @Override
                public void onDisconnected(CameraDevice cameraDevice) {
                    CameralyzerLog.error(TAG, "onDisconnected: ");
                }

                @Override
                public void onError(CameraDevice cameraDevice, int i) {
                    CameralyzerLog.error(TAG, "onError: "+i);
                    postStateCallback("{state:'error',when:'open',reason:"+i+"}");
                    if (cameraDevice != null) {
                        cameraDevice.close();
                        mDevice = null;
                    }
                }
            }, mCameraBackgroundHandler);
        } catch (CameraAccessException e) {
            CameralyzerLog.debug(TAG, "CameraAccessException");
            postStateCallback("{state:'error',when:'open',reason:'CameraAccessException'}");
        }
    }
    
    @JavascriptInterface
    @SuppressLint("MissingPermission")
    public int openBlocked() {
        CameralyzerLog.debug(TAG, "open: id - "+mCameraId);
        // A one-element array so the anonymous callback can write the result that this method
        // returns.
        int[] ret = {-1};
        try {
            if (mDevice != null) {
                mDevice.close();
                mDevice = null;
            }
            // Counted down by onOpened or onError; the caller waits on it below.
            CountDownLatch latch = new CountDownLatch(1);
            mManager.openCamera(mCameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice cameraDevice) {
                    CameralyzerLog.info(TAG, "onOpened: ");
                    mDevice = cameraDevice;
                    createBuilder();
                    setSamsungCamera(mDevice);
                    // Set before countDown so the waiting thread sees 0 once it wakes.
                    ret[0] = 0;
                    latch.countDown();
                }

                @Override
                public void onDisconnected(CameraDevice cameraDevice) {
                    CameralyzerLog.error(TAG, "onDisconnected: ");
                }

                @Override
                public void onError(CameraDevice cameraDevice, int i) {
                    CameralyzerLog.error(TAG, "onError: "+i);
                    // Reports the error to AppState with a per-camera code, e.g. camera 0 gives
                    // 61300.
                    AppState.error(Tokens.camera, mNoId + 60000 + 1300);
                    postStateCallback("{state:'error',when:'open',reason:"+i+"}");
                    // Released before closing so the caller stops waiting; ret keeps -1.
                    latch.countDown();
                    if (cameraDevice != null) {
                        cameraDevice.close();
                        mDevice = null;
                    }
                }
            }, mCameraBackgroundHandler);
            // The await result is ignored. After a timeout the method returns -1, and a late
            // onOpened can still set mDevice and create the builders afterwards.
            latch.await(5, TimeUnit.SECONDS);
        } catch (CameraAccessException e) {
            CameralyzerLog.debug(TAG, "CameraAccessException");
            AppState.error(Tokens.camera, mNoId + 60000 + 1400);
            postStateCallback("{state:'error',when:'open',reason:'CameraAccessException'}");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret[0];
    }

    @JavascriptInterface
    public void stopRepeating() {
        try {
            if (mSession != null) {
                mSession.stopRepeating();
            }
            mIsPreviewing = false;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public int closeCamera(){
        CameralyzerLog.info(TAG, "closeCamera: E " + mCameraId);
        mScpBuilder = null;
        mIsPreviewing = false;
        // Clearing the stored mode here means setSamsungCamera skips it on the next open.
        mOperationMode = null;
        // Closing the session before the device stops repeating work while the device is still
        // valid.
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        if (mDevice != null) {
            CameralyzerLog.debug(TAG, "closeCamera: close");
            mDevice.close();
            mDevice = null;
        }
        // Streams are closed but stay in mStreams, so a later configure still iterates them.
        if (mStreams != null) {
            for (CameraStream stream : mStreams) {
                stream.close();
            }
        }
        CameralyzerLog.info(TAG, "closeCamera: X " + mCameraId);
        // There is no failure path; callers get 1.
        return 1;
    }
    
    @JavascriptInterface
    public void closeCameraAsync(){
        new Thread(() -> {
            closeCamera();
        }).start();
    }
    @Override
    @JavascriptInterface
    public void release() {
        closeCamera();
        postStateCallback("{state:'closed'}");
        stopBackgroundThread();
    }

    /**
     * Like the other info getters, this reads mCharacteristics loaded by setId.
     */
    @JavascriptInterface
    public String infoVersion_js() {
        return mCharacteristics.get(CameraCharacteristics.INFO_VERSION);
    }

    @JavascriptInterface
    public void infoSizes() {
    }

    @JavascriptInterface
    public String getId() {
        return mCameraId;
    }
    @JavascriptInterface
    public String getCameraId() {
        CameralyzerLog.debug(TAG, "getCameraId: "+mCameraId);
        return mCameraId;
    }

    public CameraCharacteristics getCharacteristics() {
        return mCharacteristics;
    }

    @JavascriptInterface
    public CameraStream getStream(int index) {
        return mStreams.get(index);
    }

    @JavascriptInterface
    public boolean isOpened() {
        return mDevice != null;
    }

    public void setCaptureCallback(String cb, String timeout) {
    }

    /*
     *
     * HAL Info
     *
     */
    @JavascriptInterface
    public int infoOrientation_js() {
        // The getters in this section read mCharacteristics directly. Those that return a
        // primitive unbox the value, so a key the device does not report throws
        // NullPointerException instead of returning a default.
        return mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    }

    @JavascriptInterface
    public int infoFacing_js() {
        return mCharacteristics.get(CameraCharacteristics.LENS_FACING);
    }
    @JavascriptInterface
    public String infoAwbModes_js() {
        // Maps each reported mode to its name by position, e.g. [0, 1, 5] becomes ["off", "auto",
        // "daylight"], then formats the result for script.
        return WebApi.toJsQuotedString(intArrayToStringArray(mCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES), AWB_VALUE));
    }

    @JavascriptInterface
    public String infoEffects_js() {
        return WebApi.toJsQuotedString(intArrayToStringArray(mCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS), EFFECT_VALUE));
    }

    @JavascriptInterface
    public String infoModes_js() {
        return WebApi.toJsQuotedString(intArrayToStringArray(mCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_MODES), CONTROL_VALUE));
    }

    @JavascriptInterface
    public String infoSceneModes_js() {
        return WebApi.toJsQuotedString(intArrayToStringArray(mCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES), SCENE_VALUE));
    }

    @JavascriptInterface
    public String infoHardwareLevel_js() {
        // Returns a name, e.g. level 1 gives "full" and level 3 gives "3".
        return intToString(mCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL), HARDWARE_LEVEL_VALUE);
    }

    @JavascriptInterface
    public String infoMaxJpegSize_js() {
        return WebApi.toJsString(infoMaxJpegSize());
    }

    @JavascriptInterface
    public String infoOptimalSize_js() {
        return WebApi.toJsString(infoOptimalSize());
    }

    @JavascriptInterface
    public String infoOptimalSize(int width, int height) {
        // Picks a JPEG size no larger than width x height whose aspect ratio is within 0.05 of the
        // largest vendor RAW size.
        return WebApi.toJsString(chooseOptimalSize(ImageFormat.JPEG, width, height, chooseMaxRawSize()));
    }

    @JavascriptInterface
    public String infoMax2JpegSize_js() {
        return WebApi.toJsString(infoMax2JpegSize());
    }

    @JavascriptInterface
    public String infoMax2YuvSize_js() {
        return WebApi.toJsString(infoMax2YuvSize());
    }

    @JavascriptInterface
    public String infoMaxYuvSize_js() {
        return WebApi.toJsString(infoMaxYuvSize());
    }

    @JavascriptInterface
    public String infoFullSize_js() {
        return WebApi.toJsString(infoFullSize());
    }

    @JavascriptInterface
    public String infoMaxRawSize_js() {
        return WebApi.toJsString(infoMaxRawSize());
    }

    @JavascriptInterface
    public String infoMaxSize_js() {
        return WebApi.toJsString(infoMaxSize());
    }

    @JavascriptInterface
    public String infoYuvSizes_js() {
        Size[] sizes = CameraUtils.getOutputSizesWithHighRes(mCharacteristics, ImageFormat.YUV_420_888);
        // Returns null instead of an empty list when the device lists no sizes for the format.
        return (sizes != null && sizes.length > 0) ? WebApi.toJsString(sizes) : null;
    }

    @JavascriptInterface
    public String infoRawSizes_js() {
        Size[] sizes = CameraUtils.getOutputSizesWithHighRes(mCharacteristics, ImageFormat.RAW_SENSOR);
        return (sizes != null && sizes.length > 0) ? WebApi.toJsString(sizes) : null;
    }

    @JavascriptInterface
    public String infoJpegSizes_js() {
        Size[] sizes = CameraUtils.getOutputSizesWithHighRes(mCharacteristics, ImageFormat.JPEG);
        return (sizes != null && sizes.length > 0) ? WebApi.toJsString(sizes) : null;
    }

    @JavascriptInterface
    public String infoAfModes_js() {
        // Raw AF mode integers, unlike the AWB and effect lists, which are turned into names.
        return WebApi.toJsString(mCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES));
    }
    @JavascriptInterface
    public String infoAeModes_js() {
        return WebApi.toJsString(mCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES));
    }
    @JavascriptInterface
    public String infoAeCompensationRange_js() {
        return WebApi.toJsString(mCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE));
    }
    @JavascriptInterface
    public String infoFaceDetectionModes_js() {
        return WebApi.toJsString(mCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES));
    }

    @JavascriptInterface
    public boolean infoSupportsFaceDetection_js() {
        // True only when SIMPLE is listed; a device that lists OFF and FULL but not SIMPLE gives
        // false.
        int[] modes = mCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
        for (int mode : modes) {
            if (mode == CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_SIMPLE) {
                return true;
            }
        }
        return false;
    }

    @JavascriptInterface
    public String infoJpegThumbnailSizes_js() {
        return WebApi.toJsString(mCharacteristics.get(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES));
    }

    @JavascriptInterface
    public float infoMinFocusDistance_js() {
        return mCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
    }

    @JavascriptInterface
    public String infoFocalLengths_js() {
        return WebApi.toJsString(mCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS));
    }
    @JavascriptInterface
    public String infoFpsRanges_js() {
        return WebApi.toJsString(mCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES));
    }
    @JavascriptInterface
    public String infoNoiseReductionModes_js() {
        return WebApi.toJsString(mCharacteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES));
    }

    @JavascriptInterface
    public int infoMaxFaceCount_js() {
        return mCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
    }
    @JavascriptInterface
    public int infoMaxAnalogIso_js() {
        return mCharacteristics.get(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY);
    }

    @JavascriptInterface
    public float infoMaxDigitalZoom_js() {
        return mCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
    }

    @JavascriptInterface
    public String infoIsoRange_js() {
        return WebApi.toJsString(mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE));
    }

    @JavascriptInterface
    public String infoTvRange_js() {
        return WebApi.toJsString(mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE));
    }

    @JavascriptInterface
    public int infoMaxTonemapCurvePoints_js() {
        return mCharacteristics.get(CameraCharacteristics.TONEMAP_MAX_CURVE_POINTS);
    }
    @JavascriptInterface
    public int infoWhilteLevel_js() {
        return mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL);
    }
    @JavascriptInterface
    public double infoExposureCompensationStep_js() {
        return infoExposureCompensationStep();
    }
    @JavascriptInterface
    public double infoExposureCompensationStep() {
        // Converts the Rational step to a double, e.g. 1/3 gives about 0.333.
        return mCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).doubleValue();
    }

    @JavascriptInterface
    public String infoExposureCompensationRange_js() {
        return WebApi.toJsString(mCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE));
    }

    @JavascriptInterface
    public int infoMaxSyncLatency_js() {
        return mCharacteristics.get(CameraCharacteristics.SYNC_MAX_LATENCY);
    }

    @JavascriptInterface
    public String infoTonemapModes_js() {
        return WebApi.toJsString(mCharacteristics.get(CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES));
    }

    @JavascriptInterface
    public String infoPhysicalSensorSize_js() {
        return WebApi.toJsString(mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE));
    }

    @JavascriptInterface
    public String infoPixelArraySize_js() {
        return WebApi.toJsString(mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE));
    }
    @JavascriptInterface
    public String infoBlackRegions_js() {
        return WebApi.toJsString(mCharacteristics.get(CameraCharacteristics.SENSOR_OPTICAL_BLACK_REGIONS));
    }
    @JavascriptInterface
    public boolean infoAeLockAvailable_js() {
        return mCharacteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE);
    }
    @JavascriptInterface
    public boolean infoAwbLockAvailable_js() {
        return mCharacteristics.get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE);
    }

    @JavascriptInterface
    public int colorArrangement_js() {
        return mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
    }

    @JavascriptInterface
    public boolean infoHasFlash_js() {
        return mCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
    }

    @JavascriptInterface
    public Long infoMaxFrameDuration_js() {
        return mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION);
    }

    @JavascriptInterface
    public int infoTimestampSource_js() {
        return mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE);
    }

    @JavascriptInterface
    public String infoMaxDepthSize_js() {
        return WebApi.toJsString(infoMaxDepthSize());
    }
    /**
     * Goes through chooseMaxSize, so in full-size mode it returns the RAW-based size instead of a
     * depth size.
     */
    public Size infoMaxDepthSize() {
        return chooseMaxSize(ImageFormat.DEPTH16);
    }

    @JavascriptInterface
    public boolean infoExclusiveDepth_js() {
        return mCharacteristics.get(CameraCharacteristics.DEPTH_DEPTH_IS_EXCLUSIVE);
    }

    @JavascriptInterface
    public boolean infoIsLogicalCamera() {
        // True only when the physical id set holds exactly one id and that id equals this camera's
        // own id. An empty set or several ids give false.
        ArrayList<String> ids = new ArrayList<>(mCharacteristics.getPhysicalCameraIds());
        boolean isLogicalCamera = (ids.size() == 1 && ids.get(0).equals(mCameraId));
        CameralyzerLog.info(TAG, "isLogicalCamera: "+isLogicalCamera);
        return isLogicalCamera;
    }

    public String[] infoPhysicalIds() {
        // Copies the set into a String array in the set's iteration order.
        Object[] ids = mCharacteristics.getPhysicalCameraIds().toArray();
        String[] stringIds = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            stringIds[i] = (String)ids[i];
        }
        return stringIds;
    }
    /**
     * Builds a bracketed, comma-separated list; no physical ids give [].
     */
    @JavascriptInterface
    public String infoPhysicalIds_js() {
        return WebApi.toJsString(infoPhysicalIds());
    }
    @JavascriptInterface
    public boolean infoSupportsVdis_js() {
        // Looks for the ON value among the video stabilization modes the device lists.
        return contains(mCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES), CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_ON);
    }

    @JavascriptInterface
    public boolean infoSupportsOis_js() {
        return contains(mCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION), CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_ON);
    }

    /**
     * Linear scan; an empty array gives false, and a null array throws.
     */
    private boolean contains(int[] values, int value) {
        for (int candidate : values) {
            if (candidate == value) {
                return true;
            }
        }
        return false;
    }

    @JavascriptInterface
    public String infoApertures_js() {
        return WebApi.toJsString(infoApertures());
    }

    @JavascriptInterface
    public String infoDistortion_js() {
        return WebApi.toJsString(mCharacteristics.get(CameraCharacteristics.LENS_DISTORTION));
    }

    @JavascriptInterface
    public float infoHyperfocalDistance_js() {
        return mCharacteristics.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE);
    }
    @JavascriptInterface
    public String infoShadingModes_js() {
        return WebApi.toJsString(mCharacteristics.get(CameraCharacteristics.SHADING_AVAILABLE_MODES));
    }
    @JavascriptInterface
    public boolean infoShadingApplied_js() {
        return mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_LENS_SHADING_APPLIED);
    }

    @JavascriptInterface
    public int infoCropType_js() {
        return mCharacteristics.get(CameraCharacteristics.SCALER_CROPPING_TYPE);
    }

    /**
     * Field of view in degrees for the given sensor extent and focal length.
     */
    public float computeFov(float sensorSize, float focalLength) {
        // Uses fov = 2 * atan(size / (2 * focal)) in degrees. For a 6.4 mm sensor width and a 4 mm
        // lens: 6.4 / 8 = 0.8, atan gives 38.66 degrees, doubled to 77.3.
        return (float) Math.toDegrees(Math.atan(sensorSize / (focalLength * 2.0f))) * 2.0f;
    }

    @JavascriptInterface
    public double infoHorizontalFov_js() {
        // Uses only the first listed focal length, so on a lens with several focal lengths the
        // result follows that one.
        return computeFov(mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE).getWidth(),
                mCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0]);
    }

    @JavascriptInterface
    public double infoVerticalFov_js() {
        return computeFov(mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE).getHeight(),
                mCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0]);
    }

    @JavascriptInterface
    public double infoDiagonalFov_js() {
        SizeF physicalSize = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        // The diagonal is hypot(width, height): a 6.4 x 4.8 mm sensor gives 8.0 mm, and with a 4
        // mm lens 8 / 8 = 1, atan 45 degrees, so 90 degrees.
        return computeFov((float) Math.hypot(physicalSize.getWidth(), physicalSize.getHeight()),
                mCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0]);
    }

    @JavascriptInterface
    public boolean infoSupportsDng() {
        // A sensor reported as cropped by the vendor keys is ruled out before any size check.
        if (infoSensorCropped()) return false;
        Size maxActiveSize = infoActiveArraySize();
        Size maxRawSize = infoMaxRawSize();
        // All must hold: active area of at least 5,500,000 pixels, active width a multiple of 32,
        // and active size equal to the largest vendor RAW size. A 4032x3024 array (12,192,768
        // pixels, 4032 = 126 * 32) passes when RAW also lists 4032x3024.
        if ((5500000 <= (maxActiveSize.getWidth() * maxActiveSize.getHeight())
                && maxActiveSize.getWidth() % 32 == 0)
                && maxActiveSize.getWidth() == maxRawSize.getWidth()
                && maxActiveSize.getHeight() == maxRawSize.getHeight()) {
            return true;
        } else {
            CameralyzerLog.debug("not support dng format");
            return false;
        }
    }

    /**
     * Keeps only the dimensions; the rectangle's offset within the pixel array is dropped.
     */
    public Size infoActiveArraySize() {
        Rect rect = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        return new Size(rect.width(), rect.height());
    }

    @JavascriptInterface
    public String infoActiveArraySize_js() {
        return WebApi.toJsString(infoActiveArraySize());
    }

    public Size infoFullSize() {
        return chooseFullSize();
    }

    /**
     * Same result as infoMaxRawSize: the largest RAW entry in the vendor configuration table, or
     * null when it has none.
     */
    public Size infoMaxSize() {
        return chooseMaxRawSize();
    }

    public Size infoMaxRawSize() {
        return chooseMaxRawSize();
    }

    /**
     * Public output list only. It ignores mFullSizeMode, unlike infoMaxYuvSize.
     */
    public Size infoMax2YuvSize() {
        return choosePublicMaxSize(ImageFormat.YUV_420_888);
    }

    /**
     * Goes through chooseMaxSize, so full-size mode returns the RAW-based size instead of a YUV
     * size.
     */
    public Size infoMaxYuvSize() {
        return chooseMaxSize(ImageFormat.YUV_420_888);
    }

    public Size infoMax2JpegSize() {
        return choosePublicMaxSize(ImageFormat.JPEG);
    }

    public Size infoMaxJpegSize() {
        return chooseMaxSize(ImageFormat.JPEG);
    }

    /**
     * A type code whose second character is 'D' selects RAW, and anything else selects JPEG. Both
     * use a 1920x1080 bound and the aspect ratio of the largest RAW size.
     */
    public Size infoOptimalSize() {
        return chooseOptimalSize(
                mTypeCode.charAt(1) == 'D' ? ImageFormat.RAW_SENSOR : ImageFormat.JPEG, 1920, 1080, chooseMaxRawSize());
    }

    @JavascriptInterface
    public float[] infoApertures() {
        return mCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
    }

    public Range<Integer> infoOptimalFpsRange() {
        // Ids 20 to 29 (mNoId / 10 == 2) search the vendor table for mode 0 with a 10-24 target.
        // Other ids search the standard AE ranges with a 7-30 target; -1 / 10 is 0, so an unset id
        // takes the standard path.
        return mNoId / 10 == 2 ? chooseOptimalFpsRange(new Range<>(10, 24), 0)
                : chooseOptimalFpsRange(new Range<>(7, 30));
    }

    /**
     * Folds the list pairwise through selectSimilarFpsRange, starting from the first range, so the
     * winner depends on both the rule and the list order.
     */
    private Range<Integer> chooseOptimalFpsRange(Range<Integer> range) {
        Range<Integer>[] ranges = mCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        // Assumes the device lists at least one range; an empty array throws here.
        Range<Integer> selected = ranges[0];
        for (Range<Integer> candidate : ranges) {
            selected = selectSimilarFpsRange(range, selected, candidate);
        }
        return selected;
    }

    // Entries come in groups of four: the first value is matched against mode, the last two form the fps range.
    private Range<Integer> chooseOptimalFpsRange(Range<Integer> range, int mode) {
        // The vendor table is read as a flat int array. An entry is skipped unless its first value
        // equals mode.
        int[] configs = mCharacteristics.get(VendorCharacteristicKeys.availableFpsRangeConfigurations);
        Range<Integer> selected = null;
        for (int i = 0; i < configs.length; i += 4) {
            if (mode == configs[i]) {
                if (selected == null) {
                    selected = new Range<>(configs[i + 2], configs[i + 3]);
                } else {
                    selected = selectSimilarFpsRange(range, selected, new Range<>(configs[i + 2], configs[i + 3]));
                }
            }
        }
        // With no matching entry, the requested target range itself is returned.
        return selected != null ? selected : range;
    }

    /**
     * Prefers the range whose upper bound does not exceed the target's. If both are within it, the
     * higher upper bound wins. Equal uppers fall back to the lower bound closer to the target, and
     * first wins a full tie.
     */
    private Range<Integer> selectSimilarFpsRange(Range<Integer> target, Range<Integer> first, Range<Integer> second) {
        int[] diffs = {
                target.getUpper() - first.getUpper(),
                target.getLower() - first.getLower(),
                target.getUpper() - second.getUpper(),
                target.getLower() - second.getLower()
        };
        // Example with target 7-30, first 15-15 and second 24-60: diffs are 15 and -30, so first
        // is kept because second's upper exceeds the target.
        if (diffs[0] >= 0 && diffs[2] < 0) {
            return first;
        }
        if (diffs[2] >= 0 && diffs[0] < 0) {
            return second;
        }
        // Example with target 7-30, first 15-15 and second 7-30: diffs 15 and 0, so second wins
        // with the upper closer to 30.
        if (diffs[0] > diffs[2]) {
            return second;
        }
        if (diffs[0] < diffs[2]) {
            return first;
        }
        // Example with target 7-30, first 15-30 and second 24-30: lower diffs -8 and -17; 8 is not
        // greater than 17, so first 15-30 is kept.
        if (Math.abs(diffs[1]) > Math.abs(diffs[3])) {
            return second;
        }
        return first;
    }

    /*
     *
     * Repeating functions
     *
     */
    @JavascriptInterface
    public boolean isPreviewing() {
        return mIsPreviewing;
    }
    @JavascriptInterface
    public String reqEffectMode() {
        // Opens the device on demand so the builder exists; the stored effect integer is mapped
        // back to its name.
        if (mDevice == null) openBlocked();
        return intToString(mRepeatingBuilder.get(CaptureRequest.CONTROL_EFFECT_MODE), EFFECT_VALUE);
    }
    @JavascriptInterface
    public void reqEffectMode(String value) {
        if (mDevice == null) openBlocked();
        // An unknown name maps to -1 through stringToInt, and that -1 is written into both
        // builders as is.
        setRepeatingAndCaptureBuilder(CaptureRequest.CONTROL_EFFECT_MODE, stringToInt(value, EFFECT_VALUE));
    }

    @JavascriptInterface
    public String reqSceneMode() {
        if (mDevice == null) openBlocked();
        return intToString(mRepeatingBuilder.get(CaptureRequest.CONTROL_SCENE_MODE), SCENE_VALUE);
    }
    @JavascriptInterface
    public void reqSceneMode(String value) {
        if (mDevice == null) openBlocked();
        setRepeatingAndCaptureBuilder(CaptureRequest.CONTROL_SCENE_MODE, stringToInt(value, SCENE_VALUE));
    }

    @JavascriptInterface
    public boolean reqAwbLock() {
        if (mDevice == null) openBlocked();
        return mRepeatingBuilder.get(CaptureRequest.CONTROL_AWB_LOCK);
    }
    @JavascriptInterface
    public void reqAwbLock(boolean value) {
        if (mDevice == null) openBlocked();
        mRepeatingBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, value);
        mCaptureBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, value);
    }
    @JavascriptInterface
    public void reqAwbMode(int value) {
        CameralyzerLog.debug(TAG, "reqAwbMode: "+value);
        if (mDevice == null) openBlocked();
        mRepeatingBuilder.set(CaptureRequest.CONTROL_AWB_MODE, value);
        mCaptureBuilder.set(CaptureRequest.CONTROL_AWB_MODE, value);
    }

    @JavascriptInterface
    public String reqCaptureHint() {
        // Reads the vendor hint from the still builder and maps it through the parallel arrays; a
        // value not in CAPTURE_HINT_NO gives "".
        return intToString(mCaptureBuilder.get(VendorRequestKeys.captureHint), CAPTURE_HINT_VALUE, CAPTURE_HINT_NO);
    }
    @JavascriptInterface
    public void reqCaptureHint(String value) {
        // Written to the still builder only, e.g. "second" stores 101; an unknown name stores -1.
        mCaptureBuilder.set(VendorRequestKeys.captureHint, stringToInt(value, CAPTURE_HINT_VALUE, CAPTURE_HINT_NO));
    }

    @JavascriptInterface
    public String reqShootingMode() {
        // Read from the still builder, although the setter writes both builders.
        return intToString(mCaptureBuilder.get(VendorRequestKeys.shootingMode), SHOOTING_MODE_VALUE);
    }
    @JavascriptInterface
    public String reqStreamType() {
       return intToString(mRepeatingBuilder.get(VendorRequestKeys.streamType), SENSOR_STREAM_VALUE);
    }

    @JavascriptInterface
    public void reqShootingMode(String value) {
        if (mDevice == null) openBlocked();
        // After the mode changes, the fps target is chosen again and written into both builders,
        // so a mode switch also resets the frame-rate range.
        setRepeatingAndCaptureBuilder(VendorRequestKeys.shootingMode, stringToInt(value, SHOOTING_MODE_VALUE));
        reqFpsRange(infoOptimalFpsRange());
    }

    @JavascriptInterface
    public void reqStreamType(String value) {
        setRepeatingAndCaptureBuilder(VendorRequestKeys.streamType, stringToInt(value, SENSOR_STREAM_VALUE));
    }

    @JavascriptInterface
    public int reqLensPos() {
        return mRepeatingBuilder.get(VendorRequestKeys.focusLensPos);
    }

    @JavascriptInterface
    public void reqLensPos(double pos) {
        if (mDevice == null) openBlocked();
        // Lens info comes from the latest preview result, so preview must have produced a frame.
        // When the key is absent, only an error is logged and nothing is changed.
        int[] info = mLatestPreviewResult.get(VendorCaptureKeys.currentLensInfo);
        if (info != null) {
            // AF is switched off first so the manual lens position is not overridden by autofocus.
            setRepeatingAndCaptureBuilder(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            CameralyzerLog.info(TAG, "focusLensCode: info " + Arrays.toString(info));
            int maxCode = info[0];
            int lensCode = (int) pos;
            int scale = (maxCode + 1) / 512;
            if (scale < 3) {
                lensCode *= scale;
            }
            CameralyzerLog.info(TAG, "focusLensCode: " + pos + ", " + lensCode + ", " + maxCode);
            setRepeatingAndCaptureBuilder(VendorRequestKeys.focusLensPos, lensCode);
            // Resubmits preview and waits for a frame so the new position takes effect before
            // returning.
            repeat_js();
        } else {
            CameralyzerLog.error(TAG, "focusLensCode failed");
        }
    }

    @JavascriptInterface
    public int reqPanFocusPos() {
        // Continuous AF is written to both builders but not resubmitted; it reaches the device on
        // the next repeat or capture.
        if (mDevice == null) openBlocked();
        // The returned position still comes from the previous preview frame's lens info.
        setRepeatingAndCaptureBuilder(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        // Returns 0 when the latest result carries no vendor lens info.
        int[] info = mLatestPreviewResult.get(VendorCaptureKeys.currentLensInfo);
        if (info != null) {
            CameralyzerLog.debug(TAG, "reqPanFocusPos: info " + info[0] + " , " + info[1] + " , " + info[2] + " , " + info[3]);
            int maxCode = info[0];
            int pos = info[1];
            int range = maxCode + 1;
            // Rescales to a 512-step scale when the range is under 1536 codes; e.g. max code 1023
            // gives range 1024, and position 600 becomes 512 * 600 / 1024 = 300.
            if (range / 512 < 3) {
                pos = 512 * info[1] / range;
            }
            CameralyzerLog.debug(TAG, "reqPanFocusPos: " + pos);
            return pos;
        }
        return 0;
    }

    @JavascriptInterface
    public int reqAfMode() {
        if (mDevice == null) openBlocked();
        return mRepeatingBuilder.get(CaptureRequest.CONTROL_AF_MODE);
    }

    @JavascriptInterface
    public void reqAfMode(int mode) {
        if (mDevice == null) openBlocked();

        mRepeatingBuilder.set(CaptureRequest.CONTROL_AF_MODE, mode);
        mCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, mode);
    }

    @JavascriptInterface
    public int focusContinuous() {
        CameralyzerLog.debug(TAG, "focusContinuous:");
        // Continuous picture AF needs no trigger, so the trigger is reset to idle.
        mRepeatingBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        // Prevents a START trigger left in the builder from being sent on every preview frame.
        mRepeatingBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        repeat_js();
        return 0;
    }

    @JavascriptInterface
    public int mf(double distance) {
        setRepeatingAndCaptureBuilder(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        setRepeatingAndCaptureBuilder(CaptureRequest.LENS_FOCUS_DISTANCE, (float) distance);
        // Returns repeat's result: 0 once a frame arrives, or -1 if none arrives within 10
        // seconds.
        return repeat(mRepeatingBuilder.build(), null, true);
    }

    @JavascriptInterface
    public boolean reqAeLock() {
        if (mDevice == null) openBlocked();
        return mRepeatingBuilder.get(CaptureRequest.CONTROL_AE_LOCK);
    }

    @JavascriptInterface
    public void reqAeLock(boolean value) {
        if (mDevice == null) openBlocked();
        mRepeatingBuilder.set(CaptureRequest.CONTROL_AE_LOCK, value);
        mCaptureBuilder.set(CaptureRequest.CONTROL_AE_LOCK, value);
    }

    @JavascriptInterface
    public int repeat_js(JsArray imageStreams) {
        repeatingStreams_js(imageStreams);
        return repeat_js();
    }
    @JavascriptInterface
    public int repeatAsync_js() {
        return repeatAsync();
    }
    public int repeatAsync() {
        // Does not wait for a frame; the return is 0 unless an exception path changes nothing, so
        // it is 0.
        return repeat(mRepeatingBuilder.build(), null, false);
    }

    @JavascriptInterface
    public int repeat_js() {
        // Waits up to 10 seconds for the first frame of the new request and returns -1 if none
        // arrives.
        return repeat(mRepeatingBuilder.build(), null, true);
    }

    @JavascriptInterface
    public void repeatingStreams_js(JsArray imageStreams) {
        CameralyzerLog.debug(TAG, "repeatingStreams_js: aaa "+imageStreams.size());
        if (mDevice == null) openBlocked();
        if(null == mRepeatingBuilder){
            return;
        }
        CameralyzerLog.debug(TAG, "repeatingStreams_js: 1");
        // Every configured surface is removed first, so only the streams passed in stay as
        // targets.
        for (CameraStream s: mStreams) {
            mRepeatingBuilder.removeTarget(s.surface);
        }
        CameralyzerLog.debug(TAG, "repeatingStreams_js: 2");
        mRepeatingStreams.clear();
        // The double cast makes the list unchecked; an element that is not a CameraStream throws
        // ClassCastException when the loop variable is assigned.
        for (CameraStream imageStream : (List<CameraStream>) (List) imageStreams.getArray()) {
            mRepeatingStreams.add(imageStream);
            CameralyzerLog.debug(TAG, "repeatingStreams_js: 3");
            if (mRepeatingBuilder != null) {
                CameralyzerLog.debug(TAG, "repeatingStreams_js: add ");
                mRepeatingBuilder.addTarget(imageStream.surface);
            }
        }
        CameralyzerLog.debug(TAG, "repeatingStreams_js: 4");
    }

    @JavascriptInterface
    public JsArray repeatingStreams_js() {
        return new JsArray(mRepeatingStreams.toArray());
    }

    @JavascriptInterface
    public JsArray streams_js() {
        return new JsArray(mStreams.toArray());
    }

    @JavascriptInterface
    public void addRepeatingSetting() {
        clearTarget(mRepeatingBuilder);
        addTargets(mRepeatingBuilder, mRepeatingStreams);
        // build() takes an immutable snapshot, so later builder changes do not alter queued
        // requests.
        mRepeatingSettingQueue.add(mRepeatingBuilder.build());
    }

    @JavascriptInterface
    public void addCaptureSetting() {
        CameralyzerLog.debug(TAG, "addCaptureSetting: ");
        clearTarget(mCaptureBuilder);
        addTargets(mCaptureBuilder, mCaptureStreams);
        for (CameraStream stream : mCaptureStreams) {
            stream.incrementLatch();
        }
        // The latch bump above happens once per queued request for each capture stream.
        mCaptureSettingQueue.add(mCaptureBuilder.build());
    }

    @JavascriptInterface
    public void clearCaptureSetting() {
        mCaptureSettingQueue.clear();
        for (CameraStream stream : mStreams) {
            stream.resetLatch();
        }
    }

    /**
     * Adds the surfaces in list order; the caller clears old targets first.
     */
    public void addTargets(CaptureRequest.Builder builder, List<CameraStream> streams) {
        for (CameraStream stream : streams) {
            builder.addTarget(stream.surface);
        }
    }

    /**
     * Removes every configured stream's surface, whether or not it was a target.
     */
    public void clearTarget(CaptureRequest.Builder builder) {
        for (CameraStream stream : mStreams) {
            builder.removeTarget(stream.surface);
        }
    }

    @JavascriptInterface
    public int reqFlashMode() {
        if (mDevice == null) openBlocked();
        return mRepeatingBuilder.get(CaptureRequest.FLASH_MODE);
    }
    @JavascriptInterface
    public void reqFlashMode(int value) {
        if (mDevice == null) openBlocked();
        mRepeatingBuilder.set(CaptureRequest.FLASH_MODE, value);
        mCaptureBuilder.set(CaptureRequest.FLASH_MODE, value);
    }
    @JavascriptInterface
    public int reqTonemapMode() {
        if (mDevice == null) openBlocked();
        return mRepeatingBuilder.get(CaptureRequest.TONEMAP_MODE);
    }
    @JavascriptInterface
    public int reqFaceDetectionMode() {
        if (mDevice == null) openBlocked();
        return mRepeatingBuilder.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE);
    }
    @JavascriptInterface
    public int reqJpegQuality() {
        if (mDevice == null) openBlocked();
        return mCaptureBuilder.get(CaptureRequest.JPEG_QUALITY);
    }
    @JavascriptInterface
    public int reqJpegThumbnailQuality() {
        if (mDevice == null) openBlocked();
        return mCaptureBuilder.get(CaptureRequest.JPEG_THUMBNAIL_QUALITY);
    }
    @JavascriptInterface
    public int reqCaptureIntent() {
        if (mDevice == null) openBlocked();
        return mRepeatingBuilder.get(CaptureRequest.CONTROL_CAPTURE_INTENT);
    }
    @JavascriptInterface
    public String reqJpegThumbnailSize() {
        if (mDevice == null) openBlocked();
        return WebApi.toJsString(mCaptureBuilder.get(CaptureRequest.JPEG_THUMBNAIL_SIZE));
    }
    @JavascriptInterface
    public int reqJpegOrientation() {
        if (mDevice == null) openBlocked();
        return mCaptureBuilder.get(CaptureRequest.JPEG_ORIENTATION);
    }

    @JavascriptInterface
    public String reqCropRegion() {
        if (mDevice == null) openBlocked();
        return WebApi.toJsString(mRepeatingBuilder.get(CaptureRequest.SCALER_CROP_REGION));
    }

    @JavascriptInterface
    public void reqZoom(double zoom) {
        mRepeatingBuilder.set(VendorRequestKeys.zoomRatio, (float) zoom);
        Rect rect = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int width = rect.width();
        int height = rect.height();
        // Adding 0.5 before the int cast rounds to the nearest pixel.
        int cropWidth = (int) (width / zoom + 0.5);
        int cropHeight = (int) (height / zoom + 0.5);
        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;
        // Below 1.0 only the vendor ratio is set, and the previous crop stays.
        if (zoom >= 1.0) {
            mRepeatingBuilder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(left, top, cropWidth + left, cropHeight + top));
        }
    }

    @JavascriptInterface
    public String reqMode() {
        if (mDevice == null) openBlocked();
        return intToString(mRepeatingBuilder.get(CaptureRequest.CONTROL_MODE), CONTROL_VALUE);
    }
    @JavascriptInterface
    public void reqMode(String value) {
        if (mDevice == null) openBlocked();
        setRepeatingAndCaptureBuilder(CaptureRequest.CONTROL_MODE, stringToInt(value, CONTROL_VALUE));
    }

    @JavascriptInterface
    public void reqFocalLength(double value) {
        if (mDevice == null) openBlocked();
        mRepeatingBuilder.set(CaptureRequest.LENS_FOCAL_LENGTH, (float) value);
        mCaptureBuilder.set(CaptureRequest.LENS_FOCAL_LENGTH, (float) value);
    }
    @JavascriptInterface
    public double reqFocalLength() {
        if (mDevice == null) openBlocked();
        return mRepeatingBuilder.get(CaptureRequest.LENS_FOCAL_LENGTH);
    }
    @JavascriptInterface
    public void reqTonemapMode(int value) {
        if (mDevice == null) openBlocked();
        mRepeatingBuilder.set(CaptureRequest.TONEMAP_MODE, value);
        mCaptureBuilder.set(CaptureRequest.TONEMAP_MODE, value);
    }
    @JavascriptInterface
    public void reqFocusDistance(double distance) {
        if (mDevice == null) openBlocked();
        mRepeatingBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, (float) distance);
        mCaptureBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, (float) distance);
    }

    @JavascriptInterface
    public void reqCaptureIntent(int intent) {
        if (mDevice == null) openBlocked();
        mRepeatingBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, intent);
        mCaptureBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, intent);
    }

    @JavascriptInterface
    public double reqExposureCompensation() {
        // Turns the stored index into EV, e.g. index 3 with a 1/3 step gives 1.0 EV.
        return mRepeatingBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION)*infoExposureCompensationStep();
    }

    @JavascriptInterface
    public void reqExposureCompensation(double ev) {
        // Rounds to the nearest step index, e.g. 0.5 EV with a 1/3 step gives 1.5, which rounds to
        // 2, or about 0.667 EV.
        int cv = (int)Math.round(ev/infoExposureCompensationStep());
        mRepeatingBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, cv);
        mCaptureBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, cv);
    }



    @JavascriptInterface
    public void reqFaceDetectionMode(int value) {
        if (mDevice == null) openBlocked();
        mRepeatingBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, value);
        mCaptureBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, value);
    }

    @JavascriptInterface
    public void reqJpegQuality(int value) {
        if (mDevice == null) openBlocked();
        // JPEG quality is a byte key; values 1 to 100 fit, and the cast keeps only the low 8 bits.
        mCaptureBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) value);
    }
    @JavascriptInterface
    public void reqJpegThumbnailQuality(int value) {
        if (mDevice == null) openBlocked();
        mCaptureBuilder.set(CaptureRequest.JPEG_THUMBNAIL_QUALITY, (byte) value);
    }

    @JavascriptInterface
    public void reqJpegOrientation(int value) {
        if (mDevice == null) openBlocked();
        mCaptureBuilder.set(CaptureRequest.JPEG_ORIENTATION, value);
    }

    @JavascriptInterface
    public void reqJpegThumbnailSize(int width, int height) {
        if (mDevice == null) openBlocked();
        Size size = new Size(width, height);
        mCaptureBuilder.set(CaptureRequest.JPEG_THUMBNAIL_SIZE, size);
    }

    @JavascriptInterface
    public void reqEv(int value) {
        CameralyzerLog.debug(TAG, "reqEv: "+value);
        if (mDevice == null) openBlocked();
        mRepeatingBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
        mCaptureBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
        repeat(mRepeatingBuilder.build(), null, true);
    }
    /**
     * Used by reqShootingMode and the two-int overload below; the range goes into both builders.
     */
    public void reqFpsRange(Range<Integer> range) {
        if (mDevice == null) openBlocked();
        setRepeatingAndCaptureBuilder(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range);
    }

    @JavascriptInterface
    public void reqFpsRange(int min, int max) {
        Range<Integer> range = new Range<>(min, max);
        reqFpsRange(range);
    }
    @JavascriptInterface
    public double reqFrameDuration() {
        if (mDevice == null) openBlocked();
        // Frame duration in nanoseconds, returned as a double.
        return mRepeatingBuilder.get(CaptureRequest.SENSOR_FRAME_DURATION);
    }
    @JavascriptInterface
    public void reqFrameDuration(double value) {
        if (mDevice == null) openBlocked();
        mCaptureBuilder.set(CaptureRequest.SENSOR_FRAME_DURATION, (long)value);
        mRepeatingBuilder.set(CaptureRequest.SENSOR_FRAME_DURATION, (long)value);
    }

    @JavascriptInterface
    public int reqIso() {
        if (mDevice == null) openBlocked();
        return mRepeatingBuilder.get(CaptureRequest.SENSOR_SENSITIVITY);
    }

    @JavascriptInterface
    public int reqAeMode() {
        // No on-demand open here; the builder must already exist.
        return mRepeatingBuilder.get(CaptureRequest.CONTROL_AE_MODE);
    }

    @JavascriptInterface
    public void reqAeMode(int value) {
        CameralyzerLog.debug(TAG, "reqAeMode: "+value);
        if (mDevice == null) openBlocked();
        if (mCaptureBuilder != null) {
            // Skips the copy when the builder has no AE mode yet or is already OFF.
            if (mCaptureBuilder.get(CaptureRequest.CONTROL_AE_MODE) != null && value == CaptureRequest.CONTROL_AE_MODE_OFF && mCaptureBuilder.get(CaptureRequest.CONTROL_AE_MODE) != CaptureRequest.CONTROL_AE_MODE_OFF) {
                setExposureAsCurrent();
            }
        }
        mRepeatingBuilder.set(CaptureRequest.CONTROL_AE_MODE, value);
        mCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE, value);
    }

    @JavascriptInterface
    public void ois(boolean value) {
        int lensOpticalStabilization = CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_OFF;
        if (value) {
            lensOpticalStabilization = CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_ON;
        }
        mRepeatingBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, lensOpticalStabilization);
        mCaptureBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, lensOpticalStabilization);
    }

    @JavascriptInterface
    public boolean reqOis() {
        // Compares the preview builder's value with ON, so OFF or any other stored value reports
        // false.
        return mRepeatingBuilder.get(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE) == CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_ON;
    }

    @JavascriptInterface
    public void reqOis(boolean value) {
        CameralyzerLog.info(TAG, "Req ois : " + value);
        mRepeatingBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, value ? CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON : CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
        mCaptureBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, value ? CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON : CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
    }

    @JavascriptInterface
    public boolean reqVdis() {
        if (mDevice == null) openBlocked();
        return mRepeatingBuilder.get(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE) == CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON;
    }

    @JavascriptInterface
    public void reqVdis(boolean enable) {
        if (mDevice == null) openBlocked();
        int value = CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON;
        if (!enable) {
            value = CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF;
        }
        mRepeatingBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, value);
        mCaptureBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, value);
    }

    @JavascriptInterface
    public double reqAv() {
        if (mDevice == null) openBlocked();
        return (mRepeatingBuilder.get(CaptureRequest.LENS_APERTURE));
    }

    @JavascriptInterface
    public void reqAv(double value) {
        if (mDevice == null) openBlocked();
        mRepeatingBuilder.set(CaptureRequest.LENS_APERTURE, (float) value);
        mCaptureBuilder.set(CaptureRequest.LENS_APERTURE, (float) value);
    }

    @JavascriptInterface
    public int reqAePrecaptureTrigger() {
        if (mDevice == null) openBlocked();
        return mRepeatingBuilder.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER);
    }

    @JavascriptInterface
    public void reqAePrecaptureTrigger(int value) {
        if (mDevice == null) openBlocked();
        // Written to the preview builder only; a still capture does not carry this trigger.
        mRepeatingBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, value);
    }

    @JavascriptInterface
    public void reqAfPos(float px, float py, boolean center) {
        if (mDevice == null) openBlocked();
        // Does nothing when the device supports no AF regions.
        if (mCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) == 0) return;

        Rect sensorArraySize = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        CameralyzerLog.info(TAG, "reqAfPos sensorArraySize left top - ["+ sensorArraySize.left+":"+ sensorArraySize.top+"], wh ["+sensorArraySize.width()+":"+sensorArraySize.height()+"]");
        // Both dimensions start from the longer side, so the region is square before clipping.
        int regionWidth = sensorArraySize.width() > sensorArraySize.height() ? sensorArraySize.width() : sensorArraySize.height();
        int regionHeight = sensorArraySize.width() > sensorArraySize.height() ? sensorArraySize.width() : sensorArraySize.height();

        // 16% of 4000 is 640 in the example.
        regionWidth = (int) (regionWidth * 0.16);
        regionHeight = (int) (regionHeight * 0.16);

        // Region coordinates are taken from the array's width and height with the origin at 0, not
        // from the rectangle's left and top.
        int regionLeft = (int) (sensorArraySize.width() * px);
        int regionTop = (int) (sensorArraySize.height() * py);

        regionLeft -= regionWidth / 2;
        regionTop -= regionHeight / 2;
        CameralyzerLog.info(TAG, "reqAfPos regionLeft : "+ regionLeft+", regionTop : "+ regionTop);

        // The center option ignores px and py: with the 4000x3000 example, left = 2000 - 64 - 640
        // = 1296 and top = 1500 - 64 - 640 = 796.
        if (center) {
            regionLeft = (int) ((sensorArraySize.width() / 2) - (regionWidth * 0.1));
            regionTop = (int) ((sensorArraySize.height() / 2) - (regionHeight * 0.1));

            regionLeft -= regionWidth;
            regionTop -= regionHeight;

            android.util.Log.d(TAG, "Change rw1 af position regionLeft = " + regionLeft + " regionTop = " + regionTop + " region width = " + regionWidth);
        }

        // Negative corners are clamped to the array edge without shrinking the region.
        if (regionLeft < 0) {
            regionLeft = 0;
        }
        if (regionTop < 0) {
            regionTop = 0;
        }

        // A region running past the right edge is narrowed to end one pixel inside, e.g. px = 1.0
        // gives left 3680 and width 4000 - 3680 - 1 = 319.
        if (regionLeft + regionWidth >= sensorArraySize.width()) {
            CameralyzerLog.info(TAG, "reqAfPos regionLeft + regionWidth : "
                    + (regionLeft + regionWidth)
                    +", sensorArraySize.width : "
                    +sensorArraySize.width()
            );
            regionWidth = sensorArraySize.width() - regionLeft - 1;
            CameralyzerLog.info(TAG, "reqAfPos sensorArraySize.width()"
                    + sensorArraySize.width()
                    + " - regionLeft "
                    + regionLeft
                    + " - 1 : "
                    + regionWidth
            );

        }

        // Same clipping along the bottom edge.
        if (regionTop + regionHeight >= sensorArraySize.height()) {
            CameralyzerLog.info(TAG, "reqAfPos regionTop + regionHeight : "
                    + (regionTop + regionHeight)
                    +", sensorArraySize.height : "
                    +sensorArraySize.height()
            );
            regionHeight = sensorArraySize.height() - regionTop - 1;
            CameralyzerLog.info(TAG, "reqAfPos sensorArraySize.height()"
                    + sensorArraySize.width()
                    + " - regionTop "
                    + regionTop
                    + " - 1 : "
                    + regionHeight
            );
        }

        Rect afRegion = new Rect(regionLeft, regionTop, regionLeft + regionWidth, regionTop + regionHeight);
        CameralyzerLog.info(TAG, "reqAfPos rect left top - ["+ afRegion.left+":"+ afRegion.top+"], wh ["+afRegion.width()+":"+afRegion.height()+"]");
        MeteringRectangle[] afRegions = new MeteringRectangle[1];
        // One region at maximum weight replaces any AF regions set before.
        afRegions[0] = new MeteringRectangle(afRegion, MeteringRectangle.METERING_WEIGHT_MAX);
        mRepeatingBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, afRegions);
        mCaptureBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, afRegions);
    }

    @JavascriptInterface
    public void reqAfRegions(float px, float py) {
        if (mDevice == null) openBlocked();
        reqAfPos(px, py, false);
    }

    @JavascriptInterface
    public int reqAfTrigger() {
        if (mDevice == null) openBlocked();
        return mRepeatingBuilder.get(CaptureRequest.CONTROL_AF_TRIGGER);
    }

    @JavascriptInterface
    public void reqAfTrigger(int value) {
        if (mDevice == null) openBlocked();
        // Written to the preview builder only, so it takes effect on the next repeat and is resent
        // with every frame until changed.
        mRepeatingBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, value);
    }

    @JavascriptInterface
    public double reqTv() {
        if (mDevice == null) openBlocked();
        // Reports the exposure the sensor actually used in the latest preview frame, not the
        // builder value, converted from nanoseconds to milliseconds, e.g. 33,333,333 ns gives
        // about 33.33.
        return (mLatestPreviewResult.get(CaptureResult.SENSOR_EXPOSURE_TIME).longValue()/1000000.0f);
    }

    @JavascriptInterface
    public void reqTv(double value) {
        if (mDevice == null) openBlocked();
        // Milliseconds to nanoseconds, e.g. 10 becomes 10,000,000.
        mRepeatingBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, (long) (value * 1000000));
        mCaptureBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, (long) (value * 1000000));
    }

    @JavascriptInterface
    public void reqIso(int value) {
        if (mDevice == null) openBlocked();
        CameralyzerLog.debug(TAG, "reqIso: "+value);
        mRepeatingBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, value);
        mCaptureBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, value);
    }

    @JavascriptInterface
    public void reqTonemapCurve(String csv) {
        if (mDevice == null) openBlocked();
        // Expects three comma-separated channel groups, red, green and blue, each a
        // space-separated list of floats. Fewer than three groups throws
        // ArrayIndexOutOfBoundsException, and a double space yields an empty token that makes
        // parseFloat throw.
        String[] cvs = csv.split(",");
        String[] r_cvs = cvs[0].split(" ");
        String[] g_cvs = cvs[1].split(" ");
        String[] b_cvs = cvs[2].split(" ");
        float[] r = new float[r_cvs.length];
        float[] g = new float[g_cvs.length];
        float[] b = new float[b_cvs.length];
        for (int i = 0; i < r_cvs.length; i++) {
            r[i] = Float.parseFloat(r_cvs[i]);
        }
        for (int i = 0; i < g_cvs.length; i++) {
            g[i] = Float.parseFloat(g_cvs[i]);
        }
        for (int i = 0; i < b_cvs.length; i++) {
            b[i] = Float.parseFloat(b_cvs[i]);
        }
        // Each channel is read as (in, out) pairs, so "0 0 1 1,0 0 1 1,0 0 1 1" is a straight
        // line. TonemapCurve throws IllegalArgumentException for an odd count or too few points.
        TonemapCurve tc = new TonemapCurve(r, g, b);
        mRepeatingBuilder.set(CaptureRequest.TONEMAP_CURVE, tc);
        mCaptureBuilder.set(CaptureRequest.TONEMAP_CURVE, tc);
    }

    @JavascriptInterface
    public void reqCropRegion(int left, int top, int width, int height) {
        if (mDevice == null) openBlocked();
        // Width and height become right and bottom, e.g. (100, 50, 800, 600) gives Rect(100, 50,
        // 900, 650).
        Rect rect = new Rect(left, top, left+width, top+height);
        mRepeatingBuilder.set(CaptureRequest.SCALER_CROP_REGION, rect);
        mCaptureBuilder.set(CaptureRequest.SCALER_CROP_REGION, rect);
    }

    @JavascriptInterface
    public void reqOperationMode(String mode) {
        if (mDevice == null) openBlocked();
        // Created from defaults only on the first call, so later calls keep earlier values in the
        // same builder.
        if (mScpBuilder == null) {
            mScpBuilder = CameraParameters.defaults();
        }
        mScpBuilder.set(CameraParameters.operationMode, mode);
        // Builds and applies the whole parameter set each time.
        applySessionParam();
    }

    @JavascriptInterface
    public void reloadEeprom(String value) {
        CameralyzerLog.info(TAG, "reloadEeprom E " + value);
        SemSystemProperties.set("persist.vendor.camera.eeprom.reload", value);
        CameralyzerLog.info(TAG, "reloadEeprom X " + SemSystemProperties.get("persist.vendor.camera.eeprom.reload"));
    }

    @JavascriptInterface
    public void setId(String type) {
        CameralyzerLog.info(TAG, "setId: " + type);
        // The type code is stored before the id, so TAG below can include it.
        mTypeCode = CameraId.getInstance().getTypeCode(type);
        mCameraId = CameraId.getInstance().getId(type);
        // Kept as an int for error codes and the fps policy.
        mNoId = Integer.parseInt(mCameraId);
        TAG = "CZR/Camera_"+getType();
        try {
            // On CameraAccessException, the stack trace is printed and mCharacteristics keeps its
            // previous value, null on first use.
            mCharacteristics = mManager.getCameraCharacteristics(mCameraId);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String getType() {
        return mTypeCode;
    }
    @JavascriptInterface
    @Deprecated
    public String getCameraType() {
        return mTypeCode;
    }

    @JavascriptInterface
    public String infoSupportMulticalCaptureSize_js() {
        Size mcSize = infoSupportMulticalCaptureSize();
        return mcSize == null ? null : WebApi.toJsString(mcSize);
    }

    /**
     * Returns null when the device lacks the vendor key or the read fails.
     */
    public Size infoSupportMulticalCaptureSize() {
        Size ret = null;
        // Throwable is caught because an unknown vendor key can fail in ways other than a plain
        // missing value.
        try {
            ret = mCharacteristics.get(VendorCharacteristicKeys.multiCalibrationCaptureSize);
        } catch (Throwable t) {
            CameralyzerLog.info(TAG, "Could not find tag for key samsung.android.scaler.multiCalibrationCaptureSize");
        }
        return ret;
    }

    /**
     * With a value table, it finds the value and returns the name at the same position, e.g. 101
     * gives "second". Without one, the value itself is the index, e.g. 5 in AWB_VALUE gives
     * "daylight". A value that is not found, and -1, give "".
     */
    private String intToString(int value, String[] names, int[] nos) {
        String value_name = "";
        int idx;
        if (nos != null) {
            for (idx = 0; idx < nos.length; idx++)
                if (nos[idx] == value) {
                    value_name = names[idx];
                    break;
                }
        } else {
            // Values below 0 return "" instead of indexing.
            if (value >-1) {
                value_name = names[value];
            }
        }
        return value_name;
    }
    private String intToString(int value, String[] names) {
        return intToString(value, names, null);
    }

    private String[] intArrayToStringArray(int[] values, String[] names) {
        return intArrayToStringArray(values, names,null);
    }

    /**
     * Maps each value independently, so unknown values become "" at their own positions.
     */
    private String[] intArrayToStringArray(int[] values, String[] names, int[] nos) {
        String[] strs = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            strs[i] = intToString(values[i], names, nos);
        }
        return strs;
    }

    /**
     * Finds the first case-sensitive exact name match and returns its paired value, or its
     * position when nos is null, e.g. "daylight" gives 5. No match gives -1.
     */
    private int stringToInt(String value, String[] names, int[] nos) {
        int setValue = -1;

        for (int idx = 0; idx < names.length; idx++)
            if (names[idx].equals(value)) {
                setValue = ((nos != null) ? nos[idx] : idx);
                break;
            }
        return setValue;
    }

    private int stringToInt(String value, String[] names) {
        return stringToInt(value, names, null);
    }

    @SuppressWarnings("unchecked")
    private void setRepeatingAndCaptureBuilder(CaptureRequest.Key key, Object value) {
        mRepeatingBuilder.set(key, value);
        mCaptureBuilder.set(key, value);
    }


    /**
     * Needs mScpBuilder set and the device open; a failure of either exception type only prints a
     * stack trace.
     */
    public void applySessionParam() {
        try {
            CameraParameters.apply(mDevice, mScpBuilder.build());
        } catch (IllegalAccessException | CameraAccessException e) {
            e.printStackTrace();
        }
    }
    public void setFocusMode(int focusMode) {
        mRepeatingBuilder.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
        mCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
    }

    @JavascriptInterface
    public int saf(boolean sync) {
        return saf(sync, false);
    }

    @JavascriptInterface
    public int saf(boolean sync, boolean checkAeState) {
        // Devices first shipped before Android S skip the AE check, whatever the caller passed.
        if(Build.VERSION.DEVICE_INITIAL_SDK_INT < Build.VERSION_CODES.S){
            checkAeState = false;
        }
        CameralyzerLog.info(TAG, "saf: E. sync - " + sync + " " + checkAeState);
        int[] ret = {0};
        boolean hasAf = hasAf();
        // Without AUTO AF there is nothing to trigger, so focus is reported at once with info 0.
        if (hasAf == false) {
            postCallback(mStateJsCallback, "{state:'focus',info:0}");
            return 0;
        }
        CountDownLatch latch = sync ? new CountDownLatch(1) : null;
        // AE is unlocked first so it can converge again before the check locks it.
        if (checkAeState) {
            lockAe(false);
        }
        // AUTO AF with idle triggers; startAf sends the START trigger separately so it is not
        // repeated each frame.
        mRepeatingBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        mRepeatingBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        mRepeatingBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        mCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);

        // Snapshot taken now, before the check changes the builder.
        final CaptureRequest request = mRepeatingBuilder.build();
        final long startTime = System.currentTimeMillis();
        boolean finalCheckAeState = checkAeState;
        // Fields live across calls, one instance per saf call; cnt counts frames of this request,
        // and isFinished turns later frames into no-ops.
        CaptureResultCheck check = new CaptureResultCheck() {
            int cnt = 0;
            boolean isFinished = false;
            boolean aeLocked = false;
            boolean aeLockLogged = false;
            boolean checkAeState = finalCheckAeState;

            @Override
            public boolean isDone(CaptureResult result) {
                if (isFinished) return true;
                int af = result.get(CaptureResult.CONTROL_AF_STATE).intValue();
                int ae = result.get(CaptureResult.CONTROL_AE_STATE).intValue();
                if (cnt ==  0) {
                    CameralyzerLog.info(TAG, "focusSingle: startAf aeState " + ae + " afState " + af);
                    CameralyzerLog.debug(TAG, "saf: ae mode1 "+ request.get(CaptureRequest.CONTROL_AE_MODE));
                    CameralyzerLog.debug(TAG, "saf: af mode1 "+ request.get(CaptureRequest.CONTROL_AF_MODE));
                    // The trigger goes out on the first frame, once preview with AUTO mode is
                    // running.
                    startAf();
                }
                cnt++;
                // The first 9 frames are ignored so states reported before the trigger took effect
                // are not read as a result.
                if (cnt < 10) {
                    CameralyzerLog.debug(TAG, "focusSingle: skip " + cnt + " frames, aeState " + ae + " afState " + af);
                    return false;
                }
                // After 3.5 seconds the pass ends with a negative code; e.g. AE SEARCHING (1) and
                // AF ACTIVE_SCAN (3) give -(1 * 10 + 3) = -13.
                if (System.currentTimeMillis() - startTime > 3500) {
                    CameralyzerLog.error(TAG, "focusSingle: timeout, aeState " + ae + " afState " + af);
                    isFinished = true;
                    if (ae == CameraCharacteristics.CONTROL_AE_STATE_PRECAPTURE ||
                            ae == CameraCharacteristics.CONTROL_AE_STATE_SEARCHING) {
                        AppState.warning(Tokens.camera, mNoId + 60000 + 700);
                    } else {
                        AppState.warning(Tokens.camera, mNoId + 60000 + 800);
                    }
                    ret[0] = -(ae*10+af);
                    postCallback(mStateJsCallback, "{state:'focus',info:"+ret[0]+"}");
                    if (sync) latch.countDown();
                    return true;
                } else if (ae == CameraCharacteristics.CONTROL_AE_STATE_PRECAPTURE ||
                        ae == CameraCharacteristics.CONTROL_AE_STATE_SEARCHING) {
                    // While AE is still searching or in precapture, focus is not judged; a warning
                    // is logged every tenth frame.
                    if ((cnt % 10) == 0)
                        CameralyzerLog.warn(TAG, "focusSingle: ae is not converged for " + cnt + " frames");
                    return false;
                } else if (hasAf == false) {
                    CameralyzerLog.info(TAG, "focusSingle: focused");
                    isFinished = true;
                    postCallback(mStateJsCallback, "{state:'focus',info:0}");
                    if (sync) latch.countDown();
                    ret[0] = 0;
                    return true;
                }

                // Once AE has settled, it is locked and preview is resubmitted with this same
                // check, then the pass waits for the LOCKED state before reading AF.
                if (checkAeState) {
                    if (!aeLocked) {
                        aeLocked = true;
                        CameralyzerLog.warn(TAG, "focusSingle: aeState " + ae + " afState " + af + " " + cnt+" frames");
                        lockAe(true);
                        // The new repeating request gets a new sequence id, so frames of the old
                        // one are dropped by repeat's id check. cnt keeps counting across the
                        // switch.
                        repeat(mRepeatingBuilder.build(), this, false);
                        return false;
                    } else if (ae != CameraCharacteristics.CONTROL_AE_STATE_LOCKED) {
                        if ((cnt % 10) == 0)
                            CameralyzerLog.warn(TAG, "focusSingle: ae is not locked for " + cnt + " frames");
                        return false;
                    } else {
                        if (!aeLockLogged) {
                            aeLockLogged = true;
                            CameralyzerLog.warn(TAG, "focusSingle: aeState " + ae + " afState " + af + " " + cnt+" frames");
                        }
                    }
                }

                // FOCUSED_LOCKED is 4, which is returned as a positive result.
                if (af == CameraCharacteristics.CONTROL_AF_STATE_FOCUSED_LOCKED) {
                    CameralyzerLog.info(TAG, "focusSingle: focused aeState " + ae);
                    isFinished = true;
                    ret[0] = CameraCharacteristics.CONTROL_AF_STATE_FOCUSED_LOCKED;
                    postCallback(mStateJsCallback, "{state:'focus',info:" + af + "}");
                    if (sync) latch.countDown();
                    return true;
                } else if (af == CameraCharacteristics.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                    CameralyzerLog.warn(TAG, "focusSingle: not focused aeState " + ae);
                    // NOT_FOCUSED_LOCKED is 5, so this returns -5.
                    ret[0] = -CameraCharacteristics.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED;
                    isFinished = true;
                    postCallback(mStateJsCallback, "{state:'focus',info:"+ret[0]+"}");
                    if (sync) latch.countDown();
                    return true;
                }
                return false;
            }
        };
        // The repeating request is started from a new thread, and this thread goes on to wait on
        // the latch.
        new Thread(() -> repeat(request, check, false)).start();
        if (sync) {
            try {
                // If the latch times out first, the return is whatever ret holds at that moment, 0
                // unless the check has already finished.
                latch.await(3500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        CameralyzerLog.info(TAG, "saf: X ");
        return ret[0];
    }

    /**
     * Sends AF and AE precapture START once as a single capture, then sets both triggers back to
     * idle in the builder so later preview requests do not start them again.
     */
    private void startAf() {
        mRepeatingBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        mRepeatingBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        // The one-shot request is built while the triggers are START.
        CaptureRequest request = mRepeatingBuilder.build();
        // The reset must follow build(), or the request would carry idle triggers.
        mRepeatingBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        mRepeatingBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        try {
            if (mSession != null) {
                // No callback: the outcome is read from AF and AE state in later preview frames.
                mSession.capture(request, null, mCameraBackgroundHandler);
            }else{
                CameralyzerLog.error(TAG, "saf capture fail because mSession is invalid" );
            }
            CameralyzerLog.info(TAG, "focusSingle: trigger");
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the session's repeating request. Without a check and with sync set, the first frame
     * of the new request releases the caller; with a check, the caller waits until isDone returns
     * true. Returns -1 when sync and nothing completes within 10 seconds, else 0.
     */
    private int repeat(CaptureRequest request, CaptureResultCheck check, boolean sync) {
        CameralyzerLog.debug(TAG, "repeat: ");
        // Null when not waiting, so callbacks must null-check it.
        final CountDownLatch latch = sync ? new CountDownLatch(1) : null;
        final int[] ret = {0};
        // Filled with the sequence id once setRepeatingRequest returns, so results from a
        // repeating request replaced earlier are told apart.
        final int [] requestId = {-1};
        CameraCaptureSession.CaptureCallback callback = new CameraCaptureSession.CaptureCallback() {
            int cnt = 0;
            CaptureResultCheck resultCheck;
            {
                // Instance initializer picking the default check when none is given; the default
                // never reports done and releases the latch directly on its first frame.
                if (check == null) {
                    resultCheck = new CaptureResultCheck() {
                        @Override
                        public boolean isDone(CaptureResult result) {
                            if (sync) {
                                latch.countDown();
                            }
                            return false;
                        }
                    };

                } else {
                    resultCheck = check;
                }
            }


            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {

                // Stored before the sequence check, so even frames of an older request update the
                // live values.
                mLatestPreviewResult = result;

                // Preview streams get every result, including frames of an older request.
                for (CameraStream stream : mRepeatingStreams) {
                    stream.onCaptureResult(result);
                }

                // Frames of a previous repeating request stop here, so they neither count nor
                // finish a check.
                if (requestId[0] != result.getSequenceId()) {
                    CameralyzerLog.error(TAG, "onCaptureCompleted: different request id "+ result.getSequenceId() + ":" + requestId[0]);
                    return;
                }
                boolean isDone = resultCheck.isDone(result);
                // Script gets 'first frame' once, then 'preview' for every later frame of this
                // request.
                if (cnt == 0) {
                    postStateCallback("{state:'first frame'}");
                } else {
                    postStateCallback("{state:'preview'}");
                }
                cnt++;
                // A check that is done after the latch has already been released counts it down
                // again, which is harmless.
                if (isDone) {
                    if (latch != null) {
                        latch.countDown();
                    }
                }
                super.onCaptureCompleted(session, request, result);
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                CameralyzerLog.error(TAG, "onCaptureFailed: preview. reason, seqId, frmNo - "+failure.getReason() + " , " + failure.getSequenceId() + " , " + failure.getFrameNumber());
                // Preview failures are reported to script; the repeating request keeps running.
                postStateCallback("{state:'error',when:'repeating',reason:"+failure.getReason()+",seq:"+failure.getFrameNumber()+",frame:"+failure.getFrameNumber()+"}");
                super.onCaptureFailed(session, request, failure);
            }

            @Override
            public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                super.onCaptureStarted(session, request, timestamp, frameNumber);
            }
        };
        try {
            if (mSession != null) {
                // Preview counts as started when the request is accepted, before any frame
                // arrives.
                requestId[0] = mSession.setRepeatingRequest(request, callback, mCameraBackgroundHandler);
                mIsPreviewing = true;
            }else{
                CameralyzerLog.error(TAG, "repeat setRepeatingRequest fail because mSession is invalid" );
            }
            // Without a session nothing was submitted, so a sync call times out after 10 seconds
            // and returns -1.
            if (sync) {
                latch.await(10, TimeUnit.SECONDS);
                if (latch.getCount() > 0) {
                    return -1;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret[0];
    }



    @JavascriptInterface
    public void aeMode_js(String aeMode, String flash) {
        mAeMode = aeMode;
        mFlashMode = flash;
        CameralyzerLog.debug(TAG, "aeMode_js: ae - "+ mAeMode +" , Flash - "+mFlashMode );
        // Compared case-sensitively, unlike the exposure program below, which is lowercased.
        if(mFlashMode.equals("torch")) {
            mRepeatingBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            mCaptureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        }else {
            mRepeatingBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            mCaptureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        }
        // A program other than "p" or "m" leaves the AE mode as it was.
        switch(mAeMode.toLowerCase()) {
            // Program mode: "off" gives AE ON, "on" always flash, "auto" auto flash, "redeye" auto
            // flash with red-eye. "torch" matches no case, so the AE mode is left unchanged.
            case "p":
                switch(mFlashMode){
                    case "off":
                        mRepeatingBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                        mCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                        break;
                    case "on":
                        mRepeatingBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                        mCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                        break;
                    case "auto":
                        mRepeatingBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                        mCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                        break;
                    case "redeye":
                        mRepeatingBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE);
                        mCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE);
                        break;
                }
                break;
            // Manual mode: AE off in both builders.
            case "m":
                mRepeatingBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                mCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                // With flash "on" or "redeye", the still builder goes back to AE ON, while preview
                // stays manual.
                switch(mFlashMode){
                    case "on":
                        mCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                        break;
                    case "redeye":
                        mCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                        break;
                }
                break;
        }
        CameralyzerLog.debug(TAG, "aeMode_js: ae mode "+mRepeatingBuilder.get(CaptureRequest.CONTROL_AE_MODE));
        CameralyzerLog.debug(TAG, "aeMode_js: af mode "+mRepeatingBuilder.get(CaptureRequest.CONTROL_AF_MODE) );
    }

    @JavascriptInterface
    public void flash_js(String value) {
        // Changes only the flash and keeps the current exposure program.
        aeMode_js(mAeMode, value);
    }

    @JavascriptInterface
    public void exposureMode_js(String value) {
        // Changes only the exposure program and keeps the current flash.
        aeMode_js(value, mFlashMode);
    }

    @JavascriptInterface
    public boolean lockAe() {
        return mRepeatingBuilder.get(CaptureRequest.CONTROL_AE_LOCK);
    }

    @JavascriptInterface
    public int lockAe(boolean value) {
        CameralyzerLog.info(TAG, "lockAe " + value);
        // The returned 0 does not depend on the device accepting the lock.
        mRepeatingBuilder.set(CaptureRequest.CONTROL_AE_LOCK, value);
        mCaptureBuilder.set(CaptureRequest.CONTROL_AE_LOCK, value);
        return 0;

    }

    @JavascriptInterface
    public double jsEv() {
        CameralyzerLog.debug(TAG, "jsEv: get");
        return mRepeatingBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION)*infoExposureCompensationStep();
    }

    @JavascriptInterface
    public void jsEv(double ev) {
        Log.d(TAG, "jsEv: set" + ev);
        // Rounds to the nearest index, as reqExposureCompensation does.
        int cv = (int)Math.round(ev/infoExposureCompensationStep());
        mRepeatingBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, cv);
        mCaptureBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, cv);
    }
    @JavascriptInterface
    public double jsAv() {
        CameralyzerLog.debug(TAG, "jsAv: get");
        return mRepeatingBuilder.get(CaptureRequest.LENS_APERTURE);
    }
    @JavascriptInterface
    public void jsAv(double av) {
        CameralyzerLog.debug(TAG, "jsAv: set" );
        mRepeatingBuilder.set(CaptureRequest.LENS_APERTURE, (float)av);
        mCaptureBuilder.set(CaptureRequest.LENS_APERTURE, (float)av);
    }
    @JavascriptInterface
    public double jsTv() {
        // Reads the builder value in nanoseconds and returns milliseconds; unlike reqTv it does
        // not look at the last preview result.
        return mRepeatingBuilder.get(CaptureRequest.SENSOR_EXPOSURE_TIME)/1000000.0;
    }
    @JavascriptInterface
    public void jsTv(double tv) {
        mRepeatingBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, (long)(tv*1000000));
        mCaptureBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, (long)(tv*1000000));
    }
    @JavascriptInterface
    public int jsIso() {
        CameralyzerLog.debug(TAG, "JsIso: get");
        return mRepeatingBuilder.get(CaptureRequest.SENSOR_SENSITIVITY);
    }
    @JavascriptInterface
    public void jsIso(int iso) {
        CameralyzerLog.debug(TAG, "JsIso: set");
        mRepeatingBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
        mCaptureBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
    }

    /**
     * Applies vendor parameters on every open: the factory-test and camera flags, plus the
     * operation mode stored by setOperationMode when one is set.
     */
    public void setSamsungCamera(CameraDevice device) {
        CameralyzerLog.debug(TAG, "setSamsungCamera: ");
        CameraParameters.ParametersBuilder paramBuilder = CameraParameters.defaults();
        // Starts from the library defaults so values from an earlier session are not carried over.
        paramBuilder.set(CameraParameters.factoryTest, true);
        paramBuilder.set(CameraParameters.samsungCamera, true);

        // An empty or null mode is skipped.
        if(!TextUtils.isEmpty(mOperationMode)){
            paramBuilder.set(CameraParameters.operationMode, mOperationMode);
            CameralyzerLog.info(TAG, "setSamsungCamera setParameter : "+ mOperationMode);
        }

        try {
            CameraParameters.apply(device, paramBuilder.build());
        } catch (IllegalAccessException | CameraAccessException e) {
            e.printStackTrace();
        }
    }
    @JavascriptInterface
    public JsArray captureStreams_js() {
        return new JsArray(mCaptureStreams.toArray());
    }
    @JavascriptInterface
    public void captureStreams_js(JsArray imageStreams) {
        if (mDevice == null) openBlocked();
        if (mCaptureBuilder != null) {
            for (CameraStream s: mStreams) {
                mCaptureBuilder.removeTarget(s.surface);
            }
            // mCaptureStreams is rebuilt from the passed list, and addCaptureSetting later adds
            // these surfaces again.
            mCaptureStreams.clear();
            for (CameraStream imageStream : (List<CameraStream>) (List) imageStreams.getArray()) {
                mCaptureStreams.add(imageStream);
                if (mCaptureBuilder != null) {
                    mCaptureBuilder.addTarget(imageStream.surface);
                }
            }
        }
    }
    public int setIso(int iso) {
        mRepeatingBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
        mCaptureBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
        return 0;
    }

    public int setEv(double ev) {
        return setExposureCompensation(ev);
    }

    public int setExposureCompensation(double ev) {
        // Float arithmetic and nearest-index rounding, e.g. 1.0 EV with a 1/3 step gives 3.
        int cv = Math.round((float) ev / mCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue());
        Log.d(TAG, "setExposureCompensation cv = " +cv);
        mRepeatingBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, cv);
        mCaptureBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, cv);
        return 0;
    }

    public int setAv(double av) {
        return setAperture(av);
    }

    public int setAperture(double av) {
        mRepeatingBuilder.set(CaptureRequest.LENS_APERTURE, (float)av);
        mCaptureBuilder.set(CaptureRequest.LENS_APERTURE, (float)av);
        return 0;
    }

    public int setFaceDetectionMode(int mode) {
        mRepeatingBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, mode);
        mCaptureBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, mode);
        return 0;
    }

    public int setExposureTime(double tv) {
        mRepeatingBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, (long)(tv*1000.0));
        mCaptureBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, (long)(tv*1000.0));
        return 0;
    }
    @JavascriptInterface
    public void setStateCallback(String funcName) {
        mStateJsCallback = makeCallback(funcName);
    }
    @JavascriptInterface
    public void setCmd(String cmd) {
        CameralyzerLog.debug(TAG, "cmd = " + cmd);
        mCommand = cmd;
    }

    @JavascriptInterface
    public int singleLuminance_js() {
        int lum = 0;
        if(mDevice == null) openBlocked();
        try {
            // Earlier platform versions skip the lookup and return 0.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                Integer value = mLatestPreviewResult.get(SingleLuminanceKey.singleLuminance);
                if (value != null) {
                    lum = value;
                }
            }
        }catch (IllegalArgumentException e){
            CameralyzerLog.error(TAG, "Could not find tag for key samsung.android.sensor.singleLuminance");
        }
        return lum;
    }

    /**
     * Creates a pool of up to 5 streams on the notification stream type and starts loading the
     * shutter sound. SoundPool loads asynchronously, so a play call before loading finishes plays
     * nothing.
     */
    private void initSound() {
        final int MAX_STREAM = 5;
        mSoundPool = new SoundPool.Builder().setMaxStreams(MAX_STREAM)
                .setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).build()).build();
        // The returned id is what playCaptureSound plays.
        mShutterSoundId = mSoundPool.load(mContext, R.raw.shutter, 3);
    }
    @JavascriptInterface
    public void playCaptureSound() {
        CameralyzerLog.info(TAG, "playCaptureSound: ");
        // Recreates the pool if it is gone, so the sound can be played before enableSound.
        if(mSoundPool == null){
            initSound();
        }
        mSoundPool.play(mShutterSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
    }
    /**
     * Copies the exposure AE last reached into the manual request fields. Exposure time is passed
     * in milliseconds.
     */
    public void setExposureAsCurrent() {
        // With no preview frame yet, the builders are left unchanged.
        if (mLatestPreviewResult == null) {
            CameralyzerLog.error(TAG, "setExposureAsCurrent: CaptureMeta is null");
            return;
        }
        CameralyzerLog.debug(TAG, "setExposureAsCurrent: ");
        reqAv(mLatestPreviewResult.get(CaptureResult.LENS_APERTURE).floatValue());
        reqIso(mLatestPreviewResult.get(CaptureResult.SENSOR_SENSITIVITY).intValue());
        // Converts nanoseconds to milliseconds here because reqTv multiplies by 1,000,000 again.
        reqTv(mLatestPreviewResult.get(CaptureResult.SENSOR_EXPOSURE_TIME).longValue()/1000000.0);
    }

    @JavascriptInterface
    public void jsAfPos(float px, float py) {
        // Same region math as reqAfPos without the center option or the on-demand open, so the
        // builders must already exist.
        if(mCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) == 0) return;

        Rect sensorArraySize = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int regionWidth = sensorArraySize.width() > sensorArraySize.height() ? sensorArraySize.width() : sensorArraySize.height();
        int regionHeight = sensorArraySize.width() > sensorArraySize.height() ? sensorArraySize.width() : sensorArraySize.height();

        regionWidth = (int) (regionWidth * 0.16);
        regionHeight = (int) (regionHeight * 0.16);

        int regionLeft = (int) (sensorArraySize.width() * px);
        int regionTop = (int) (sensorArraySize.height() * py);

        regionLeft -= regionWidth / 2;
        regionTop -= regionHeight / 2;

        if (regionLeft < 0) {
            regionLeft = 0;
        }
        if (regionTop < 0) {
            regionTop = 0;
        }

        if (regionLeft + regionWidth >= sensorArraySize.width()) {
            regionWidth = sensorArraySize.width() - regionLeft - 1;
        }
        if (regionTop + regionHeight >= sensorArraySize.height()) {
            regionHeight = sensorArraySize.height() - regionTop - 1;
        }

        Rect afRegion = new Rect(regionLeft, regionTop, regionLeft + regionWidth, regionTop + regionHeight);
        MeteringRectangle[] afRegions = new MeteringRectangle[1];
        afRegions[0] = new MeteringRectangle(afRegion, MeteringRectangle.METERING_WEIGHT_MAX);

        mRepeatingBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, afRegions);
        mCaptureBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, afRegions);
    }
    @JavascriptInterface
    public void setOperationMode(String value){
        // Only stored. setSamsungCamera applies it on the next open, and closeCamera clears it.
        mOperationMode = value;
        CameralyzerLog.info(TAG,  "setOperationMode : " + mOperationMode);
    }
    private String mOperationMode = null;


    @JavascriptInterface
    public void setFullSizeMode() {
        // Stream type 0 for full size and 1 for binning, matching SENSOR_STREAM_VALUE.
        int streamType = mFullSizeMode ? SENSOR_STREAM_FULL : SENSOR_STREAM_BINNING;
        try {
            // Does nothing unless the vendor feature list holds the full-sensor-control code. A
            // missing list throws inside the try and is only logged.
            if (IntStream.of(mCharacteristics.get(VendorCharacteristicKeys.availableFeatures)).anyMatch(x -> x == CONTROL_AVAILABLE_FEATURE_FULL_SENSOR_CONTROL)) {

                if (mCaptureBuilder != null) {
                    mCaptureBuilder.set(VendorRequestKeys.streamType, streamType);
                }
                if (mRepeatingBuilder != null) {
                    mRepeatingBuilder.set(VendorRequestKeys.streamType, streamType);
                }

                // In full-size mode the crop is set to the whole full size from the origin, e.g. a
                // 9000x6000 full array gives Rect(0, 0, 9000, 6000).
                if (mFullSizeMode) {
                    Size size = chooseFullSize();
                    reqCropRegion(0, 0, size.getWidth(), size.getHeight());
                }
            }
        } catch (Exception e) {
            // Log if parameter is not defined.
            CameralyzerLog.debug(TAG, "setFullSizeMode: CONTROL_AVAILABLE_FEATURES is not defined.");
        }
    }

    /**
     * Called from onOpened: a preview-template builder with preview intent and a still-template
     * builder with still-capture intent, then the stream type is applied.
     */
    public void createBuilder() {
        try {
            mRepeatingBuilder = mDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mRepeatingBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW);
            mCaptureBuilder = mDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            mCaptureBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
            // Runs before any caller setting, so full-size stream type and crop are the starting
            // values after each open.
            setFullSizeMode();
            // JPEG rotation is fixed by facing: 270 for the front camera and 90 for others.
            if (mCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                mCaptureBuilder.set(CaptureRequest.JPEG_ORIENTATION, 270);
            } else {
                mCaptureBuilder.set(CaptureRequest.JPEG_ORIENTATION, 90);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private int capture(boolean isSync, boolean ignoreError, boolean playSoundOnce, CaptureRequest... requests) {
        // Wraps the varargs as a list for the burst path.
        return capture(isSync, ignoreError, playSoundOnce, Arrays.asList(requests));
    }

    private int capture(boolean isSync, boolean ignoreError, boolean playSoundOnce, List<CaptureRequest> reqList) {
        // For a sync call, every configured stream gets its latch set before submission, so images
        // from this burst can release it.
        if (isSync) {
            for(CameraStream stream : mStreams) {
                stream.setLatch();
            }
        }
        // Reset per call.
        mIsSoundPlayed = false;
        final int[] ret = {0};
        // Used to spot the last result of the burst for the shutter sound.
        final int reqListSize = reqList.size();
        try {
            CameraCaptureSession.CaptureCallback callback = new CameraCaptureSession.CaptureCallback() {
                boolean soundPlayed = false;
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    CameralyzerLog.info(TAG, "onCaptureCompleted: "+result.get(CaptureResult.SENSOR_TIMESTAMP));
                    // Results from preview-intent requests in the burst are not counted.
                    if(request.get(CaptureRequest.CONTROL_CAPTURE_INTENT) == CameraCharacteristics.CONTROL_CAPTURE_INTENT_PREVIEW) return;

                    // The vendor luminance is logged only above Android Q and only when present;
                    // an unknown key is ignored.
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        try {
                            Integer lum = result.get(SingleLuminanceKey.singleLuminance);
                            if (lum != null) {
                                CameralyzerLog.info(TAG, "onCaptureCompleted: " + result.get(SingleLuminanceKey.singleLuminance));
                            }
                        }catch (IllegalArgumentException e){

                        }
                    }

                    CameralyzerLog.info(TAG, "onCaptureCompleted: "
                            +result.get(CaptureResult.CONTROL_AE_MODE)+" "
                            +result.get(CaptureResult.SENSOR_SENSITIVITY)+" "
                            +result.get(CaptureResult.SENSOR_EXPOSURE_TIME)/1000000d
                    );
                    // Script gets 'captured' once per still result.
                    postStateCallback("{state:'captured'}");

                    synchronized (this) {
                        // The sound plays on the last request's result: with 3 requests it plays
                        // when the count is 2, just before that result is counted.
                        if (ret[0] == reqListSize - 1) {
                            if (mIsSoundEnabled && !soundPlayed) {
                                playCaptureSound();
                                if (playSoundOnce) {
                                    soundPlayed = true;
                                }
                            }
                        }
                    }

                    ++ret[0];
                    // Counted before the streams pair the result, so a sync caller that wakes on
                    // the paired frame sees this result in the count.
                    for(CameraStream stream : mStreams) {
                        stream.onCaptureResult(result);
                    }
                    super.onCaptureCompleted(session, request, result);
                }


                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    CameralyzerLog.error(TAG, "onCaptureFailed: capture");
                    postStateCallback("{state:'error',when:'capture',reason:"+failure.getReason()+",seq:"+failure.getFrameNumber()+",frame:"+failure.getFrameNumber()+"}");
                    // Unless errors are ignored, a failure reports to AppState, aborts the rest of
                    // the burst and sets a negative code, e.g. camera 0 gives -60200.
                    if (ignoreError == false) {
                        AppState.error(Tokens.camera, mNoId + 60000 + 200);
                        try {
                            session.abortCaptures();
                            ret[0] = -(mNoId + 60000 + 200);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }
                    }
                    super.onCaptureFailed(session, request, failure);
                }

                @Override
                public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                    CameralyzerLog.debug(TAG, "onCaptureStarted: ");
                    super.onCaptureStarted(session, request, timestamp, frameNumber);
                }
            };
            // Without a session nothing is submitted, and a sync call then waits on stream latches
            // that no result will release.
            if (mSession != null) {
                mSession.captureBurst(reqList, callback, mCameraBackgroundHandler);
            }else{
                CameralyzerLog.error(TAG, "capture mSession is invalid");
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        // Waits on every configured stream, not only the capture targets.
        if (isSync) {
            for(CameraStream stream : mStreams) {
                stream.await();
            }
        }
        CameralyzerLog.debug(TAG, "capture: X");
        // Returns the number of still results counted by now, or the negative failure code; an
        // asynchronous call returns whatever has been counted at this moment.
        return ret[0];
    }
    @JavascriptInterface
    public int capture_js() {
        boolean queuedHere = false;
        // Decides whether this call owns the queue entry it is about to add.
        if(mCaptureSettingQueue.size() == 0) {
            addCaptureSetting();
            queuedHere = true;
        }
        int res = capture(true, false, false, mCaptureSettingQueue);
        // Only the entry added here is removed; the clear also resets every stream's latch.
        if(queuedHere) clearCaptureSetting();
        return res;
    }
    @JavascriptInterface
    public int captureAsync_js() {
        boolean queuedHere = false;
        if(mCaptureSettingQueue.size() == 0) {
            addCaptureSetting();
            queuedHere = true;
        }
        int res = capture(false, false, false, mCaptureSettingQueue);
        if(queuedHere) clearCaptureSetting();
        return res;
    }
    @JavascriptInterface
    public int capture_js(JsArray imageStreams) {
        // Opens on demand and passes back -1 if opening fails.
        if(mDevice == null) {
            int res = openBlocked();
            if (res < 0) return res;
        }
        // Configures only when no session exists; streams registered after that are not
        // reconfigured here.
        if(mSession == null) {
            int res = configure();
            if (res < 0) return res;
        }
        // Sets the still targets and then takes the synchronous capture.
        captureStreams_js(imageStreams);
        return capture_js();
    }

    private void postStateCallback(String data) {
        // The same callback object is reused, and its data is replaced before each post.
        if (mStateJsCallback != null) {
            mStateJsCallback.data = data;
            postCallback(mStateJsCallback);
        }
    }
    JsCallback mStateJsCallback = null;

    public void startBackgroundThread() {
        // Ends a previous looper thread before replacing it.
        if (mBackgroundThread != null) {
            mBackgroundThread.quit();
        }
        CameralyzerLog.debug(TAG, "startBackgroundThread: EEE");

        mBackgroundThread = new HandlerThread("CameraBackground_" + mCameraId);
        // Highest thread priority for the callback thread.
        mBackgroundThread.setPriority(Thread.MAX_PRIORITY);
        mBackgroundThread.start();
        // Camera callbacks use this handler, and configure's executor posts onto it.
        mCameraBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        CameralyzerLog.debug(TAG, "startBackgroundThread: XXX");
    }

    /**
     * Stops the background thread and its {@link Handler}.
     */
    public void stopBackgroundThread() {
        // Safe to call twice; the second call returns at once.
        if(mBackgroundThread == null){return;}
        CameralyzerLog.debug(TAG, "stopBackgroundThread: E");

        try {
            // quitSafely lets messages already due run, and join waits at most 50 ms.
            mBackgroundThread.quitSafely();
            mBackgroundThread.join(50);
            mBackgroundThread = null;
            mCameraBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e){
            CameralyzerLog.error(TAG,  "e : "+e.getMessage());
        }
        CameralyzerLog.debug(TAG, "stopBackgroundThread: X");
    }

    @JavascriptInterface
    public int streams_js(JsArray imageStreams) {
        CameralyzerLog.debug(TAG, "streams_js: ");
        if(mDevice == null) {
            int res = openBlocked();
            if (res < 0) return res;
        }

        // The new list replaces the old one, and each stream is handed this Camera.
        mStreams.clear();
        for (Object imageStreamObj : imageStreams.getArray()) {
            CameralyzerLog.debug(TAG, "streams_js: add");
            CameraStream imageStream = (CameraStream)imageStreamObj;
            mStreams.add(imageStream);
            // Gives the stream access to this camera's characteristics.
            imageStream.setCameraCharacteristics(this);
        }
        // With a session already present, the new streams are not configured into it, so a new
        // session needs closeCamera first.
        if(mSession == null) {
                int res = configure();
                if(res < 0) return res;
        }
        return 0;
    }

    // Blocks until the session is configured or the wait times out.
    @JavascriptInterface
    public int configure() {
        // Builds one output per registered stream, takes session parameters from the current
        // preview builder and asks the device for a regular session. CameraAccessException returns
        // -(mNoId + 60600), e.g. -60600 for camera 0.
        CameralyzerLog.debug(TAG, "configureBlocked: ");
        final int[] ret = {-1};
        CountDownLatch latch = new CountDownLatch(1);
        try {

            // The caller's wait covers only up to 3 seconds. The return value is -1 unless
            // onConfigured ran.
            CameraCaptureSession.StateCallback stateCallback = new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    CameralyzerLog.info(TAG, "onConfigured:");
                    mSession = session;
                    ret[0] = 0;
                    latch.countDown();
                }
                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    CameralyzerLog.info(TAG, "onConfigureFailed: ");
                    postStateCallback("{state:'error',when:'session',reason:0,seq:0,frame:0}");
                    AppState.error(Tokens.camera, mNoId + 60000 + 500);
                    latch.countDown();
                }

                @Override
                public void onClosed(CameraCaptureSession session) {

                }
            };
            // Cleared before the request so callers see no session until onConfigured. The camera2
            // framework closes any earlier session when a new one is created.
            mSession = null;
            List<OutputConfiguration> outputs = new ArrayList<>();
            // Output order follows mStreams.
            for (CameraStream stream : mStreams) {
                CameralyzerLog.debug(TAG, "configureBlocked: add surface "+stream.surface);
                outputs.add(createOutputConfiguration(stream.surface, stream.getStreamOption()));
            }
            SessionConfiguration config = new SessionConfiguration(
                    SessionConfiguration.SESSION_REGULAR,
                    outputs,
                    command -> {
                        // Commands are dropped once the background handler is gone, so callbacks
                        // after stopBackgroundThread do not run.
                        if (mCameraBackgroundHandler != null) {
                            mCameraBackgroundHandler.post(command);
                        }
                    }, stateCallback);
            // The device must be open with builders created, since the preview builder is built
            // here.
            config.setSessionParameters(mRepeatingBuilder.build());
            CameralyzerLog.debug(TAG, "createSession: create");

            mDevice.createCaptureSession(config);
            // The await result is ignored; ret tells whether onConfigured ran.
            latch.await(3, TimeUnit.SECONDS);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            // The AppState code and the returned code share the same value, with the sign flipped
            // on return.
            AppState.error(Tokens.camera, mNoId + 60000 + 600);
            return -(mNoId + 60000 + 600);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret[0];
    }

    private OutputConfiguration createOutputConfiguration(Surface surface, int streamOption) {
        // The constructor taking a stream option is looked up by reflection.
        try {
            // The constructor takes a surface group id, a surface and two ints; NONE means no
            // group, and streamOption comes from the stream.
            Class<?> oc = OutputConfiguration.class;
            Constructor<?> con = oc.getConstructor(int.class, Surface.class, int.class, int.class);
            // Any reflection failure is caught below, and null is returned.
            return (OutputConfiguration) con.newInstance(OutputConfiguration.SURFACE_GROUP_ID_NONE, surface, 0, streamOption);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        // Reached only after a reflection failure.
        CameralyzerLog.info(TAG, "createOutputConfiguration: error");
        return null;
    }

    private boolean isSameRatio(Size r1, Size r2) {
        // Float division, so 1920x1080 gives 1.7778 and 4000x3000 gives 1.3333.
        float ratio1 = (float)r1.getWidth()/r1.getHeight();
        float ratio2 = (float)r2.getWidth()/r2.getHeight();
        // Tolerance 0.05: 3840x2160 and 1920x1080 match, 4:3 and 16:9 do not.
        if (Math.abs(ratio1 - ratio2) < 0.05f)
            return true;
        else
            return false;

    }

    private Size chooseMaxRawSize() {
        // Vendor table of four-int entries: format, width, height and a fourth value not read
        // here.
        int[] configs = mCharacteristics.get(VendorCharacteristicKeys.availablePictureStreamConfigurations);
        int maxIndex = -1;
        int maxArea = 0;
        // Strict greater-than keeps the first entry among equal areas, e.g. RAW 4000x3000 then
        // 4032x3024 gives 4032x3024.
        for (int i = 0; i < configs.length; i+=4 ) {
            int format = configs[i];
            if (ImageFormat.RAW_SENSOR == format) {
                int width = configs[i+1];
                int height = configs[i+2];
                int size = width*height;
                if (maxArea < size) {
                    maxArea = size;
                    maxIndex = i+1;
                }
            }
        }
        // Null when the table lists no RAW entry.
        if (maxIndex < 0) return null;
        // maxIndex points at the width, and the pre-increment reads the height next to it.
        return new Size(configs[maxIndex], configs[++maxIndex]);
    }

    private Size chooseFullSize() {
        // Priority: the vendor full active array when full-sensor control is advertised, else the
        // largest RAW entry, else the standard active array size.
        if (IntStream.of(mCharacteristics.get(VendorCharacteristicKeys.availableFeatures)).anyMatch(x -> x == CONTROL_AVAILABLE_FEATURE_FULL_SENSOR_CONTROL)) {
            Rect fullActiveArraySize =  mCharacteristics.get(VendorCharacteristicKeys.fullActiveArraySize);
            if (fullActiveArraySize == null) {
                CameralyzerLog.error(TAG, "value of " + VendorCharacteristicKeys.fullActiveArraySize.getName() +"is null");
                return null;
            }
            CameralyzerLog.debug(TAG, "chooseMaxRawSize: active size "+fullActiveArraySize.width()+"x"+fullActiveArraySize.height());
            return new Size(fullActiveArraySize.width(), fullActiveArraySize.height());
        }
        // Reached only without full-sensor control.
        Size maxSize = chooseMaxRawSize();
        if (maxSize == null) {
            Rect rect = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            return new Size(rect.width(), rect.height());
        }
        return maxSize;
    }
    /**
     * In full-size mode the format is ignored and the largest RAW-based size is returned.
     * Otherwise RAW uses the vendor table, and other formats take their own largest listed output.
     */
    private Size chooseMaxSize(int format) {

        // Full-size mode ignores the format: largest RAW entry first, then the vendor full array,
        // then the standard active array.
        if (mFullSizeMode) {
            Size maxSize = chooseMaxRawSize();
            // Fallback when the vendor table lists no RAW size.
            if (maxSize == null) {
                if (IntStream.of(mCharacteristics.get(VendorCharacteristicKeys.availableFeatures)).anyMatch(x -> x == CONTROL_AVAILABLE_FEATURE_FULL_SENSOR_CONTROL)) {
                    Rect fullActiveArraySize =  mCharacteristics.get(VendorCharacteristicKeys.fullActiveArraySize);
                    if (fullActiveArraySize == null) {
                        CameralyzerLog.error(TAG, "value of " + VendorCharacteristicKeys.fullActiveArraySize.getName() +"is null");
                        return null;
                    }
                    CameralyzerLog.debug(TAG, "chooseMaxRawSize: active size "+fullActiveArraySize.width()+"x"+fullActiveArraySize.height());
                    return new Size(fullActiveArraySize.width(), fullActiveArraySize.height());
                } else {
                    Rect rect = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    return new Size(rect.width(), rect.height());
                }
            }
            return maxSize;
        } else {
            Size[] sizes;
            // Outside full-size mode, RAW still comes from the vendor table rather than the public
            // list.
            if ( ImageFormat.RAW_SENSOR == format) {
                return chooseMaxRawSize();
            }
            sizes = CameraUtils.getOutputSizesWithHighRes(mCharacteristics, format);

            if (sizes == null) {
                CameralyzerLog.error(TAG, "chooseMaxSize no streams found!!" );
                return null;
            } else if (sizes.length <= 0) {
                CameralyzerLog.error(TAG, "chooseMaxSize no available streams found!!");
                return null;
            }

            // Largest area wins, and the earliest listed size wins ties.
            Size selected = sizes[0];
            for (Size candidate: sizes) {
                if (selected.getHeight()*selected.getWidth() < candidate.getWidth()*candidate.getHeight()) {
                    selected = candidate;
                }
            }
            return selected;
        }
    }

    public Size choosePublicMaxSize(int format) {
        // Uses the platform output list, including high-resolution sizes, whatever mFullSizeMode
        // is.
        Size[] sizes = CameraUtils.getOutputSizesWithHighRes(mCharacteristics, format);
        if (sizes == null) {
            CameralyzerLog.error(TAG, "choosePublicMaxSize no streams found!!" );
            return null;
        } else if (sizes.length <= 0) {
            CameralyzerLog.error(TAG, "choosePublicMaxSize no available streams found!!");
            return null;
        }

        // Same tie rule as chooseMaxSize: earliest of equal areas.
        Size selected = sizes[0];
        for (Size candidate: sizes) {
            if (selected.getHeight() * selected.getWidth() < candidate.getWidth() * candidate.getHeight()) {
                selected = candidate;
            }
        }
        return selected;
    }

    @JavascriptInterface
    public String chooseBinningSize_js() {
        return WebApi.toJsString(chooseBinningSize());
    }

    @JavascriptInterface
    public Size chooseBinningSize() {
        // A candidate binning size comes from the public list and is accepted only if the vendor
        // RAW table lists the same dimensions.
        Size binningSize = null;
        // Devices first shipped before Android S use the largest YUV size; later ones use the
        // largest JPEG size.
        if (Build.VERSION.DEVICE_INITIAL_SDK_INT < Build.VERSION_CODES.S) {
            binningSize =  infoMax2YuvSize();
        } else {
            binningSize = infoMax2JpegSize();
        }
        int[] configs = mCharacteristics.get(VendorCharacteristicKeys.availablePictureStreamConfigurations);
        boolean hit = false;

        // Scans every RAW entry for an exact width and height match, e.g. candidate 4000x3000 is
        // kept when a RAW entry is 4000x3000.
        for (int i = 0; i < configs.length; i+=4 ) {
            int format = configs[i];
            if (ImageFormat.RAW_SENSOR == format) {
                int width = configs[i+1];
                int height = configs[i+2];

                if (binningSize.getWidth() == width &&  binningSize.getHeight() == height) {
                    CameralyzerLog.info(TAG, "chooseBinningSize find");
                    hit =true;
                }
            }
        }
        // Without a match, the largest RAW size is returned.
        if (hit == false) {
            return chooseMaxRawSize();
        }
        return binningSize;
    }
    private List<Size> infoRawSizes() {
        CameralyzerLog.debug(TAG, "infoRawSizes: ");
        // Returns every RAW entry in table order, duplicates included, and an empty list when
        // there are none.
        int[] configs = mCharacteristics.get(VendorCharacteristicKeys.availablePictureStreamConfigurations);
        List<Size> rawSizes = new ArrayList<Size>();
        for (int i = 0; i < configs.length; i+=4 ) {
            int format = configs[i];
            if (ImageFormat.RAW_SENSOR == format) {
                int width = configs[i+1];
                int height = configs[i+2];
                CameralyzerLog.debug(TAG, "infoRawSizes: "+ width+" "+height);
                rawSizes.add(new Size(configs[i+1], configs[i+2]));
            }
        }
        return rawSizes;
    }
    private Size chooseOptimalSize(int format, int width, int height, Size aspectRatio) {
        CameralyzerLog.debug(TAG, "chooseOptimalSize: " + "format - " + format);
        Size[] choices;
        // DEPTH16 uses the RAW list too, so its choices are RAW sizes.
        if (format == ImageFormat.RAW_SENSOR || format == ImageFormat.DEPTH16 ) {
            List<Size> rawSizes = infoRawSizes();
            choices = new Size[rawSizes.size()];
            rawSizes.toArray(choices);
        } else {
            choices = CameraUtils.getOutputSizesWithHighRes(mCharacteristics, format);
        }
        if (choices  == null) {
            CameralyzerLog.error(TAG, "chooseOptimalSize can't find optimal size " + format);
            return null;
        }
        // Collect the supported resolutions that are at least as big as the preview Surface
        List<Size> bigEnough = new ArrayList<>();

        // Collect the supported resolutions that are smaller than the preview Surface
        List<Size> notBigEnough = new ArrayList<>();

        for (Size option : choices) {
            // Only sizes within width x height and of the same ratio are kept, so "big enough"
            // holds just an exact match. A 1920x1080 bound with a 16:9 ratio picks 1920x1080 if
            // listed; with a 1600x900 bound it picks the largest smaller one, e.g. 1280x720.
            if (option.getWidth() <= width && option.getHeight() <= height && isSameRatio(option, aspectRatio)) {
                if (option.getWidth() >= width && option.getHeight() >= height) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }

        // Pick the smallest of those big enough. If there is no one big enough, pick the
        // largest of those not big enough.
        Size optimalSize;
        // An exact match wins; otherwise the largest smaller size by area.
        if (bigEnough.size() > 0) {
            optimalSize = Collections.min(bigEnough, new SizeAreaComparator());
        } else if (notBigEnough.size() > 0) {
            optimalSize = Collections.max(notBigEnough, new SizeAreaComparator());
        } else {
            CameralyzerLog.error(TAG, "Couldn't find any suitable preview size");
            // With no size passing the filter, the first listed choice is returned even if it is
            // larger or of a different ratio.
            optimalSize = choices[0];
        }
        CameralyzerLog.info(TAG, "chooseOptimalSize: " + optimalSize.getWidth() + " " + optimalSize.getHeight());
        return optimalSize;
    }

    /**
     * @see CameraCharacteristics#CONTROL_AF_AVAILABLE_MODES
     */
    public boolean hasAf() {
        // True only when AUTO is among the AF modes; a device listing only continuous modes
        // reports false, and saf then skips focusing.
        boolean hasAf = false;
        int[] afModes = mCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);

        // Stops at the first AUTO entry.
        for (int afMode: afModes) {
            if (afMode == CameraCharacteristics.CONTROL_AF_MODE_AUTO) {
                hasAf = true;
                break;
            }
        }
        return hasAf;
    }


    /**
     * Feature code searched for in the vendor availableFeatures list by setFullSizeMode,
     * chooseFullSize, chooseMaxSize and infoSensorCropped.
     */
    static final int CONTROL_AVAILABLE_FEATURE_FULL_SENSOR_CONTROL = 15;

    /**
     * Stream type values written to the vendor streamType key; 0 requests full sensor output and 1
     * binning.
     */
    static final int SENSOR_STREAM_FULL = 0;
    static final int SENSOR_STREAM_BINNING = 1;

    public boolean infoSensorCropped() {
        // Both vendor keys must be present before the feature list is searched; otherwise a
        // warning is logged and false returned.
        if (mCharacteristics.get(VendorCharacteristicKeys.availableFeatures) != null &&
                mCharacteristics.get(VendorCharacteristicKeys.fullActiveArraySize) != null) {
            // True when full-sensor control is advertised and the full active array is reported.
            if (IntStream.of(mCharacteristics.get(VendorCharacteristicKeys.availableFeatures)).anyMatch(x -> x == CONTROL_AVAILABLE_FEATURE_FULL_SENSOR_CONTROL)) {
                Rect fullActiveArraySize =  mCharacteristics.get(VendorCharacteristicKeys.fullActiveArraySize);
                if (fullActiveArraySize == null) {
                    CameralyzerLog.error(TAG, "value of " + VendorCharacteristicKeys.fullActiveArraySize.getName() +"is null");
                    return false;
                }
                CameralyzerLog.debug(TAG, "chooseMaxRawSize: active size "+fullActiveArraySize.width()+"x"+fullActiveArraySize.height());
                return true;
            }
            return false;
        } else {
            CameralyzerLog.warn(TAG, VendorCharacteristicKeys.availableFeatures.getName()+" or " + VendorCharacteristicKeys.fullActiveArraySize.getName() + " is not available");
            return false;
        }
    }

    @JavascriptInterface
    public boolean infoSensorCropped_js() {
        // Script-facing wrapper with the same result as infoSensorCropped.
        return infoSensorCropped();
    }

}

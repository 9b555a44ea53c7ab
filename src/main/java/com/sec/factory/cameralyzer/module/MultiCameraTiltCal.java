package com.sec.factory.cameralyzer.module;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.sec.factory.cameralyzer.AppState;
import com.sec.factory.cameralyzer.CameraUtils;
import com.sec.factory.cameralyzer.CameralyzerLog;
import com.sec.factory.cameralyzer.Tokens;
import com.sec.factory.cameralyzer.WebApp;
import com.sec.factory.cameralyzer.module.subprocessor.CropCompensatorV4;
import com.sec.factory.cameralyzer.module.subprocessor.MulticalDisparityCompensator;
import com.sec.factory.cameralyzer.module.subprocessor.MulticalOisCenterCompensator;
import com.sec.factory.cameralyzer.module.subprocessor.MulticalSelfRepairProcessor;
import com.sec.factory.cameralyzer.module.subprocessor.MulticalSensorCropCompensator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class MultiCameraTiltCal extends Module {
    private static final int MODE_NONE = 0;
    private static final int MODE_CALIBRATION = 1;
    private static final int MODE_VERIFICATION = 2;

    private static final int DEPTH = 0;
    private static final int WIDE = 1;
    private static final int UW = 2;
    private static final int TELE = 3;
    private static final int SUB = 4;
    private static final int TELE2 = 5;

    private static final int E2PROM_SIZE = 2060;
    private static final int SET_CAL_INFO_START_POSITION_IN_E2PROM = 760;

    private static final String MULTICAL_FILE_PATH = "log/fImage/Multical";

    HashMap<Integer, String> mCameraIds = new HashMap<>();
    HashMap<Integer, byte[]> mCalMap;

    String mStatus = "idle";
    String mErrorCode = "";
    private int mProcessingMode; // MODE_NONE, MODE_CALIBRATION or MODE_VERIFICATION
    private int mMaxImages = 0;
    private int mImageCount = 0;

    private float[] mChartInfo = new float[0];
    private byte[] mVeriResult;
    private byte[] mCalResult;

    private byte[] mEepromData = null;
    private int mEepromVer;

    private JsCallback mCallback;
    int[] mPairs;

    private HandlerThread mThread;
    private Handler mResultHandler;
    private HandlerThread mResultThread;

    private HashMap<Integer, String> mModuleIds = new HashMap<>();
    private HashMap<Integer, String> mSavedModuleIds = new HashMap<>();
    private HashMap<Integer, Boolean> mReplacedCameras = new HashMap<>();

    private String mCmdName = null;
    private boolean mNeedOisCompensator = false;

    private static List<String> mBackupCalFileList = new ArrayList<>();

    private boolean mBGResult = false;

    private MulticalDisparityCompensator mDisparityCompensator = null;
    private float[] mDisparityParams;

    private int mCalStep = 0;
    private int mCaptureStep = 0;
    private int mCaptureStepDivider = 0;

    private int[] mPairsFromE2p = null;

    private static final int OS_VERSION_TO_UNINITIALIZE_ARC_LIBRARY = 31;

    private final int ARCCAL_BYTES_PER_PAIR = 316;

    private static final String ARC_SDK_IMAGE_LOG_TAG_MULTICAL_1 = "1";
    private static final String ARC_SDK_IMAGE_LOG_TAG_MULTICAL_2 = "2";
    private static final String ARC_SDK_IMAGE_LOG_TAG_MULTICAL_OIS = "O";
    private static final String[] LOG_TAG_1_COMMANDS = { "MULTICAL", "MULTICAL_VERI", "MULTICAL_READ", "MULTICAL_INIT_DATA", "MULTICAL_1", "MULTICAL_VERI_1", "MULTICAL_READ_1", "MULTICAL_INIT_DATA_1" };
    private static final String[] LOG_TAG_2_COMMANDS = { "MULTICAL_2","MULTICAL_VERI_2", "MULTICAL_READ_2", "MULTICAL_INIT_DATA_2"};
    private static final String[] LOG_TAG_O_COMMANDS = { "MULTICAL_OIS", "MULTICAL_520" };

    private static final String MULTICAL_EFS_INFO_POST_FIX_FACTORY = "_factory";
    private static final String MULTICAL_EFS_INFO_POST_FIX_OLD = "_old";

    private static final int MULTICAL_ERROR_POSITION_1 = 0;
    private static final int MULTICAL_ERROR_POSITION_2 = 1;

    private int mAsCenterMode = 0;
    static final private int MULTICAL_AS_CENTER_MODE_OFF = 0;
    static final private int MULTICAL_AS_CENTER_MODE_ON = 1;
    static final private int MULTICAL_AS_CENTER_MODE_SIMPLE_CAL = 2;

    public MultiCameraTiltCal(Context context, String id) {
        super(null, id);
        TAG = "CZR/MultiCameraTiltCal";

        startBackgroundThread();
    }

    @JavascriptInterface
    public void setCallback(String script) {
        mCallback = makeCallback(script);
    }

    public static native int nativeInitCalibration(int mode, int[] carTypes, float[] chartInfo, byte[] logTag);

    public static native int nativeInitVerification(int mode, int[] pairs, float[] chartInfo, byte[] calResult,
                                                    byte[] logTag);

    public static native int nativePushCalibrationImage(long addr, int camType);

    public static native int nativePushVerificaionImage(long addr, int camType);

    public static native int nativeUninitCalibration();

    public static native int nativeUninitVerification();

    public static native byte[] nativeGetCalibrationResult();

    public static native byte[] nativeGetVerificationResult();

    public static native void nativeSetGuideBoxPoints(int position, int sub, float[] guidePoints, int length);

    public static native void nativeSetMulticalMode(int mode);

    private boolean checkValidationEepromData(byte[] eepromData) {
        if (eepromData == null || eepromData.length < E2PROM_SIZE || eepromData.length < 10) {
            CameralyzerLog.e(TAG, "checkValidationEepromData no data input");
            return false;
        }

        // data is valid if any of the first 10 bytes is not 0xFF
        byte[] data = Arrays.copyOf(eepromData, 10);

        for (byte oneByte : data) {
            CameralyzerLog.d(TAG, "validation ' " + oneByte + " '");
            if (!(oneByte == (byte) 0xFF)) {
                CameralyzerLog.i(TAG, "find validate data : " + oneByte);
                return true;
            }
        }

        return false;
    }

    private void createDisparityCompensator(int[] pairs) {
        if (mNeedOisCompensator) {
            mDisparityCompensator = new MulticalOisCenterCompensator(mEepromVer);
        } else if (mAsCenterMode == MULTICAL_AS_CENTER_MODE_SIMPLE_CAL) {
            mDisparityCompensator = new MulticalSelfRepairProcessor(mEepromVer);
        } else {
            switch (mEepromVer) {
                case 1:
                case 2:
                case 3:
                    mDisparityCompensator = new MulticalSensorCropCompensator(mEepromVer);
                    break;
                case 4:
                    mDisparityCompensator = new CropCompensatorV4(mEepromVer);
                    break;
                default:
                    CameralyzerLog.e(TAG, "createDisparityCompensator unsupported eeprom version : " + mEepromVer);
                    return;
            }
        }

        mDisparityCompensator.setCalPairs(mPairs);
        mDisparityCompensator.setImagePairs(pairs);
        mDisparityCompensator.setCalMap(mCalMap);
        mDisparityCompensator.setDisparityParam(mDisparityParams);
    }

    private int getErrorPosition(String command) {
        int ret = MULTICAL_ERROR_POSITION_1;

        for (String oneCommand : LOG_TAG_2_COMMANDS) {
            if (oneCommand.equals(command)) {
                ret = MULTICAL_ERROR_POSITION_2;
                break;
            }
        }

        for (String oneCommand : LOG_TAG_O_COMMANDS) {
            if (oneCommand.equals(command)) {
                ret = MULTICAL_ERROR_POSITION_2;
                break;
            }
        }
        CameralyzerLog.i(TAG, "getErrorPosition " + command + ", " + ret);
        return ret;
    }

    private String getResultInContext() {
        if (mProcessingMode == MODE_CALIBRATION) {
            return getCalibrationResult();
        } else {
            return getVerificationResult();
        }
    }

    private void writeCalibrationPairToEfs(int[] pairs, boolean isTemp, Integer pair, byte[] data) {
        boolean isPairExisting = false;
        for (int i : pairs) {
            if (i == pair) {
                isPairExisting = true;
            }
        }

        if (!isPairExisting) {
            return;
        }

        CameralyzerLog.i(TAG, "writeToEfs: " + pair + ", veri : "
                + CameraUtils.readFloatLE(data, 722) + " "
                + CameraUtils.readFloatLE(data, 726) + " "
                + CameraUtils.readFloatLE(data, 730));

        if (WebApp.getInstance() == null) {
            CameralyzerLog.e(TAG, "writeToEfs failed to get WebApp instance, returns it without to write a result to efs");
            return;
        }

        String filename = "camera_tilt_calibration_info_" + pair / 10 + "_" + pair % 10 + (isTemp ? "_temp": "");
        boolean isWriteSuccess = WebApp.getInstance().writeCalibrationFile(filename, data);
        if (WebApp.getInstance().isFactoryBinary()) {
            byte[] readFromFile = WebApp.getInstance().readByteFromSystem("efs", filename);
            CameraUtils.saveAs(readFromFile, "/sdcard/log/camera/" + filename);
        }
        CameralyzerLog.i(TAG, "writeToEfs: saved " + isWriteSuccess);
    }

    private Mat loadImage(String filename) {
        Mat image = null;
        boolean isFileExists = new File(filename).exists();
        if (isFileExists) {
            image = Imgcodecs.imread(filename, Imgcodecs.IMREAD_GRAYSCALE);
            if (image.empty()) {
                CameralyzerLog.e(TAG, "loadImage failed to load image : " + filename);
                image = null;
            } else {
                CameralyzerLog.i(TAG, "loadImage file width : " + image.width() + ", height : " + image.height());
            }
        } else {
            CameralyzerLog.e(TAG, "loadImage no image file exists : " + filename);
        }

        return image;
    }

    private Mat loadImageFromTestDirectory(int camera) {
        String directoryPath = CameraUtils.readWebAppPreference("MulticalMockImageFolder");
        if (TextUtils.isEmpty(directoryPath)) {
            CameralyzerLog.i(TAG, "no test image directory");
            return null;
        }

        if (!new File(directoryPath).isDirectory()) {
            CameralyzerLog.i(TAG, "no test image directory exists : " + directoryPath);
            return null;
        }

        CameralyzerLog.i(TAG, "load image from directory");
        StringBuilder filename = new StringBuilder(directoryPath);
        filename.append(mCmdName);
        filename.append("_");
        if (mMaxImages >= 8 || mAsCenterMode == MULTICAL_AS_CENTER_MODE_SIMPLE_CAL) {
            CameralyzerLog.i(TAG, "make file name for CS multical");
            filename.append(mCalStep);
            filename.append("_");
            if (mAsCenterMode == MULTICAL_AS_CENTER_MODE_SIMPLE_CAL) {
                filename.append("0");
            } else {
                filename.append(mCaptureStep++/mCaptureStepDivider);
            }
            filename.append("_");
        }

        switch (camera) {
            case DEPTH:
                filename.append("RD1");
                break;
            case WIDE:
                filename.append("RW1");
                break;
            case UW:
                filename.append("RS1");
                break;
            case TELE:
                filename.append("RT1");
                break;
            case SUB:
                filename.append("RB1");
                break;
            case TELE2:
                filename.append("RT2");
                break;
            default:
                CameralyzerLog.e(TAG, "unsupported carType " + camera);
                break;
        }
        filename.append(".jpg");

        CameralyzerLog.i(TAG, "loadImageFromTestDirectory mock image file : " + filename.toString());
        return loadImage(filename.toString());
    }

    private static boolean isInStorage(String path) {
        try {
            File base = new File(CameraUtils.buildStoragePath("")).getCanonicalFile();
            File target = new File(CameraUtils.buildStoragePath(path)).getCanonicalFile();
            return target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    @JavascriptInterface
    public boolean needToOpenCamera(String validationFilePath) {
        CameralyzerLog.i(TAG, "needToOpenCamera " + validationFilePath);
        if (validationFilePath == null || !isInStorage(validationFilePath)) {
            CameralyzerLog.e(TAG, "needToOpenCamera path is outside of storage : " + validationFilePath);
            return true;
        }
        File file = new File(CameraUtils.buildStoragePath(validationFilePath));
        if (file.exists()) {
            CameralyzerLog.i(TAG, "needToOpenCamera false");
            return false;
        }
        return true;
    }

    @JavascriptInterface
    public boolean loadEeprom() {
        return loadTableFromEeprom();
    }

    private boolean loadTableFromEeprom() {
        CameralyzerLog.d(TAG, "loadTableFromEeprom: E");

        mCalMap = new HashMap<>();

        byte[] data = WebApp.getInstance().readByteFromSystem("sysfs", "rear/rear3_dualcal");
        if (data == null) {
            CameralyzerLog.e(TAG, "loadTableFromEeprom: FAIL TO READ EEPROM in rear3_dualcal");
            data = WebApp.getInstance().readByteFromSystem("sysfs", "rear/rear2_dualcal");
        }

        byte[] mockData = readMockDataForTest();
        if (mockData != null) {
            data = mockData;
        }

        if (!checkValidationEepromData(data)) {
            CameralyzerLog.e(TAG, "loadTableFromEeprom: FAIL TO READ EEPROM. (null) ");

            data = this.readMockDataForTest();
            if (data == null || data.length < E2PROM_SIZE) {
                AppState.specOut(Tokens.tokenC, 10010);
                return false;
            } else {
                CameralyzerLog.e(TAG, "loadTableFromEeprom read eeprom data from Mock file");
            }
        }

        mEepromData = Arrays.copyOf(data, E2PROM_SIZE);
        ByteBuffer wrap = ByteBuffer.wrap(mEepromData, SET_CAL_INFO_START_POSITION_IN_E2PROM, mEepromData.length - SET_CAL_INFO_START_POSITION_IN_E2PROM);
        wrap.order(ByteOrder.LITTLE_ENDIAN);
        mEepromVer = wrap.get() & 0xFF;
        CameralyzerLog.i(TAG, "loadTableFromEeprom: ##### POS1 " + wrap.position()+" "+ mEepromVer);

        int disparityParamsOffset = wrap.getShort() & 0xFFFF;
        short disparityParamsSize = wrap.getShort();
        int curPosition = wrap.position();

        int byPairNum = wrap.get() & 0xFFFF;
        int byEntryOffset = wrap.getShort() & 0xFFFF;
        short byEntrySize = wrap.getShort();

        int entryStart = 765 + disparityParamsOffset + disparityParamsSize;
        CameralyzerLog.i(TAG, "loadTableFromEeprom: XX#####1 " + mEepromVer
                + " " + disparityParamsOffset
                + " " + disparityParamsSize
                + " " + byPairNum
                + " " + byEntryOffset
                + " " + byEntrySize
                + " "+ wrap.getFloat(14));

        if (mEepromVer == 0 || disparityParamsOffset == 0 || disparityParamsSize == 0) {
            CameralyzerLog.e(TAG, "loadTableFromEeprom: Eeprom header data is not valid.");
            AppState.specOut(Tokens.tokenC, 10011);
            return false;
        }

        if (mPairsFromE2p == null) {
            mPairsFromE2p = new int[byPairNum];
            for (int i = 0; i < byPairNum; i++) {
                mPairsFromE2p[i] = wrap.get();
            }
        }

        for (int i = 0; i < byPairNum; i++) {
            CameralyzerLog.i(TAG, "loadTableFromEeprom: PAIRS - " + mPairsFromE2p[i]);
        }

        wrap.position(curPosition + disparityParamsOffset);
        int disparityParametersCount = disparityParamsSize / 4;
        mDisparityParams = new float[disparityParametersCount];
        for (int disparityParametersIndex = 0; disparityParametersIndex < disparityParametersCount; disparityParametersIndex++) {
            mDisparityParams[disparityParametersIndex] = wrap.getFloat();
            CameralyzerLog.i(TAG, "loadTableFromEeprom: DisparityParams " + disparityParametersIndex + " - " + mDisparityParams[disparityParametersIndex]);
        }

        mBackupCalFileList.clear();
        for (int i = 0; i < byPairNum; i++) {
            byte[] item = null;
            String backupCalFileName = "";

            if (mAsCenterMode == MULTICAL_AS_CENTER_MODE_SIMPLE_CAL) {
                CameralyzerLog.i(TAG, "loadTableFromEeprom load repair cal map from efs : " + mPairsFromE2p[i]);
                String originalCalFileName = "camera_tilt_calibration_info_" + mPairsFromE2p[i] / 10 + "_" + mPairsFromE2p[i] % 10;
                String originalFactoryCalFileName = originalCalFileName + MULTICAL_EFS_INFO_POST_FIX_FACTORY;
                String[] originalCalFileNameToLoad = {
                        originalCalFileName,
                        originalCalFileName + MULTICAL_EFS_INFO_POST_FIX_OLD,
                };
                for (String calFileName: originalCalFileNameToLoad) {
                    item = WebApp.getInstance().readByteFromSystem("efs", calFileName);

                    if (item != null && item.length >= SET_CAL_INFO_START_POSITION_IN_E2PROM && item.length != 4096) {
                        CameralyzerLog.i(TAG, "loadTableFromEeprom: load from " + calFileName);
                        break;
                    }
                }

                if (item == null || item.length < SET_CAL_INFO_START_POSITION_IN_E2PROM || item.length == 4096) {
                    CameralyzerLog.e(TAG, "loadTableFromEeprom: no efs file");
                    AppState.specOut(Tokens.tokenA, 10022);
                    return false;
                }

                backupCalFileName = originalCalFileName;
                mBackupCalFileList.add(backupCalFileName);
                CameralyzerLog.i(TAG, "make backup cal file");
                WebApp.getInstance().writeCalibrationFile(backupCalFileName + MULTICAL_EFS_INFO_POST_FIX_OLD, item);

                byte[] originalFactoryCalFileData = WebApp.getInstance().readByteFromSystem("efs", originalFactoryCalFileName);
                if (originalFactoryCalFileData != null && originalFactoryCalFileData.length >= SET_CAL_INFO_START_POSITION_IN_E2PROM && originalFactoryCalFileData.length != 4096) {
                    item = originalFactoryCalFileData;
                } else {
                    CameralyzerLog.i(TAG, "make backup factory cal file");
                    WebApp.getInstance().writeCalibrationFile(originalFactoryCalFileName, item);
                }
            } else {
                item = new byte[byEntrySize + byEntryOffset];
                System.arraycopy(mEepromData, 0, item, 0, ARCCAL_BYTES_PER_PAIR);
                System.arraycopy(mEepromData, entryStart + byEntrySize * i, item, byEntryOffset, byEntrySize);
            }

            byte[] moduleId;
            byte[] moduleId2;

            if (!mModuleIds.containsKey(mPairsFromE2p[i]/10)) {
                moduleId = new byte[0];
            } else {
                moduleId = mModuleIds.get(mPairsFromE2p[i]/10).getBytes();
            }

            if (!mModuleIds.containsKey(mPairsFromE2p[i]%10)) {
                moduleId2 = new byte[0];
            } else {
                moduleId2 = mModuleIds.get(mPairsFromE2p[i]%10).getBytes();
            }

            System.arraycopy(moduleId, 0, item, 590, moduleId.length);
            System.arraycopy(moduleId2, 0, item, 606, moduleId2.length);

            CameralyzerLog.d(TAG, "loadTableFromEeprom: put map " + mPairsFromE2p[i] + " " + item.length);
            mCalMap.put(mPairsFromE2p[i], item);
        }
        createDisparityCompensator(mPairsFromE2p);
        return true;
    }

    @JavascriptInterface
    public void writeNVAccessor(int nv, boolean value) {
        WebApp.getInstance().writeSystem("test_nv", String.valueOf(nv) + "," + String.valueOf(value));
        Log.d(TAG, "NVAccessor write setnv" + nv + value);
    }

    @JavascriptInterface
    public boolean initialize(int mode, String cmdName, int maxImages, String pairs, String patternString,
                              boolean isNeedBackgroundCalculation) {
        CameralyzerLog.i(TAG, "initialize: E");

        mProcessingMode = mode;
        mChartInfo = CameraUtils.parseFloatArray(patternString);
        mMaxImages = maxImages;
        mImageCount = 0;
        mStatus = "";

        mCmdName = cmdName;
        mBGResult = isNeedBackgroundCalculation;
        mNeedOisCompensator = false;

        if (mMaxImages >= 8) {
            mCalStep = mMaxImages==12?0:1;
            mCaptureStep = 0;
            mCaptureStepDivider = mMaxImages/(4);
            CameralyzerLog.i(TAG, "initialize mCalStep : " + mCalStep + ", stepDivider : " + mCaptureStepDivider);
        }

        String[] pairsInArray = pairs.split(",");

        int[] cameraPairs = new int[pairsInArray.length];
        CameralyzerLog.i(TAG, "initialize pairs : " + pairs);
        CameralyzerLog.i(TAG, "initialize backgroundResult : " + mBGResult);

        mPairs = new int[pairsInArray.length / 3];
        for (int i = 0; i < pairsInArray.length; i += 3) {
            int cam1 = Integer.parseInt(pairsInArray[i]);
            int cam2 = Integer.parseInt(pairsInArray[i + 1]);
            cameraPairs[i] = cam1;
            cameraPairs[i + 1] = cam2;
            cameraPairs[i + 2] = Integer.parseInt(pairsInArray[i + 2]);
            mPairs[i / 3] = cam1 * 10 + cam2;
        }

        String multicalLogTag = getImageLogTag(mCmdName);
        File file = new File(CameraUtils.buildStoragePath(MULTICAL_FILE_PATH));
        if (!file.isDirectory()) {
            file.mkdirs();
        }

        if (mProcessingMode == MODE_CALIBRATION) {
            CameralyzerLog.i(TAG, "initialize: MODE_CALIBRATION");
            if (!loadTableFromEeprom()) {
                AppState.error(Tokens.tokenC, 10001);
                return false;
            }

            if (mAsCenterMode != MULTICAL_AS_CENTER_MODE_OFF) {
                CameralyzerLog.i(TAG, "initialize: setMulticalMode : " + mAsCenterMode);
                if (mDisparityCompensator != null) {
                    mDisparityCompensator.setAsCenterMode(true);
                }
                nativeSetMulticalMode(mAsCenterMode);
            }

            nativeInitCalibration(mMaxImages, cameraPairs, mChartInfo, multicalLogTag.getBytes());
        } else {
            CameralyzerLog.i(TAG, "initialize: MODE_VERIFICATION");
            if (!eraseEfsVerification(mPairs)) {
                AppState.error(Tokens.tokenA, 10002);
                return false;
            }

            nativeInitVerification(mMaxImages, cameraPairs, mChartInfo, mCalResult, multicalLogTag.getBytes());
        }

        CameralyzerLog.i(TAG, "initialize: X");
        return true;
    }

    @JavascriptInterface
    public void setGuideBoxPoints(int element, int viewport, String pointsInJson, int length) {
        nativeSetGuideBoxPoints(element, viewport, CameraUtils.parseFloatArray(pointsInJson), length);
    }

    @JavascriptInterface
    public void setIdInfo(int camType, String cameraId, String moduleId) {
        mModuleIds.put(camType, moduleId);
        mCameraIds.put(camType, cameraId);
    }

    @JavascriptInterface
    public void setCameraId(int camType, String cameraId) {
        mCameraIds.put(camType, cameraId);
    }

    @JavascriptInterface
    public String getCalMap(int camPair) {
        byte[] data = mCalMap.get(camPair);
        if (data == null || data.length==0) {
            CameralyzerLog.i(TAG, "getCalMap: There is no data for pair id " + camPair);
            return "";
        } else {
            return Base64.getEncoder().encodeToString(data);
        }
    }

    @JavascriptInterface
    public void setCalMap(int camPair, String dataB64) {
        byte[] data = Base64.getDecoder().decode(dataB64);
        mCalMap.put(camPair, data);
    }

    @JavascriptInterface
    public int getMode() {
        return mProcessingMode;
    }

    @JavascriptInterface
    public int getEepromVer() {
        return mEepromVer;
    }

    @JavascriptInterface
    public int getCalErrorValue() {
        int value = 0;
        if ("NG".equals(mStatus)) {
            value |= mCalResult[0] & 0xFF;
            value |= (mCalResult[1] & 0xFF) << 8;
            value |= (mCalResult[2] & 0xFF) << 16;
            value |= (mCalResult[3] & 0xFF) << 24;
        }
        return value;
    }

    String getImageLogTag(String cmdName) {
        CameralyzerLog.i(TAG, "getImageLogTag testCommand : " + cmdName);
        if (TextUtils.isEmpty(cmdName)) {
            CameralyzerLog.e(TAG, "getImageLogTag null testCommand input");
            return null;
        }

        for (String oneCommand : LOG_TAG_1_COMMANDS) {
            if (cmdName.equals(oneCommand)) {
                CameralyzerLog.i(TAG, "getImageLogTag set log tag 1 : " + cmdName);
                return ARC_SDK_IMAGE_LOG_TAG_MULTICAL_1;
            }
        }

        for (String oneCommand : LOG_TAG_2_COMMANDS) {
            if (cmdName.equals(oneCommand)) {
                CameralyzerLog.i(TAG, "getImageLogTag set log tag 2 : " + cmdName);
                return ARC_SDK_IMAGE_LOG_TAG_MULTICAL_2;
            }
        }

        for (String oneCommand : LOG_TAG_O_COMMANDS) {
            if (cmdName.equals(oneCommand)) {
                CameralyzerLog.i(TAG, "getImageLogTag set log tag O : " + cmdName);
                return ARC_SDK_IMAGE_LOG_TAG_MULTICAL_OIS;
            }
        }

        CameralyzerLog.e(TAG, "getImageLogTag unsupported command input : " + cmdName);

        return ARC_SDK_IMAGE_LOG_TAG_MULTICAL_1;
    }

    @JavascriptInterface
    public boolean pushImage(ImageFrame image, int camera) {
        if (mProcessingMode == MODE_NONE) {
            AppState.error(Tokens.tokenA, 10003);
            return false;
        }

        CameralyzerLog.i(TAG, "pushImage: " + camera);

        if (image.getImage() == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
            AppState.error(Tokens.tokenA, 10004);
            return false;
        }

        Mat mat = loadImageFromTestDirectory(camera);
        if (mat == null) {
            if (camera == DEPTH) {
                mat = image.getMat();
            } else {
                mat = image.getMatGray();
            }
        }

        // portrait images are rotated to landscape
        if (image.getFormatInt() == ImageFormat.JPEG) {
            if (mat.height() > mat.width()) {
                Core.rotate(mat, mat, Core.ROTATE_90_COUNTERCLOCKWISE);
            }
        }

        CameralyzerLog.i(TAG, "pushImage: " + image.getWidth() + "x" + image.getHeight());
        mImageCount++;

        if (mProcessingMode == MODE_CALIBRATION) {
            CameralyzerLog.d(TAG, "pushImage: push Calibration Image " + mImageCount + " / " + mMaxImages);
            nativePushCalibrationImage(mat.getNativeObjAddr(), camera);
        } else if (mProcessingMode == MODE_VERIFICATION) {
            CameralyzerLog.d(TAG, "pushImage: push Verification Image " + mImageCount + " / " + mMaxImages);
            nativePushVerificaionImage(mat.getNativeObjAddr(), camera);
        }

        return true;
    }

    @JavascriptInterface
    public boolean pushImageFile(String filename, int camera) {
        CameralyzerLog.i(TAG, "pushImageFile " + filename);
        if (filename == null || !isInStorage(filename)) {
            CameralyzerLog.e(TAG, "pushImageFile path is outside of storage : " + filename);
            return false;
        }
        String calImage = CameraUtils.buildStoragePath(filename);
        Mat image = loadImage(calImage);
        if (image != null && !image.empty()) {
            return pushImage(image, ImageFormat.JPEG, camera);
        }

        return false;
    }

    public boolean pushImage(Mat mat, int format, int camera) {
        if (mProcessingMode == MODE_NONE) {
            AppState.error(Tokens.tokenA, 10003);
            return false;
        }

        int width = mat != null ? mat.width() : 0;
        int height = mat != null ? mat.height() : 0;

        CameralyzerLog.i(TAG, "pushImage: " + camera);

        if (mat == null || width <= 0 || height <= 0) {
            AppState.error(Tokens.tokenA, 10004);
            return false;
        }

        Mat matImage = loadImageFromTestDirectory(camera);
        if (matImage != null) {
            mat = matImage;
        }

        // portrait images are rotated to landscape
        if (format == ImageFormat.JPEG) {
            if (mat.height() > mat.width()) {
                Core.rotate(mat, mat, Core.ROTATE_90_COUNTERCLOCKWISE);
            }
        }

        CameralyzerLog.i(TAG, "pushImage: " + width + "x" + height);
        mImageCount++;

        if (mProcessingMode == MODE_CALIBRATION) {
            CameralyzerLog.d(TAG, "pushImage: push Calibration Image " + mImageCount + " / " + mMaxImages);
            nativePushCalibrationImage(mat.getNativeObjAddr(), camera);
        } else if (mProcessingMode == MODE_VERIFICATION) {
            CameralyzerLog.d(TAG, "pushImage: push Verification Image " + mImageCount + " / " + mMaxImages);
            nativePushVerificaionImage(mat.getNativeObjAddr(), camera);
        }

        return true;
    }

    public String getResultFromThread() {
        startBackgroundResultThread();
        mResultHandler.post(() -> {
            try {
                if (mProcessingMode == MODE_CALIBRATION) {
                    getCalibrationResult();
                } else {
                    getVerificationResult();
                }
                uninitialize();
            } catch (Exception e) {
                CameralyzerLog.e(TAG, "getResultFromThread exception " + e.getMessage());
                e.printStackTrace();
                AppState.setMulticalError(getErrorPosition(mCmdName), "none");
                uninitialize();
                throw new RuntimeException();
            }
        });
        return null;
    }

    @JavascriptInterface
    public String getResult() {
        CameraUtils.acquireDvfs(10000);
        if (!mBGResult) {
            return getResultInContext();
        } else {
            return getResultFromThread();
        }
    }

    @JavascriptInterface
    public String getVerificationResult() {
        if (mBGResult) {
            AppState.setMulticalState(getErrorPosition(mCmdName), "144");
        }
        mVeriResult = nativeGetVerificationResult();
        CameralyzerLog.d(TAG, "getVerificationResult: push Verification DONE");

        if (mBGResult) {
            if (mVeriResult.length == 4) {
                CameralyzerLog.d(TAG, "getVerificationResult : " + CameraUtils.readIntLE(mVeriResult));
                AppState.setMulticalError(getErrorPosition(mCmdName), Integer.toString(CameraUtils.readIntLE(mVeriResult)));
            } else {
                processResultInternally(mVeriResult);
            }
            return null;
        } else {
            return Base64.getEncoder().encodeToString(mVeriResult);
        }
    }

    @JavascriptInterface
    public String getCalibrationResult() {
        if (mBGResult) {
            AppState.setMulticalState(getErrorPosition(mCmdName), "144");
        }
        mCalResult = nativeGetCalibrationResult();
        CameralyzerLog.i(TAG, "getCalibrationResult : mCalResult.length " + mCalResult.length);

        if (mBGResult) {
            if (mCalResult.length == 4) {
                CameralyzerLog.d(TAG, "getCalibrationResult : set error " + CameraUtils.readIntLE(mCalResult));
                AppState.setMulticalError(getErrorPosition(mCmdName), Integer.toString(CameraUtils.readIntLE(mCalResult)));
            } else {
                processResultInternally(mCalResult);
            }
            return null;
        } else {
            return Base64.getEncoder().encodeToString(mCalResult);
        }
    }

    @JavascriptInterface
    public boolean updateAllResult() {
        if (mAsCenterMode == MULTICAL_AS_CENTER_MODE_SIMPLE_CAL && mProcessingMode == MODE_CALIBRATION) {
            if (!(mDisparityCompensator instanceof MulticalSelfRepairProcessor)) {
                CameralyzerLog.e(TAG, "Processor is not initiated");
                return false;
            }

            for (int i = 0; i < mPairsFromE2p.length; i++) {
                CameralyzerLog.i(TAG, "load temp cal file " + mPairsFromE2p[i]);
                String readCalFileName = "camera_tilt_calibration_info_" + mPairsFromE2p[i] / 10 + "_" + mPairsFromE2p[i] % 10 + "_temp";
                byte[] item = WebApp.getInstance().readByteFromSystem("efs", readCalFileName);
                if (item != null && item.length > 0) {
                    CameralyzerLog.i(TAG, "updateAllResult: put map " + mPairsFromE2p[i] + " " + item.length);
                    mCalMap.put(mPairsFromE2p[i], item);
                }
            }

            if (((MulticalSelfRepairProcessor) mDisparityCompensator).updateAllResult()) {
                writeToEfs(mPairsFromE2p);
            } else {
                return false;
            }

            return true;
        } else {
            CameralyzerLog.e(TAG, "Unsupported mode");
            return false;
        }
    }

    @JavascriptInterface
    public boolean updateOisCompensation(String oisValue) {
        boolean result = false;

        if (!TextUtils.isEmpty(oisValue)) {
            mNeedOisCompensator = true;
        }

        result = loadTableFromEeprom();
        if (!result) {
            CameralyzerLog.e(TAG, "updateOisCompensation failed to load eeprom data ");
            mNeedOisCompensator = false;
            return result;
        }

        mNeedOisCompensator = false;

        if (mDisparityCompensator == null) {
            CameralyzerLog.e(TAG, "updateOisCompensation mDisparityCompensator is not initiated ");
            return false;
        }

        result = ((MulticalOisCenterCompensator) mDisparityCompensator).updateOisCompensation(oisValue);

        return result;
    }

    @JavascriptInterface
    public String getErrorCode() {
        return mErrorCode;
    }

    @JavascriptInterface
    public String getStatus() {
        return mStatus;
    }

    @JavascriptInterface
    public String getSimpleCalNeedPair(String s1Pair, String s1, String s2) {
        List<String> needPairs = ((MulticalSelfRepairProcessor) mDisparityCompensator).getSimpleCalNeedPair(mEepromData, s1Pair, s1, s2);

        CameralyzerLog.i(TAG, "getSimpleCalNeedPair " + TextUtils.join("_", needPairs));

        return TextUtils.join("_", needPairs);
    }

    @JavascriptInterface
    public boolean eraseEfsVerification(int[] camPairs) {
        CameralyzerLog.d(TAG, "eraseEfsVerification: ");

        mCalResult = new byte[camPairs.length * ARCCAL_BYTES_PER_PAIR];

        for (int i = 0; i < camPairs.length; i++) {
            String filename = "camera_tilt_calibration_info_" + camPairs[i] / 10 + "_" + camPairs[i] % 10;

            byte[] data = WebApp.getInstance().readByteFromSystem("efs", filename);
            if (data == null || data.length < SET_CAL_INFO_START_POSITION_IN_E2PROM || data.length == 4096) {
                CameralyzerLog.e(TAG, "eraseEfsVerification: FAILED TO READ EFS DATA");
                AppState.error(Tokens.tokenA, 10007);
                mErrorCode = "no cal file";
                return false;
            }

            if (mCalMap == null) {
                mCalMap = new HashMap<>();
            }
            mCalMap.put(camPairs[i], data);

            for (int j = 0; j < 12; j++) {
                data[j + 722] = 0;
            }

            for (int j = 0; j < ARCCAL_BYTES_PER_PAIR; j++) {
                mCalResult[i * ARCCAL_BYTES_PER_PAIR + j] = data[j];
            }

            if (!WebApp.getInstance().writeCalibrationFile(filename, data)) {
                CameralyzerLog.e(TAG, "eraseEfsVerification: fail to write");
                AppState.error(Tokens.tokenA, 10008);
                return false;
            }
        }

        return true;
    }

    @JavascriptInterface
    public void updateResult(String calResultB64, String veriResultB64) {
        byte[] calData = Base64.getDecoder().decode(calResultB64);
        byte[] veriData = Base64.getDecoder().decode(veriResultB64);

        updateCalibrationResult(calData);

        updateVerificationResult(veriData);

        writeToEfs(mPairs);
    }

    @JavascriptInterface
    public void updateResult(String resultB64) {
        byte[] data = Base64.getDecoder().decode(resultB64);
        if (mProcessingMode == MODE_CALIBRATION) {
            updateCalibrationResult(data);
        } else {
            updateVerificationResult(data);
        }

        if (mAsCenterMode != MULTICAL_AS_CENTER_MODE_SIMPLE_CAL) {
            writeToEfs(mPairs);
        } else {
            writeToEfs(mPairs, true);
        }
    }

    public void updateCalibrationResult(byte[] result) {
        if (result == null || result.length == 0) {
            CameralyzerLog.e(TAG, "updateCalibrationResult invalid result input");
            return;
        }

        if (mDisparityCompensator == null) {
            CameralyzerLog.e(TAG, "updateCalibrationResult is not initiated");
            return;
        }

        CameralyzerLog.i(TAG, "updateCalibrationResult result.length " + result.length);

        if (mAsCenterMode == MULTICAL_AS_CENTER_MODE_SIMPLE_CAL) {
            ((MulticalSelfRepairProcessor) mDisparityCompensator).updateCalibrationResult(mChartInfo[4]);
        } else {
            ((MulticalSensorCropCompensator) mDisparityCompensator).processUpdateCalResult(result, mEepromData, mChartInfo[4]);
        }
    }

    public void updateVerificationResult(byte[] result) {
        CameralyzerLog.i(TAG, "updateVerificationResult: E " + result.length);
        int count = result.length / mPairs.length;
        for (int i = 0; i < mPairs.length; i++) {
            CameralyzerLog.i(TAG, "updateVerificationResult: get map " + mPairs[i] + " " + result.length);
            byte[] data = mCalMap.get(mPairs[i]);
            for (int j = 0; j < 12; j++) {
                data[j + 722] = result[count * i + j];
            }
            CameralyzerLog.i(TAG, "updateVerificationResult: data "
                    + CameraUtils.readFloatLE(result, count * i) + " "
                    + CameraUtils.readFloatLE(result, count * i + 4) + " "
                    + CameraUtils.readFloatLE(result, count * i + 8));
            mCalMap.put(mPairs[i], data);
        }
    }

    @JavascriptInterface
    public void writeToEfs(int[] pairs) {
        writeToEfs(pairs, false);
    }

    public void writeToEfs(int[] pairs, boolean isTemp) {
        CameralyzerLog.i(TAG, "writeToEfs: " + isTemp);

        mCalMap.forEach(
                (pair, data) -> writeCalibrationPairToEfs(pairs, isTemp, pair, data));
    }

    @JavascriptInterface
    public void saveReplacedCameraInfo() {
        StringBuilder cameraRepairInfo = new StringBuilder();
        boolean isReplaced = false;
        for (Integer pair : mSavedModuleIds.keySet()) {
            String moduleCalId = mModuleIds.get(pair);
            String moduleId = mSavedModuleIds.get(pair);
            int index = moduleId.indexOf('\u0000');
            if (!moduleCalId.equals(index < 0 ? moduleId : moduleId.substring(0, index))) {
                isReplaced = true;
            }

            cameraRepairInfo.append(pair + ",");
            cameraRepairInfo.append(moduleId + ",");
            cameraRepairInfo.append(moduleCalId + ",");
            cameraRepairInfo.append((mReplacedCameras.get(pair) ? 1 : 0) + ",");
        }

        if (isReplaced) {
            CameralyzerLog.i(TAG, "Save repair info because some cameras replaced");
            String result = cameraRepairInfo.toString();
            if (result.endsWith(",")) {
                result = result.substring(0, result.length() - 1);
            }
            WebApp.getInstance().writeSystem("camera_tilt_calibration_info_repair", result);
        } else {
            CameralyzerLog.i(TAG, "Unnecessary to save repair info");
        }
    }

    @JavascriptInterface
    public void setModuleId(int camType, String moduleId) {
        mModuleIds.put(camType, moduleId);
    }

    @JavascriptInterface
    public void setSavedCameraModuleId(int pair, String moduleId, boolean isReplaced) {
        mSavedModuleIds.put(pair, moduleId);
        mReplacedCameras.put(pair, isReplaced);
    }

    @JavascriptInterface
    public String convertRvToRaValue(byte[] imageBuffer) {
        return MulticalDisparityCompensator.convertRvToRaValue(imageBuffer);
    }

    @JavascriptInterface
    public static void restoreCalFile(String calFileName, boolean restoreFromOriginal) {
        if (WebApp.getInstance() == null) {
            CameralyzerLog.e("CZR/MultiCameraTiltCal", "app closed already");
            return;
        }

        if (TextUtils.isEmpty(calFileName)) {
            CameralyzerLog.e("CZR/MultiCameraTiltCal", "No backup cal file");
            return;
        }

        byte[] calFile = WebApp.getInstance().readByteFromSystem("efs", calFileName);
        if (restoreFromOriginal || calFile == null || calFile.length == 0) {
            CameralyzerLog.e("CZR/MultiCameraTiltCal", "Restore old cal file " + restoreFromOriginal);
            byte[] oldCalFile = WebApp.getInstance().readByteFromSystem("efs", calFileName + MULTICAL_EFS_INFO_POST_FIX_OLD);
            if (oldCalFile == null || oldCalFile.length == 0) {
                CameralyzerLog.e("CZR/MultiCameraTiltCal", "Restore cal file failed!!!");
                return;
            }
            WebApp.getInstance().writeCalibrationFile(calFileName, oldCalFile);
        }
    }

    public static void restoreCalFile() {
        if (WebApp.getInstance() == null) {
            CameralyzerLog.e("CZR/MultiCameraTiltCal", "app closed already");
            return;
        }

        if (mBackupCalFileList.isEmpty()) {
            CameralyzerLog.e("CZR/MultiCameraTiltCal", "cannot restore cal file");
            return;
        }

        boolean isEraseFile = false;
        for (String calfile : mBackupCalFileList) {
            if (TextUtils.isEmpty(calfile)) {
                CameralyzerLog.e("CZR/MultiCameraTiltCal", "No backup cal file");
                continue;
            }

            byte[] calFile = WebApp.getInstance().readByteFromSystem("efs", calfile);
            if (calFile == null || calFile.length == 0) {
                isEraseFile = true;
                break;
            }
        }

        for (String calfile : mBackupCalFileList) {
            restoreCalFile(calfile, isEraseFile);
        }
    }

    @JavascriptInterface
    public void setAsCenterMode(int mode) {
        mAsCenterMode = mode;
        CameralyzerLog.i(TAG, "setAsCenterMode " + mode);
    }

    private void updateCalResultToEfs(byte[] result) {
        CameralyzerLog.i(TAG, "updateCalResultToEfs - E : " + result.length);

        SystemFile systemFile = new SystemFile(mContext, null);
        int index = 0;

        for (int i = 0; i < mPairs.length; i++) {
            String filename = "camera_tilt_calibration_info_" + mPairs[i] / 10 + "_" + mPairs[i] % 10;
            String filePath = "efs/" + filename;
            byte[] buffer = systemFile.readByte(filePath);

            if (buffer == null) {
                CameralyzerLog.e(TAG, "updateCalResultToEfs fail to read byte " + filePath);
                return;
            }

            CameralyzerLog.i("updateCalResultToEfs: buffer length " + buffer.length + ", data length : " + result.length);

            if (buffer.length < ARCCAL_BYTES_PER_PAIR) {
                CameralyzerLog.e(TAG, "updateCalResultToEfs read data's size is smaller than ois cal result data : " + buffer.length);
                return;
            }

            for (int j = 0; j < ARCCAL_BYTES_PER_PAIR; j++) {
                buffer[j] = result[index * ARCCAL_BYTES_PER_PAIR + j];
            }
            index++;

            boolean isWriteSuccess = WebApp.getInstance().writeCalibrationFile(filename, buffer);
            CameralyzerLog.i(TAG, "filename = " + filename + " isWriteSuccess = " + isWriteSuccess);
            if (WebApp.getInstance().isFactoryBinary()) {
                byte[] readFromFile = WebApp.getInstance().readByteFromSystem("efs", filename);
                CameraUtils.saveAs(readFromFile, "/sdcard/log/camera/" + filename);
            }
        }

        CameralyzerLog.i(TAG, "updateCalResultToEfs - X : " + result.length);
    }

    private void processResultInternally(byte[] result) {
        if (!mBGResult) {
            CameralyzerLog.e(TAG, "processResultInternally mBGResult is false");
            return;
        }

        CameralyzerLog.i(TAG, "processResultInternally result : " + result.length);
        int errorPosition = getErrorPosition(mCmdName);

        if (mProcessingMode == MODE_CALIBRATION) {
            if (LOG_TAG_O_COMMANDS[0].equals(mCmdName)) {
                AppState.setMulticalState(errorPosition, "344");
                updateCalResultToEfs(result);
                AppState.setMulticalError(errorPosition, "none");
            } else {
                AppState.setMulticalState(errorPosition, "244");
                updateResult(Base64.getEncoder().encodeToString(result));
                AppState.setMulticalError(errorPosition, "none");
            }
        } else {
            AppState.setMulticalState(errorPosition, "244");
            updateResult(Base64.getEncoder().encodeToString(result));
            AppState.setMulticalError(errorPosition, "none");
        }
    }

    private byte[] readMockDataForTest() {
        String mockCalPath = CameraUtils.readWebAppPreference("CameralyzerMockEEPROM");

        if (TextUtils.isEmpty(mockCalPath)) {
            return null;
        }

        CameralyzerLog.i(TAG, "readMockDataForTest : " + mockCalPath);

        File mockCalFile = new File(mockCalPath);
        byte[] buf = null;

        if (!mockCalFile.exists()) {
            CameralyzerLog.e(TAG, mockCalPath + " is not exist!!");
            return buf;
        }

        FileInputStream fin = null;
        try {
            buf = new byte[(int) mockCalFile.length()];
            fin = new FileInputStream(mockCalFile);
            fin.read(buf);
            fin.close();
        } catch (Exception e) {
            CameralyzerLog.i(TAG, e.getMessage());
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    CameralyzerLog.i(TAG, e.getMessage());
                }
            }
        }

        if (buf != null) {
            CameralyzerLog.i(TAG, "readMockDataForTest read : " + buf.length);
        }

        return buf;
    }

    public void startBackgroundThread() {
        mThread = new HandlerThread("CalThread");
        mThread.setPriority(Thread.MAX_PRIORITY);
        mThread.start();
    }

    public void startBackgroundResultThread() {
        CameralyzerLog.i(TAG, "startBackgroundResultThread");
        if (mResultThread == null) {
            mResultThread = new HandlerThread("CalResultThread");
            mResultThread.setPriority(Thread.MAX_PRIORITY);
            mResultThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    CameralyzerLog.e(TAG, "catch exception from processing a background result");
                    stopResultBackgroundThread();
                }
            });
            mResultThread.start();
            if (mResultHandler != null) {
                mResultHandler = null;
            }
            mResultHandler = new Handler(mResultThread.getLooper());
        }
    }

    public void stopBackgroundThread() {
        if (mThread == null) {
            return;
        }

        mThread.quitSafely();

        try {
            mThread.join();
            mThread = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void stopResultBackgroundThread() {
        CameralyzerLog.i(TAG, "stopResultBackgroundThread");
        if (mResultThread == null) {
            return;
        }

        mResultThread.quitSafely();

        try {
            // the result thread's own exception handler stops it too, and a thread can't join itself
            if (mResultThread != Thread.currentThread()) {
                mResultThread.join();
            }
            mResultThread = null;
            mResultHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void start() {
        CameralyzerLog.i(TAG, "start: ");
        startBackgroundThread();
    }

    @JavascriptInterface
    public void stop() {
        CameralyzerLog.i(TAG, "stop: " + "current mode " + mProcessingMode);

        if (Build.VERSION.DEVICE_INITIAL_SDK_INT >= OS_VERSION_TO_UNINITIALIZE_ARC_LIBRARY) {
            uninitialize();
        }

        mProcessingMode = MODE_NONE;

        stopBackgroundThread();
        stopResultBackgroundThread();
    }

    @Override
    @JavascriptInterface
    public void release() {
        stop();
    }

    @JavascriptInterface
    public void uninitialize() {
        if (mProcessingMode == MODE_CALIBRATION) {
            nativeUninitCalibration();
        } else {
            nativeUninitVerification();
        }
    }

    public int[] reorderCameraCalType(int cam1, int cam2) {
        int[] CAL_ORDER = new int[] { DEPTH, UW, SUB, WIDE, TELE, DEPTH };
        int order1 = CAL_ORDER[cam1];
        int order2 = CAL_ORDER[cam2];

        if (order1 < order2) {
            return new int[] { cam1, cam2 };
        } else {
            return new int[] { cam2, cam1 };
        }
    }

    @JavascriptInterface
    public void resetEfs(String camPairs) {
        String[] pairsInArray = camPairs.split(",");

        int[] pairs = new int[pairsInArray.length / 3];
        for (int i = 0; i < pairsInArray.length; i += 3) {
            int cam1 = Integer.parseInt(pairsInArray[i]);
            int cam2 = Integer.parseInt(pairsInArray[i + 1]);

            int[] ordered = reorderCameraCalType(cam1, cam2);
            pairs[i / 3] = ordered[0] * 10 + ordered[1];
        }

        loadEeprom();
        writeToEfs(pairs);
    }
}

/*
 * Handles UDC calibration commands and the 1921-byte cal map they produce. Subclasses parse
 * command parameters into the shared protected fields. Frames and the captured G value and
 * exposure go to UdcCalLibraryManager, and processUdcCalibration runs the calibration and loads
 * the result into mCalData. Equipment IDs are written into or checked against the start of the
 * map, and AWB and LSC checksums are written behind it. Each failure logs, records an error code
 * through AppState.error, and returns false or null.
 */
package com.sec.factory.cameralyzer.module.subprocessor;

import android.content.Context;
import android.text.TextUtils;

import com.sec.factory.cameralyzer.AppState;
import com.sec.factory.cameralyzer.CameraId;
import com.sec.factory.cameralyzer.CameraUtils;
import com.sec.factory.cameralyzer.CameralyzerLog;
import com.sec.factory.cameralyzer.Tokens;
import com.sec.factory.cameralyzer.WebApp;
import com.sec.factory.cameralyzer.calibration.UdcCalLibraryManager;
import com.sec.factory.cameralyzer.module.SystemFile;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

public abstract class UdcSubProcessorBase {
    private static final String TAG = "CZR/UdcSubProcessorBase";

    public static final float CAL_MAP_VERSION = 1.3f;
    public static final int CAL_MAP_VERSION_INDEX = 77;

    /**
     * Byte offsets into the cal map. The IDs sit at the start: module id at 0, octa cell id at 16
     * and light source id at 0x28. The AWB area from 0x2c holds the RG and BG offsets, four 16-bit
     * channel values and further fields.
     */
    private static final int MODULE_ID_POSITION = 0;
    private static final int OCTA_CELL_ID_POSITION = 16;
    private static final int LIGHT_ID_POSITION = 0x28;
    private static final int CAL_MAP_POSITION = 0x2c;
    private static final int OFFSET_RG_POSITION = 0x2c;
    private static final int OFFSET_BG_POSITION = 0x30;
    private static final int AWB_R_VALUE_POSITION = 0x34;
    private static final int AWB_GR_VALUE_POSITION = 0x36;
    private static final int AWB_GB_VALUE_POSITION = 0x38;
    private static final int AWB_B_VALUE_POSITION = 0x3a;
    private static final int IQ_CALMAP_ADDRESS_POSITION = 0x3c;
    private static final int GVALUE_POSITION = 0x40;
    private static final int EXPOSURE_TIME_POSITION = 0x44;

    /**
     * Temperatures accepted by checkAllowedTemperatureValue; it holds only 5100.
     */
    protected final int[] mColorTemperatureTable = {5100};

    /**
     * Module and octa cell id lengths are how many bytes checkEquipmentIDs compares. The light
     * source id is 8 hex characters as a parameter and 4 bytes in the map.
     */
    protected static final int CAL_MAP_MODULE_ID_LENGTH = 15;
    protected static final int CAL_MAP_OCTACELL_ID_LENGTH = 22;
    protected static final int UDC_LIGHT_SOURCE_ID_PARAMETER_LENGTH = 8;
    protected static final int UDC_LIGHT_SOURCE_ID_LENGTH = 4;

    protected static final String UDC_CAL_DIRECTORY_PATH = "efs";

    private static final String UDC_OCTA_ID_FILE_NAME = "octa_cell_id";
    private static final String UDC_MODULE_ID_FILE_NAME = "_moduleid";
    private static final String UDC_DEFAULT_LIGHT_SOURCE_ID = "00000000";

    /**
     * Write positions used by writeEquipmentIDsToData; the module id and octa cell id positions
     * equal the read offsets above.
     */
    protected static final int UDC_EFS_POSITION_MODULE_ID = 0;
    protected static final int UDC_EFS_POSITION_OCTACELL_ID = 16;
    protected static final int UDC_EFS_POSITION_LIGHT_ID = 24;

    /**
     * Exact length every cal map must have: checkCalMapBuffer rejects any other size, and the LSC
     * checksum fills its last 4 bytes.
     */
    protected static final int CAL_RESULT_BUFFER_SIZE = 1921;
    private static final int UDC_SUPPORTED_TEMPERATURE = 5100;

    protected Context mContext = null;

    protected String mCommandName = null;
    protected String mCameraType = null;

    /**
     * Stays -1 until parseParameters reads a non-empty value, and is passed unchanged to
     * calibrate.
     */
    protected float mLightOffsetRG = -1f;
    protected float mLightOffsetBG = -1f;

    protected double mExposureTime = 1;
    protected int mLightKelvin = -1;

    /**
     * Hex string set by a subclass parser; it is written into the map only when exactly 8
     * characters long.
     */
    protected String mLightSourceId = null;
    /**
     * Current cal map. processUdcCalibration replaces it on success, writeEquipmentIDsToData
     * patches its ID area through processForEquipmentIDs, and updateCheckSumToCalMap overwrites
     * everything from 0x2c onward.
     */
    protected byte[] mCalData = null;

    protected UdcCalLibraryManager mLibraryManager = null;

    protected String mReturnData = null;

    /**
     * Set by updateTargetAEInfo and passed to calibrate, so that call must come before
     * processUdcCalibration or 0 is used.
     */
    protected float mCapturedGValue = 0;
    protected double mCapturedExposureTime = 0;

    /**
     * Camera type per camera id, filled by setIdInfo.
     */
    HashMap<Integer, String> mCameraIds = new HashMap<>();

    /**
     * Positions in the parameter array read by parseParameters, which needs at least
     * UDC_PARAMETER_BASE_COUNT entries.
     */
    private int UDC_PARAMETER_CAMERA_TYPE = 0;
    private int UDC_PARAMETER_LIGHTOFFSET_RG = 1;
    private int UDC_PARAMETER_LIGHTOFFSET_BG = 2;
    private int UDC_PARAMETER_BASE_COUNT = 3;
    /**
     * Module id per camera id; writeEquipmentIDsToData reads only the entry for camera id 0.
     */
    private HashMap<Integer, String> mModuleIds = new HashMap<>();

    /**
     * The library manager is created here, so the null checks in processUdcCalibration and
     * pushCommandImage only fail if a subclass clears it.
     */
    public UdcSubProcessorBase(Context context) {
        mContext = context;
        mLibraryManager = new UdcCalLibraryManager();
    }

    /**
     * Default allows every command; UdcSubProcessorUdcCal overrides this to refuse Master Spl.
     */
    public boolean checkAllowProcessing(boolean isMasterSpl) {
        CameralyzerLog.i(TAG, "checkAllowProcessing(" + isMasterSpl + "), always true as default");
        return true;
    }

    @SuppressWarnings("SameParameterValue")
    boolean checkAllowedTemperatureValue(int temperature) {
        for (int value : mColorTemperatureTable) {
            if (value == temperature)
                return true;
        }
        CameralyzerLog.e(TAG, "checkAllowedTemperatureValue not supported temperature is input : " + temperature);
        return false;
    }

    /**
     * Accepts only a non-null buffer of exactly CAL_RESULT_BUFFER_SIZE bytes. Otherwise it logs
     * the actual size and records calibration error 40001, so a caller that adds its own error
     * records two.
     */
    public boolean checkCalMapBuffer(byte[] data) {
        CameralyzerLog.d(TAG, "checkCalMapBuffer");
        if (data == null || data.length == 0 || data.length != CAL_RESULT_BUFFER_SIZE) {
            CameralyzerLog.e(TAG, "checkCalMapBuffer invalid data input");
            if (data == null) {
                CameralyzerLog.e(TAG, "checkCalMapBuffer data is null");
            } else {
                CameralyzerLog.e(TAG, "checkCalMapBuffer data size : " + data.length);
            }
            AppState.error(Tokens.calibration, 40001);
            return false;
        }
        return true;
    }

    /**
     * Compares the module id and octa cell id stored in files against the start of the named cal
     * map in efs. The module id file name is the camera's order prefix plus "_moduleid".
     * Unreadable input gives storage error 10009, and a mismatch gives calibration error 10002.
     */
    protected boolean checkEquipmentIDs(String calFileName) {

        String moduleIdFileName = CameraId.getInstance().getOrderPrefix(mCameraType) + UDC_MODULE_ID_FILE_NAME;

        SystemFile systemFile = new SystemFile(mContext, null);
        String moduleId = systemFile.readString(moduleIdFileName);
        if (TextUtils.isEmpty(moduleId)) {
            CameralyzerLog.e(TAG, "checkEquipmentIDs read moduleid fail : " + moduleIdFileName);
            AppState.error(Tokens.storage, 10009);
            return false;
        }

        String octaCellId = systemFile.readString(UDC_OCTA_ID_FILE_NAME);
        if (TextUtils.isEmpty(octaCellId)) {
            CameralyzerLog.e(TAG, "checkEquipmentIDs read octa cell id fail : " + UDC_OCTA_ID_FILE_NAME);
            AppState.error(Tokens.storage, 10009);
            return false;
        }

        byte[] data = WebApp.getInstance().readByteFromSystem(UDC_CAL_DIRECTORY_PATH, calFileName);
        if (!checkCalMapBuffer(data)) {
            CameralyzerLog.e(TAG, "checkEquipmentIDs fail to read cal map from " + calFileName);
            AppState.error(Tokens.storage, 10009);
            return false;
        }

        byte[] moduleIdByte = new byte[CAL_MAP_MODULE_ID_LENGTH];
        byte[] octaCellIdByte = new byte[CAL_MAP_OCTACELL_ID_LENGTH];
        // Fixed-length slices of 15 bytes from offset 0 and 22 bytes from offset 16, so each file
        // string must equal its whole slice, padding included.
        System.arraycopy(data, MODULE_ID_POSITION, moduleIdByte, 0, CAL_MAP_MODULE_ID_LENGTH);
        System.arraycopy(data, OCTA_CELL_ID_POSITION, octaCellIdByte, 0, CAL_MAP_OCTACELL_ID_LENGTH);

        // Decoded with the platform default charset.
        String calMapModuleId = new String(moduleIdByte);
        String calMapOctaId = new String(octaCellIdByte);

        if (!moduleId.equals(calMapModuleId)) {
            CameralyzerLog.e(TAG, "checkEquipmentIDs module id mismatch : " + moduleId + " : " + calMapModuleId);
            AppState.error(Tokens.calibration, 10002);
            return false;
        }

        if (!octaCellId.equals(calMapOctaId)) {
            CameralyzerLog.e(TAG, "checkEquipmentIDs octa cell id mismatch : " + octaCellId + " : " + calMapOctaId);
            AppState.error(Tokens.calibration, 10002);
            return false;
        }

        return true;
    }

    /**
     * R, Gr, Gb and B are read with CameraUtils.readShortLE at 0x3a, 0x36, 0x38 and 0x34
     * respectively for B, Gr, Gb and R.
     */
    protected int getBValue(byte[] data) {
        return CameraUtils.readShortLE(data, AWB_B_VALUE_POSITION);
    }

    public String getCameraType() {
        return mCameraType;
    }

    public String getCommandName() {
        return mCommandName;
    }

    public String getCommandResult() {
        CameralyzerLog.i(TAG, "getCommandResult return : " + mReturnData);
        return mReturnData;
    }

    public byte[] getCurrentCalData() {
        return mCalData;
    }

    /**
     * null means no temperatures to delete; UdcSubProcessorUdcCal overrides this.
     */
    public int[] getDeletedCalFileTempList() {
        return null;
    }

    public int[] getDeletedMasterSplTempList() {
        return null;
    }

    public double getExposureTime() {
        return mExposureTime;
    }

    protected int getGbValue(byte[] data) {
        return CameraUtils.readShortLE(data, AWB_GB_VALUE_POSITION);
    }

    protected int getGrValue(byte[] data) {
        return CameraUtils.readShortLE(data, AWB_GR_VALUE_POSITION);
    }

    public int getLightKelvin() {
        return mLightKelvin;
    }

    public float getLightOffsetBG() {
        return mLightOffsetBG;
    }

    public float getLightOffsetRG() {
        return mLightOffsetRG;
    }

    public String getLightSourceId() {
        return mLightSourceId;
    }

    /**
     * Returns the 4 bytes at 0x28 of the named efs cal map as a hex string. An empty name or an
     * invalid map returns UDC_DEFAULT_LIGHT_SOURCE_ID, and the invalid map also records storage
     * error 10009.
     */
    public String getLightSourceIdFromCalData(String calFile) {
        if (TextUtils.isEmpty(calFile)) {
            CameralyzerLog.e(TAG, "getLightSourceIdFromCalData null cal file input");
            return UDC_DEFAULT_LIGHT_SOURCE_ID;
        }

        byte[] data = WebApp.getInstance().readByteFromSystem(UDC_CAL_DIRECTORY_PATH, calFile);
        if (!checkCalMapBuffer(data)) {
            CameralyzerLog.e(TAG, "getLightSourceIdFromCalData fail to read cal map from " + calFile);
            AppState.error(Tokens.storage, 10009);
            return UDC_DEFAULT_LIGHT_SOURCE_ID;
        }

        byte[] calMapLightSourceIdArray = new byte[UDC_LIGHT_SOURCE_ID_LENGTH];
        System.arraycopy(data, LIGHT_ID_POSITION, calMapLightSourceIdArray, 0, calMapLightSourceIdArray.length);
        String calMapLightSourceId = CameraUtils.bytesToHex(calMapLightSourceIdArray);
        CameralyzerLog.e(TAG, "getLightSourceIdFromCalData return mapped light source id : " + calMapLightSourceId);
        return calMapLightSourceId;
    }

    protected int getRValue(byte[] data) {
        return CameraUtils.readShortLE(data, AWB_R_VALUE_POSITION);
    }

    public abstract int initCommandLibrary();

    public boolean needCalibration() {
        return true;
    }

    public boolean needToReloadEeprom() {
        return false;
    }

    /**
     * Reads camera type and both light offsets from indexes 0 to 2. An empty offset is only logged
     * and leaves the previous value, and a non-numeric one throws NumberFormatException from
     * Float.parseFloat.
     */
    public boolean parseParameters(String[] data) {
        if (data == null || data.length < UDC_PARAMETER_BASE_COUNT) {
            CameralyzerLog.e(TAG, "parseParameters unsupported params : " + Arrays.toString(data));
            return false;
        }
        mCameraType = data[UDC_PARAMETER_CAMERA_TYPE];

        if (!TextUtils.isEmpty(data[UDC_PARAMETER_LIGHTOFFSET_RG])) {
            mLightOffsetRG = Float.parseFloat(data[UDC_PARAMETER_LIGHTOFFSET_RG]);
        } else {
            CameralyzerLog.e(TAG, "parseParameters invalid light offset RG");
        }

        if (!TextUtils.isEmpty(data[UDC_PARAMETER_LIGHTOFFSET_BG])) {
            mLightOffsetBG = Float.parseFloat(data[UDC_PARAMETER_LIGHTOFFSET_BG]);
        } else {
            CameralyzerLog.e(TAG, "parseParameters invalid light offset BG");
        }

        return true;
    }

    /**
     * calFileName is not used; the IDs are written into mCalData.
     */
    public boolean processForEquipmentIDs(String calFileName) {
        CameralyzerLog.i(TAG, "processForEquipmentIDs");
        return writeEquipmentIDsToData(mCalData);
    }

    public abstract String processCommand(String csvLogPath, String binLogPath, String calMapFileName);

    /**
     * Runs the library calibration with the parsed light offsets and the captured G value and
     * exposure, then loads the result from resultFile. On success the result becomes mCalData and
     * is returned Base64-encoded; every failure returns null.
     */
    protected String processUdcCalibration(String calFile, String resultFile) {
        if (mLibraryManager == null) {
            CameralyzerLog.e(TAG, "processUdcCalibration mLibraryManager is not initialized");
            AppState.error(Tokens.general, 10003);
            return null;
        }

        if (TextUtils.isEmpty(calFile) || TextUtils.isEmpty(resultFile)) {
            CameralyzerLog.e(TAG, "processUdcCalibration result file path has null : " + calFile + ", " + resultFile);
            AppState.error(Tokens.general, 10003);
            return null;
        }

        int error = mLibraryManager.calibrate(mLightOffsetRG, mLightOffsetBG, mCapturedGValue, mCapturedExposureTime, calFile);
        if (error < 0) {
            // Negative library codes map into the 40000 range; for example, -3 gives calibration
            // error 40003.
            AppState.error(Tokens.calibration, (error * -1) + 40000);
            return null;
        }

        byte[] result = mLibraryManager.getCalibrationResult(resultFile);
        // A result of the wrong size leaves mCalData unchanged.
        if (checkCalMapBuffer(result)) {
            mCalData = result;
            return Base64.getEncoder().encodeToString(result);
        }
        CameralyzerLog.e(TAG, "processUdcCalibration fail to get udc cal result");

        return null;
    }

    /**
     * Hands one captured frame to the library; a negative result such as -2 is reported as
     * calibration error 40502.
     */
    public boolean pushCommandImage(long timestamp, int leds, byte[] data) {
        CameralyzerLog.i(TAG, "pushCommandImage");

        if (mLibraryManager == null) {
            CameralyzerLog.e(TAG, "pushCommandImage mLibraryManager is not initialized");
            return false;
        }

        int error = mLibraryManager.pushCalibrationImage(timestamp, leds, data);
        if (error < 0) {
            CameralyzerLog.e(TAG, "pushCommandImage fail to push image");
            AppState.error(Tokens.calibration, (error * -1) + 40500);
            return false;
        }

        return true;
    }

    /**
     * Both maps are keyed by camera id; a repeated id replaces the earlier entry.
     */
    public void setIdInfo(int cameraId, String cameraType, String moduleId) {
        CameralyzerLog.i(TAG, "setIdInfo " + cameraType + ", " + moduleId);
        mModuleIds.put(cameraId, moduleId);
        mCameraIds.put(cameraId, cameraType);
    }

    public abstract int unInitCommandLibrary();

    /**
     * Writes two CRC32 values into data in place, then copies data from 0x2c to the end into
     * mCalData. mCalData therefore keeps its own first 0x2c bytes (the equipment IDs) and takes
     * the AWB and LSC area, with its checksums, from data.
     */
    protected boolean updateCheckSumToCalMap(byte[] data) {
        if (mCalData == null) {
            CameralyzerLog.e(TAG, "updateCheckSumToCalMap mCalData is not initialized");
            AppState.error(Tokens.general, 10003);
            return false;
        }

        if (!checkCalMapBuffer(data)) {
            CameralyzerLog.e(TAG, "updateCheckSumToCalMap invalid result buffer ");
            AppState.error(Tokens.general, 10003);
            return false;

        }

        CameralyzerLog.i(TAG, "updateCheckSumToCalMap: get map " + data.length);

        // AWB checksum covers the app data before it and is stored right after the app data
        int checkSumOffsetOfAwbData = getAppDataSize() + OFFSET_RG_POSITION;

        // The AWB range begins where the app data does, at OFFSET_RG_POSITION.
        int startOffsetOfAWBKey = checkSumOffsetOfAwbData - getAppDataSize();
        int endOffsetOfAWBKey = checkSumOffsetOfAwbData;
        // The CRC covers bytes 44 to 119 (76 bytes) and is written as an int at 120 to 123.
        long awbCrc32 = CameraUtils.crc32(data, startOffsetOfAWBKey, endOffsetOfAWBKey - startOffsetOfAWBKey);
        CameraUtils.writeInt(data, checkSumOffsetOfAwbData, (int) awbCrc32);

        // LSC checksum covers 1788 bytes after the AWB checksum and is stored in the last 4 bytes of the map
        int checkSumOffsetOfLscData = checkSumOffsetOfAwbData + 0x4;

        // The LSC range runs from 124 up to, but not including, 1912; its CRC goes to 1917, the
        // last 4 bytes of the 1921-byte map.
        int startOffsetOfLSCKey = checkSumOffsetOfLscData;
        int endOffsetOfLSCKey = startOffsetOfLSCKey + 1788;
        long lscCrc32 = CameraUtils.crc32(data, startOffsetOfLSCKey, endOffsetOfLSCKey - startOffsetOfLSCKey);
        CameraUtils.writeInt(data, CAL_RESULT_BUFFER_SIZE - 4, (int) lscCrc32);

        CameralyzerLog.i(TAG, "updateCheckSumToCalMap: AWB CRC32 = " + Long.toHexString(awbCrc32) + ", from " + Integer.toHexString(startOffsetOfAWBKey) + " to " + Integer.toHexString(endOffsetOfAWBKey - 0x1));
        CameralyzerLog.i(TAG, "updateCheckSumToCalMap: LSC CRC32 = " + Long.toHexString(lscCrc32) + ", from " + Integer.toHexString(startOffsetOfLSCKey) + " to " + Integer.toHexString(endOffsetOfLSCKey - 0x1));

        // 1921 - 44 = 1877 bytes copied.
        int subByteArraySize = CAL_RESULT_BUFFER_SIZE - OFFSET_RG_POSITION;
        System.arraycopy(data, OFFSET_RG_POSITION, mCalData, OFFSET_RG_POSITION, subByteArraySize);

        return true;
    }

    /**
     * Stores the values used by the next processUdcCalibration; it always returns true.
     */
    public boolean updateTargetAEInfo(int avgG, float exposureTime) {
        CameralyzerLog.i(TAG, "updateTargetAEInfo G : " + avgG + ", Exposure : " + exposureTime);

        mCapturedGValue = avgG;
        mCapturedExposureTime = exposureTime;
        return true;
    }

    /**
     * Writes the module id for camera id 0, the octa cell id read from file and, when present, the
     * light source id into calData, which must already be a full-size map.
     */
    protected boolean writeEquipmentIDsToData(byte[] calData) {

        if (!checkCalMapBuffer(calData)) {
            CameralyzerLog.e(TAG, "writeEquipmentIDsToData invalid data input ");
            AppState.error(Tokens.general, 10003);
            return false;
        }

        // 0. update module id to cal map
        byte[] moduleId = {};
        // With no entry for camera id 0, or an empty id, the method fails with general error 10003
        // before the octa cell id is read.
        if (mModuleIds.containsKey(0)) {
            moduleId = mModuleIds.get(0).getBytes();
        }

        if (moduleId.length > 0) {
            // Copies the id's full byte length from offset 0, while checkEquipmentIDs compares
            // only the first 15 bytes.
            System.arraycopy(moduleId, 0, calData, UDC_EFS_POSITION_MODULE_ID, moduleId.length);
            CameralyzerLog.d(TAG, "writeEquipmentIDsToData: moduleId " + StandardCharsets.UTF_8.decode(ByteBuffer.wrap(moduleId)).toString());
        } else {
            CameralyzerLog.e(TAG, "writeEquipmentIDsToData invalid module id");
            AppState.error(Tokens.general, 10003);
            return false;
        }

        // 1. Read the octa cell id from file and update to cal map
        SystemFile file = new SystemFile(mContext, null);
        String octaId = file.readString(UDC_OCTA_ID_FILE_NAME);

        if (!TextUtils.isEmpty(octaId)) {
            // The copy length follows the string, so an id longer than 24 bytes runs into the light
            // id field at 0x28.
            System.arraycopy(octaId.getBytes(), 0, calData, UDC_EFS_POSITION_OCTACELL_ID, octaId.getBytes().length);
            CameralyzerLog.d(TAG, "writeEquipmentIDsToData: octaCellId " + octaId);
        } else {
            CameralyzerLog.e(TAG, "writeEquipmentIDsToData failed to read octa cell id ");
            AppState.error(Tokens.storage, 10009);
            return false;
        }
        // 2. Update light source id to cal map
        if (mLightSourceId != null && mLightSourceId.length() == UDC_LIGHT_SOURCE_ID_PARAMETER_LENGTH) {
            byte[] lightSourceIdByteArray = CameraUtils.hexToBytes(mLightSourceId);
            System.arraycopy(lightSourceIdByteArray, 0, calData, LIGHT_ID_POSITION, UDC_LIGHT_SOURCE_ID_LENGTH);
            CameralyzerLog.d(TAG, "writeEquipmentIDsToData: lightId " + CameraUtils.bytesToHex(lightSourceIdByteArray));
        } else {
            CameralyzerLog.i(TAG, "writeEquipmentIDsToData: this command does not have a light source id ");
        }
        CameralyzerLog.i(TAG, "writeEquipmentIDsToData done");

        return true;
    }

    /**
     * Size of the AWB region starting at 0x2c that updateCheckSumToCalMap checksums.
     */
    private int getAppDataSize() {
        return 76;
    }
}

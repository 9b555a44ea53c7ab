/*
 * Builds a calibration file for each colour temperature in the inherited mColorTemperatureTable
 * and writes it back through WebApp. For each entry it reads the existing file from "efs", or uses
 * a new zero-filled buffer when none is usable. It then stamps in the equipment IDs, a
 * calibration-type byte and the map version. Processing stops at the first write failure, which
 * raises error 50008 and returns null. Otherwise the method returns "OK" after every entry is
 * written.
 */
package com.sec.factory.cameralyzer.module.subprocessor;

import android.content.Context;
import android.text.TextUtils;

import com.sec.factory.cameralyzer.AppState;
import com.sec.factory.cameralyzer.CameralyzerLog;
import com.sec.factory.cameralyzer.Tokens;
import com.sec.factory.cameralyzer.WebApp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class UdcSubProcessorCsUdcCal extends UdcSubProcessorBase {

    private static final String TAG = "CZR/UdcSubProcessorCsUdcCal";

    private static final int CAL_TYPE_INDEX = 76;
    private static final int CAL_TYPE_CS = 0x1;
    private static final String UDC_CAL_FILE_NAME_PREFIX = "camera_udc_calibration_info_";
    private final static String UDC_CAL_DEFAULT_CAMERA_TYPE = "FW1";

    public UdcSubProcessorCsUdcCal(Context context, String command) {
        super(context);
        mCommandName = command;
        mLightKelvin = 0;
        // The camera type becomes part of every file name built in processCommand.
        mCameraType = UDC_CAL_DEFAULT_CAMERA_TYPE;
        CameralyzerLog.info(TAG, "UdcSubProcessorCsUdcCal : " + mCommandName);
    }

    /**
     * Returns null when the camera type is empty or the colour is negative. For example, "FW1"
     * with 5000 gives "camera_udc_calibration_info_FW1_5000".
     */
    private String getCalibrationFileName (String cameraType, int color) {

        String calFileName = null;
        if (!TextUtils.isEmpty(cameraType) && color >= 0) {
            calFileName = UDC_CAL_FILE_NAME_PREFIX + cameraType + "_" + color;
        } else {
            CameralyzerLog.error(TAG, "getCalibrationFileName invalid parameter input " + cameraType + ", " + color);
        }

        return calFileName;
    }

    private boolean setCsUdcCalValue(byte[] buffer, String fileName) {

        // When the IDs cannot be written, the method returns false before the type and version
        // fields are set. No file is written in that case.
        if (!writeEquipmentIDsToData(buffer)) {
            CameralyzerLog.error(TAG, "writeEquipmentIDsToData failed");
            return false;
        }

        // set writing mode
        byte value = CAL_TYPE_CS;
        // Byte.SIZE / Byte.SIZE is 1, so this wraps only the single byte at index 76. Byte order
        // has no effect on one byte.
        ByteBuffer.wrap(buffer,CAL_TYPE_INDEX, Byte.SIZE / Byte.SIZE).order(ByteOrder.LITTLE_ENDIAN).put(value);

        // Float.SIZE / Byte.SIZE is 4, so the version float fills bytes 77 to 80 in little-endian
        // order, directly after the type byte.
        ByteBuffer.wrap(buffer, CAL_TYPE_INDEX + (Byte.SIZE / Byte.SIZE), Float.SIZE / Byte.SIZE).order(ByteOrder.LITTLE_ENDIAN).putFloat(CAL_MAP_VERSION);

        return WebApp.getInstance().writeCalibrationFile(fileName, buffer);
    }

    @Override
    public String processCommand(String csvLogPath, String binLogPath, String calMapFileName) {
        byte[] calData;

        for (int index = 0; index < mColorTemperatureTable.length; index++) {

            CameralyzerLog.info(TAG, "processCommand  + " + mColorTemperatureTable[index]);
            final String fileName = getCalibrationFileName(mCameraType, mColorTemperatureTable[index]);

            calData = WebApp.getInstance().readByteFromSystem("efs", fileName);

            // A file that is missing or shorter than CAL_RESULT_BUFFER_SIZE is replaced entirely
            // by zeros. A file of sufficient length keeps its other bytes.
            if (calData == null || calData.length < CAL_RESULT_BUFFER_SIZE) {
                CameralyzerLog.info(TAG, "processCommand: efs file is not valid : " + fileName);
                calData = new byte[CAL_RESULT_BUFFER_SIZE];
            }

            if (!setCsUdcCalValue(calData, fileName)) {
                CameralyzerLog.error(TAG, "processCommand failed to make cs udc cal map for : " + mColorTemperatureTable[index]);
                AppState.error(Tokens.errorSource, 50008);
                return null; // ERROR
            }
        }

        return "OK";
    }

    @Override
    public boolean parseParameters(String parameters[]) {
        // Only null is accepted. Any array, including an empty one, is rejected.
        if (parameters != null) {
            CameralyzerLog.error(TAG, "parseParameters not allowed params : " + Arrays.toString(parameters));
            return false;
        }

        return true;
    }

    @Override
    public boolean needCalibration() {
        return false;
    }

    @Override
    public int initCommandLibrary() {
        return 0;
    }

    @Override
    public int unInitCommandLibrary() {
        return 0;
    }

    @Override
    public boolean needToReloadEeprom() {
        return true;
    }

}

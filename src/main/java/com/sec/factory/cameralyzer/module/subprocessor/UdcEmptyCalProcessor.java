/*
 * Writes a placeholder calibration file for each temperature in mColorTemperatureTable, using the
 * fixed camera type "FW1". It also clears the matching tuning logs for each of those temperatures.
 * processCommand builds one zero-filled buffer, writes equipment IDs into it, stamps the map
 * version, and then, for each temperature, deletes its logs before writing the file. The command
 * takes no parameters. getDeletedCalFileTempList reports the same table the files were written
 * for.
 */
package com.sec.factory.cameralyzer.module.subprocessor;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.sec.factory.cameralyzer.AppState;
import com.sec.factory.cameralyzer.CameraUtils;
import com.sec.factory.cameralyzer.CameralyzerLog;
import com.sec.factory.cameralyzer.Tokens;
import com.sec.factory.cameralyzer.WebApp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class UdcEmptyCalProcessor extends UdcSubProcessorBase {
    private static final String TAG = "CZR/UdcSubProcessorUdcEmptyCal";

    /**
     * Kelvin and camera type are fixed here because parseParameters accepts no arguments to set
     * them.
     */
    public UdcEmptyCalProcessor(Context context, String cmdName) {
        super(context);
        mCommandName = cmdName;
        mLightKelvin = 0;
        mCameraType = "FW1";
        AppState.setProcess(AppState.CODE_808);
        CameralyzerLog.info(TAG, "UdcSubProcessorUdcEmptyCal : " + mCommandName);
    }

    /**
     * Builds the file name as prefix, then camera type, then temperature, for example "FW1" and
     * 5000 give "camera_udc_calibration_info_FW1_5000". An empty type or a negative temperature
     * yields null, while zero is accepted.
     */
    private String getCalibrationFileName(String cameraType, int lightKelvin) {
        if (TextUtils.isEmpty(cameraType) || lightKelvin < 0) {
            CameralyzerLog.error(TAG, "getCalibrationFileName invalid parameter input " + cameraType + ", " + lightKelvin);
            return null;
        } else {
            return "camera_udc_calibration_info_" + cameraType + "_" + lightKelvin;
        }
    }

    /**
     * Builds a filter for CameraUtils.removeAllFiles under the external-storage path
     * /log/fImage/UDCCAL/. The parts are the EEPROM result with its underscores removed, then "_"
     * and the OTP result, then "_" + temperature + "_". For example "A_B", "C" and 5000 give
     * "AB_C_5000_". Both results empty with 5000 give "_5000_".
     */
    public void deleteLogFiles(String eepromCalResult, String otpCalResult, int lightKelvin) {
        String tuningLogPath = Environment.getExternalStorageDirectory().getPath() + "/log/fImage/UDCCAL/";
        StringBuilder deleteFileFilter = new StringBuilder();

        if (!TextUtils.isEmpty(eepromCalResult)) {
            deleteFileFilter.append(eepromCalResult.replace("_", ""));
        }
        if (!TextUtils.isEmpty(otpCalResult)) {
            deleteFileFilter.append("_").append(otpCalResult);
        }
        // The underscores on both sides set off the temperature, so the text "_500_" does not
        // appear inside "_5000_".
        deleteFileFilter.append("_").append(lightKelvin).append("_");

        CameralyzerLog.info(TAG, "deleteLogFiles deleteFileFilter " + deleteFileFilter.toString());

        CameraUtils.removeAllFiles(tuningLogPath, deleteFileFilter.toString());
    }

    @Override
    public int[] getDeletedCalFileTempList() {
        return mColorTemperatureTable;
    }

    @Override
    public boolean parseParameters(String[] params) {
        // Only a null array passes. An empty array is non-null and is therefore rejected.
        if (params != null) {
            CameralyzerLog.error(TAG, "parseParameters not allowed params : " + Arrays.toString(params));
            return false;
        }
        return true;
    }

    @Override
    public String processCommand(String csvLogPath, String binLogPath, String calMapFileName) {
        // A new Java byte array is zero-filled, so every byte not written below stays 0.
        byte[] calmap = new byte[CAL_RESULT_BUFFER_SIZE];

        // If writing the IDs fails, no file is written or deleted and null is returned.
        if (!writeEquipmentIDsToData(calmap)) {
            CameralyzerLog.error(TAG, "processCommand failed to make dummy cal map ");
            return null;
        }

        for (int index = 0; index < mColorTemperatureTable.length; index++) {
            // fixed little-endian float at offset 77 of the dummy cal map
            ByteBuffer.wrap(calmap, CAL_MAP_VERSION_INDEX, 4).order(ByteOrder.LITTLE_ENDIAN).putFloat(CAL_MAP_VERSION);

            // Logs for this temperature are removed before its placeholder file is written.
            deleteLogFiles("", "", mColorTemperatureTable[index]);

            String calFileName = getCalibrationFileName(mCameraType, mColorTemperatureTable[index]);
            // The same buffer is written for every temperature. On the first failure the loop
            // stops, so files already written for earlier temperatures remain.
            if (!WebApp.getInstance().writeCalibrationFile(calFileName, calmap)) {
                CameralyzerLog.error(TAG, "processCommand failed to make dummy cal map for : " + mColorTemperatureTable[index]);
                AppState.error(Tokens.tokenCalMap, 50008);
                return null;
            }
        }

        // Returns plain "OK" instead of Base64 data.
        return "OK";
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
    public boolean needCalibration() {
        return false;
    }
}

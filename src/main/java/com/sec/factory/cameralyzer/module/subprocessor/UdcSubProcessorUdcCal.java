/*
 * Runs the UDC calibration command. On top of the base parameters it takes temperature, light
 * source id and exposure. It starts the library at the parsed temperature, runs
 * processUdcCalibration with the csv and bin log paths, and turns the map's AWB values into a
 * display string. parseParameters must come before initCommandLibrary, which otherwise receives -1
 * kelvin.
 */
package com.sec.factory.cameralyzer.module.subprocessor;

import android.content.Context;
import android.text.TextUtils;

import com.sec.factory.cameralyzer.AppState;
import com.sec.factory.cameralyzer.CameralyzerLog;
import com.sec.factory.cameralyzer.Tokens;

import java.util.Arrays;

public class UdcSubProcessorUdcCal extends UdcSubProcessorBase {
    private static final String TAG = "CZR/UdcSubProcessorUdcCal";

    /**
     * Indexes that follow the three base parameters; six entries in total are required.
     */
    private int temperatureIndex = 3;
    private int lightSourceIndex = 4;
    private int exposureIndex = 5;
    private int paramCount = 6;

    public UdcSubProcessorUdcCal(Context context, String commandName) {
        super(context);
        mCommandName = commandName;
        // A zero-filled full-size map, so checkCalMapBuffer and writeEquipmentIDsToData accept
        // mCalData before any calibration result arrives.
        mCalData = new byte[CAL_RESULT_BUFFER_SIZE];
        AppState.setProcess(AppState.PROCESS_UDC_CAL);
        CameralyzerLog.i(TAG, "UdcSubProcessorUdcCal : " + mCommandName);
    }

    @Override
    public boolean checkAllowProcessing(boolean isMasterSpl) {
        if (isMasterSpl) {
            CameralyzerLog.e(TAG, "checkAllowProcessing reject this command, because this is Master Spl");
            AppState.error(Tokens.general, 20001);
        }
        return !isMasterSpl;
    }

    @Override
    public int[] getDeletedCalFileTempList() {
        // Returns the parsed temperature as the only entry.
        return new int[]{mLightKelvin};
    }

    @Override
    public int initCommandLibrary() {
        return mLibraryManager.initCalibration(mLightKelvin);
    }

    @Override
    public boolean parseParameters(String[] data) {
        if (!super.parseParameters(data)) {
            CameralyzerLog.e(TAG, "parseParameters unsupported params : " + Arrays.toString(data));
            return false;
        }

        if (data == null || data.length < paramCount) {
            CameralyzerLog.e(TAG, "parseParameters unsupported params : " + Arrays.toString(data));
            return false;
        }

        // Exposure is checked before temperature, and an empty value in either fails. The light
        // source id at index 4 is stored as given.
        if (!TextUtils.isEmpty(data[exposureIndex])) {
            mExposureTime = Double.parseDouble(data[exposureIndex]);
        } else {
            CameralyzerLog.e(TAG, "parseParameters invalid exposure time");
            return false;
        }

        if (!TextUtils.isEmpty(data[temperatureIndex])) {
            mLightKelvin = Integer.parseInt(data[temperatureIndex]);
            if (!checkAllowedTemperatureValue(mLightKelvin)) {
                CameralyzerLog.e(TAG, "parseParameters invalid light temperature");
                return false;
            }
        } else {
            CameralyzerLog.e(TAG, "parseParameters no data for light temperature");
            return false;
        }
        mLightSourceId = data[lightSourceIndex];

        return true;
    }

    @Override
    public String processCommand(String csvLogPath, String binLogPath, String calMapFileName) {
        CameralyzerLog.i(TAG, "processCommand for : " + mCommandName);
        String strRawData = processUdcCalibration(csvLogPath, binLogPath);
        // mCalData is non-null from the constructor, so this block runs after every call; on
        // success it holds the new calibration map.
        if (mCalData != null && mCalData.length > 0) {
            // For example, Gr 512 and Gb 514 give an average of 513.0. R 400 gives 400 / 513 =
            // 0.77972, which floors to 0.779 at three decimals, so mReturnData starts
            // "513.0,0.779,".
            float avgGColor = ((float) Math.floor(getGrValue(mCalData)) + (float) Math.floor(getGbValue(mCalData))) / 2;

            float ratioR = getRValue(mCalData) / avgGColor;
            float ratioB = getBValue(mCalData) / avgGColor;

            float displayR = (float) Math.floor(ratioR * 1000) / 1000;
            float displayB = (float) Math.floor(ratioB * 1000) / 1000;

            mReturnData = avgGColor + "," + displayR + "," + displayB;
        }
        return strRawData;
    }

    @Override
    public int unInitCommandLibrary() {
        return mLibraryManager.uninitCalibration();
    }

    @Override
    public boolean needToReloadEeprom() {
        return true;
    }
}

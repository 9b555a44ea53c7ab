/*
 * Handles master calibration. Base parsing runs first, then the exposure time, light temperature
 * and light source ID are taken from indices 5, 3 and 4. The actual work is passed to the base
 * processUdcCalibration. Library setup is keyed by mLightKelvin, so parseParameters must run
 * before initCommandLibrary.
 */
package com.sec.factory.cameralyzer.module.subprocessor;

import android.content.Context;
import android.text.TextUtils;

import com.sec.factory.cameralyzer.AppState;
import com.sec.factory.cameralyzer.CameralyzerLog;

import java.util.Arrays;

public class UdcMasterCalProcessor extends UdcSubProcessorBase {
    private static final String TAG = "CZR/UdcSubProcessorUdcMCal";

    /**
     * The field indices into the parameter array. paramCount is the minimum length, one more than
     * the highest index used, which is 5.
     */
    private int lightTempIndex = 3;
    private int lightSourceIdIndex = 4;
    private int exposureTimeIndex = 5;
    private int paramCount = 6;

    public UdcMasterCalProcessor(Context context, String cmdName) {
        super(context);
        mCommandName = cmdName;
        // Preallocates the result buffer at the fixed calibration size.
        mCalData = new byte[CAL_RESULT_BUFFER_SIZE];
        AppState.setProcess(AppState.CODE_805);
        CameralyzerLog.info(TAG, "UdcSubProcessorUdcMCal : " + mCommandName);
    }

    /**
     * Reports a one-element list holding only the parsed temperature, for example {5000}.
     */
    @Override
    public int[] getDeletedCalFileTempList() {
        int deleteTemp[] = new int[1];
        deleteTemp[0] = mLightKelvin;

        return deleteTemp;
    }

    @Override
    public int initCommandLibrary() {
        return mLibraryManager.initCalibration(mLightKelvin);
    }

    @Override
    public boolean parseParameters(String[] params) {
        // The length check below guarantees that indices up to 5 exist, whatever the base check
        // accepts.
        if (!super.parseParameters(params)) {
            CameralyzerLog.error(TAG, "parseParameters unsupported params : " + Arrays.toString(params));
            return false;
        }

        if (params == null || params.length < paramCount) {
            CameralyzerLog.error(TAG, "parseParameters unsupported params : " + Arrays.toString(params));
            return false;
        }

        if (TextUtils.isEmpty(params[exposureTimeIndex])) {
            CameralyzerLog.error(TAG, "parseParameters invalid exposure time");
            return false;
        } else {
            // Exposure is parsed before the temperature, so a bad temperature still leaves
            // mExposureTime updated. Non-numeric text throws NumberFormatException from either
            // parse.
            mExposureTime = Double.parseDouble(params[exposureTimeIndex]);
        }

        if (TextUtils.isEmpty(params[lightTempIndex])) {
            CameralyzerLog.error(TAG, "parseParameters no data for light temperature");
            return false;
        } else {
            mLightKelvin = Integer.parseInt(params[lightTempIndex]);
            if (!checkAllowedTemperatureValue(mLightKelvin)) {
                CameralyzerLog.error(TAG, "parseParameters invalid light temperature");
                return false;
            }
        }

        // Stored as given, with no emptiness check.
        mLightSourceId = params[lightSourceIdIndex];

        return true;
    }

    @Override
    public String processCommand(String csvLogPath, String binLogPath, String calMapFileName) {
        CameralyzerLog.info(TAG, "processCommand for : " + mCommandName);
        // calMapFileName is not used by this command.
        return processUdcCalibration(csvLogPath, binLogPath);
    }

    @Override
    public int unInitCommandLibrary() {
        return mLibraryManager.uninitCalibration();
    }
}

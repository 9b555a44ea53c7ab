/*
 * Checks, without running any calibration, that the module id and octa cell id stored in files
 * match those in an existing cal map in efs. Only camera type and temperature are parsed. Library
 * init and uninit do nothing and report 0, and processCommand returns "OK" or null.
 */
package com.sec.factory.cameralyzer.module.subprocessor;

import android.content.Context;
import android.text.TextUtils;

import com.sec.factory.cameralyzer.AppState;
import com.sec.factory.cameralyzer.CameralyzerLog;

import java.util.Arrays;

public class UdcSubProcessorUdcCalCheck extends UdcSubProcessorBase {
    private static final String TAG = "CZR/UdcSubProcessorUdcCalCheck";

    public UdcSubProcessorUdcCalCheck(Context context, String commandName) {
        super(context);
        mCommandName = commandName;
        AppState.setProcess(AppState.PROCESS_UDC_CAL_CHECK);
        CameralyzerLog.i(TAG, "UdcSubProcessorUdcCalCheck : " + mCommandName);
    }

    @Override
    public boolean parseParameters(String[] data) {
        // Needs camera type at index 0 and temperature at index 1. The base parser is not called,
        // so the light offsets stay -1.
        if (data == null || data.length < 2) {
            CameralyzerLog.e(TAG, "parseParameters unsupported params : " + Arrays.toString(data));
            return false;
        }
        if (!TextUtils.isEmpty(data[0])) {
            mCameraType = data[0];
        } else {
            CameralyzerLog.e(TAG, "parseParameters invalid camera type");
            return false;
        }

        if (!TextUtils.isEmpty(data[1])) {
            // A non-numeric temperature throws NumberFormatException from Integer.parseInt; a
            // number other than 5100 is rejected.
            mLightKelvin = Integer.parseInt(data[1]);
            if (!checkAllowedTemperatureValue(mLightKelvin)) {
                CameralyzerLog.e(TAG, "parseParameters invalid light temperature");
                return false;
            }
        } else {
            CameralyzerLog.e(TAG, "parseParameters no data for light temperature");
            return false;
        }
        return true;
    }

    /**
     * calMapFileName names the cal map file under efs. Returns "OK" on a match and null on a
     * failure, with the error already raised.
     */
    @Override
    public String processCommand(String csvLogPath, String binLogPath, String calMapFileName) {
        if (!checkEquipmentIDs(calMapFileName)) {
            return null;
        }
        return "OK";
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
}

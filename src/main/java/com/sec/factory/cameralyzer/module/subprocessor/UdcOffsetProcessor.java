/*
 * Computes a pair of offset values for a master unit. The command is refused unless
 * checkAllowProcessing receives true, and the equipment-ID step always passes. processCommand
 * reads the cal map from "efs" and extracts the R, Gr, Gb and B values with the base getters. It
 * passes them, with the CSV path, to getMasterCalResult. The first two returned floats are
 * truncated to three decimals and joined with a comma, and that text is Base64-encoded. Parameters
 * are the camera type, the light temperature and the exposure time.
 */
package com.sec.factory.cameralyzer.module.subprocessor;

import android.content.Context;
import android.text.TextUtils;

import com.sec.factory.cameralyzer.AppState;
import com.sec.factory.cameralyzer.CameralyzerLog;
import com.sec.factory.cameralyzer.Tokens;
import com.sec.factory.cameralyzer.WebApp;

import java.util.Arrays;
import java.util.Base64;

public class UdcOffsetProcessor extends UdcSubProcessorBase{
    private static final String TAG = "CZR/UdcSubProcessorUdcOffset";

    public UdcOffsetProcessor(Context context, String cmdName) {
        super(context);
        mCommandName = cmdName;
        AppState.setProcess(AppState.CODE_804);
        CameralyzerLog.info(TAG, "UdcSubProcessorUdcOffset : " + mCommandName);
    }

    @Override
    public boolean checkAllowProcessing(boolean isMaster) {
        if (!isMaster) {
            CameralyzerLog.error(TAG, "checkAllowProcessing reject this command, because this is not a Master Spl");
            AppState.error(Tokens.tokenProcess, 20002);
        }
        return isMaster;
    }

    @Override
    public int initCommandLibrary() {
        return mLibraryManager.initCalibration(mLightKelvin);
    }

    @Override
    public int unInitCommandLibrary() {
        return mLibraryManager.uninitCalibration();
    }

    /**
     * Returns true without reading the file, so any cal file passes the equipment-ID step for this
     * command.
     */
    @Override
    public boolean processForEquipmentIDs(String calFileName) {
        return true;
    }

    @Override
    public boolean parseParameters(String[] params) {
        // The layout is [0] camera type, [1] light temperature, [2] exposure time, and any further
        // entries are ignored. Exposure is parsed before the temperature, so a rejected
        // temperature still leaves mExposureTime set.
        if (params == null || params.length < 3) {
            CameralyzerLog.error(TAG, "parseParameters unsupported params : " + Arrays.toString(params));
            return false;
        }

        if (TextUtils.isEmpty(params[0])) {
            CameralyzerLog.error(TAG, "parseParameters invalid camera type");
            return false;
        } else {
            mCameraType = params[0];
        }

        if (TextUtils.isEmpty(params[2])) {
            CameralyzerLog.error(TAG, "parseParameters invalid exposure time");
            return false;
        } else {
            mExposureTime = Double.parseDouble(params[2]);
        }

        if (TextUtils.isEmpty(params[1])) {
            CameralyzerLog.error(TAG, "parseParameters no data for light temperature");
            return false;
        } else {
            mLightKelvin = Integer.parseInt(params[1]);
            if (!checkAllowedTemperatureValue(mLightKelvin)) {
                CameralyzerLog.error(TAG, "parseParameters invalid light temperature");
                return false;
            }
        }

        return true;
    }

    @Override
    public String processCommand(String csvLogPath, String binLogPath, String calMapFileName) {
        CameralyzerLog.info(TAG, "processCommand for : " + mCommandName);

        if (mLibraryManager == null) {
            CameralyzerLog.error(TAG, "processCommand mLibraryManager is not initialized");
            return null;
        }

        if (TextUtils.isEmpty(csvLogPath) || TextUtils.isEmpty(binLogPath) || TextUtils.isEmpty(calMapFileName)) {
            CameralyzerLog.error(TAG, "processCommand result file path has null : " + csvLogPath + ", " + binLogPath + ", " + calMapFileName);
            return null;
        } else {
            byte[] calData = WebApp.getInstance().readByteFromSystem("efs", calMapFileName);

            if (!checkCalMapBuffer(calData)) {
                CameralyzerLog.error(TAG, "processCommand fail to read cal map from " + calMapFileName);
                AppState.error(Tokens.tokenCalMap, 10009);
                return null;
            }

            // The four channel values come from the base getters, in the order R, Gr, Gb, B, which
            // is the order the library receives them in colorData.
            int rValue = getRValue(calData);
            int GrValue = getGrValue(calData);
            int GbValue = getGbValue(calData);
            int bValue = getBValue(calData);

            int[] colorData = {rValue, GrValue, GbValue, bValue};
            CameralyzerLog.error(TAG, "processCommand - " + rValue + ", " + GrValue + ", " + GbValue + ", " + bValue);

            // The library also receives the CSV log path, alongside the four channel values.
            float[] masterCalResult = mLibraryManager.getMasterCalResult(colorData, csvLogPath);

            String result;
            if (masterCalResult != null) {
                // Multiplies by 1000, floors and divides, which truncates toward negative
                // infinity. For example 1.23456 becomes 1.234, while -0.0015 becomes -0.002. Each
                // value is cast to float before concatenation, giving text such as "1.234,0.5". At
                // least two elements are read from the array.
                result = (float) Math.floor(masterCalResult[0] * 1000) / 1000 + "," + (float) Math.floor(masterCalResult[1] * 1000) / 1000;
            } else {
                CameralyzerLog.error(TAG, "processCommand master cal result is null ");
                AppState.error(Tokens.tokenLibrary, 40500);
                result = null;
            }

            CameralyzerLog.info(TAG, "processCommand - " + result);

            // A non-null result always contains the comma, so only the null branch above reaches
            // this failure path.
            if (TextUtils.isEmpty(result)) {
                CameralyzerLog.error(TAG, "processCommand fail to make result");
                AppState.error(Tokens.tokenLibrary, 40500);
                return null;
            }
            mReturnData = result;
        }

        // The result text is ASCII digits, signs, dots and a comma, so the default charset of
        // getBytes does not change it.
        return Base64.getEncoder().encodeToString(mReturnData.getBytes());
    }
}

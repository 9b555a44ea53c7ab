/*
 * Verifies a unit against its stored calibration map. Base parsing runs first, then the exposure
 * time, light temperature and light source ID are taken from indices 5, 3 and 4.
 * initCommandLibrary opens verification for that temperature, and pushCommandImage forwards each
 * captured image to the library. The equipment IDs are checked against the cal file.
 * processCommand reads the map from "efs" and extracts R, Gr, Gb and B. It calls verify with the
 * light offsets and captured G and exposure fields, and rejects negative or NaN scores. It then
 * requires a verification result buffer of exactly CAL_RESULT_BUFFER_SIZE bytes. Last, it returns
 * the score truncated to two decimals, Base64-encoded.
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

public class UdcVerificationProcessor extends UdcSubProcessorBase {
    private static final String TAG = "CZR/UdcSubProcessorUdcVeri";

    public UdcVerificationProcessor(Context context, String cmdName) {
        super(context);
        mCommandName = cmdName;
        AppState.setProcess(AppState.CODE_802);
        CameralyzerLog.info(TAG, "UdcSubProcessorUdcVeri : " + mCommandName);
    }

    @Override
    public int initCommandLibrary() {
        return mLibraryManager.initVerification(mLightKelvin);
    }

    @Override
    public int unInitCommandLibrary() {
        return mLibraryManager.uninitVerification();
    }

    @Override
    public boolean processForEquipmentIDs(String calFileName) {
        CameralyzerLog.info(TAG, "processForEquipmentIDs");
        // Unlike the offset command, the IDs stored in the cal file are actually compared through
        // the base check.
        return checkEquipmentIDs(calFileName);
    }

    @Override
    public boolean parseParameters(String[] params) {
        if (!super.parseParameters(params)) {
            CameralyzerLog.error(TAG, "parseParameters unsupported params : " + Arrays.toString(params));
            return false;
        }

        // Six entries are required because indices 3, 4 and 5 are read below.
        if (params == null || params.length < 6) {
            CameralyzerLog.error(TAG, "parseParameters unsupported params : " + Arrays.toString(params));
            return false;
        }

        if (TextUtils.isEmpty(params[5])) {
            CameralyzerLog.error(TAG, "parseParameters invalid exposure time");
            return false;
        } else {
            // Non-numeric text throws NumberFormatException here rather than returning false. The
            // same holds for the temperature parse below.
            mExposureTime = Double.parseDouble(params[5]);
        }

        if (TextUtils.isEmpty(params[3])) {
            CameralyzerLog.error(TAG, "parseParameters no data for light temperature");
            return false;
        } else {
            mLightKelvin = Integer.parseInt(params[3]);
            if (!checkAllowedTemperatureValue(mLightKelvin)) {
                CameralyzerLog.error(TAG, "parseParameters invalid light temperature");
                return false;
            }
        }

        mLightSourceId = params[4];

        return true;
    }

    @Override
    public boolean pushCommandImage(long captureTime, int shotFocusValue, byte[] image) {
        if (mLibraryManager == null) {
            CameralyzerLog.error(TAG, "pushCommandImage mLibraryManager is not initialized");
            return false;
        }

        // A negative return means failure, and its size is added to 40500. For example -3 records
        // 40503. Zero or more counts as success.
        int pushImageResult = mLibraryManager.pushVerificationImage(captureTime, shotFocusValue, image);
        if (pushImageResult < 0) {
            CameralyzerLog.error(TAG, "pushCommandImage fail to push image");
            AppState.error(Tokens.tokenLibrary, pushImageResult * -1 + 40500);
            return false;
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

            int rValue = getRValue(calData);
            int GrValue = getGrValue(calData);
            int GbValue = getGbValue(calData);
            int bValue = getBValue(calData);

            int[] colorData = {rValue, GrValue, GbValue, bValue};

            // The offset, captured G and captured exposure fields come from the base class and are
            // not set anywhere in this class.
            float result = mLibraryManager.verify(colorData, mLightOffsetRG, mLightOffsetBG, mCapturedGValue, mCapturedExposureTime, csvLogPath);
            // The cast applies to result before negation, so -2.7 becomes -2 and records 40002.
            // NaN compares false with "< 0", which is why it reaches the separate branch below.
            if (result < 0) {
                CameralyzerLog.error(TAG, "processCommand get invalid result from verification library : " + result);
                AppState.error(Tokens.tokenLibrary, (int) result * -1 + 40000);
                return null;
            } else if (Float.isNaN(result)) {
                CameralyzerLog.error(TAG, "processCommand get NaN result from verification library : " + result);
                AppState.error(Tokens.tokenLibrary, 40999);
                return null;
            }

            // The returned buffer is only checked for presence and exact size, and its bytes are
            // not part of the reply. A null or wrongly sized buffer records 40001 and returns null
            // without a log line.
            byte[] returnCalMap = mLibraryManager.getVerificationResult(binLogPath);
            if (returnCalMap == null || returnCalMap.length != CAL_RESULT_BUFFER_SIZE) {
                AppState.error(Tokens.tokenLibrary, 40001);
                return null;
            }

            // Multiplies by 100, floors and divides, so 0.8765 becomes 87.65, then 87, then 0.87.
            // The value is cast to float before Float.toString produces the text "0.87".
            mReturnData = Float.toString((float) Math.floor(result * 100) / 100);
            if (TextUtils.isEmpty(mReturnData)) {
                CameralyzerLog.error(TAG, "processCommand fail to make result");
                return null;
            }
        }

        // The reply is the score's text, Base64-encoded with the basic encoder, rather than the
        // calibration data.
        return Base64.getEncoder().encodeToString(mReturnData.getBytes());
    }
}

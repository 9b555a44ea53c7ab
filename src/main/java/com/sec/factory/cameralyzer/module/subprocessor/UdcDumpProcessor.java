/*
 * Reads a stored calibration map from the "efs" area and returns it, Base64-encoded, to the
 * caller. Parameter parsing keeps the camera type and a validated light temperature. Library setup
 * and teardown do nothing and return 0, and no calibration pass is requested. processCommand needs
 * mLibraryManager to be set and all three paths to be non-empty, but it reads only calMapFileName.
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

public class UdcDumpProcessor extends UdcSubProcessorBase {
    private static final String TAG = "CZR/UdcSubProcessorUdcDump";

    /**
     * Records this command's process code in AppState as soon as the processor is built, before
     * any parameters are parsed.
     */
    public UdcDumpProcessor(Context context, String cmdName) {
        super(context);
        mCommandName = cmdName;
        AppState.setProcess(AppState.CODE_807);
        CameralyzerLog.info(TAG, "UdcSubProcessorUdcDump : " + mCommandName);
    }

    @Override
    public boolean parseParameters(String[] params) {
        // Only entries 0 and 1 are read, so any extra entries are ignored. A null array or one
        // with fewer than two entries is rejected.
        if (params == null || params.length < 2) {
            CameralyzerLog.error(TAG, "parseParameters unsupported params : " + Arrays.toString(params));
            return false;
        }

        if (TextUtils.isEmpty(params[0])) {
            CameralyzerLog.error(TAG, "parseParameters invalid camera type");
            return false;
        } else {
            mCameraType = params[0];
        }

        if (TextUtils.isEmpty(params[1])) {
            CameralyzerLog.error(TAG, "parseParameters no data for light temperature");
            return false;
        } else {
            // Integer.parseInt throws NumberFormatException on non-numeric text, and nothing here
            // catches it, so that case does not become a false return.
            mLightKelvin = Integer.parseInt(params[1]);
            // mLightKelvin is assigned before this check, so a rejected temperature stays in the
            // field even though false is returned.
            if (!checkAllowedTemperatureValue(mLightKelvin)) {
                CameralyzerLog.error(TAG, "parseParameters invalid light temperature");
                return false;
            }
        }

        return true;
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

            // mCalData is replaced only when the buffer passes the check. On failure the previous
            // contents stay, the error is recorded under the cal map token, and null is returned.
            if (checkCalMapBuffer(calData)) {
                mCalData = calData;
            } else {
                CameralyzerLog.error(TAG, "processCommand fail to read cal map from " + calMapFileName);
                AppState.error(Tokens.tokenCalMap, 10009);
                return null;
            }
        }

        // The basic encoder inserts no line breaks, so the whole map comes back as one line of
        // text.
        return Base64.getEncoder().encodeToString(mCalData);
    }
}

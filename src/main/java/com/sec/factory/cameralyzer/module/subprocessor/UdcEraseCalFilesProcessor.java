/*
 * Uses the empty-calibration setup, but only deletes the tuning logs for each temperature in
 * mColorTemperatureTable and returns "OK". No calibration file is written. The same table is also
 * reported through getDeletedMasterSplTempList.
 */
package com.sec.factory.cameralyzer.module.subprocessor;

import android.content.Context;

import com.sec.factory.cameralyzer.AppState;
import com.sec.factory.cameralyzer.CameralyzerLog;

public class UdcEraseCalFilesProcessor extends UdcEmptyCalProcessor {
    private static final String TAG = "CZR/UdcSubProcessorUdcEraseCalFiles";

    public UdcEraseCalFilesProcessor(Context context, String cmdName) {
        // The parent constructor has already set its own process code and logged. The code set
        // below replaces that process code.
        super(context, cmdName);

        mCommandName = cmdName;
        AppState.setProcess(AppState.CODE_806);
        CameralyzerLog.info(TAG, "UdcSubProcessorUdcEraseCalFiles : " + mCommandName);
    }

    @Override
    public int[] getDeletedMasterSplTempList() {
        return mColorTemperatureTable;
    }

    @Override
    public String processCommand(String csvLogPath, String binLogPath, String calMapFileName) {
        CameralyzerLog.info(TAG, "processCommand");

        for (int index = 0; index < mColorTemperatureTable.length; index++) {
            deleteLogFiles("", "", mColorTemperatureTable[index]);
        }

        return "OK";
    }
}

package com.sec.factory.cameralyzer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CameralyzerReceiver extends BroadcastReceiver {
    private static String TAG = "CZR/BroadcastReceiver";
    WebApp webApp = null;
    private Context context = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: ");
        if (WebApp.getInstance() == null) {
            Log.e(TAG, "onReceive : webapp instance is not created");
            return;
        }

        this.context = context;
        String page = intent.getStringExtra("page");
        Log.d(TAG, "onReceive: ++ " + page );

        if (webApp == null)
            webApp = WebApp.getInstance();
        decodeIntent(intent);
    }

    private void decodeIntent(Intent intent) {
        String code = intent.getStringExtra("code");

        if (intent.hasExtra("testtype") && code==null) {
            String testType =intent.getStringExtra("hashsign");
            if ( !PermissionChecker.requestAuthHashData(context,testType) ) {
                Log.e(TAG, "decodeIntent check hashSign fail");
                return;
            }

            String s_test = "startTest(\"";
            String type = intent.getStringExtra("testtype").toLowerCase();
            s_test += type.substring(0, Math.min(4, type.length()));
            s_test += (intent.getStringExtra("arg1") + intent.getStringExtra("arg2") + intent.getStringExtra("arg3")).
                    replace("\\", "\\\\")
                    .replace("\"", "\\\"");
            s_test += "\",";

            s_test += "\"" + String.valueOf(intent.getStringExtra("arg4")).
                    replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    + "\"";

            s_test += ");";
            code = s_test;
        }
        Log.i(TAG, "decodeIntent: " + code);
        if (code != null) code = code.trim();
        if (code != null && (code.startsWith("instant ") || code.startsWith("instant("))) {
            String instantcmd = code.substring(7);
            if (instantcmd.trim().startsWith("(")) {
                runInstantCommand(instantcmd);
            }
        } else {
            intent.putExtra("code", code);
            webApp.handleIntent(intent);
        }

    }


    private void runInstantCommand(String cmd ) {
        Log.i(TAG, "runInstantCommand: " + cmd);
    }

}

/*
 * Receives script broadcasts and turns them into a code string that it hands to
 * WebApp.handleIntent. When the intent carries a testtype and no code, the hashsign extra must
 * pass PermissionChecker.requestAuthHashData, and the code is then built by startTestCall. Codes
 * starting with "instant" are only logged and never reach the page. Nothing happens until a WebApp
 * instance exists.
 */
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

    /**
     * The page's call for a test broadcast or launch: startTest("<testtype's first four letters,
     * lower case><arg1><arg2><arg3>","<arg4>"), the args escaped for the script's string literals.
     */
    static String startTestCall(Intent intent) {
        // For example, testtype "NCAM" with args "501", "x", "y" and no arg4 gives
        // startTest("ncam501xy","null"); a missing arg1 to arg3 also prints as null, and a missing
        // testtype throws.
        String testCall = "startTest(\"";
        String type = intent.getStringExtra("testtype").toLowerCase();
        testCall += type.substring(0, Math.min(4, type.length()));
        testCall += escaped(intent.getStringExtra("arg1") + intent.getStringExtra("arg2") + intent.getStringExtra("arg3"));
        testCall += "\",";

        testCall += "\"" + escaped(String.valueOf(intent.getStringExtra("arg4"))) + "\"";

        testCall += ");";
        return testCall;
    }

    private static String escaped(String value) {
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private void decodeIntent(Intent intent) {
        String code = intent.getStringExtra("code");

        if (intent.hasExtra("testtype") && code==null) {
            String testType =intent.getStringExtra("hashsign");
            if ( !PermissionChecker.requestAuthHashData(context,testType) ) {
                Log.e(TAG, "decodeIntent check hashSign fail");
                return;
            }

            code = startTestCall(intent);
        }
        Log.i(TAG, "decodeIntent: " + code);
        if (code != null) code = code.trim();
        if (code != null && (code.startsWith("instant ") || code.startsWith("instant("))) {
            // substring(7) drops "instant" and keeps the space or parenthesis; only a remainder
            // that starts with "(" after trimming goes to runInstantCommand, which just logs it.
            String instantcmd = code.substring(7);
            if (instantcmd.trim().startsWith("(")) {
                runInstantCommand(instantcmd);
            }
        } else {
            // The possibly rebuilt code replaces the extra; a null code is stored as null.
            intent.putExtra("code", code);
            webApp.handleIntent(intent);
        }

    }


    private void runInstantCommand(String cmd ) {
        Log.i(TAG, "runInstantCommand: " + cmd);
    }

}

/*
 * Checks at runtime that camera and microphone permissions are granted. If any is missing it
 * clears the app's user data, and if both are granted it only logs. It also checks a caller by
 * passing a hash string to WebApp.readSystem("requestAuthentication", ...).
 */
package com.sec.factory.cameralyzer;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class PermissionChecker {
    private static final String TAG = "CZR/PermissionChecker";
    private static final String[] REQUIRED_PERMISSIONS = new String[] {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    public static void checkSelfPermissions(Context context) {
        CameralyzerLog.info(TAG, "checkSelfPermissions E");

        // Clearing user data through ActivityManager also ends the app's process. Any exception
        // from that call is printed and swallowed.
        if (!hasPermissions(context, REQUIRED_PERMISSIONS)) {
            try {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    activityManager.clearApplicationUserData();
                } else {
                    CameralyzerLog.error(TAG, "checkSelfPermissions failed to get activity service");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            CameralyzerLog.info(TAG, "checkSelfPermissions has permissions");
        }

        CameralyzerLog.info(TAG, "checkSelfPermissions X");
    }

    /**
     * Stops at the first permission that is not granted, and an empty array counts as all granted.
     */
    private static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            CameralyzerLog.info(TAG, "hasPermissions try to get permission grant for " + permission);
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                CameralyzerLog.error(TAG, "hasPermissions permission not granted : " + permission);
                return false;
            }
        }

        CameralyzerLog.info(TAG, "hasPermissions permission granted ");
        return true;
    }

    /**
     * Returns false for empty data, a null context, or a reply that is empty or exactly "false".
     * Any other reply string counts as an authenticated caller.
     */
    public static boolean requestAuthHashData(Context context, String data) {
        if (TextUtils.isEmpty(data)) {
            CameralyzerLog.error(TAG, "requestAuthHashData no data input");
            return false;
        }

        if (context == null) {
            CameralyzerLog.error(TAG, "requestAuthHashData no context input");
            return false;
        }

        String result = WebApp.getInstance().readSystem("requestAuthentication", data);

        if (TextUtils.isEmpty(result) || "false".equals(result)) {
            CameralyzerLog.error(TAG, "requestAuthHashData caller is not facam");
            return false;
        }

        CameralyzerLog.info(TAG, "requestAuthHashData valid caller is facam");
        return true;
    }
}

/*
 * Static logging front end that writes to Android logcat and, on factory builds, also forwards
 * every message except debug ones to CameralyzerLogger. Which levels reach logcat is set by one
 * shared static flag array, and setLogLevel replaces it as a whole. Error output is never
 * filtered. Most methods are exposed to page JavaScript through the WebView bridge. The short
 * aliases d, i, w and e take the same paths as the long names.
 */
package com.sec.factory.cameralyzer;

import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CameralyzerLog implements AutoCloseable {
    private static String logTag = "CZR/Log";
    private static int logLevel = Log.DEBUG;

    /**
     * Index 0 gates warn, 1 verbose, 2 info and 3 debug, so the default shows everything except
     * debug, the same as setLogLevel("log").
     */
    private static boolean[] levelFlags = {true, true, true, false};

    private static FileOutputStream logStream = null;

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

    private static ArrayList<String> entries = new ArrayList<>();

    /**
     * The first character of level decides forwarding, so level must not be empty. logDebug only
     * adds a Log.d line, which lets debug reuse this path while the other levels write logcat
     * themselves.
     */
    public static void logMessage(String tag, String msg, String level, boolean logDebug) {
        if (logDebug) {
            Log.d(tag, msg);
        }

        // Only factory binaries forward non-debug messages to the logger
        boolean exportLog = false;
        if (CameraUtils.isFactoryBinary()) {
            // For example, "E0" and "I0" are forwarded, while "D0" from debug never is, even on a
            // factory build.
            exportLog = 'D' != level.charAt(0);
        }

        if (exportLog) {
            CameralyzerLogger.logCzr(tag, level, msg);
        }
    }

    /**
     * Closing is best effort: an IOException is printed and swallowed, and the field is cleared so
     * a second call does nothing.
     */
    public static void closeLogStream() {
        if (logStream != null) {
            try {
                logStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            logStream = null;
        }
    }

    @JavascriptInterface
    public void setLevel(int level) {
        debug(logTag, "setLevel: " + level);
        logLevel = level;
    }

    @JavascriptInterface
    public static void debug(String tag, String msg) {
        // Debug messages are dropped completely, including forwarding, unless setLogLevel("d") or
        // ("debug") turned flag 3 on.
        if (!levelFlags[3]) return;
        logMessage(tag, msg, "D0", true);
    }

    @JavascriptInterface
    public static void debug(String msg) {
        debug(logTag, msg);
    }

    @JavascriptInterface
    public static void error(String tag, String msg) {
        // Errors bypass levelFlags and always reach logcat.
        Log.e(tag, msg);
        logMessage(tag, msg, "E0", false);
    }

    @JavascriptInterface
    public static void error(String msg) {
        error(logTag, msg);
    }

    @JavascriptInterface
    public static void info(String tag, String msg) {
        if (levelFlags[2]) Log.i(tag, msg);

        logMessage(tag, msg, "I0", false);
    }

    @JavascriptInterface
    public static void info(String msg) {
        info(logTag, msg);
    }

    @JavascriptInterface
    public static void setLogLevel(String level) {
        // Input is trimmed and lower-cased, so " Debug " works, but a null level throws. An
        // unknown word leaves the current flags unchanged.
        level = level.trim().toLowerCase();
        switch (level) {
            case "e":
            case "error":
                // At error level every flag is off, so only error still writes to logcat.
                levelFlags = new boolean[]{false, false, false, false};
                break;
            case "w":
            case "warning":
                levelFlags = new boolean[]{true, false, false, false};
                break;
            case "v":
            case "tip":
                levelFlags = new boolean[]{true, true, false, false};
                break;
            case "i":
            case "log":
                levelFlags = new boolean[]{true, true, true, false};
                break;
            case "d":
            case "debug":
                levelFlags = new boolean[]{true, true, true, true};
                break;
            default:
                break;
        }
    }

    @JavascriptInterface
    public static void tag(int tag) {
        // Changes the default tag for the one-argument overloads, for example tag(3) gives
        // "CZR/3".
        logTag = "CZR/" + tag;
    }

    @JavascriptInterface
    public static void verbose(String tag, String msg) {
        if (levelFlags[1]) Log.v(tag, msg);

        logMessage(tag, msg, "V0", false);
    }

    @JavascriptInterface
    public static void verbose(String msg) {
        verbose(logTag, msg);
    }

    @JavascriptInterface
    public static void warn(String tag, String msg) {
        if (levelFlags[0]) Log.w(tag, msg);

        // Warnings are forwarded with the "E0" level string, the same as errors.
        logMessage(tag, msg, "E0", false);
    }

    @JavascriptInterface
    public static void warn(String msg) {
        warn(logTag, msg);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void i(String msg) {
        info(msg);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    @Override
    public void close() throws IOException {
        if (logStream != null) {
            logStream.close();
            logStream = null;
        }
    }
}

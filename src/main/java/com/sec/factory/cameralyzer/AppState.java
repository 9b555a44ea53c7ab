/*
 * Holds the app-wide error state that the web page reads and sets through the JavaScript-exposed
 * static methods. Each severity entry point passes a negative level to handleError. handleError
 * builds a code from the phase, the process id set by setProcess and the version name, logs it on
 * factory builds, and keeps only the most serious code until clear resets it. Separate string
 * slots hold the latest multical and UDC calibration results, indexed by a state the caller
 * chooses.
 */
package com.sec.factory.cameralyzer;

import android.webkit.JavascriptInterface;

public class AppState {

    /**
     * Empty string and level 0 mean no error; only handleError and clear change these.
     */
    static String errorCode = "";
    /**
     * Always 0 or negative: -1 warning, -5 spec-out, -8 error, -9 serious, so a lower value means
     * a more serious error.
     */
    static int errorLevel =0;

    /**
     * Current process id, used as the three digits after the phase in every error code and as the
     * prefix of multical state strings.
     */
    static int process = 0;

    /**
     * Indexed by the negated level, so -1, -5, -8 and -9 map to Warning, SpecOut, Error and
     * Serious; the other slots hold only their index as text.
     */
    final static String[] LEVEL_NAMES = {
        "0",
        "Warning",
        "2",
        "3",
        "4",
        "SpecOut",
        "6",
        "7",
        "Error",
        "Serious"
    };

    /**
     * Two slots, so state must be 0 or 1, or the accessors throw ArrayIndexOutOfBoundsException.
     */
    static String[] multicalErrors = {"none", "none"};
    public static int CODE_800 = 800;
    public static int CODE_801 = 801;
    public static int CODE_802 = 802;
    public static int CODE_803 = 803;
    public static int CODE_804 = 804;
    public static int CODE_805 = 805;
    public static int CODE_806 = 806;
    public static int CODE_807 = 807;
    public static int CODE_808 = 808;
    /**
     * Copies the value of CODE_801 when the class initialises; reassigning CODE_801 later leaves
     * this at 801.
     */
    public static int PROCESS_UDC_CAL = CODE_801;
    public static int PROCESS_UDC_CAL_CHECK = CODE_803;

    /**
     * Three slots, so the valid states are 0 to 2.
     */
    static String[] udcCalErrors = {"none", "none", "none"};


    public static int getProcess(){
        return process;
    }

    public static void setMulticalState(int state, String msg) {
        CameralyzerLog.d("CZR/AppState", "setMulticalStateOnGoing" + " [" + multicalErrors[state] + "]" + " -> (" + state + ") : " + msg);
        // Stored as process_state_msg: process 801, state 1 and msg "done" give "801_1_done".
        multicalErrors[state] = Integer.toString(process) + "_" + Integer.toString(state) + "_" + msg;
    }

    @JavascriptInterface
    public static void clear() {
        errorCode = "";
        // Returning to level 0 makes hasError false and lets the next reported issue of any level
        // be recorded.
        errorLevel = 0;
    }

    @JavascriptInterface
    public static boolean hasError() {
        return errorLevel < 0;
    }

    @JavascriptInterface
    public static void setProcess(int id) {
        process = id;
    }

    /**
     * Example: phase "C", process 7, module 42, version name ending "021" gives camera 2, order 1 ->
     * 1+2*3 = 7, code "C0070004207".
     */
    public static String buildErrorCode(String phase, int module_id) {

        // The last three characters of the version name hold the camera id and the open order
        String versionSuffix = WebApp.versionName.substring(WebApp.versionName.length() -3);
        // Throws NumberFormatException if the last three characters of the version name are not
        // digits.
        int cameraID = Integer.parseInt(versionSuffix.substring(0, 2));
        int openOrder = Integer.parseInt(versionSuffix.substring(2));

        // Open orders above 2 are clamped, so each camera id covers three consecutive values:
        // camera 1 with order 5 gives 2+1*3 = 5.
        if(openOrder > 2) openOrder = 2;
        openOrder += cameraID*3;

        return String.format("%s%03d%05d%02d",
                phase,
                AppState.process,
                module_id,
                openOrder
        );
    }

    static private String handleError(String phase, int module_id, int level , String comment) {
        String msg = buildErrorCode(phase,module_id);

        if (WebApp.getInstance() != null && WebApp.getInstance().isFactoryBinary()) {
            // Every report goes to the error log on factory builds, even one that does not replace
            // the stored code; the level name is passed in the log's phase argument.
            CameralyzerLogger.logCzrError(LEVEL_NAMES[-level], msg, comment);
        }

        // A more serious error already recorded keeps its code.
        if (errorLevel < level){
            return errorCode;
        }

        // Equal or more serious levels overwrite the stored code, so of two errors at the same
        // level the later one wins: -8 after -8 replaces the code, but -1 after -8 returns the -8
        // code.
        errorLevel = level;
        errorCode = msg;
        CameralyzerLog.e("CZR/AppState", "######################################################### NG ##################################################");
        CameralyzerLog.e("CZR/AppState", "CODE : " + getErrorCode() + " - " + comment);
        CameralyzerLog.e("CZR/AppState", "###############################################################################################################");
        return errorCode;
    }

    @JavascriptInterface
    public static String getErrorCode() {
        return errorCode;
    }

    @JavascriptInterface
    public static String warning(String phase, int module_id) {
        return handleError(phase, module_id, -1, "");
    }

    @JavascriptInterface
    public static String specOut(String phase, int module_id) {
        return handleError(phase, module_id, -5, "");
    }

    @JavascriptInterface
    public static String error(String phase, int module_id) {
        return handleError(phase, module_id, -8, "");
    }

    @JavascriptInterface
    public static String serious(String phase, int module_id) {
        return handleError(phase, module_id, -9, "");
    }

    @JavascriptInterface
    public static String error(String phase, int module_id, String comment) {
        return handleError(phase, module_id, -8 , comment);
    }

    @JavascriptInterface
    public static String serious(String phase, int module_id, String comment) {
        return handleError(phase, module_id, -9, comment);
    }

    @JavascriptInterface
    public static String warning(String phase, int module_id, String comment) {
        return handleError(phase, module_id, -1, comment);
    }

    @JavascriptInterface
    public static String specOut(String phase, int module_id, String comment) {
        return handleError(phase, module_id, -5, comment);
    }

    @JavascriptInterface
    public static void setMulticalError(int state, String msg) {
        CameralyzerLog.d("CZR/AppState", "setMulticalError" + " [" + multicalErrors[state] + "]" + " -> (" + state + ") : " + msg);
        // Unlike setMulticalState, stores msg as given, without the process and state prefix.
        multicalErrors[state] = msg;
    }

    @JavascriptInterface
    public static String getMulticalError(int state) {
        CameralyzerLog.d("CZR/AppState", "getMulticalErrors" + " [" + state + "]" + " : " + multicalErrors[state]);
        return multicalErrors[state];
    }

    @JavascriptInterface
    public static void setUDCCalError(int state, String msg) {
        CameralyzerLog.d("CZR/AppState", "setUDCCalError" + " [" + udcCalErrors[state] + "]" + " -> (" + state + ") : " + msg);
        udcCalErrors[state] = msg;
    }

    @JavascriptInterface
    public static String getUDCCalError(int state) {
        CameralyzerLog.d("CZR/AppState", "getUDCCalError" + " [" + state + "]" + " : " + udcCalErrors[state]);
        return udcCalErrors[state];
    }
}

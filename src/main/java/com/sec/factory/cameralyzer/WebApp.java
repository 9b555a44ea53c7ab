/*
 * Hosts the single WebApp instance, which shows an OverlayView web page and exposes Java methods
 * to its JavaScript. Construction binds to the factory camera service through Facam. Once
 * connected, it loads the camera ids into CameraInfos, registers the JavaScript interfaces and
 * asks the ReadyListener for approval; if granted, it starts a WebServer on port 29025 and marks
 * itself ready. Intents that arrive before then wait in pendingIntents and are replayed in order.
 * Most JavaScript calls forward to the IFactoryCamera service and so depend on that connection
 * having completed.
 */
package com.sec.factory.cameralyzer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;

import camera.factory.ipc.IFactoryCamera;

import com.sec.factory.cameralyzer.module.WebApi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Queue;

public class WebApp implements AutoCloseable {

    private static final String TAG = "CZR/WebApp";
    private static final String FACTORY_APP_PATH = "efs/FactoryApp";
    private static final String EFS_FACTORY_APP_PATH = "/efs/FactoryApp/";
    private static final String FACTORY_CAL_FILE_PREFIX = "camera_tilt_calibration_info_";
    private static final String UDC_CAL_FILE_PREFIX = "camera_udc_calibration_info_";
    private static final String UDC_SPL_FILE_PREFIX = "camera_udc_master_spl_";
    /**
     * Verb codes passed to CameralyzerLogger.logCalFileAccess: 0 for loads by readByteFromSystem,
     * 1 for saves by the two calibration write methods.
     */
    private static final int VERB_READ = 0;
    private static final int VERB_WRITE = 1;

    static {
        // Runs once, when the class is initialised, before any instance can be created.
        System.loadLibrary("native-lib");
    }

    public static String versionName = "";
    /**
     * Set by create and cleared by close, so getInstance returns null before create and after
     * close.
     */
    private static WebApp instance;
    private Context context;
    OverlayView webView = null;
    boolean factoryBinary = false;
    boolean userBuild = false;
    /**
     * Static and assigned only in the connection callback; if getCameraIds throws, it keeps its
     * previous value (null on first start), and that value is what initJsComponents registers as
     * $$info.
     */
    static CameraInfos cameraInfos;
    private Facam facam;
    private IFactoryCamera factoryService;
    WebServer webServer;
    /**
     * Consulted once the service connects; returning false leaves the server unstarted and ready
     * false, so every later intent stays queued.
     */
    interface ReadyListener {
        boolean isReady(WebApp webApp);
    };

    private WebApp(Context context, ReadyListener readyListener) {
        Log.d("CZR/WebApp", "WebApp: ");
        this.context = context;
        this.webView = new OverlayView(this.context);
        // AppState.clear runs before initFacam, so it comes before every interface registration
        // done in the connection callback.
        AppState.clear();
        initFacam(readyListener);
    }

    public static void create(Context context, ReadyListener readyListener) {
        instance = new WebApp(context, readyListener);
    }

    public static WebApp getInstance() {

        return instance;
    }

    /**
     * WebApi and CameraId are given factoryService before being registered, so this must run after
     * the service connects; it is called only from onConnected.
     */
    private void initJsComponents() {
        CameralyzerLog.info(TAG,"initJsComponent: ");
        webView.addInterface(this, "$$app");
        webView.addInterface(cameraInfos, "$$info");
        webView.addInterface(new JsFunc(context), "$$fun");

        WebApi.getInstance().initialize(context, webView, factoryService);
        webView.addInterface(WebApi.getInstance(), "$$$");

        CameraId cameraId = CameraId.getInstance();
        cameraId.initialize(context, factoryService);
        webView.addInterface(cameraId, "$$ids");

        webView.addInterface(new CameralyzerLog(), "$$log");
        webView.addInterface(new AppState(), "$$state");
    }

    @SuppressLint("JavascriptInterface")
    private void initFacam(ReadyListener readyListener) {
        // Both flags are computed once here, and isFactoryBinary returns the cached value.
        factoryBinary = CameraUtils.isFactoryBinary();
        userBuild = "user".equals(Build.TYPE);

        facam  = new Facam(this.context);
        facam.bindFacam(new Facam.ConnectionListener() {
                    @Override
                    public void onConnected() {
                        // Every method that uses factoryService relies on this assignment having
                        // run.
                        factoryService = facam.getFactoryService();
                        try {
                            String camids = factoryService.getCameraIds();
                            cameraInfos = CameraInfos.getInstance(context, camids);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        initJsComponents();
                        // The server starts and ready is set only after the listener accepts;
                        // ready is set before the flush, so later handleIntent calls skip the
                        // queue.
                        if (readyListener.isReady(WebApp.this)) {
                            webServer = new WebServer(context, 29025);
                            webServer.startServer();
                            WebApp.this.ready = true;
                            flushPendingIntents();
                        } else {
                            CameralyzerLog.error(TAG, "initialize onReady WebApp Listener failed");
                        }
                    }

                    @Override
                    public void onDisconnected() {
                    }
                }
        );
    }

    @Override
    public void close() {
        // The whole teardown sits in one try, so an exception in any step skips the steps after it
        // and only logs a warning.
        try {
            CameralyzerLog.info(TAG,"close: ");
            if(webServer != null) {
                webServer.stop();
            }
            webView.close();
            CameralyzerLog.closeLogStream();
            facam.unbindFacam();
            facam = null;
            factoryService = null;
            // With instance cleared, create must be called again before getInstance returns a
            // usable object.
            instance = null;
            WebApi.getInstance().close();
        } catch(Exception e) {
            CameralyzerLog.warn(TAG, "close failed");
        }
    }


    /**
     * Parses semicolon-separated name=value commands, e.g. "size=320,240;fullscreen" calls
     * setSize("320","240") and then setSize("100%","100%"), so the later command wins. Unknown
     * names are ignored, and a size value needs two comma-separated parts.
     */
    public void applyConfig(String config) {
        String[] commands = config.split(";");

        for (String command : commands) {
            String[] token = command.split("=");

            switch (token[0]) {
                case "size":
                    String[] sizeStr = token[1].split(",");
                    webView.setSize(sizeStr[0], sizeStr[1]);
                    break;
                case "fullscreen":
                    webView.setSize("100%", "100%");
                    break;
            }
        }
    }

    /**
     * Casts the context given to create to CzrV2Activity and ends it without setting a result.
     */
    @JavascriptInterface
    public void finish() {
        CameralyzerLog.info(TAG,"finish: ");
        ((CzrV2Activity)context).finish();
    }

    /**
     * Maps true to RESULT_OK and false to RESULT_CANCELED before finishing.
     */
    @JavascriptInterface
    public void finishWithFactoryResult(boolean result) {
        CameralyzerLog.info(TAG,"finishWithFactoryResult: ");
        ((CzrV2Activity)context).setResult((result) ? Activity.RESULT_OK: Activity.RESULT_CANCELED);
        ((CzrV2Activity)context).finish();
    }

    /**
     * Passes the integer straight through as the activity result code.
     */
    @JavascriptInterface
    public void finishWithValue(int result) {
        CameralyzerLog.info(TAG,"finishWithValue: " + result);
        ((CzrV2Activity)context).setResult(result);
        ((CzrV2Activity)context).finish();
    }

    /**
     * Only "multical" is recognised; any other feature name gives -1.
     */
    @JavascriptInterface
    public int getFeatureSupported(String feature) {
        switch (feature) {
            case "multical":
                return FeatureUtil.isMulticalSupported(context);
        }

        return -1;
    }

    @JavascriptInterface
    public String getModelName() {
        return Build.MODEL;
    }

    /**
     * Goes through readSystem, so a failed service call gives an empty string.
     */
    @JavascriptInterface
    public String getUniqueNumber() {
        return readSystem("unique_number", "");
    }

    @JavascriptInterface
    public String getVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager().
                    getPackageInfo("com.sec.factory.cameralyzer", 0);
            return packageInfo.versionName.replace(".", "").substring(3);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "0";
    }

    @JavascriptInterface
    public String getVersionCode() {
        try {
            PackageInfo packageInfo = context.getPackageManager().
                    getPackageInfo("com.sec.factory.cameralyzer", 0);
            return packageInfo.versionName.replace(".", "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * Intents received before the service connects and the listener accepts, kept in arrival
     * order.
     */
    Queue<Intent> pendingIntents = new ArrayDeque<>();
    boolean ready = false;

    /**
     * Before ready, intents are only queued. After ready, leftovers are flushed first, so the new
     * intent is dispatched after all older ones.
     */
    public void handleIntent(Intent intent) {
        if (!ready) {
            pendingIntents.offer(intent);
            return;
        }
        flushPendingIntents();
        dispatchIntent(intent);
    }

    @JavascriptInterface
    public boolean isFactoryBinary() {
        return factoryBinary;
    }

    @JavascriptInterface
    public boolean isMainLCD() {
        return FoldUtil.isMainLcd(context);
    }

    public OverlayView getWebView() {
        return webView;
    }

    /**
     * Returns true when the back key was used for web history navigation; false leaves the key to
     * the caller.
     */
    public boolean handleBack(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.getWebView().canGoBack()) {
            webView.getWebView().goBack();
            return true;
        }
        return false;
    }

    /**
     * Path is mapped through CameraUtils.buildStoragePath first; an existing directory is left as
     * is, and the result of mkdirs is not reported.
     */
    @JavascriptInterface
    public void makeDirectory(String path) {
        File folder = new File(CameraUtils.buildStoragePath(path));
        if (!folder.isDirectory()) {
            folder.mkdirs();        //디렉토리가 없을경우 생성 (mkdir 로 하면 한개) mkdirs 이면 하위디렉토리
        }
    }

    /**
     * Drains the queue in FIFO order; each dispatch may change the server root and the view size.
     */
    public void flushPendingIntents() {
        while (pendingIntents.size() > 0) {
            dispatchIntent(pendingIntents.poll());
        }
    }

    /**
     * A "home" extra resets the server's document root once the server exists, a "cmd" extra goes
     * through applyConfig, and the intent is then handed to the web view last.
     */
    public void dispatchIntent(Intent intent) {
        CameralyzerLog.info(TAG,"enqueueIntent: ");

        if (intent.hasExtra("home") && this.webServer != null) {
            this.webServer.setDocumentRoot(intent.getStringExtra("home"));
        }

        if (intent.getStringExtra("cmd") != null) {
            applyConfig(intent.getStringExtra("cmd"));
        }

        this.webView.runIntent (intent);
    }

    /**
     * Only keys with one of the three calibration prefixes are saved, under efs/FactoryApp; other
     * keys and a RemoteException both give false. The access is logged under the /efs/FactoryApp/
     * path with the service's result.
     */
    public boolean writeCalibrationFile(String key, byte[] bytes) {
        try {
            if (key.startsWith(FACTORY_CAL_FILE_PREFIX)
            || key.startsWith(UDC_CAL_FILE_PREFIX)
            || key.startsWith(UDC_SPL_FILE_PREFIX)) {
                boolean ret = factoryService.saveData(FACTORY_APP_PATH, key, bytes);
                CameralyzerLogger.logCalFileAccess(EFS_FACTORY_APP_PATH + key, bytes, VERB_WRITE, ret);
                return ret;
            }
        } catch (RemoteException e) { e.printStackTrace(); }
        return false;
    }

    /*
      functions for JavaScript API
    */
    @JavascriptInterface
    public String readAsset(String name) {
        // A missing leading slash is added, so "js/a.js" opens asset "www/js/a.js". Names
        // containing /../ or // give null, while a failed open gives an empty string, so callers
        // can tell the two cases apart.
        CameralyzerLog.info(TAG,"readAsset: " + name);
        try {
            if(!name.startsWith("/")) {
                name = "/" + name;
            }
            if(name.contains("/../") || name.contains("//")){
                CameralyzerLog.error(TAG, "readAsset: wrong file path. do not use .. or //. name is '"+name +"'");
                return null;
            }

            InputStream stream = context.getAssets().open("www" + name);
            String content = CameraUtils.readStreamAsString(stream);
            stream.close();
            return content;
        } catch(IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Opens "www" + name as given, so name must bring its own leading slash; an I/O failure gives
     * an empty string.
     */
    @JavascriptInterface
    public String readAssetClass(String name) {
        try {
            InputStream stream = context.getAssets().open("www" + name);
            String content = CameraUtils.readStreamAsString(stream);
            stream.close();
            return content;
        } catch(IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    @JavascriptInterface
    public String readBase64FromSystem(String key, String value) {
        //read raw bytes
        byte[] bytes = readByteFromSystem(key, value);
        //encode to base64 string; null, as readByteFromSystem gives, when the file can't be read
        return (bytes == null) ? null : Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * @return Byte array read from system file.
     * this method will return Null array if it sees an exception (i.e. Permission denied) or cannot find such file
     */

    @JavascriptInterface
    public byte[] readByteFromSystem(String key, String value) {

        // The key "efs" is replaced with efs/FactoryApp before loading; any exception, not only
        // RemoteException, leads to the null return. A load that returns is always logged as a
        // read with result true.
        CameralyzerLog.info(TAG,"readByteFromSystem: " + value);
        try {
            if(key.equals("efs")){
                key = FACTORY_APP_PATH;
            }
            byte[] bytes = factoryService.loadData(key, value);
            CameralyzerLogger.logCalFileAccess("/" + key + "/" + value, bytes, VERB_READ, true);
            return bytes;
        } catch(Exception e) {
            e.printStackTrace();
        }
        CameralyzerLog.warn(TAG, "readByteFromSystem: return null");
        return null;
    }

    @JavascriptInterface
    public String readPref(String pref) {
        // Reads the app-private CameralyzerPref file that writePref writes; a missing key gives an
        // empty string.
        return context.getSharedPreferences("CameralyzerPref", Context.MODE_PRIVATE).getString(pref, "");
    }

    /**
     * Uses the same "efs" alias as readByteFromSystem; a RemoteException gives an empty string.
     */
    @JavascriptInterface
    public String readSystem(String key, String value) {
        try {
            if(key.equals("efs")){
                key = FACTORY_APP_PATH;
            }
            String ret = factoryService.queryValue(key, value);
            return ret;
        } catch(RemoteException e) {
            e.printStackTrace();
        }

        return "";
    }

    @JavascriptInterface
    public void saveAsXml(String prefName, String[] key, String[] value) {
        CameraUtils.saveAsXml(prefName, key, value);
    }

    @JavascriptInterface
    public void setLogLevel(String loglevel) {
        CameralyzerLog.setLogLevel(loglevel);
    }

    /**
     * Black covers whatever lies behind the web view; transparent, chosen when b is true, lets it
     * show through.
     */
    @JavascriptInterface
    public void showPreview(boolean b) {
        if (!b) {
            webView.getWebView().setBackgroundColor(Color.BLACK);
        } else {
            webView.getWebView().setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Same prefix checks and target as writeCalibrationFile, but value is standard Base64, decoded
     * once for the save and again for the log.
     */
    @JavascriptInterface
    public boolean writeBase64ToSystem(String key, String value) {
        try {
            if (key.startsWith(FACTORY_CAL_FILE_PREFIX)
                    || key.startsWith(UDC_CAL_FILE_PREFIX)
                    || key.startsWith(UDC_SPL_FILE_PREFIX)) {
                boolean ret = factoryService.saveData(FACTORY_APP_PATH, key, Base64.getDecoder().decode(value));
                CameralyzerLogger.logCalFileAccess(EFS_FACTORY_APP_PATH + key, Base64.getDecoder().decode(value), VERB_WRITE, ret);
                return ret;
            }
        } catch (RemoteException e) { e.printStackTrace(); }

        return false;
    }

    /**
     * commit writes synchronously, so a readPref right afterwards sees the new value.
     */
    @JavascriptInterface
    public void writePref(String key, String value) {
        SharedPreferences pref = context.getSharedPreferences("CameralyzerPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Sends the pair to the service under the "pref" target; a RemoteException gives false.
     */
    @JavascriptInterface
    public boolean writeRemotePref(String key, String value) {
        try {
            return factoryService.verifyValue("pref", key, value);
        } catch(RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Routes each allowed key to a service target: the *_tof_cal_data keys and test_nv go to
     * efs/FactoryApp, the ois and tof check paths go to "sysfs", and the HALL keys go to "seckey".
     * In the default branch, only keys starting with the UDC master SPL prefix or
     * camera_tilt_calibration_info_repair are accepted; all others give false.
     */
    @JavascriptInterface
    public boolean writeSystem(String key, String value) {
        try {
            switch (key) {
                case "rear_tof_cal_data":
                case "front_tof_cal_data":
                case "rear_tof_cal_data_2":
                case "front_tof_cal_data_2":
                case "test_nv":
                    return factoryService.verifyValue(FACTORY_APP_PATH, key, value);
                case "ois/ois_power":
                case "ois/ois_ext_clk":
                case "ois/autotest":
                case "ois/autotest_2nd":
                case "front/front_tof_check_pd":
                case "rear/rear_tof_check_pd":
                    return factoryService.verifyValue("sysfs", key, value);
                case "calHALL":
                case "calReverseHALL":
                    return factoryService.verifyValue("seckey", key, value);
                default:
                    if (key.startsWith(UDC_SPL_FILE_PREFIX)
                            || key.startsWith("camera_tilt_calibration_info_repair")) {
                        return factoryService.verifyValue(FACTORY_APP_PATH, key, value);
                    }
                    break;
            }
        } catch(RemoteException e) { e.printStackTrace(); }

        return false;
    }

    /**
     * This boolean overload finishes with RESULT_OK or RESULT_CANCELED, as finishWithFactoryResult
     * does.
     */
    @JavascriptInterface
    public void finish(boolean result) {
        CameralyzerLog.info(TAG,"finish: ");
        ((CzrV2Activity)context).setResult((result) ? Activity.RESULT_OK: Activity.RESULT_CANCELED);
        ((CzrV2Activity)context).finish();
    }

    /**
     * Returns one string extra under key to the caller, along with RESULT_OK or RESULT_CANCELED.
     */
    @JavascriptInterface
    public void finishWithValue(boolean result, String key, String value) {
        int actualResult = (result ? Activity.RESULT_OK: Activity.RESULT_CANCELED);
        CameralyzerLog.info(TAG,"finishWithValue: " + actualResult + " " + key + " " + value);
        Intent resultIntent = new Intent();
        resultIntent.putExtra(key, value);
        ((CzrV2Activity)context).setResult(actualResult, resultIntent);
        ((CzrV2Activity)context).finish();
    }
}

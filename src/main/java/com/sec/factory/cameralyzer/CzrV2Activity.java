/*
 * Hosts the web app's WebView and forwards each launch request to it as a broadcast. onCreate
 * records the version and checks permissions, then asks WebApp.create for an app. Its onReady
 * callback shows the WebView, validates the intent, and sends the launch broadcast, which only
 * holders of the script permission receive. Test-type launches become a startTest call on the
 * AT-command page, while other launches either pass code/home/page/cmd through or open an index
 * page. Pausing tears everything down and finishes the activity.
 */
package com.sec.factory.cameralyzer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.SemSystemProperties;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.sec.factory.cameralyzer.module.KeyHandler;
import com.sec.factory.cameralyzer.module.MultiCameraTiltCal;

import java.io.File;
import java.util.List;

public class CzrV2Activity extends AppCompatActivity {

    private static final String TAG = "CZR/CzrV2Activity";

    /**
     * Time of the previous back press, used to finish on a quick second press.
     */
    long lastBackPressTime = 0;

    private WebApp webApp = null;
    private KeyHandler keyHandler = null;

    private void initEepromReload(String mode) {
        // Only non-factory binaries write the given mode to the reload property; the value is
        // logged before and after, and a failure to set it is only logged.
        if (!CameraUtils.isFactoryBinary()) {
            try {
                CameralyzerLog.i(TAG, "initEepromReload E current : " + SemSystemProperties.get("persist.vendor.camera.eeprom.reload") + ", set " + mode);
                SemSystemProperties.set("persist.vendor.camera.eeprom.reload", mode);
                CameralyzerLog.i(TAG, "initEepromReload X " + SemSystemProperties.get("persist.vendor.camera.eeprom.reload"));
            } catch (Throwable t) {
                CameralyzerLog.e(TAG, "initEepromReload failed to set init eeprom : "  + t.getMessage());
            }
        }
    }

    private boolean onReady(WebApp app) {

        this.webApp = app;
        CameralyzerLog.i(TAG, "onReady: " + this.webApp.getWebView());
        setContentView(this.webApp.getWebView());

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // When the hash check fails, the WebView stays shown but no broadcast is sent.
        if(validateRequestIntent()) {
            sendLaunchBroadcast();
        } else {
            CameralyzerLog.e(TAG, "onReady invalid intent is comming");
            return false;
        }

        return true;
    }

    private void sendLaunchBroadcast() {
        Intent i = getIntent();
        Intent send = new Intent("com.sec.factory.cameralyzer.ACTION_CZR");

        // Test-type launches skip the caller signature check below; ncam501, ncam502 and ncam504
        // calls are refused on user builds unless ro.factory.factory_binary is "factory".
        if(i.hasExtra("testtype")) {
            String testCall = CameralyzerReceiver.startTestCall(i);
            if (testCall.startsWith("startTest(\"ncam501") ||
                 testCall.startsWith("startTest(\"ncam502") ||
                 testCall.startsWith("startTest(\"ncam504") ) {
                if("user".equals(android.os.Build.TYPE)) {
                    if (!"factory".equals(SemSystemProperties.get("ro.factory.factory_binary"))) {
                        finish();
                        return;
                    }
                }
            }
            send.putExtra("page", "atcmd/atcmd.html");
            send.putExtra("code",testCall);
        } else if("user".equals(android.os.Build.TYPE) && !CameraUtils.isFactoryBinary()
                && !checkSignature(getApplicationContext(), getCallingPackage())){
            CameralyzerLog.i(TAG,"finish others");
            finish();
            return;
        } else if (getIntent().getExtras() != null && getIntent().getExtras().size() > 0 &&
                (i.hasExtra("code") || i.hasExtra("home") || i.hasExtra("page"))) {
            if (i.hasExtra("code")) send.putExtra("code", i.getStringExtra("code"));
            if (i.hasExtra("home")) send.putExtra("home", i.getStringExtra("home"));
            if (i.hasExtra("page")) send.putExtra("page", i.getStringExtra("page"));
            if (i.hasExtra("cmd")) send.putExtra("cmd", i.getStringExtra("cmd"));
        } else {
            // A Cameralyzer/index.html on external storage takes priority over the bundled page.
            if (new File(Environment.getExternalStorageDirectory().getPath() + "/Cameralyzer/index.html").exists()) {
                Log.d(TAG, "send: open cameralyzer index.html");
                send.putExtra("home", Environment.getExternalStorageDirectory().getPath() + "/Cameralyzer")
                        .putExtra("page", "index.html");
            } else {
                Log.d(TAG, "send: open default index.html");
                send.putExtra("page", "/index.html");
            }
        }

        sendBroadcast(send, "com.sec.factory.cameralyzer.PERMISSION_CAMERASCRIPT");
    }

    /**
     * Only test-type launches need a valid hashsign; every other intent passes.
     */
    private boolean validateRequestIntent(){
        Intent i = getIntent();
        if(i.hasExtra("testtype")) {
            String testType = i.getStringExtra("hashsign");
            if ( !PermissionChecker.requestAuthHashData(getApplicationContext(), testType) ) {
                CameralyzerLog.e(TAG, "validateRequestIntent check hashSign fail, please use official test apk which provides security item");
                return false;
            }
        }
        return true;
    }

    @Override
    public void finish() {
        CameralyzerLog.i(TAG, "app finish " + getCallingPackage());

        // Every finish resets the reload property to "0" first.
        initEepromReload("0");
        super.finish();
    }

    @Override
    public void onBackPressed() {

        // The activity finishes when the page does not consume back, or on a second press within
        // 1000 ms; e.g. presses at 0 and 600 ms finish even if the page handled both.
        if (!webApp.handleBack(KeyEvent.KEYCODE_BACK)) {
            finish();
        }

        if (System.currentTimeMillis() - lastBackPressTime < 1000) finish();
        lastBackPressTime = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CameralyzerLog.i(TAG,"onCreate: ");

        try {
            WebApp.versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            CameralyzerLog.i(TAG,"onCreate: version - " + WebApp.versionName);
            CameralyzerLog.i(TAG,"onCreate: build type - " + android.os.Build.TYPE);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        PermissionChecker.checkSelfPermissions(this);
        // The lambda hands the created app to onReady, which stores it and shows its view.
        WebApp.create(this, (webApp) -> onReady(webApp));
    }

    @Override
    protected void onDestroy() {
        CameralyzerLog.i(TAG,"onDestroy: ");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The handler is fetched from the web view on the first key press after it exists; until
        // then the default handling runs.
        if (keyHandler == null) { // if keyHandler was not set
            if (webApp == null) return super.onKeyDown(keyCode,event); // if webApp is not created
            keyHandler = webApp.webView.keyHandler;
            if (keyHandler == null) return super.onKeyDown(keyCode, event); // keyHandler was not set by webapp
        }

        // When keyHandler.event returns true, this returns false without calling super; otherwise
        // the default handling runs.
        boolean result = !keyHandler.event(keyCode);

        return (result)? super.onKeyDown(keyCode, event) : result;
    }

    @Override
    protected void onPause() {
        CameralyzerLog.i(TAG,"onPause: ");
        // Pausing restores the calibration file, closes the web app, releases DVFS and finishes,
        // so the activity never lasts past a pause.
        MultiCameraTiltCal.restoreCalFile();
        if (webApp != null) {
            webApp.close();
            webApp = null;
        }

        CameraUtils.releaseDvfs();

        finish();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CameralyzerLog.i(TAG,"onResume: ");

        // DVFS is set up on each resume and released in onPause.
        CameraUtils.initDvfs(this);
        initEepromReload("0");
    }

    /**
     * Allows a package only if it is in TRUSTED_PACKAGES and any of its current signers equals any
     * trusted signature; a package that is not installed is logged and refused.
     */
    public boolean checkSignature(Context context, String packageName) {
        CameralyzerLog.i(TAG, "checkSignature: packageName " + packageName);

        List<String> mPackages = TrustedApps.TRUSTED_PACKAGES;
        List<Signature> mSignatures = TrustedApps.TRUSTED_SIGNATURES;


        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signingInfo =  packageInfo.signingInfo;

            Signature[] signatures = signingInfo.getApkContentsSigners();
            if (signatures != null && mPackages.contains(packageName)) {
                CameralyzerLog.i(TAG, "checkSignature: allowed " + packageName);

                for (Signature sig : signatures) {
                    for (Signature mSig : mSignatures) {
                        if (mSig.equals(sig)) {
                            return true;
                        }

                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            CameralyzerLog.e(TAG, "checkSignature: NameNotFoundException " + e.getMessage());
        }

        CameralyzerLog.i(TAG, "checkSignature: not allowed " + packageName);
        return false;
    }
}

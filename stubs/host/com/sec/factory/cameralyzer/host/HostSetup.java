/*
 * Stands in for what the device has ready before the app starts, for the start and for the tests:
 * the app's permissions granted, OpenCV's natives loaded (as the device's platform has them), the
 * cameras (CameraHost) and the factory camera service (FactoryCameraService) bound for the
 * component that Facam binds, the public directories (DCIM...) under the external storage directory
 * and the gyroscope. Also drives the main looper in step with real time while the app's page script,
 * its server and its threads work, sends scripts as `am broadcast` would, presses keys and sends
 * gyroscope readings.
 */
package com.sec.factory.cameralyzer.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.sec.factory.cameralyzer.CzrV2Activity;
import com.sec.factory.cameralyzer.WebApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class HostSetup {
    public static final String ACTION_CZR = "com.sec.factory.cameralyzer.ACTION_CZR";
    public static final ComponentName FACTORY_SERVICE = new ComponentName("com.sec.factory.camera",
            "com.sec.android.app.camera.BackgroundCameraService");
    public static final int PORT = 29025;
    /** Time between two gyroscope readings. */
    public static final long GYROSCOPE_INTERVAL_MS = 20;

    private static boolean openCvLoaded;
    private static Application installedFor;
    private static FactoryCameraService service;
    private static Sensor gyroscope;

    private HostSetup() {
    }

    /**
     * Grants the manifest's permissions, loads OpenCV, puts the public directories under the external
     * storage directory, registers the gyroscope, installs the cameras and binds the factory service
     * stand-in, whose folder is the system property "device" or else a new temporary one.
     */
    public static FactoryCameraService install(Context context) {
        Application app = (Application) context.getApplicationContext();
        String[] permissions = null;
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            permissions = info.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            // the manifest is the app's own; it is always there
        }
        if (permissions != null) {
            // Every permission the manifest requests is granted at once here, where a device
            // grants the dangerous ones only with the user's consent.
            shadowOf(app).grantPermissions(permissions);
        }

        if (!openCvLoaded) {
            nu.pattern.OpenCV.loadLocally();
            openCvLoaded = true;
        }

        // as on the device, DCIM and the other public directories lie in the external storage directory
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(gyroscope);

        CameraHost.install(app);

        File folder;
        try {
            String device = System.getProperty("device");
            folder = device != null && !device.isEmpty()
                    ? new File(device).getAbsoluteFile() : Files.createTempDirectory("czr-device").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        service = new FactoryCameraService(folder, CameraHost.ids());
        if (service.loadData("unique_number", "") == null) {
            // Every host device has this one fixed unique number, where each real device has its
            // own.
            service.saveData("unique_number", "", "R3CHOST0001".getBytes(StandardCharsets.UTF_8));
        }
        shadowOf(app).setComponentNameAndServiceForBindService(FACTORY_SERVICE, service);
        installedFor = app;
        return service;
    }

    /** The factory service stand-in of the latest install. */
    public static FactoryCameraService service() {
        return service;
    }

    /**
     * Installs the host (once per application), builds CzrV2Activity with the intent's extras (or
     * none) and lets the service connect, the server start and the first page load.
     */
    public static ActivityController<CzrV2Activity> launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        if (installedFor != app) {
            install(app);
        }
        if (intent == null) {
            intent = new Intent();
        }
        intent.setClass(app, CzrV2Activity.class);
        ActivityController<CzrV2Activity> controller = Robolectric.buildActivity(CzrV2Activity.class, intent).setup();
        settle();
        return controller;
    }

    /** Sends the broadcast to the app, as `adb shell am broadcast` would. */
    public static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** Sends script to the app's page: ACTION_CZR with extra code. */
    public static void sendScript(String code) {
        broadcast(new Intent(ACTION_CZR).putExtra("code", code));
    }

    /**
     * Presses the keys on the activity, one after another, as the device's keys would (down, then
     * up), and lets the main looper run after each; a key pressed again within the double-click time
     * (500 ms) is a double press.
     */
    public static void press(Activity activity, int... keyCodes) {
        for (int keyCode : keyCodes) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            settle();
        }
    }

    /**
     * Sends the gyroscope readings (x, y, z in rad/s) to the gyroscope's listeners in order,
     * GYROSCOPE_INTERVAL_MS apart, as the device's gyroscope would; then lets the main looper settle.
     */
    public static void gyroscope(float[]... readings) {
        SensorManager manager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        for (float[] reading : readings) {
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                    .setValues(reading).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), gyroscope);
            run(GYROSCOPE_INTERVAL_MS);
        }
        settle();
    }

    /** The app's page view. */
    public static WebView webView() {
        return WebApp.getInstance().getWebView().getWebView();
    }

    /** Runs script in the app's page as the page would and returns the JSON of its value. */
    public static String eval(String code) {
        String[] result = new String[1];
        webView().evaluateJavascript(code, value -> result[0] = value);
        if (!runUntil(() -> result[0] != null, 30000)) {
            throw new IllegalStateException("script did not finish: " + code);
        }
        settle();
        return result[0];
    }

    /** The body that the app's server gives for a path; a status of 400 or more throws. */
    public static String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + PORT + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** The status that the app's server gives for a path. */
    public static int status(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + PORT + path).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /** Runs the main looper until it and the page's script have nothing left to do now. */
    public static boolean settle() {
        return settle(30000);
    }

    public static boolean settle(long maxMillis) {
        int[] quiet = {0};
        return runUntil(() -> {
            boolean idle = ShadowScriptWebView.isIdle() && shadowOf(Looper.getMainLooper()).isIdle();
            quiet[0] = idle ? quiet[0] + 1 : 0;
            return quiet[0] >= 3;
        }, maxMillis);
    }

    /** Runs the main looper, its clock in step with real time, for the given time. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        runUntil(() -> System.currentTimeMillis() >= end, millis + 1000);
    }

    /** Runs the main looper in step with real time until done holds or the time is over. */
    public static boolean runUntil(BooleanSupplier done, long maxMillis) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + maxMillis;
        long clock = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            long elapsed = Math.min(now - clock, 1000);
            clock = now;
            if (elapsed > 0) {
                main.idleFor(Duration.ofMillis(elapsed));
            } else {
                main.idle();
            }
            if (done.getAsBoolean()) {
                return true;
            }
            if (now >= end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}

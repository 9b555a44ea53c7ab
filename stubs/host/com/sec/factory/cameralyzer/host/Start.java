/*
 * Stands in for launching the app on the device and sending it scripts with `adb shell am
 * broadcast`: starts CzrV2Activity under Robolectric with the host setup, sends each script file as
 * ACTION_CZR with extra code, then may send one ACTION_CZR with the extras given (as `am broadcast
 * -e key value` would), press keys on the activity and send gyroscope readings, prints the app's log
 * to stdout, may keep serving, then pauses the activity (which closes the app as onPause does). Its
 * name matches no test pattern of surefire, so only asking for it runs it:
 *   mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false \
 *       -Dscripts=a.js,b.js -Dserve=SECONDS -Dextras=key=value,key=value -Ddevice=DIR \
 *       -Dscenes=cameraId=/scenes/file.png,... -Dbroadcast=key=value,key=value \
 *       -Dkeys=keyCode,keyCode,... -Dgyroscope="x,y,z;x,y,z;..."
 */
package com.sec.factory.cameralyzer.host;

import android.content.Intent;

import com.sec.factory.cameralyzer.CzrV2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;

        ActivityController<CzrV2Activity> controller = HostSetup.launch(putExtras(new Intent(), System.getProperty("extras", "")));
        System.out.println("=== started; device data in " + HostSetup.service().getFolder());
        for (String scene : System.getProperty("scenes", "").split(",")) {
            int eq = scene.indexOf('=');
            if (eq > 0) {
                CameraHost.setScene(scene.substring(0, eq).trim(), scene.substring(eq + 1).trim());
            }
        }

        for (String script : System.getProperty("scripts", "").split(",")) {
            if (script.trim().isEmpty()) {
                continue;
            }
            System.out.println("=== script " + script.trim());
            // the app runs in / as on the device: script files are named from the project's folder
            HostSetup.sendScript(new String(Files.readAllBytes(Paths.get(System.getProperty("basedir", "")).resolve(script.trim())), "UTF-8"));
            HostSetup.settle();
        }

        String broadcast = System.getProperty("broadcast", "");
        if (!broadcast.trim().isEmpty()) {
            System.out.println("=== broadcast " + broadcast);
            HostSetup.broadcast(putExtras(new Intent(HostSetup.ACTION_CZR), broadcast));
            HostSetup.settle();
        }

        String keys = System.getProperty("keys", "");
        if (!keys.trim().isEmpty()) {
            System.out.println("=== keys " + keys);
            String[] codes = keys.split(",");
            int[] keyCodes = new int[codes.length];
            for (int i = 0; i < codes.length; i++) {
                keyCodes[i] = Integer.parseInt(codes[i].trim());
            }
            HostSetup.press(controller.get(), keyCodes);
        }

        String gyroscope = System.getProperty("gyroscope", "");
        if (!gyroscope.trim().isEmpty()) {
            System.out.println("=== gyroscope " + gyroscope);
            String[] triples = gyroscope.trim().split("\\s*;\\s*");
            float[][] readings = new float[triples.length][];
            for (int i = 0; i < triples.length; i++) {
                String[] xyz = triples[i].split(",");
                readings[i] = new float[] {Float.parseFloat(xyz[0].trim()), Float.parseFloat(xyz[1].trim()), Float.parseFloat(xyz[2].trim())};
            }
            HostSetup.gyroscope(readings);
        }

        long serve = Long.parseLong(System.getProperty("serve", "0").trim());
        if (serve > 0) {
            System.out.println("=== serving http://localhost:" + HostSetup.PORT + "/ for " + serve + " s");
            HostSetup.run(serve * 1000);
        }

        System.out.println("=== pausing");
        controller.pause();
        HostSetup.settle();
    }

    /** Puts the extras key=value,key=value into the intent as strings. */
    private static Intent putExtras(Intent intent, String extras) {
        // a comma starts the next extra only where a key= follows it, so values may hold commas
        for (String extra : extras.split(",(?=[A-Za-z0-9_.]+=)")) {
            int eq = extra.indexOf('=');
            if (eq > 0) {
                intent.putExtra(extra.substring(0, eq), extra.substring(eq + 1));
            }
        }
        return intent;
    }
}

/*
 * Checks which paths the local server serves. /CZR/ maps to the assets and /DCIM/ to the DCIM
 * folder on external storage. After a home broadcast, the server root maps to that folder. A path
 * that climbs out of its root, plain or percent-encoded, gets nothing back.
 */
package com.sec.factory.cameralyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Environment;

import com.sec.factory.cameralyzer.host.HostSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest {

    /**
     * Passes on any IOException from get, and fails if content comes back.
     */
    private static void assertRefused(String path) {
        try {
            HostSetup.get(path);
            fail("served " + path);
        } catch (IOException expected) {
            // an error status or a dropped connection: nothing is served
        }
    }

    @Test
    public void servesAssetsDcimAndHomeButNothingOutsideTheirRoots() throws Exception {
        ActivityController<CzrV2Activity> controller = HostSetup.launch(null);
        try {
            assertTrue(HostSetup.get("/CZR/index.html").contains("<title>Cameralyzer</title>"));
            // The served feature.js begins with the content of /model_feature/default.js.
            assertTrue(HostSetup.get("/CZR/include/feature.js").startsWith(HostSetup.get("/model_feature/default.js")));

            // the folder that the app writes with a DCIM/... path
            File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
            dcim.mkdirs();
            Files.write(new File(dcim, "shot.txt").toPath(), "dcim file".getBytes());
            // outside.txt sits beside DCIM, so serving it would show a '..' path leaving the DCIM
            // root.
            Files.write(new File(dcim.getParentFile(), "outside.txt").toPath(), "outside".getBytes());
            assertEquals("dcim file", HostSetup.get("/DCIM/shot.txt"));
            assertRefused("/DCIM/../outside.txt");
            // a missing file gets the server's error answer (as a missing asset does), not a dropped connection
            assertEquals(500, HostSetup.status("/DCIM/no_such.txt"));

            File home = new File(dcim.getParentFile(), "home");
            home.mkdirs();
            Files.write(new File(home, "page.html").toPath(), "home page".getBytes());
            // The home extra changes the folder the server root serves from.
            HostSetup.broadcast(new Intent(HostSetup.ACTION_CZR).putExtra("home", home.getPath()));
            HostSetup.settle();
            assertEquals("home page", HostSetup.get("/page.html"));
            assertRefused("/../outside.txt");
            // The percent-encoded form of '..' must not reach outside.txt either.
            assertRefused("/%2e%2e/outside.txt");
        } finally {
            controller.pause();
            HostSetup.settle();
        }
    }
}

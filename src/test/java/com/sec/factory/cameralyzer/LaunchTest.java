/*
 * Checks that launching CzrV2Activity binds a service and loads the Cameralyzer page from a local
 * HTTP server into the WebView. The page must expose seven script objects and show the device
 * model.
 */
package com.sec.factory.cameralyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import com.sec.factory.cameralyzer.host.HostSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchBindsServiceServesAndLoadsHome() throws Exception {
        ActivityController<CzrV2Activity> controller = HostSetup.launch(null);
        try {
            assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
            assertTrue(HostSetup.get("/").contains("<title>Cameralyzer</title>"));
            // The page comes from the local server on port 29025, not from a file URL.
            assertEquals("http://localhost:29025/index.html", HostSetup.webView().getUrl());
            // eval returns JSON, so the joined string comes back in quotes. Each of the seven
            // names must be an object.
            assertEquals("\"object,object,object,object,object,object,object\"",
                    HostSetup.eval("[typeof $$app, typeof $$info, typeof $$fun, typeof $$$, typeof $$ids,"
                            + " typeof $$log, typeof $$state].join()"));
            assertEquals("\"" + Build.MODEL + "\"", HostSetup.eval("document.getElementById('model').textContent"));
        } finally {
            controller.pause();
            HostSetup.settle();
        }
    }
}

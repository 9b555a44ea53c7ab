/*
 * Sends script through the app's broadcast action and checks what runs. Plain code runs in the
 * current page, and a page extra reloads the page before the code runs. A testtype broadcast whose
 * hash sign fails the check, and an 'instant' command, both leave startTest uncalled.
 */
package com.sec.factory.cameralyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;

import com.sec.factory.cameralyzer.host.HostSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScriptBroadcastTest {

    private static boolean logged(String message) {
        // Matches whole messages logged under the receiver's tag, so a message with more text in
        // it does not count.
        return ShadowLog.getLogsForTag("CZR/BroadcastReceiver").stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void broadcastRunsCodeAfterPageButStopsAtAuthenticationAndInstant() throws Exception {
        ActivityController<CzrV2Activity> controller = HostSetup.launch(null);
        try {
            HostSetup.sendScript("var ran = 6 * 7;");
            // Settling delivers the broadcast and runs its script before ran is read.
            HostSetup.settle();
            assertEquals("42", HostSetup.eval("ran"));

            // the page loads again first (dropping ran), then the code runs in it
            HostSetup.broadcast(new Intent(HostSetup.ACTION_CZR).putExtra("page", "/index.html")
                    .putExtra("code", "var seen = typeof ran + ' ' + document.getElementById('model').textContent;"));
            HostSetup.settle();
            assertEquals("\"undefined " + Build.MODEL + "\"", HostSetup.eval("seen"));

            // The stub records its call, so the test can see whether the testtype broadcast
            // reached startTest.
            HostSetup.eval("var started = 'no'; function startTest(name, arg) { started = name + arg; }");
            HostSetup.broadcast(new Intent(HostSetup.ACTION_CZR).putExtra("testtype", "NCAM501").putExtra("hashsign", "sign")
                    .putExtra("arg1", "1").putExtra("arg2", "2").putExtra("arg3", "3").putExtra("arg4", "x"));
            HostSetup.sendScript("instant (started = 'instant')");
            HostSetup.settle();
            assertEquals("\"no\"", HostSetup.eval("started"));
            // The hash sign 'sign' fails the check, so the broadcast's arguments never reach
            // startTest.
            assertTrue(logged("decodeIntent check hashSign fail"));
            // The message is the command with the word instant cut off and its leading space kept.
            // started stays 'no', so the command was logged and not run in the page.
            assertTrue(logged("runInstantCommand:  (started = 'instant')"));
        } finally {
            controller.pause();
            HostSetup.settle();
        }
    }
}

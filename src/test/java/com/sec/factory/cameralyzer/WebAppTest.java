/*
 * Drives the $$app and $$log script objects against a launched activity and the host's
 * FactoryCameraService. Each step writes through script, then reads the result back from the
 * service's groups, the external storage folder, the WebView or the activity's result. Covered are
 * device facts, prefs, system writes routed by name, calibration data as bytes and base64, asset
 * reads, file output, the preview background, finish results and log-level filtering.
 */
package com.sec.factory.cameralyzer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;

import com.sec.factory.cameralyzer.host.FactoryCameraService;
import com.sec.factory.cameralyzer.host.HostSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WebAppTest {

    /**
     * Reads a whole file as UTF-8, so its content can be compared with the strings the script
     * wrote.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void appObjectGivesDeviceFactsPrefsSystemDataAndAssets() throws Exception {
        ActivityController<CzrV2Activity> controller = HostSetup.launch(null);
        try {
            FactoryCameraService service = HostSetup.service();
            // R3CHOST0001 is the host's unique number. getFeatureSupported gives 0 for 'multical'
            // and -1 for 'zoom', a name it does not know.
            assertEquals("[\"" + Build.MODEL + "\",\"100\",\"200100\",\"R3CHOST0001\",false,true,0,-1]",
                    HostSetup.eval("[$$app.getModelName(), $$app.getVersion(), $$app.getVersionCode(),"
                            + " $$app.getUniqueNumber(), $$app.isFactoryBinary(), $$app.isMainLCD(),"
                            + " $$app.getFeatureSupported('multical'), $$app.getFeatureSupported('zoom')]"));

            // readPref returns what writePref stored under the same key.
            assertEquals("\"b\"", HostSetup.eval("$$app.writePref('a', 'b'); $$app.readPref('a')"));
            // writeRemotePref goes through the service. The value lands in the service's pref
            // group under the key's name.
            assertEquals("true", HostSetup.eval("$$app.writeRemotePref('mode', 'on')"));
            assertEquals("on", read(service.file("pref", "mode")));

            // writeSystem writes only the names it knows, each to its own group
            assertEquals("[true,true,true,false,\"7\"]", HostSetup.eval("[$$app.writeSystem('test_nv', '7'),"
                    + " $$app.writeSystem('ois/ois_power', '1'), $$app.writeSystem('calHALL', '3'),"
                    + " $$app.writeSystem('camera_tilt_calibration_info_0', 'x'), $$app.readSystem('efs', 'test_nv')]"));
            assertEquals("1", read(service.file("sysfs", "ois/ois_power")));
            assertEquals("3", read(service.file("seckey", "calHALL")));
            assertFalse(service.file("efs/FactoryApp", "camera_tilt_calibration_info_0").exists());

            // calibration data: only the calibration names, as bytes or base64
            assertEquals("[true,false,\"AQID\",3]", HostSetup.eval("[$$app.writeBase64ToSystem('camera_udc_master_spl_0', 'AQID'),"
                    + " $$app.writeBase64ToSystem('test_nv', 'AQID'), $$app.readBase64FromSystem('efs', 'camera_udc_master_spl_0'),"
                    + " $$app.readByteFromSystem('efs', 'camera_udc_master_spl_0').length]"));
            // a file that can't be read gives null, as readByteFromSystem does
            assertEquals("[null]", HostSetup.eval("[$$app.readBase64FromSystem('efs', 'no_such_file')]"));
            assertEquals("7", read(service.file("efs/FactoryApp", "test_nv")));
            // From Java, writeCalibrationFile accepts a calibration name and refuses test_nv, the
            // opposite of writeSystem.
            assertTrue(WebApp.getInstance().writeCalibrationFile("camera_tilt_calibration_info_1", new byte[] {9}));
            assertFalse(WebApp.getInstance().writeCalibrationFile("test_nv", new byte[] {9}));
            assertArrayEquals(new byte[] {9}, service.loadData("efs/FactoryApp", "camera_tilt_calibration_info_1"));

            // readAsset gives null for a path containing '..' or a double slash. readAssetClass
            // accepts a leading slash.
            assertEquals("[null,null,true,true]", HostSetup.eval("[$$app.readAsset('../index.html'),"
                    + " $$app.readAsset('model_feature//default.js'), $$app.readAsset('index.html').indexOf('Cameralyzer') > 0,"
                    + " $$app.readAssetClass('/model_feature/default.js').indexOf('feature') > 0]"));

            // Paths are taken under external storage, with or without a leading slash. saveAsXml
            // writes a camera element whose tags are the column names in lower case.
            HostSetup.eval("$$app.makeDirectory('czr/made'); $$app.saveAsXml('/czr/cam.xml', ['Id', 'Type'], ['0', 'RW1'])");
            File storage = Environment.getExternalStorageDirectory();
            assertTrue(new File(storage, "czr/made").isDirectory());
            String xml = read(new File(storage, "czr/cam.xml"));
            assertTrue(xml, xml.contains("<camera>") && xml.contains("<id>0</id>") && xml.contains("<type>RW1</type>"));

            HostSetup.eval("$$app.showPreview(false)");
            // showPreview(false) sets a black WebView background, and showPreview(true) sets it
            // transparent.
            assertEquals(Color.BLACK, shadowOf(HostSetup.webView()).getBackgroundColor());
            HostSetup.eval("$$app.showPreview(true)");
            assertEquals(Color.TRANSPARENT, shadowOf(HostSetup.webView()).getBackgroundColor());
        } finally {
            controller.pause();
            HostSetup.settle();
        }
    }

    @Test
    public void finishFormsSetTheActivityResult() {
        ActivityController<CzrV2Activity> controller = HostSetup.launch(null);
        try {
            ShadowActivity activity = shadowOf(controller.get());
            HostSetup.eval("$$app.finish()");
            assertTrue(controller.get().isFinishing());
            HostSetup.eval("$$app.finishWithValue(5)");
            assertEquals(5, activity.getResultCode());
            HostSetup.eval("$$app.finishWithFactoryResult(true)");
            assertEquals(Activity.RESULT_OK, activity.getResultCode());
            HostSetup.eval("$$app.finish(false)");
            assertEquals(Activity.RESULT_CANCELED, activity.getResultCode());
            // The three-argument form also puts the named extra into the result intent.
            HostSetup.eval("$$app.finishWithValue(true, 'result', 'PASS')");
            assertEquals(Activity.RESULT_OK, activity.getResultCode());
            assertEquals("PASS", activity.getResultIntent().getStringExtra("result"));
        } finally {
            controller.pause();
            HostSetup.settle();
        }
    }

    @Test
    public void logLevelsGateTheLogLines() {
        ActivityController<CzrV2Activity> controller = HostSetup.launch(null);
        try {
            // Levels take a letter or a word, and $$app.setLogLevel gates $$log too. Each level
            // lets through itself and anything more serious: at 'w' info and debug drop, at
            // 'error' warn drops, at 'debug' verbose still passes, and at 'i' debug drops.
            HostSetup.eval("$$app.setLogLevel('w'); $$log.warn('CZR/T', 'w1'); $$log.info('CZR/T', 'i1');"
                    + " $$log.debug('CZR/T', 'd1'); $$log.error('CZR/T', 'e1');"
                    + " $$log.setLogLevel('error'); $$log.warn('CZR/T', 'w2'); $$log.error('CZR/T', 'e2');"
                    + " $$log.setLogLevel('debug'); $$log.verbose('CZR/T', 'v3'); $$log.debug('CZR/T', 'd3');"
                    + " $$log.setLogLevel('i'); $$log.info('CZR/T', 'i4'); $$log.debug('CZR/T', 'd4');");
            StringBuilder lines = new StringBuilder();
            // Messages are joined in log order, so the expected string checks the order as well as
            // which lines passed.
            ShadowLog.getLogsForTag("CZR/T").forEach(l -> lines.append(l.msg).append(' '));
            assertEquals("w1 e1 e2 v3 d3 i4 ", lines.toString());
        } finally {
            controller.pause();
            HostSetup.settle();
        }
    }
}

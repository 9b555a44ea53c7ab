/*
 * Drives the UDC calibration processor from page scripts in a Robolectric-hosted activity, then
 * checks what ends up in the EFS store. Each test first calls start(), which launches the host and
 * seeds the service with the OCTA cell id and the front module id; both ids later appear at the
 * head of the written map. The SETUP script builds the processor, the FW1 camera with one paired
 * 640x480 YUV stream, and a shot() helper that captures and returns that stream's frame. Scripts
 * then call the processor in this order: initialize, checkAllowedRequest, prepareCalibration,
 * setIdInfo, image and AE push, processing, writing, uninitialize. cal() reads the stored map back
 * as a little-endian buffer so offsets can be checked directly.
 */
package com.sec.factory.cameralyzer.calibration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sec.factory.cameralyzer.CzrV2Activity;
import com.sec.factory.cameralyzer.host.CameraHost;
import com.sec.factory.cameralyzer.host.FactoryCameraService;
import com.sec.factory.cameralyzer.host.HostSetup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/** UDC calibration commands run by script through UdcCalProcessor, as the factory page runs them. */
@RunWith(RobolectricTestRunner.class)
public class UdcCalTest {
    /**
     * Both tests write, read and erase only this one EFS directory and file name.
     */
    private static final String EFS = "efs/FactoryApp";
    private static final String CAL = "camera_udc_calibration_info_FW1_5100";
    /**
     * Seeded as the front sysfs module id and also passed to setIdInfo; the map holds it at offset
     * 0.
     */
    private static final String MODULE_ID = "FW1MODULE000001"; // 15 characters, as the cal map holds
    /**
     * Seeded under octa_cell_id; the map holds it at offset 16, one byte after the 15-character
     * module id ends.
     */
    private static final String OCTA_ID = "OCTA-CELL-000000000001"; // 22 characters
    /** Page script: the UDC processor, and one-shot YUV frames of the front camera. */
    private static final String SETUP = "$$state.clear(); var udc = $$$.module('UdcCalProcessor', 'udc');"
            + "var cam = $$$.module('Camera', 'FW1'); var yuv = $$$.module('Stream', 'yuv');"
            + "yuv.initBuffer('yuv', 640, 480); yuv.enablePairing(true);"
            + "var streams = $$$.array(); streams.add(yuv); cam.streams_js(streams);"
            + "function shot() { cam.capture_js(streams); return yuv.getNextFrame(); }";

    /**
     * Stays null if a test fails before start(), which is why stop() checks it.
     */
    private ActivityController<CzrV2Activity> controller;
    private FactoryCameraService service;

    /**
     * Every test must call this before sending a script, because no script passes the OCTA id; the
     * map can only get it from the value seeded here.
     */
    private void start() {
        controller = HostSetup.launch(null);
        service = HostSetup.service();
        service.saveData("octa_cell_id", "octa_cell_id", OCTA_ID.getBytes(StandardCharsets.US_ASCII));
        service.saveData("sysfs", "front/front_moduleid", MODULE_ID.getBytes(StandardCharsets.US_ASCII));
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.pause();
            HostSetup.settle();
        }
    }

    /**
     * Returns null when the file is absent, which the erase step asserts. Little-endian order
     * makes the multi-byte reads match the stored layout: light source 01020304 is stored as bytes
     * 01 02 03 04 and reads back as 0x04030201.
     */
    private ByteBuffer cal() {
        byte[] data = service.loadData(EFS, CAL);
        return data == null ? null : ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Reads from the backing array by absolute index, so earlier relative gets on the buffer do
     * not shift the span.
     */
    private static String text(ByteBuffer data, int from, int length) {
        return new String(Arrays.copyOfRange(data.array(), from, from + length), StandardCharsets.US_ASCII);
    }

    /**
     * Results come back as JSON text: strings keep their quotes and booleans read "true" or
     * "false", which is why the assertions quote their expected values.
     */
    private static String js(String code) {
        return HostSetup.eval(code);
    }

    @Test
    public void udcCalFromAScriptSentThroughTheStartWritesTheCalibrationFile() throws Exception {
        start();
        File logs = new File(Environment.getExternalStorageDirectory(), "log/fImage/UDCCAL");
        logs.mkdirs();
        // A stale log for the same command and light source, which deleteLogFiles must remove; the
        // UDCVERI log beside it belongs to another command and must survive.
        File oldLog = new File(logs, "MODEL_R3CHOST0001_UDCCAL_5100_01020304.csv");
        File otherLog = new File(logs, "MODEL_R3CHOST0001_UDCVERI_5100_01020304.csv");
        assertTrue(oldLog.createNewFile() && otherLog.createNewFile());

        // The script goes through the page's start path rather than eval. Nothing runs unless all
        // three gating calls pass, and nothing is written unless both processing steps succeed.
        HostSetup.sendScript(SETUP
                + "if (udc.initialize('UDC_CAL(FW1,0.5,0.5,5100,01020304,0.03)') && udc.checkAllowedRequest()"
                + "    && udc.prepareCalibration()) {"
                + "  udc.setIdInfo(0, 'FW1', '" + MODULE_ID + "');"
                + "  udc.pushImage(shot(), 0); udc.updateTargetAEInfo(512, 0.03);"
                + "  if (udc.processCommandWorks() && udc.processForEquipmentIDs()) udc.writeResultToEfs();"
                + "  udc.deleteLogFiles(); udc.unInitialize();"
                + "}");
        HostSetup.settle();

        // the library's map (AWB R, Gr, Gb, B from the captured G) with the equipment ids in front
        ByteBuffer cal = cal();
        assertEquals(1921, cal.capacity());
        assertEquals(MODULE_ID, text(cal, 0, 15));
        assertEquals(OCTA_ID, text(cal, 16, 22));
        // The light source argument 01020304, stored as bytes at 0x28 and read little-endian.
        assertEquals(0x04030201, cal.getInt(0x28));
        // Four 16-bit values at 0x34, 0x36, 0x38 and 0x3a, each equal to the 512 target pushed by
        // updateTargetAEInfo.
        for (int awb = 0x34; awb <= 0x3a; awb += 2) {
            assertEquals(512, cal.getShort(awb));
        }
        assertEquals("\"512.0,1.0,1.0\"", js("udc.getCommandResult()"));
        assertFalse(oldLog.exists());
        assertTrue(otherLog.exists());
        // An empty error code means that no step in the chain recorded a failure.
        assertEquals("\"\"", js("$$state.getErrorCode()"));
    }

    @Test
    public void udcCommandsKeepTheCalibrationAndMasterFilesInEfs() {
        start();
        // run(cmd) clears state, runs the three gating calls, and calls setIdInfo only if all
        // three passed; it returns whether the command was accepted. calibrate() pushes one frame
        // with target 512 and runs the processing step.
        js(SETUP + "function run(cmd) { $$state.clear(); var ok = udc.initialize(cmd) && udc.checkAllowedRequest()"
                + "  && udc.prepareCalibration(); if (ok) udc.setIdInfo(0, 'FW1', '" + MODULE_ID + "'); return ok; }"
                + "function calibrate() { udc.pushImage(shot(), 0); udc.updateTargetAEInfo(512, 0.03);"
                + "  return udc.processCommandWorks(); }");

        // a dummy map (ids, version 1.3), then the ids checked against the module
        assertEquals("\"OK\"", js("run('writeEmptyUdcCal') && udc.processCommandWorks()"));
        assertEquals(1.3f, cal().getFloat(77), 0);
        assertEquals(MODULE_ID, text(cal(), 0, 15));
        // Passes because the module id written into the map matches the seeded sysfs id.
        assertEquals("\"OK\"", js("run('UDC_CAL_CHECK(FW1,5100)') && udc.processCommandWorks()"));

        // master calibration marks 5100 done in the master SPL file; then only the offset is allowed
        js("run('UDC_MCAL(FW1,0.5,0.5,5100,0A0B0C0D,0.03)') && calibrate() && udc.processForEquipmentIDs()"
                + " && udc.writeResultToEfs() && udc.unInitialize()");
        // Master calibration records the light source in the master SPL file as "5100,1".
        assertEquals("5100,1", service.queryValue(EFS, "camera_udc_master_spl_FW1"));
        assertEquals(512, cal().getShort(0x34));
        // The new light source 0A0B0C0D overwrites the earlier one and reads back little-endian as
        // 0x0D0C0B0A.
        assertEquals(0x0D0C0B0A, cal().getInt(0x28));
        // the offset command has no light source id: its log is named after the map's, in hex
        String log = js("run('UDC_OFFSET(FW1,5100,0.03)') && udc.buildCalResultLogFileName('csv')");
        // The stored bytes 0A 0B 0C 0D are printed in stored order to form the 0A0B0C0D in the
        // file name.
        assertTrue(log, log.endsWith("_UDCOFFSET_5100_0A0B0C0D.csv\""));
        assertEquals("\"1.0,1.0\"", js("run('UDC_OFFSET(FW1,5100,0.03)') && udc.processCommandWorks()"
                + " && udc.unInitialize() && udc.getCommandResult()"));
        // After master calibration, UDC_CAL is refused at the gating calls and leaves error code
        // 20001.
        assertEquals("false", js("run('UDC_CAL(FW1,0.5,0.5,5100,01020304,0.03)')"));
        assertTrue(js("$$state.getErrorCode()").contains("20001"));

        // verification of the stored map, its dump, and the CS map
        assertEquals("\"1.0\"", js("run('UDC_VERI(FW1,0.5,0.5,5100,01020304,0.03)') && udc.processForEquipmentIDs()"
                + " && calibrate() && udc.unInitialize() && udc.getCommandResult()"));
        // The dump's result is the Base64 of the whole stored map, which is compared byte for byte
        // with the file.
        assertArrayEquals(cal().array(), Base64.getDecoder().decode(
                js("run('UDC_DUMP(FW1,5100)') && udc.processCommandWorks()").replace("\"", "")));
        assertEquals("\"OK\"", js("run('CS_UDC_CAL') && udc.processCommandWorks()"));
        // After CS_UDC_CAL, byte 76 of the map reads 1.
        assertEquals(1, cal().get(76));

        // erase: the calibration and master SPL files go; an unknown command is refused
        assertEquals("true", js("run('eraseUdcCalFile') && udc.processCommandWorks() == 'OK' && udc.deleteCalFile()"));
        assertNull(cal());
        assertNull(service.loadData(EFS, "camera_udc_master_spl_FW1"));
        // An unknown command name already fails in run(), so no processing takes place.
        assertEquals("false", js("run('UDC_FOO(FW1,5100)')"));
        // the page closes the command all the same: there is none to close
        assertEquals("false", js("udc.unInitialize()"));

        // G measured from the frames (the mean raw level of the middle): the camera's own scene
        // calibrates, a verification of the darker chess scene scores below 1
        js("var raw = $$$.module('Stream', 'raw'); raw.initBuffer('raw', 3264, 2448); streams.add(raw);"
                + "cam.streams_js(streams); var p = $$$.module('SimpleProcessor', 'p');"
                + "function measured() { udc.pushImage(shot(), 0);"
                + "  udc.updateTargetAEInfo(Math.round(p.getRawMean(raw.getNextFrame(), 0.5, 0.5, 0.5, 0.5)), 0.03);"
                + "  return udc.processCommandWorks(); }");
        // The double negation turns measured()'s result into a boolean, so any truthy result lets
        // the chain continue to writing.
        assertEquals("true", js("run('UDC_CAL(FW1,0.5,0.5,5100,01020304,0.03)') && !!measured()"
                + " && udc.processForEquipmentIDs() && udc.writeResultToEfs() && udc.unInitialize()"));
        // The G value at 0x36 now comes from the measured raw level rather than a fixed 512.
        assertTrue(cal().getShort(0x36) > 0);
        // Camera id 1 now shows the chess image, so the verification frames differ from those used
        // to calibrate.
        CameraHost.setScene("1", "/scenes/chess.png");
        String score = js("run('UDC_VERI(FW1,0.5,0.5,5100,01020304,0.03)') && udc.processForEquipmentIDs()"
                + " && measured() && udc.unInitialize() && udc.getCommandResult()");
        // The score comes back as a quoted string, so the quotes are removed before parsing.
        assertTrue(score, Float.parseFloat(score.replace("\"", "")) < 1);
    }
}

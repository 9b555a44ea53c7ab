package com.sec.factory.cameralyzer.calibration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sec.factory.cameralyzer.CzrV2Activity;
import com.sec.factory.cameralyzer.host.CameraHost;
import com.sec.factory.cameralyzer.host.FactoryCameraService;
import com.sec.factory.cameralyzer.host.HostSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Multi-camera tilt calibration run by script, as the factory page runs it. */
@RunWith(RobolectricTestRunner.class)
public class TiltCalTest {
    /**
     * Group under which the service keeps the calibration files.
     */
    private static final String EFS = "efs/FactoryApp";
    private static final String CHART = "'0,0,0,0,1'"; // its fifth value is the chart distance, 1

    /**
     * An EEPROM image as the sysfs dual-cal node gives it: at 760 the version, the offset and size
     * of the disparity parameters, then the pair table (count, entry offset 444, entry size 316,
     * pair codes) and, after the parameters, one 316-byte record a pair whose sensor crop x/y
     * sit at 81/83.
     */
    private static byte[] eeprom(int version, int[] pairs, float[] params, short[][] crops) {
        // Layout: 760 version, 761 a short 9, 763 the parameter size in bytes, 765 the pair count,
        // 766/768 entry offset and size. Up to four pair codes sit at 770, before the parameters
        // at 774.
        ByteBuffer e = ByteBuffer.allocate(2060).order(ByteOrder.LITTLE_ENDIAN);
        e.put(760, (byte) version).putShort(761, (short) 9).putShort(763, (short) (params.length * 4));
        e.put(765, (byte) pairs.length).putShort(766, (short) 444).putShort(768, (short) 316);
        for (int i = 0; i < pairs.length; i++) {
            e.put(770 + i, (byte) pairs[i]);
        }
        for (int i = 0; i < params.length; i++) {
            e.putFloat(774 + i * 4, params[i]);
        }
        // Records follow the parameters. One 26-float block ends at 774 + 104 = 878, so the first
        // crop x/y sit at 959/961.
        int records = 774 + params.length * 4;
        for (int i = 0; i < crops.length; i++) {
            e.putShort(records + 316 * i + 81, crops[i][0]).putShort(records + 316 * i + 83, crops[i][1]);
        }
        return e.array();
    }

    /** Disparity block: c0, c1, distance 2, no mirror, steps 1, pixel range +-100, shift range +-50. */
    private static float[] block(float c0, float c1) {
        // 26 floats per block; only the first 14 are set, and the rest stay 0.
        float[] b = new float[26];
        float[] head = {c0, c1, 2, 0, 1, 1, -100, 100, -100, 100, -50, 50, -50, 50};
        System.arraycopy(head, 0, b, 0, head.length);
        return b;
    }

    /**
     * Chart images in the app's storage: chart.png with a black square in the middle, moved.png
     * with it 120 pixels right and 100 down (the library measures where a frame's dark pixels lie).
     */
    private static ActivityController<CzrV2Activity> start(byte[] eeprom) {
        ActivityController<CzrV2Activity> controller = HostSetup.launch(null);
        HostSetup.service().saveData("sysfs", "rear/rear3_dualcal", eeprom);
        File dir = new File(Environment.getExternalStorageDirectory(), "multical");
        dir.mkdirs();
        // Gray 128 at 640x480 with an 80x80 black square centred at (320, 240). moved.png centres
        // it at (440, 340).
        Mat chart = new Mat(480, 640, CvType.CV_8UC1, new Scalar(128));
        chart.submat(200, 280, 280, 360).setTo(new Scalar(0));
        Imgcodecs.imwrite(new File(dir, "chart.png").getPath(), chart);
        Mat moved = new Mat(480, 640, CvType.CV_8UC1, new Scalar(128));
        moved.submat(300, 380, 400, 480).setTo(new Scalar(0));
        Imgcodecs.imwrite(new File(dir, "moved.png").getPath(), moved);
        return controller;
    }

    private static void pause(ActivityController<CzrV2Activity> controller) {
        // A script may already have finished the activity; only a live one is paused and settled.
        if (!controller.get().isFinishing()) {
            controller.pause();
            HostSetup.settle();
        }
    }

    private static String js(String code) {
        return HostSetup.eval(code);
    }

    private static ByteBuffer efs(String name) {
        byte[] data = HostSetup.service().loadData(EFS, name);
        // A missing file gives null, so runUntil can wait for a file not written yet.
        return data == null ? null : ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void calibrationAndVerificationWriteTheEfsCalibrationFiles() {
        // version 3: MulticalSensorCropCompensator, whose crop position mx/my is the EEPROM's at 959/961
        byte[] e2p = eeprom(3, new int[] {31}, block(10, 6), new short[][] {{8, -4}});
        ActivityController<CzrV2Activity> controller = start(e2p);
        try {
            // the rear wide camera sees a plain gray scene: no dark pixels, it measures the middle as the chart does
            CameraHost.setScene("0", "");
            // The script runs from a broadcast, so its results are read only after settle.
            HostSetup.sendScript("$$state.clear();"
                    + "var tilt = $$$.module('MultiCameraTiltCal', 'tilt');"
                    + "tilt.setIdInfo(3, '3', 'M3CAL'); tilt.setCameraId(1, '0'); tilt.setModuleId(1, 'M1CAL');"
                    + "tilt.initialize(1, 'MULTICAL', 2, '3,1,0', " + CHART + ", false);"
                    + "tilt.setGuideBoxPoints(0, 0, '10,10,100,100', 4);"
                    + "var cam = $$$.module('Camera', 'RW1'); var jpg = $$$.module('Stream', 'jpg');"
                    + "jpg.initBuffer('jpg', 640, 480); jpg.enablePairing(true);"
                    + "var streams = $$$.array(); streams.add(jpg); cam.streams_js(streams); cam.capture_js(streams);"
                    + "var pushed = [tilt.pushImageFile('multical/chart.png', 3), tilt.pushImage(jpg.getNextFrame(), 1)];"
                    + "tilt.updateResult(tilt.getResult()); cam.closeCamera();");
            HostSetup.settle();
            assertEquals("[true,true]", js("pushed"));
            ByteBuffer cal = efs("camera_tilt_calibration_info_3_1");
            // The calibration file is 760 bytes.
            assertEquals(760, cal.capacity());
            // crop mx/my from the EEPROM, px/py = mx/my + disparity 10,6 * (2 - 1) / (2 * 1)
            assertEquals(8, cal.getShort(630));
            assertEquals(-4, cal.getShort(632));
            assertEquals(13, cal.getShort(670));
            assertEquals(-1, cal.getShort(672));
            // no shift between the two frames; the slave principal point moved by px - mx, py - my
            assertEquals(0f, cal.getFloat(220), 0);
            assertEquals(0f, cal.getFloat(224), 0);
            // 5 = 13 - 8 and 3 = -1 - (-4).
            assertEquals(5, cal.getShort(288));
            assertEquals(3, cal.getShort(290));
            assertEquals(1f, cal.getFloat(582), 0);
            assertEquals(-1f, cal.getFloat(722), 0);
            // The module ids sit at 590 and 606 as ASCII bytes.
            assertEquals("M3CAL", new String(Arrays.copyOfRange(cal.array(), 590, 595), StandardCharsets.US_ASCII));
            assertEquals("M1CAL", new String(Arrays.copyOfRange(cal.array(), 606, 611), StandardCharsets.US_ASCII));

            // the chess scene puts the chart's black corner right of and below the middle: sx, sy follow it
            CameraHost.setScene("0", "/scenes/chess.png");
            js("tilt.initialize(1, 'MULTICAL', 2, '3,1,0', " + CHART + ", false);"
                    + "var cam0 = $$$.module('Camera', '0'); var jpg0 = $$$.module('Stream', 'jpg0');"
                    + "jpg0.initBuffer('jpg', 640, 480); jpg0.enablePairing(true);"
                    + "var streams0 = $$$.array(); streams0.add(jpg0); cam0.streams_js(streams0); cam0.capture_js(streams0);"
                    + "tilt.pushImageFile('multical/chart.png', 3); tilt.pushImage(jpg0.getNextFrame(), 1);"
                    + "tilt.updateResult(tilt.getResult()); cam0.closeCamera()");
            ByteBuffer chess = efs("camera_tilt_calibration_info_3_1");
            assertTrue(chess.getFloat(220) > 10);
            assertTrue(chess.getFloat(224) > 10);

            // verification in background: the result goes through AppState's multical state to the file
            // (x, y shift and roll of the moved chart against the chart)
            assertEquals("true", js("tilt.initialize(2, 'MULTICAL_VERI', 1, '3,1,0', " + CHART + ", true)"
                    + " && tilt.pushImageFile('multical/chart.png', 3) && tilt.pushImageFile('multical/moved.png', 1)"));
            js("tilt.getResult()");
            // Verification runs in the background, so this polls up to 10000 ms for the x shift
            // 120 (the moved square) at 722. The y shift 100 at 726 and roll 0 at 730 then hold
            // too.
            assertTrue(HostSetup.runUntil(() -> efs("camera_tilt_calibration_info_3_1").getFloat(722) == 120f, 10000));
            assertEquals(100f, efs("camera_tilt_calibration_info_3_1").getFloat(726), 0);
            assertEquals(0f, efs("camera_tilt_calibration_info_3_1").getFloat(730), 0);
            assertEquals("\"none\"", js("$$state.getMulticalError(0)"));

            // a map copied to another pair, the EEPROM's map written back, repair info and an NV value
            js("tilt.setCalMap(21, tilt.getCalMap(31)); tilt.writeToEfs([21]); tilt.resetEfs('1,3,0');"
                    + "tilt.setSavedCameraModuleId(3, 'M3OLD', true); tilt.saveReplacedCameraInfo();"
                    + "tilt.writeNVAccessor(5, true)");
            // The 2_1 file carries the copied map, with pair 31's x shift of 120.
            assertEquals(120f, efs("camera_tilt_calibration_info_2_1").getFloat(722), 0);
            byte[] reset = efs("camera_tilt_calibration_info_3_1").array();
            // resetEfs copies the 146 bytes of the pair's EEPROM record at 878 into the file at
            // 444, the entry offset from the pair table.
            assertArrayEquals(Arrays.copyOfRange(e2p, 878, 878 + 146), Arrays.copyOfRange(reset, 444, 590));
            // The repair record joins the camera index, the saved id, the current id and 1.
            assertEquals("3,M3OLD,M3CAL,1", HostSetup.service().queryValue(EFS, "camera_tilt_calibration_info_repair"));
            assertEquals("5,true", HostSetup.service().queryValue(EFS, "test_nv"));
        } finally {
            pause(controller);
        }
    }

    @Test
    public void compensationFollowsTheEepromVersionOisAndSelfRepair() {
        // version 4, pairs 31 and 21: CropCompensatorV4 with each pair's own crop position
        float[] params = new float[52];
        System.arraycopy(block(10, 6), 0, params, 0, 26);
        System.arraycopy(block(4, 0), 0, params, 26, 26);
        // OIS codes of the second block: x = c17 * c14 * c15 at 700, y = c23 * c20 * c21 at 702
        params[26 + 14] = 2;
        params[26 + 15] = 3;
        params[26 + 17] = 4;
        // Addresses are stored as float bits, so the int 700 is read back from them.
        params[26 + 19] = Float.intBitsToFloat(700);
        params[26 + 20] = 1;
        params[26 + 21] = 5;
        params[26 + 23] = 2;
        params[26 + 25] = Float.intBitsToFloat(702);
        ActivityController<CzrV2Activity> controller = start(eeprom(4, new int[] {31, 21}, params,
                new short[][] {{8, -4}, {6, 2}}));
        try {
            assertEquals("true", js("$$state.clear(); var tilt = $$$.module('MultiCameraTiltCal', 'tilt');"
                    + "tilt.initialize(1, 'MULTICAL', 2, '2,1,0,3,1,0', " + CHART + ", false)"
                    + " && tilt.pushImageFile('multical/chart.png', 2) && tilt.pushImageFile('multical/chart.png', 3)"
                    + " && tilt.pushImageFile('multical/chart.png', 1)"));
            js("tilt.updateResult(tilt.getResult())");
            ByteBuffer cal31 = efs("camera_tilt_calibration_info_3_1");
            ByteBuffer cal21 = efs("camera_tilt_calibration_info_2_1");
            assertEquals("4", js("tilt.getEepromVer()"));
            // the pairs come in another order than the EEPROM's: each takes its own record's crop as offset
            assertEquals(8, cal31.getShort(630));
            assertEquals(-4, cal31.getShort(632));
            assertEquals(13, cal31.getShort(670));
            assertEquals(-1, cal31.getShort(672));
            assertEquals(5f, cal31.getFloat(220), 0);
            assertEquals(6, cal21.getShort(630));
            // 8 = 6 + 4 * (2 - 1) / (2 * 1) and 2 = 2 + 0, from pair 21's crop (6, 2) and block
            // (4, 0).
            assertEquals(8, cal21.getShort(670));
            assertEquals(2, cal21.getShort(672));

            // the ra values (0) are out of the spec 1..2: OIS codes go to the addresses the EEPROM names
            assertEquals("true", js("tilt.updateOisCompensation('RW1_RT1,2,2,2,2,2,1,1,1,1,1')"));
            cal31 = efs("camera_tilt_calibration_info_3_1");
            // 24 = 4 * 2 * 3 and 10 = 2 * 1 * 5, written to the addresses 700 and 702.
            assertEquals(24, cal31.getShort(700));
            assertEquals(10, cal31.getShort(702));

            // self repair: the efs maps are backed up, recalibrated to the temp file, then all pairs updated
            assertEquals("\"31,1,1,5_21,0,1,7\"", js("tilt.setAsCenterMode(2);"
                    + "tilt.initialize(1, 'MULTICAL', 1, '3,1,0', " + CHART + ", false);"
                    + "tilt.getSimpleCalNeedPair('31', '31,21', '5,7')"));
            js("tilt.pushImageFile('multical/chart.png', 3); tilt.pushImageFile('multical/chart.png', 1);"
                    + "tilt.updateResult(tilt.getResult())");
            assertEquals("true", js("tilt.updateAllResult()"));
            byte[] old21 = HostSetup.service().loadData(EFS, "camera_tilt_calibration_info_2_1_old");
            // The backup is the 2_1 file as it was before the repair.
            assertArrayEquals(cal21.array(), old21);
            assertEquals(1f, efs("camera_tilt_calibration_info_3_1_temp").getFloat(582), 0);
            assertEquals(5f, efs("camera_tilt_calibration_info_3_1").getFloat(582), 0);
            assertEquals(7f, efs("camera_tilt_calibration_info_2_1").getFloat(582), 0);
            // The repaired 2_1 file has byte 755 set to 1.
            assertEquals(1, efs("camera_tilt_calibration_info_2_1").get(755));

            // a repaired file lost before the end: onPause restores every backed up file
            FactoryCameraService service = HostSetup.service();
            // Saving null loses the file, as if a repair stopped partway.
            service.saveData(EFS, "camera_tilt_calibration_info_2_1", null);
            pause(controller);
            assertArrayEquals(old21, service.loadData(EFS, "camera_tilt_calibration_info_2_1"));
            // The 3_1 file is also restored from its backup.
            assertArrayEquals(service.loadData(EFS, "camera_tilt_calibration_info_3_1_old"),
                    service.loadData(EFS, "camera_tilt_calibration_info_3_1"));
        } finally {
            pause(controller);
        }
    }

    @Test
    public void aBackgroundResultThatFailsLeavesTheNextOneToRun() {
        ActivityController<CzrV2Activity> controller = start(eeprom(3, new int[] {31}, block(10, 6),
                new short[][] {{8, -4}}));
        try {
            // pair 21 has no record in the EEPROM: its result fails on the result thread
            assertEquals("true", js("$$state.clear(); var tilt = $$$.module('MultiCameraTiltCal', 'tilt');"
                    + "tilt.initialize(1, 'MULTICAL', 2, '2,1,0', " + CHART + ", true)"
                    + " && tilt.pushImageFile('multical/chart.png', 2) && tilt.pushImageFile('multical/chart.png', 1)"));
            js("tilt.getResult()");
            // This lets the failing background result end before the next one starts.
            HostSetup.run(500);
            assertEquals("true", js("tilt.initialize(1, 'MULTICAL', 2, '3,1,0', " + CHART + ", true)"
                    + " && tilt.pushImageFile('multical/chart.png', 3) && tilt.pushImageFile('multical/chart.png', 1)"));
            js("tilt.getResult()");
            // The second result still runs and writes its file.
            assertTrue(HostSetup.runUntil(() -> efs("camera_tilt_calibration_info_3_1") != null, 10000));
            assertEquals(1f, efs("camera_tilt_calibration_info_3_1").getFloat(582), 0);
        } finally {
            pause(controller);
        }
    }
}

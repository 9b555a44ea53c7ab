package com.sec.factory.cameralyzer.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sec.factory.cameralyzer.host.CameraHost;
import com.sec.factory.cameralyzer.host.HostSetup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The frame processors, run by script on frames that the camera stand-in made of test scenes. */
@RunWith(RobolectricTestRunner.class)
public class ProcessorTest {
    /** Page script: the rear wide camera, streams, one-shot captures and the posted messages. */
    private static final String SETUP = "var msgs = [];"
            + "addEventListener('message', function (e) { msgs.push(eval('(' + e.data + ')')); });"
            + "var cam = $$$.module('Camera', 'RW1');"
            + "function stream(fmt, w, h) { var s = $$$.module('Stream', fmt + w); s.initBuffer(fmt, w, h);"
            + "  s.enablePairing(true); return s; }"
            + "function list(a) { var l = $$$.array(); a.forEach(function (s) { l.add(s); }); return l; }"
            + "function shot(s) { cam.capture_js(list([s])); return s.getNextFrame(); }";

    private ActivityController<?> controller;

    private void start(String scene, String streams) throws Exception {
        controller = HostSetup.launch(null);
        scene(scene);
        HostSetup.eval(SETUP + "cam.streams_js(list([" + streams + "]));");
    }

    /** Points the rear wide camera (id 0) at a scene of src/test/resources/scenes. */
    private static void scene(String name) {
        CameraHost.setScene("0", "/scenes/" + name);
    }

    private static JSONArray evalArray(String code) throws Exception {
        return new JSONArray(HostSetup.eval(code));
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.pause();
            HostSetup.settle();
        }
    }

    @Test
    public void qrReaderDecodesTheCodeInAFrameAndOnTheStream() throws Exception {
        start("qr.png", "stream('jpg', 640, 480), stream('yuv', 640, 480)");
        JSONArray r = evalArray("var q = $$$.module('QrReader', 'q'); q.setListener('onQr');"
                + "var yuv = stream('yuv', 640, 480); yuv.addProcessor(q); shot(yuv);"
                + "[q.compute(shot(stream('jpg', 640, 480)))]");
        HostSetup.runUntil(() -> HostSetup.eval("msgs.length").equals("1"), 5000);
        assertEquals("CZR-QR-0123", r.getString(0));
        JSONObject msg = new JSONObject(HostSetup.eval("msgs[0]"));
        assertEquals("onQr", msg.getString("funName"));
        assertEquals("{\"format\":\"yuv\",\"data\":\"CZR-QR-0123\"}", msg.getJSONObject("data").toString());
    }

    @Test
    public void simpleProcessorReadsBarcodesMeansLineNoiseAndVignetting() throws Exception {
        start("barcode.png", "stream('yuv', 640, 480), stream('raw', 4032, 3024), stream('depth', 640, 480)");
        JSONArray code = evalArray("var sp = $$$.module('SimpleProcessor', 'sp'); var f = shot(stream('yuv', 640, 480));"
                + "[sp.readBarcode(f, 0, 0, 640, 480), sp.readBarcode(f, 0, 0, 640, 240), sp.readBarcode(f, 0, 240, 640, 480)]");
        assertEquals("[\"CZR4711\",\"CZR4711\",null]", code.toString());

        // gray 128, one row of 176 at a quarter of the height: raw 64 + 128 * 959 / 255, depth 300 + 127 * 20 mm
        scene("flat.png");
        JSONArray flat = evalArray("var raw = shot(stream('raw', 4032, 3024)), depth = shot(stream('depth', 640, 480));"
                + "var yuv = shot(stream('yuv', 640, 480));"
                + "[sp.getRawMean(raw, 0.5, 0.5, 0.1, 0.1), sp.getRawMean(raw, 2016, 1512, 100, 100),"
                + " sp.getDepthMean(depth, 0.5, 0.5, 0.1, 0.1), sp.vignette(yuv, 100, 10), sp.lineNoisetest(yuv)]");
        assertEquals(545, flat.getDouble(0), 0.01);
        assertEquals(545, flat.getDouble(1), 0.01);
        assertEquals(2840, flat.getDouble(2), 0.01);
        assertEquals(1, flat.getDouble(3), 0.01);
        JSONArray noise = new JSONArray(flat.getString(4));
        assertEquals(120, noise.getDouble(0), 3);
        assertTrue(noise.getDouble(1) > 10 && noise.getDouble(9) > 2);
        assertTrue(noise.getDouble(5) >= 100 && noise.getDouble(7) <= 140);

        scene("vignette.png");
        double vignette = Double.parseDouble(HostSetup.eval("sp.vignette(shot(stream('yuv', 640, 480)), 100, 10)"));
        assertTrue(vignette < 0.9);

        // the QR code in the top half: the rotated retry searches the blank bottom half turned, not the top
        scene("qr_top.png");
        assertEquals("[\"CZR-QR-0123\",null]", evalArray("var q = shot(stream('yuv', 640, 480));"
                + "[sp.readBarcode(q, 0, 0, 640, 240), sp.readBarcode(q, 0, 240, 640, 480)]").toString());
    }

    @Test
    public void meanStddevProcessorMeasuresRawAndDepthAtTheCentrePoints() throws Exception {
        start("vignette.png", "stream('raw', 4032, 3024), stream('depth', 640, 480)");
        JSONArray r = evalArray("var m = $$$.module('MeanStddevProcessor', 'm');"
                + "var raw = shot(stream('raw', 4032, 3024)), depth = shot(stream('depth', 640, 480));"
                + "var a = m.compute(raw), b = m.compute(depth);"
                + "m.setPoints_js('0.5,0.5,0.05,0.05'); m.setWindowSize(20);"
                + "[a, b, m.compute(raw), m.compute(depth)]");
        JSONArray raw = new JSONArray(r.getString(0)), depth = new JSONArray(r.getString(1));
        assertEquals(5, raw.length());
        assertEquals(5, depth.length());
        // the vignetted field is brightest (nearest) in the middle and darkest (farthest) outwards
        assertTrue(raw.getJSONArray(0).getDouble(0) > raw.getJSONArray(1).getDouble(0));
        assertTrue(depth.getJSONArray(0).getDouble(0) < depth.getJSONArray(1).getDouble(0));
        assertEquals(raw.getJSONArray(1).getDouble(0), raw.getJSONArray(4).getDouble(0), 5);
        // centre gray 200: raw 64 + 200 * 959 / 255 = 816, depth 300 + 55 * 20 = 1400 mm
        JSONArray rawSet = new JSONArray(r.getString(2)), depthSet = new JSONArray(r.getString(3));
        assertEquals(2, rawSet.length());
        assertEquals(816, rawSet.getJSONArray(0).getDouble(0), 2);
        assertEquals(1400, depthSet.getJSONArray(0).getDouble(0), 25);
        assertTrue(rawSet.getJSONArray(1).getDouble(0) < 600 && depthSet.getJSONArray(1).getDouble(0) > 2000);
    }

    @Test
    public void multicalAlignerGivesTheChartOffsetForBothCharts() throws Exception {
        // first a frame with no chart, whose corner search finds nothing
        start("flat.png", "stream('yuv', 640, 480)");
        HostSetup.eval("var al = $$$.module('MulticalAligner', 'al'); al.setListener('onAlign');"
                + "al.setChartType('0'); al.setCameraType('RW1'); al.setDiagonalFov(80);"
                + "al.setSaveAlignImage(true); al.compute(shot(stream('yuv', 640, 480)))");
        // the chart's corner, (141, 135) of the 320x240 scene, is (587, 562) in the aligner's 1333x1000 image,
        // whose centre is (666, 500); 80 degrees diagonal make about 1 mm a pixel at the default 1000 mm,
        // half that at 500 mm
        scene("chess.png");
        JSONArray r = evalArray("var chess = al.compute(shot(stream('yuv', 640, 480)));"
                + "al.setChartDistance(500); var near = al.compute(shot(stream('yuv', 640, 480)));"
                + "al.setChartDistance(1000); stream('yuv', 640, 480).addProcessor(al); [chess, near]");
        String[] chess = r.getString(0).split(",");
        assertEquals(-79, Integer.parseInt(chess[0]), 4);
        assertEquals(65, Integer.parseInt(chess[1]), 4);
        String[] near = r.getString(1).split(",");
        assertEquals(Integer.parseInt(chess[0]) / 2.0, Integer.parseInt(near[0]), 1);
        assertEquals(Integer.parseInt(chess[1]) / 2.0, Integer.parseInt(near[1]), 1);
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(),
                "log/fImage/Multical/MULTICAL_ALIGN_RW1.jpg").isFile());

        // the bezel's bars lie 15 px (62 px in the aligner's image) left of and above the corner, which the
        // normal chart's detector mirrors to (650, 625)
        scene("bezel.png");
        HostSetup.eval("al.setChartType('1'); shot(stream('yuv', 640, 480))");
        HostSetup.runUntil(() -> HostSetup.eval("msgs.length").equals("1"), 5000);
        JSONObject msg = new JSONObject(HostSetup.eval("msgs[0]"));
        assertEquals("onAlign", msg.getString("funName"));
        String[] bezel = msg.getJSONObject("data").getString("data").split(",");
        assertEquals(-17, Integer.parseInt(bezel[0]), 4);
        assertEquals(126, Integer.parseInt(bezel[1]), 4);
    }

    @Test
    public void multicalAlignerKeepsItsBezelScanAfterANarrowViewOrAFileThatFailsToLoad() throws Exception {
        // the chess chart at 80 degrees, at 30, whose shorter scan offset is its own, and at 80 again; then a
        // frame whose format names an alignment file that isn't there is measured from its own image
        start("chess.png", "stream('yuv', 640, 480)");
        JSONArray r = evalArray("var al = $$$.module('MulticalAligner', 'al'); al.setChartType('0');"
                + "var s = stream('yuv', 640, 480); al.setDiagonalFov(80); var wide = al.compute(shot(s));"
                + "al.setDiagonalFov(30); al.compute(shot(s)); al.setDiagonalFov(80); var again = al.compute(shot(s));"
                + "s.initBuffer('/sdcard/Cameralyzer/MulticalAlign/none.jpg;e.jpg;p.jpg;yuv', 640, 480);"
                + "[wide, again, al.compute(shot(s))]");
        assertEquals("-79,65", r.getString(0));
        assertEquals(r.getString(0), r.getString(1));
        assertEquals(r.getString(0), r.getString(2));
    }

    @Test
    public void sfrProcessorComputesAFrameWithNoRects() throws Exception {
        start("chess.png", "stream('yuv', 640, 480)");
        assertEquals("\"\"", HostSetup.eval("$$$.module('SfrProcessor', 'sfr').compute(shot(stream('yuv', 640, 480)))"));
    }
}

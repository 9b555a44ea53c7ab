/*
 * Runs the rear wide camera module (RW1, camera id 0) from page scripts in a Robolectric-hosted
 * activity. Each test checks one area: open and close states, capabilities, stream setup, preview,
 * manual controls, captures, frame delivery, and saving. launch() starts the host before each test
 * and evaluates SETUP. SETUP records every posted message, registers onCam as the state callback,
 * and defines the stream() and list() helpers. Assertions mostly compare the JSON text that eval
 * returns. Some tests instead reach Java objects through WebApi, WebApp and reflection to inspect
 * bitmaps, views and the sound pool. stop() pauses the activity after each test.
 */
package com.sec.factory.cameralyzer.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.media.SoundPool;
import android.os.Environment;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sec.factory.cameralyzer.R;
import com.sec.factory.cameralyzer.WebApp;
import com.sec.factory.cameralyzer.host.CameraHost;
import com.sec.factory.cameralyzer.host.HostSetup;
import com.sec.factory.cameralyzer.module.Camera;
import com.sec.factory.cameralyzer.module.CameraStream;
import com.sec.factory.cameralyzer.module.ImageFrame;
import com.sec.factory.cameralyzer.module.WebApi;
import com.sec.factory.cameralyzer.view.RawPreviewView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

/** The camera jobs as a page script runs them: the rear wide camera (RW1, id 0) and its streams. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {
    /**
     * Each message is evaluated inside parentheses so that an object literal parses as an
     * expression. states() keeps only the onCam messages and joins whichever of state, reason and
     * info are present, e.g. state error with reason 4 becomes "error:4". stream() names its
     * module after format and width, e.g. 'yuv640', the name Java code later looks up.
     */
    private static final String SETUP = "var msgs = [];"
            + "addEventListener('message', function (e) { msgs.push(eval('(' + e.data + ')')); });"
            + "function states() { return msgs.filter(function (m) { return m.funName == 'onCam'; })"
            + "  .map(function (m) { return m.data.state + (m.data.reason !== undefined ? ':' + m.data.reason : '')"
            + "  + (m.data.info !== undefined ? ':' + m.data.info : ''); }); }"
            + "var cam = $$$.module('Camera', 'RW1'); cam.setStateCallback('onCam');"
            + "function stream(fmt, w, h) { var s = $$$.module('Stream', fmt + w); s.initBuffer(fmt, w, h);"
            + "  s.enablePairing(true); return s; }"
            + "function list(a) { var l = $$$.array(); a.forEach(function (s) { l.add(s); }); return l; }";

    private ActivityController<?> controller;

    @Before
    public void launch() {
        controller = HostSetup.launch(null);
        HostSetup.eval(SETUP);
    }

    @After
    public void stop() {
        controller.pause();
        HostSetup.settle();
    }

    private static String eval(String code) {
        return HostSetup.eval(code);
    }

    /**
     * The saveAs paths in the scripts resolve under external storage, as the path check on the
     * saved JPEG shows.
     */
    private static File file(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    @Test
    public void opensAndClosesAndRecordsTheErrorCodeOfAFailedOpen() throws Exception {
        // Before any open: isOpened is false. openBlocked returns 0 and opens the camera; the id
        // reads "0" and jsId 0. closeCamera returns 1, after which isOpened is false again.
        assertEquals("[false,0,true,\"0\",0,1,false]", eval("[cam.isOpened(), cam.openBlocked(), cam.isOpened(),"
                + " cam.getCameraId(), cam.jsId(), cam.closeCamera(), cam.isOpened()]"));
        eval("cam.open()");
        // open() and closeCameraAsync() finish later, so the state is polled for up to 5000 ms.
        assertTrue(HostSetup.runUntil(() -> eval("cam.isOpened()").equals("true"), 5000));
        eval("cam.closeCameraAsync()");
        assertTrue(HostSetup.runUntil(() -> eval("cam.isOpened()").equals("false"), 5000));

        // the camera service no longer has the id (CameraAccessException), then the device fails (onError)
        CameraHost.setAccessError("0", CameraAccessException.CAMERA_DISCONNECTED);
        // State is cleared before each open, so the error code read belongs to that open alone.
        JSONArray missing = new JSONArray(eval("$$state.clear(); [cam.openBlocked(), $$state.hasError(), $$state.getErrorCode()]"));
        // Resetting the access error to 0 lets the next open reach the device, where the open
        // error is injected instead.
        CameraHost.setAccessError("0", 0);
        CameraHost.setOpenError("0", CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
        JSONArray failed = new JSONArray(eval("$$state.clear(); [cam.openBlocked(), $$state.hasError(), $$state.getErrorCode()]"));
        CameraHost.setOpenError("0", 0);
        // A failed openBlocked returns -1. The two failures are told apart only by the pattern of
        // their error codes.
        assertEquals(-1, missing.getInt(0));
        assertTrue(missing.getBoolean(1));
        assertTrue(missing.getString(2), missing.getString(2).matches("K\\d{3}61400\\d\\d"));
        assertEquals(-1, failed.getInt(0));
        assertTrue(failed.getBoolean(1));
        assertTrue(failed.getString(2), failed.getString(2).matches("K\\d{3}61300\\d\\d"));

        // release() comes after a state clear, and states() then lists the onCam messages
        // collected since SETUP.
        eval("$$state.clear(); cam.release()");
        assertEquals("[\"opened\",\"error:CameraAccessException\",\"error:4\",\"closed\"]", eval("states()"));
    }

    @Test
    public void readsItsCapabilities() {
        // Among the values: infoOptimalSize(1280, 960) returns that size as given, the field of
        // view rounds to 61 degrees, the module for '20' lists physical ids [0,2], and RW1 lists
        // none.
        assertEquals("[\"[4032,3024]\",1,90,\"[5.4]\",\"full\",\"[4032,3024]\",\"[4032,3024]\",\"[4032,3024]\","
                        + "\"[1440,1080]\",\"[1280,960]\",true,61,\"[0,2]\",\"[]\",\"[[4032,0,4096,3024]]\"]",
                eval("[cam.infoActiveArraySize_js(), cam.infoFacing_js(), cam.infoOrientation_js(), cam.infoFocalLengths_js(),"
                        + " cam.infoHardwareLevel_js(), cam.infoMaxJpegSize_js(), cam.infoMaxDepthSize_js(), cam.chooseBinningSize_js(),"
                        + " cam.infoOptimalSize_js(), cam.infoOptimalSize(1280, 960), cam.infoSupportsDng(),"
                        + " Math.round(cam.infoHorizontalFov_js()), $$$.module('Camera', '20').infoPhysicalIds_js(),"
                        + " cam.infoPhysicalIds_js(), cam.infoBlackRegions_js()]"));
        // out of full size mode, each format has its own largest size
        ((Camera) WebApi.getInstance().module("Camera", "RW1")).enableFullSizeMode(false);
        // With full size mode off, the maximum depth size drops to 640x480, while YUV and RAW keep
        // 4032x3024.
        assertEquals("[\"[640,480]\",\"[4032,3024]\",\"[4032,3024]\"]",
                eval("[cam.infoMaxDepthSize_js(), cam.infoMaxYuvSize_js(), cam.infoMaxRawSize_js()]"));
    }

    @Test
    public void configuresItsStreamsAndSession() {
        // Expected, in order: streams_js returns 0 for six streams and lists 6; configure returns
        // 0 twice in a row; adding the seventh stream also returns 0. The stream options are then
        // 1 for preview, 2 for the paired JPEG stream, and 3 where setStreamOption set them.
        // Pairing is off for the stream that never enabled it.
        assertEquals("[0,6,0,0,0,1,2,3,false,true]", eval("var s = [stream('jpg', 640, 480), stream('yuv', 1920, 1080),"
                + " stream('raw', 4032, 3024), stream('depth', 640, 480)];"
                + "var auto = stream('yuv', 320, 240); auto.setAutoRemove(true);"
                + "var plain = $$$.module('Stream', 'plain'); plain.initBuffer('jpg', 320, 240); plain.setStreamOption(3);"
                + "var pv = $$$.module('Stream', 'pv'); pv.initBuffer('preview', 640, 480);"
                + "var all = s.concat([auto, plain, pv]);"
                + "[cam.streams_js(list(all.slice(0, 6))), cam.streams_js().size(), cam.configure(), cam.configure(),"
                + " cam.streams_js(list(all)), pv.getStreamOption(), s[0].getStreamOption(), plain.getStreamOption(),"
                + " plain.isPairingEnabled(), s[0].isPairingEnabled()]"));
        // one capture fills every stream with a frame of its format and size, paired ones with its result
        assertEquals("[1,\"jpg,256,640,480,2\",\"yuv,35,1920,1080,2\",\"raw,32,4032,3024,2\",\"depth,1144402265,640,480,2\","
                        + "false,true,320]",
                eval("cam.captureStreams_js(list(all.slice(0, 6))); var n = cam.capture_js();"
                        + "[n].concat(s.map(function (x) { var f = x.getNextFrame();"
                        + "  return [x.getFormat(), f.getFormatInt(), f.getWidth(), f.getHeight(), f.captureIntent()].join(); }),"
                        + " [auto.hasNextFrame(), plain.hasNextFrame(), plain.getNextFrame().getWidth()])"));
    }

    @Test
    public void previewsOnAndOffAndDrawsRawFramesOnThePreviewView() {
        // repeat_js returns 0 and leaves two repeating streams. After stopRepeating,
        // repeatAsync_js returns 0 and isPreviewing is already true right after the call.
        assertEquals("[false,0,true,2,false,0,true]", eval("var yuv = stream('yuv', 640, 480);"
                + " var pv = $$$.module('Stream', 'pv'); pv.initBuffer('preview', 640, 480); cam.streams_js(list([yuv, pv]));"
                + "var r = [cam.isPreviewing(), cam.repeat_js(list([pv, yuv])), cam.isPreviewing(), cam.repeatingStreams_js().size()];"
                + "cam.stopRepeating(); r.concat([cam.isPreviewing(), cam.repeatAsync_js(), cam.isPreviewing()])"));
        // each start posts 'first frame', then 'preview' a frame
        assertTrue(HostSetup.runUntil(() -> eval("var st = states(); st[0] == 'first frame'"
                + " && st.lastIndexOf('first frame') > 0 && st[st.length - 1] == 'preview'").equals("true"), 5000));
        assertEquals("true", eval("yuv.hasNextFrame()"));

        RawPreviewView rawView = WebApp.getInstance().getWebView().getRawView();
        View previewView = WebApp.getInstance().getWebView().getPreviewView();
        // The Preview module on a YUV stream shows the raw view and hides the camera preview view.
        // A width of 50vw becomes half the display width.
        eval("var p = $$$.module('Preview', 'p'); p.setPreviewStream(yuv); p.setGain(0.5); p.rotate(90);"
                + " p.setRect('0', '0', '50vw', '50vh')");
        HostSetup.run(500);
        assertEquals(View.VISIBLE, rawView.getVisibility());
        assertEquals(View.INVISIBLE, previewView.getVisibility());
        assertEquals(WebApp.getInstance().getWebView().getDisplaySize().x / 2, rawView.getLayoutParams().width);
        // the latest frame, drawn as gray into the raw view's first slot: the scene's middle
        eval("cam.stopRepeating()");
        HostSetup.run(200);
        Map<Integer, Bitmap> bitmaps = ReflectionHelpers.getField(rawView, "mBitmaps");
        // The raw view keeps its bitmaps keyed by slot; slot 1 holds the last frame drawn before
        // repeating stopped.
        Bitmap drawn = bitmaps.get(1);
        assertEquals(640, drawn.getWidth());
        // The low byte of the ARGB pixel is the blue channel, which for a gray pixel equals the
        // gray level.
        int center = drawn.getPixel(320, 240) & 0xff;
        assertTrue("gray " + center, center > 60 && center < 120);

        eval("p.setPreviewStream(pv)");
        assertEquals(View.INVISIBLE, rawView.getVisibility());
        assertEquals(View.VISIBLE, previewView.getVisibility());
        eval("p.hide()");
        assertEquals(View.INVISIBLE, previewView.getVisibility());

        // closed while previewing, with results still on their way to the closed paired stream, it opens again
        assertEquals("1", eval("cam.repeat_js(list([pv, yuv])); cam.closeCamera()"));
        HostSetup.run(300);
        assertEquals("[0,true]", eval("[cam.openBlocked(), cam.isOpened()]"));
        // closed with an async burst pending, it opens again, and the close sets no error code
        eval("$$state.clear(); var jpg = stream('jpg', 640, 480); cam.streams_js(list([jpg])); cam.captureStreams_js(list([jpg]));"
                + " [1, 2, 3].forEach(function () { cam.addCaptureSetting(); }); cam.captureAsync_js(); cam.closeCamera()");
        HostSetup.run(300);
        assertEquals("[0,true,false]", eval("[cam.openBlocked(), cam.isOpened(), $$state.hasError()]"));

        // with the display turned to landscape the preview view takes the buffer's own ratio
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        eval("$$$.module('Stream', 'pv90').initBuffer('preview', 640, 480)");
        int exactly = View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY);
        previewView.measure(exactly, exactly);
        assertEquals(1200, previewView.getMeasuredWidth());
        assertEquals(900, previewView.getMeasuredHeight());
    }

    @Test
    public void appliesManualControlsAnd3A() {
        // Repeating runs on the YUV stream, while shot() captures only the JPEG stream and returns
        // its frame.
        eval("var yuv = stream('yuv', 640, 480), jpg = stream('jpg', 640, 480); cam.streams_js(list([yuv, jpg]));"
                + "cam.captureStreams_js(list([jpg])); cam.repeat_js(list([yuv]));"
                + "function shot() { cam.capture_js(); return jpg.getNextFrame(); }");
        // AE off starts from the exposure AE reached (10 ms at ISO 100); then manual values
        assertEquals("[10,0,0,400,20,50,1.8]", eval("cam.reqAeMode(0); var tv = cam.jsTv();"
                + " cam.reqIso(400); cam.reqTv(20); cam.reqAv(1.8); cam.reqFrameDuration(50000000); var f = shot();"
                + "[tv, f.aeMode(), f.aeState(), f.iso(), f.exposureTime(), f.frameDuration(), Math.round(f.aperture() * 10) / 10]"));
        // EV in compensation steps of 0.1: EV 0 asks for none, EV 1 doubles the exposure
        assertEquals("[0,10,1,20,3,3,true]", eval("cam.reqAeMode(1); cam.reqExposureCompensation(0);"
                + " var ev = [cam.reqExposureCompensation(), shot().exposureTime()]; cam.reqExposureCompensation(1);"
                + " ev.push(Math.round(cam.jsEv()), shot().exposureTime());"
                + " cam.reqAwbMode(1); cam.reqAwbLock(true); cam.reqAeLock(true); var f = shot();"
                + " ev.concat([f.aeState(), f.awbState(), f.awbLock()])"));
        // single AF scan; the lens code on the 512-step scale and back
        assertEquals("[4,\"[1023,200,0,1023]\",100,4,0,0,0]", eval("cam.reqAeLock(false); var af = cam.saf(true);"
                + " cam.reqLensPos(100); var lens = shot().lensInfo_js();"
                + " [af, lens, cam.reqPanFocusPos(), cam.reqAfMode(), cam.focusContinuous(), cam.mf(0.5), cam.caf()]"));
        // The single AF scan also posts its result through the state callback as "focus:4".
        assertTrue(eval("states()").contains("\"focus:4\""));
        // caf asks the repeating request for continuous picture AF, as focusContinuous does
        HostSetup.run(200);
        // The 200 ms wait lets repeating frames carrying the new request arrive.
        assertEquals("4", eval("yuv.getLatestFrame().afMode()"));
        // zoom, crop, stabilization, fps, tonemap, JPEG and the vendor's settings
        assertEquals("[\"[1008,756,3024,2268]\",\"[0,0,2016,1512]\",1,1,\"[15,24]\",3,80,0,\"[320,240]\",1,"
                        + "\"burst\",\"pro\",\"cropped\",\"null\"]",
                eval("cam.reqZoom(2); var zoom = cam.reqCropRegion(); cam.reqCropRegion(0, 0, 2016, 1512); cam.reqOis(true);"
                        + " cam.reqVdis(true); cam.reqTonemapMode(3); cam.reqJpegQuality(80); cam.reqJpegOrientation(0);"
                        + " cam.reqJpegThumbnailSize(320, 240); cam.reqCaptureHint('burst'); cam.reqShootingMode('pro');"
                        + " cam.reqFpsRange(15, 24); cam.reqStreamType('cropped'); cam.reqAfRegions(0.5, 0.5); var f = shot();"
                        + "[zoom, f.cropRegion_js(), f.ois(), f.vdis(), f.fpsRange_js(), cam.reqTonemapMode(), f.jpegQuality(),"
                        + " f.jpegOrientation(), f.jpegThumbSize_js(), f.captureHint(), cam.reqCaptureHint(), cam.reqShootingMode(),"
                        + " cam.reqStreamType(), f.jpegGpsLocation_js()]"));
    }

    @Test
    public void capturesSingleAsyncAndBurstWithTheShutterSound() throws Exception {
        // Expected, in order: streams_js returns 0 and capture_js returns 1 frame set for two
        // streams. With three ISO settings queued, capture_js() returns 3, and the capture stream
        // list keeps both streams.
        assertEquals("[0,1,1,3,2]", eval("var jpg = stream('jpg', 640, 480), yuv = stream('yuv', 640, 480);"
                + "var r = [cam.streams_js(list([jpg, yuv])), cam.capture_js(list([jpg, yuv])), cam.captureStreams_js().size() - 1];"
                + "cam.reqAeMode(0); [100, 200, 400].forEach(function (iso) { cam.reqIso(iso); cam.addCaptureSetting(); });"
                + "r.concat([cam.capture_js(), cam.captureStreams_js().size()])"));
        // the single capture's JPEG shows the scene: its red rectangle sits in the middle
        String single = eval("var f = jpg.getNextFrame(); [f.timestamp() == f.getTimestamp() ? f.getBase64() : null]");
        byte[] bytes = Base64.getDecoder().decode(new JSONArray(single).getString(0));
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xd8}, new byte[] {bytes[0], bytes[1]});
        Mat image = Imgcodecs.imdecode(new MatOfByte(bytes), Imgcodecs.IMREAD_COLOR);
        assertEquals(640, image.cols());
        double[] middle = image.get(240, 320);
        // OpenCV decodes to BGR order, so index 2 is red: strong red with weak green and blue.
        assertTrue(middle[2] > 150 && middle[1] < 100 && middle[0] < 100);
        // the burst's three frames in order, then an async capture's
        assertEquals("[100,200,400,false,0]", eval("var b = [1, 2, 3].map(function () { return jpg.getNextFrame().iso(); });"
                + " cam.clearCaptureSetting(); b.concat([jpg.hasNextFrame(), cam.captureAsync_js()])"));
        assertTrue(HostSetup.runUntil(() -> eval("jpg.hasNextFrame()").equals("true"), 5000));
        // The async capture uses the last requested ISO, 400.
        assertEquals("[400,false]", eval("[jpg.getNextFrame().iso(), jpg.hasNextFrame()]"));

        // the shutter sounds once a capture call, and not when turned off
        SoundPool pool = ReflectionHelpers.getField(WebApi.getInstance().module("Camera", "RW1"), "mSoundPool");
        // Three plays: the single capture, the three-frame burst counted once, and the async
        // capture.
        assertEquals(3, shadowOf(pool).getResourcePlaybacks(R.raw.shutter).size());
        assertEquals("[1]", eval("cam.enableSound(false); [cam.capture_js()]"));
        // With sound off, the count stays at 3 after another capture.
        assertEquals(3, shadowOf(pool).getResourcePlaybacks(R.raw.shutter).size());
    }

    @Test
    public void handsFramesAndResultsToTheScript() {
        // Both callbacks post a message to the page that the msgs array in SETUP records.
        eval("var yuv = stream('yuv', 640, 480); yuv.setImageCallback('onImg'); yuv.setResultCallback('onRes');"
                + " cam.streams_js(list([yuv])); cam.repeat_js(list([yuv]))");
        HostSetup.run(300);
        // The latest frame reports: width 640, state value 2 for each of AE, AF and AWB, ISO 100,
        // exposure 10, no faces, capture intent 1, fps [15,30]. Its timestamp is later than that
        // of the first queued frame.
        assertEquals("[true,true,640,2,2,2,100,10,\"[1023,102,0,1023]\",\"[]\",1,true,\"[15,30]\",true]",
                eval("var a = yuv.getNextFrame(), f = yuv.getLatestFrame();"
                        + "[msgs.some(function (m) { return m.funName == 'onImg'; }), msgs.some(function (m) { return m.funName == 'onRes'; }),"
                        + " f.getWidth(), f.aeState(), f.afState(), f.awbState(), f.iso(), f.exposureTime(), f.lensInfo_js(),"
                        + " f.faces_js(), f.captureIntent(), f.timestamp() == f.getTimestamp(), f.fpsRange_js(),"
                        + " f.getTimestamp() > a.getTimestamp()]"));
        // frames held by the script stay whole while the stream keeps taking new ones
        HostSetup.run(1500);
        // A frame object held by the script still reads its size and ISO 1500 ms later, while the
        // stream's latest frame has moved on.
        assertEquals("[640,100,true]", eval("[f.getWidth(), f.iso(), yuv.getLatestFrame().getTimestamp() > f.getTimestamp()]"));
        // a processor gets each new frame, also while the script leaves the earlier ones queued:
        // after ISO 100 becomes 400 the preview draws the brighter frames
        eval("$$$.module('Preview', 'p').setPreviewStream(yuv)");
        HostSetup.run(300);
        Map<Integer, Bitmap> bitmaps = ReflectionHelpers.getField(WebApp.getInstance().getWebView().getRawView(), "mBitmaps");
        // Center gray level of the drawn frame at ISO 100, the baseline for the brightness check.
        int before = bitmaps.get(1).getPixel(320, 240) & 0xff;
        eval("cam.reqAeMode(0); cam.reqIso(400); cam.repeat_js()");
        // Passes once the drawn center is over 1.5 times the baseline, e.g. above 120 from a
        // baseline of 80.
        assertTrue(HostSetup.runUntil(() -> (bitmaps.get(1).getPixel(320, 240) & 0xff) > before * 3 / 2, 5000));
        eval("cam.stopRepeating()");
    }

    @Test
    public void savesAndConvertsFrames() throws Exception {
        eval("var s = [stream('jpg', 640, 480), stream('yuv', 640, 480), stream('raw', 4032, 3024), stream('depth', 640, 480)];"
                + "cam.streams_js(list(s)); cam.capture_js(list(s)); var f = s.map(function (x) { return x.getNextFrame(); });");
        // The Base64 is read before the frames are saved and shown, so the later file comparison
        // checks that neither read changed the JPEG.
        JSONArray base64 = new JSONArray(eval("[f[0].getBase64(), f[1].getBase64()]"));
        eval("var w = $$$.module('WebImageView', 'w'); w.setFrame(f[0]); w.show()");
        // The same frames are saved as JPEG, gray JPEG, DNG, plain RAW, depth JPEG with gain 0.1,
        // RAW gray JPEG with gain 0.25, and raw YUV.
        JSONArray paths = new JSONArray(eval("[f[0].saveAs('cam/a.jpg'), f[1].saveAs('cam/y.jpg'), f[2].saveAs('cam/r.dng'),"
                + " f[2].saveAs('cam/r.raw'), f[3].saveAs('cam/d.jpg', 0.1), f[2].saveAs('cam/r.jpg', 0.25), f[1].saveAs('cam/y.yuv')]"));
        // saveAs returns the absolute path under external storage.
        assertEquals(file("cam/a.jpg").getPath(), paths.getString(0));
        // the JPEG as taken, also after getBase64 and WebImageView read it
        byte[] jpeg = Base64.getDecoder().decode(base64.getString(0));
        assertArrayEquals(jpeg, Files.readAllBytes(file("cam/a.jpg").toPath()));
        // the YUV frame's colors are the JPEG's; saved as .jpg it is gray
        Mat fromJpeg = Imgcodecs.imdecode(new MatOfByte(jpeg), Imgcodecs.IMREAD_COLOR);
        Mat fromYuv = Imgcodecs.imdecode(new MatOfByte(Base64.getDecoder().decode(base64.getString(1))), Imgcodecs.IMREAD_COLOR);
        // The colors of the JPEG frame and the YUV frame may differ by up to 8 levels per channel
        // at the center.
        for (int c = 0; c < 3; c++) {
            assertEquals(fromJpeg.get(240, 320)[c], fromYuv.get(240, 320)[c], 8);
        }
        Mat gray = Imgcodecs.imread(file("cam/y.jpg").getPath(), Imgcodecs.IMREAD_UNCHANGED);
        assertEquals(1, gray.channels());
        assertEquals(640, gray.cols());
        byte[] dng = Files.readAllBytes(file("cam/r.dng").toPath());
        // "II*" opens a little-endian TIFF header, which DNG files use.
        assertEquals("II*", new String(dng, 0, 3, "ISO-8859-1"));
        // Two bytes per pixel: 4032 * 3024 * 2 = 24,385,536 bytes, with no header.
        assertEquals(4032L * 3024 * 2, file("cam/r.raw").length());
        assertEquals(480, Imgcodecs.imread(file("cam/d.jpg").getPath()).rows());
        // a full-size RAW frame as gray, scaled by the gain; the YUV frame's Y plane whole after getBase64
        Mat rawGray = Imgcodecs.imread(file("cam/r.jpg").getPath(), Imgcodecs.IMREAD_UNCHANGED);
        assertEquals(1, rawGray.channels());
        assertEquals(4032, rawGray.cols());
        assertTrue(Core.mean(rawGray).val[0] > 20 && Core.mean(rawGray).val[0] < 230);
        // 640 * 480 = 307,200 bytes: the Y plane only.
        assertEquals(640 * 480, file("cam/y.yuv").length());

        // the Mat getters, as the processors read them
        eval("cam.capture_js()");
        // The modules are found by the names stream() gave them, width appended to format.
        ImageFrame yuv = ((CameraStream) WebApi.getInstance().module("Stream", "yuv640")).getNextFrame();
        ImageFrame depth = ((CameraStream) WebApi.getInstance().module("Stream", "depth640")).getNextFrame();
        // 720 = 480 * 3 / 2 rows: the 4:2:0 planes stacked as one single-channel Mat.
        assertEquals(720, yuv.getMat().rows());
        assertEquals(CvType.CV_8UC1, yuv.getMatGray().type());
        assertEquals(4, yuv.getMatRgb().channels());
        // Depth frames give a 16-bit signed single-channel Mat.
        assertEquals(CvType.CV_16SC1, depth.getMat().type());
        assertEquals(CvType.CV_8UC1, depth.getMatGray(0.1f).type());
        assertEquals(480, depth.getMatDepth().rows());

        // WebImageView showed the JPEG frame, turned; now an image file in its place
        FrameLayout layout = (FrameLayout) WebApp.getInstance().getWebView().getChildAt(2);
        Bitmap shown = ((BitmapDrawable) ((ImageView) layout.getChildAt(0)).getDrawable()).getBitmap();
        // The 640x480 frame is shown turned, as 480 wide and 640 high.
        assertEquals(480, shown.getWidth());
        assertEquals(640, shown.getHeight());
        eval("w.hide(); w.setImageFromPath('cam/y.jpg', ''); w.show()");
        // Showing the file image leaves a single child in the layout.
        assertEquals(1, layout.getChildCount());
        shown = ((BitmapDrawable) ((ImageView) layout.getChildAt(0)).getDrawable()).getBitmap();
        assertEquals(640, shown.getWidth());
        eval("w.hide()");
        // hide() removes the image view from the layout.
        assertEquals(0, layout.getChildCount());
    }
}

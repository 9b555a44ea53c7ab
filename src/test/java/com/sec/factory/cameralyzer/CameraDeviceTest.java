package com.sec.factory.cameralyzer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.ImageFormat;

import com.sec.factory.cameralyzer.host.FactoryCameraService;
import com.sec.factory.cameralyzer.host.HostSetup;
import com.sec.factory.cameralyzer.host.ShadowHostCameraDevice;
import com.sec.factory.cameralyzer.host.ShadowHostCameraManager;
import com.sec.factory.cameralyzer.host.ShadowHostCaptureSession;
import com.sec.factory.cameralyzer.host.ShadowHostDngCreator;
import com.sec.factory.cameralyzer.host.ShadowHostImageReader;
import com.sec.factory.cameralyzer.host.ShadowHostSurfaceImage;
import com.sec.factory.cameralyzer.host.ShadowHostTextureView;
import com.sec.factory.cameralyzer.module.Camera;
import com.sec.factory.cameralyzer.module.CameraStream;
import com.sec.factory.cameralyzer.module.ImageFrame;
import com.sec.factory.cameralyzer.module.JsArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowHostCameraManager.class, ShadowHostCameraDevice.class, ShadowHostCaptureSession.class,
        ShadowHostImageReader.class, ShadowHostSurfaceImage.class, ShadowHostTextureView.class,
        ShadowHostDngCreator.class})
public class CameraDeviceTest {

    @Test
    public void opensTheRearWideCameraAndCapturesAJpegOfItsScene() {
        Context context = RuntimeEnvironment.getApplication();
        FactoryCameraService service = HostSetup.install(context);
        CameraId.getInstance().initialize(context, service);

        Camera camera = new Camera(context, "RW1");
        assertEquals("0", camera.getCameraId());
        assertEquals(0, camera.openBlocked());
        assertTrue(camera.isOpened());
        assertEquals("[4032,3024]", camera.infoActiveArraySize_js());
        assertTrue(camera.hasAf());

        CameraStream stream = new CameraStream(context, "jpg");
        stream.initBuffer("jpg", 640, 480);
        stream.enablePairing(true);
        camera.streams_js(new JsArray(stream));
        assertTrue(camera.capture_js(new JsArray(stream)) >= 0);

        assertTrue(stream.hasNextFrame());
        ImageFrame frame = stream.getNextFrame();
        assertEquals(ImageFormat.JPEG, frame.getFormatInt());
        assertEquals(frame.timestamp(), frame.getTimestamp(), 0);
        assertEquals(2, frame.captureIntent());
        ByteBuffer jpeg = frame.getPlaneBuffer(0);
        byte[] bytes = new byte[jpeg.remaining()];
        jpeg.get(bytes);
        assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xd8}, new byte[] {bytes[0], bytes[1]});
        Mat image = Imgcodecs.imdecode(new MatOfByte(bytes), Imgcodecs.IMREAD_COLOR);
        assertEquals(640, image.cols());
        assertEquals(480, image.rows());
        // the scene's red rectangle sits in the middle: BGR there is mostly red
        double[] center = image.get(240, 320);
        assertTrue(center[2] > 150 && center[1] < 100 && center[0] < 100);

        frame.release();
        camera.release();
        assertFalse(camera.isOpened());
    }
}

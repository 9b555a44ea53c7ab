/*
 * Stands in for the device's sensor and image pipeline: makes the pixels of one frame from the
 * scene file of a camera, at an ImageReader's size and format, as the device's ISP, JPEG encoder
 * and depth sensor would lay them out (JPEG bytes, YUV_420_888 planes with interleaved chroma,
 * RAW_SENSOR as a 10-bit RGGB Bayer mosaic in 16-bit words, DEPTH16 range values).
 */
package com.sec.factory.cameralyzer.host;

import android.graphics.ImageFormat;
import android.graphics.Rect;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class SceneRenderer {

    /** One plane of a frame: its bytes, row stride and pixel stride. */
    static final class Plane {
        final ByteBuffer buffer;
        final int rowStride;
        final int pixelStride;

        Plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }
    }

    /** The pixels of one frame for one ImageReader. */
    static final class Frame {
        final long timestamp;
        final Plane[] planes;

        Frame(long timestamp, Plane[] planes) {
            this.timestamp = timestamp;
            this.planes = planes;
        }
    }

    /** Cached pixels of a frame: plane bytes and strides, copied into new buffers per frame. */
    private static final class Pixels {
        final byte[][] data;
        final int[] rowStrides;
        final int[] pixelStrides;
        /** For YUV: planes 1 and 2 share one buffer (V first, U one byte later). */
        final boolean sharedChroma;

        Pixels(byte[][] data, int[] rowStrides, int[] pixelStrides, boolean sharedChroma) {
            this.data = data;
            this.rowStrides = rowStrides;
            this.pixelStrides = pixelStrides;
            this.sharedChroma = sharedChroma;
        }
    }

    private static final Map<String, Mat> scenes = new HashMap<>();
    private static final Map<String, Double> sceneLuma = new HashMap<>();
    private static final Map<String, Pixels> cache = new LinkedHashMap<String, Pixels>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Pixels> eldest) {
            return size() > 8;
        }
    };
    private static boolean loaded;

    private SceneRenderer() {
    }

    static synchronized void loadOpenCv() {
        if (loaded) return;
        try {
            Core.getVersionString();
        } catch (UnsatisfiedLinkError e) {
            nu.pattern.OpenCV.loadLocally();
        }
        loaded = true;
    }

    /** The scene of a camera as a BGR Mat, a gray one when the camera has no scene file. */
    static synchronized Mat scene(HostCamera camera) {
        loadOpenCv();
        Mat m = scenes.get(camera.scene);
        if (m == null) {
            if (camera.scene.isEmpty()) {
                m = new Mat(240, 320, CvType.CV_8UC3, new Scalar(128, 128, 128));
            } else {
                try {
                    m = Imgcodecs.imdecode(new MatOfByte(CameraHost.data(camera.scene)), Imgcodecs.IMREAD_COLOR);
                } catch (IOException e) {
                    throw new IllegalStateException("scene " + camera.scene + " not found", e);
                }
            }
            scenes.put(camera.scene, m);
            Mat gray = new Mat();
            Imgproc.cvtColor(m, gray, Imgproc.COLOR_BGR2GRAY);
            sceneLuma.put(camera.scene, Core.mean(gray).val[0]);
        }
        return m;
    }

    /** Mean luma (0..255) of the scene at the given gain. */
    static synchronized double luma(HostCamera camera, double gain) {
        scene(camera);
        return Math.min(255.0, sceneLuma.get(camera.scene) * gain);
    }

    /**
     * The frame for a reader of the size and format. crop is the request's crop region in active
     * array coordinates; gain scales the scene's brightness (exposure relative to the base one).
     */
    static Frame render(HostCamera camera, int width, int height, int format, Rect crop, double gain,
            int jpegQuality, long timestamp) {
        Pixels px;
        String key = camera.scene + "|" + width + "x" + height + "|" + format + "|" + crop + "|"
                + Math.round(gain * 100) + "|" + jpegQuality;
        synchronized (SceneRenderer.class) {
            px = cache.get(key);
            if (px == null) {
                // Pixels with the same key are cached and reused, so frames at unchanged settings
                // are byte-identical, unlike a sensor's frames, which carry noise.
                px = make(camera, width, height, format, crop, gain, jpegQuality);
                cache.put(key, px);
            }
        }
        Plane[] planes = new Plane[px.data.length];
        if (px.sharedChroma) {
            planes[0] = new Plane(direct(px.data[0]), px.rowStrides[0], px.pixelStrides[0]);
            ByteBuffer chroma = direct(px.data[1]);
            int length = px.data[1].length - 1;
            // V at even offsets, U at odd ones: plane 1 (U) starts one byte into the buffer
            chroma.position(1).limit(1 + length);
            planes[1] = new Plane(chroma.slice().order(ByteOrder.nativeOrder()), px.rowStrides[1], 2);
            chroma.position(0).limit(length);
            planes[2] = new Plane(chroma.slice().order(ByteOrder.nativeOrder()), px.rowStrides[2], 2);
        } else {
            for (int i = 0; i < planes.length; i++) {
                planes[i] = new Plane(direct(px.data[i]), px.rowStrides[i], px.pixelStrides[i]);
            }
        }
        return new Frame(timestamp, planes);
    }

    private static ByteBuffer direct(byte[] data) {
        ByteBuffer b = ByteBuffer.allocateDirect(data.length).order(ByteOrder.nativeOrder());
        b.put(data);
        b.rewind();
        return b;
    }

    /** The scene as the sensor sees it at width x height: cropped, fit to the aspect, scaled. */
    private static Mat view(HostCamera camera, int width, int height, Rect crop, double gain) {
        Mat scene = scene(camera);
        Rect active = camera.activeArray;
        Rect c = crop == null || crop.isEmpty() ? new Rect(active) : new Rect(crop);
        if (!c.intersect(active)) c = new Rect(active);
        double sx = (double) scene.cols() / active.width();
        double sy = (double) scene.rows() / active.height();
        double x = (c.left - active.left) * sx, y = (c.top - active.top) * sy;
        double w = c.width() * sx, h = c.height() * sy;
        // the output's aspect is cut from the middle of the crop region
        double aspect = (double) width / height;
        if (w / h > aspect) {
            double nw = h * aspect;
            x += (w - nw) / 2;
            w = nw;
        } else {
            double nh = w / aspect;
            y += (h - nh) / 2;
            h = nh;
        }
        int ix = (int) Math.max(0, Math.floor(x)), iy = (int) Math.max(0, Math.floor(y));
        int iw = (int) Math.max(1, Math.min(scene.cols() - ix, Math.round(w)));
        int ih = (int) Math.max(1, Math.min(scene.rows() - iy, Math.round(h)));
        Mat roi = scene.submat(iy, iy + ih, ix, ix + iw);
        Mat out = new Mat();
        Imgproc.resize(roi, out, new org.opencv.core.Size(width, height), 0, 0, Imgproc.INTER_LINEAR);
        if (Math.abs(gain - 1.0) > 1e-3) {
            // Gain only scales pixel values, saturating at 255, with no sensor noise or exposure
            // model.
            out.convertTo(out, -1, gain, 0);
        }
        return out;
    }

    private static Pixels make(HostCamera camera, int width, int height, int format, Rect crop, double gain,
            int jpegQuality) {
        Mat bgr = view(camera, width, height, crop, gain);
        switch (format) {
            case ImageFormat.JPEG: {
                MatOfByte jpeg = new MatOfByte();
                Imgcodecs.imencode(".jpg", bgr, jpeg, new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, jpegQuality));
                return new Pixels(new byte[][] {jpeg.toArray()}, new int[] {0}, new int[] {0}, false);
            }
            case ImageFormat.YUV_420_888: {
                Mat i420 = new Mat();
                Imgproc.cvtColor(bgr, i420, Imgproc.COLOR_BGR2YUV_I420);
                byte[] all = new byte[(int) (i420.total() * i420.channels())];
                i420.get(0, 0, all);
                int ySize = width * height, cSize = ySize / 4;
                byte[] y = new byte[ySize];
                System.arraycopy(all, 0, y, 0, ySize);
                byte[] vu = new byte[cSize * 2];
                for (int i = 0; i < cSize; i++) {
                    vu[2 * i] = all[ySize + cSize + i];
                    vu[2 * i + 1] = all[ySize + i];
                }
                return new Pixels(new byte[][] {y, vu, vu}, new int[] {width, width, width}, new int[] {1, 2, 2}, true);
            }
            case ImageFormat.RAW_SENSOR: {
                byte[] src = new byte[width * height * 3];
                bgr.get(0, 0, src);
                byte[] raw = new byte[width * height * 2];
                int range = HostCamera.WHITE_LEVEL - HostCamera.BLACK_LEVEL;
                int[] levels = new int[256];
                for (int v = 0; v < 256; v++) levels[v] = HostCamera.BLACK_LEVEL + v * range / 255;
                for (int row = 0; row < height; row++) {
                    // RGGB: R at even row/even col, B at odd/odd, G elsewhere (BGR order in src)
                    int first = (row & 1) == 0 ? 2 : 1, second = (row & 1) == 0 ? 1 : 0;
                    int s = row * width * 3, o = row * width * 2;
                    for (int col = 0; col < width; col++, s += 3, o += 2) {
                        int value = levels[src[s + ((col & 1) == 0 ? first : second)] & 0xff];
                        raw[o] = (byte) value;
                        raw[o + 1] = (byte) (value >> 8);
                    }
                }
                return new Pixels(new byte[][] {raw}, new int[] {width * 2}, new int[] {2}, false);
            }
            case ImageFormat.DEPTH16: {
                Mat gray = new Mat();
                Imgproc.cvtColor(bgr, gray, Imgproc.COLOR_BGR2GRAY);
                byte[] g = new byte[width * height];
                gray.get(0, 0, g);
                byte[] depth = new byte[width * height * 2];
                for (int i = 0; i < g.length; i++) {
                    // range in mm, darker is farther; confidence bits 0 (full confidence)
                    int mm = 300 + (255 - (g[i] & 0xff)) * 20;
                    depth[2 * i] = (byte) mm;
                    depth[2 * i + 1] = (byte) ((mm >> 8) & 0x1f);
                }
                return new Pixels(new byte[][] {depth}, new int[] {width * 2}, new int[] {2}, false);
            }
            default: {
                // formats the app does not read back (PRIVATE and others): one gray plane
                Mat gray = new Mat();
                Imgproc.cvtColor(bgr, gray, Imgproc.COLOR_BGR2GRAY);
                byte[] g = new byte[width * height];
                gray.get(0, 0, g);
                return new Pixels(new byte[][] {g}, new int[] {width}, new int[] {1}, false);
            }
        }
    }
}

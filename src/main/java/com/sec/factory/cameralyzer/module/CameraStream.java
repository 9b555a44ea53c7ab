/*
 * Runs one camera output stream for a script. initBuffer builds either an ImageReader surface or a
 * preview surface, and the reader's images arrive in handleImage on a private background thread.
 * When pairing is on, each image waits in unpairedFrames until onCaptureResult supplies a result
 * with the same sensor timestamp. Each frame that becomes ready is appended to pairedFrames,
 * handed to every FrameListener, announced through the image callback and counted down on an
 * optional latch. The script drains pairedFrames through getNextFrame or getLatestFrame. To wait
 * for frames, a caller runs incrementLatch, setLatch and later await; release closes the reader
 * and stops the thread.
 */
package com.sec.factory.cameralyzer.module;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.sec.factory.cameralyzer.CameralyzerLog;
import com.sec.factory.cameralyzer.view.AutoFitTextureView;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CameraStream extends Module {
    // Create FrameListener
    // and register it to this class first
    // then, background task will handle
    // the captured frame

    public int frameIndex = 0;
    /**
     * Set by initBuffer to the reader's surface or the preview texture's surface; it stays null
     * for formats that initBuffer does not build.
     */
    public Surface surface = null;
    JsCallback callback;
    protected String format = "";
    protected Handler handler = null;
    protected HandlerThread backgroundThread = null;
    /**
     * Both frame lists and captureResults are changed under the stream's monitor, from
     * handleImage and onCaptureResult on the camera's threads and from the script's frame getters.
     */
    ArrayList<ImageFrame> unpairedFrames = new ArrayList<ImageFrame>();
    ArrayList<ImageFrame> pairedFrames = new ArrayList<ImageFrame>();
    /**
     * Defaults to 2 and becomes 1 once a preview buffer is set up; its value at that moment also
     * names the background thread.
     */
    int streamOption = 2;
    ArrayList<CaptureResult> captureResults = new ArrayList<CaptureResult>();
    // changed from the script thread while the stream thread walks it
    CopyOnWriteArrayList<FrameListener> processors = new CopyOnWriteArrayList<FrameListener>();
    /**
     * Read only when no image callback is set: then each handed-out frame triggers the release of
     * the oldest paired frame.
     */
    boolean autoRemove = false;
    private AutoFitTextureView previewView = null;
    private ImageReader imageReader = null;
    private MediaRecorder mediaRecorder = null;
    private CameraCharacteristics characteristics = null;
    private JsCallback imageCallback = null;
    private JsCallback resultCallback = null;
    private boolean pairingEnabled = false;
    /**
     * Number of frames the latch from setLatch waits for; incrementLatch raises it once per
     * non-preview call and resetLatch clears it.
     */
    int latchCount = 0;
    /**
     * Null outside a setLatch-to-await window, so frames handed out then count nothing down.
     */
    private CountDownLatch latch;

    public CameraStream(Context context, String id) {
        super(context, id);
        // The handler must exist before configureImageReader registers its listener on it.
        startBackgroundThread();
    }

    private void configureImageReader(int width, int height, String imgFormat, int maxImg) {
        CameralyzerLog.i("CZR/Stream", "configureImageReader: E");
        imageReader = ImageReader.newInstance(width, height, getImageFormat(imgFormat), maxImg);
        // The listener runs on the background thread's looper, so handleImage and its changes to
        // the frame lists happen on that thread.
        imageReader.setOnImageAvailableListener((ImageReader reader) -> {
            handleImage(reader);
        }, handler);
        // This surface is what the camera session has to target for the reader to receive images.
        surface = imageReader.getSurface();
        CameralyzerLog.i("CZR/Stream", "configureImageReader: X" + surface);
    }

    private void setUpPreview(int width, int height, CameraCharacteristics characteristics) {
        // The TextureView belongs to the UI thread, so the setup is posted there while this thread
        // blocks on the latch.
        CountDownLatch signal = new CountDownLatch(1);

        // Wait until UI thread do the job
        previewView.post(new Runnable() {
            @Override
            public void run() {
                // getRotation() gives the display's quarter turns (Surface.ROTATION_0..ROTATION_270),
                // as setAspectRatio takes them.
                int displayRotation = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).
                        getDefaultDisplay().getRotation();

                // Used only in the log line below.
                int sensorOrientation = characteristics != null ?
                        characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) : 90;
                CameralyzerLog.e("CZR/Stream", "Display rotation is " + displayRotation + " "
                        + sensorOrientation + " " + width + " " + height);

                previewView.setPreviewSize(new Size(width, height));
                previewView.setAspectRatio(width, height, displayRotation);
                SurfaceTexture texture = previewView.getSurfaceTexture();

                // the incoming frame size
                texture.setDefaultBufferSize(width, height);

                // Assigned on the UI thread; the calling thread sees it only after the latch
                // opens.
                surface = new Surface(texture);
                signal.countDown();
            }
        });

        try {
            // Waits at most 2 seconds; if the UI thread has not run the task by then, this returns
            // before surface is set, and an interrupt is only logged.
            signal.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        CameralyzerLog.i("CZR/Stream", "setUpPreview: X");
    }

    private void handleImage(ImageReader reader) {
        CameralyzerLog.d("CZR/Stream", "onImageAvailable: ");
        // release drops the handler and closes the reader, which then gives no image: an image
        // that arrives for a closed stream is dropped
        if (handler == null) {
            return;
        }
        Image image = reader.acquireNextImage();
        if (image == null) {
            return;
        }
        synchronized (this) {
            ImageFrame newFrame = new ImageFrame("Frame" + frameIndex, image);
            newFrame.setFormat(format);
            // Example: with maxImages 5 and four frames already held, two frames are closed before
            // the new one is stored. They are the two most recently added frames of pairedFrames
            // when it holds more than two, and otherwise of unpairedFrames.
            if (unpairedFrames.size() + pairedFrames.size() >= reader.getMaxImages() -1) {
                CameralyzerLog.w("CZR/Stream", "onImageAvailable: MAX IMAGE REACHED!!!");
                if(pairedFrames.size() > 2) {
                    pairedFrames.remove(pairedFrames.size() - 1).close();
                    pairedFrames.remove(pairedFrames.size() - 1).close();
                } else {
                    unpairedFrames.remove(unpairedFrames.size() - 1).close();
                    unpairedFrames.remove(unpairedFrames.size() - 1).close();
                }
            }

            // With pairing on, a frame is handed out only once tryPairing matches it with a
            // result; without pairing it goes straight to pairedFrames.
            if (pairingEnabled) {
                if (addFrame(newFrame)) {
                    processCapturedImage();
                }
            } else {
                CameralyzerLog.d("CZR/Stream", "configureImageReader: add to paired");
                pairedFrames.add(newFrame);
                processCapturedImage();
            }
        }
    }

    /**
     * Walks the waiting frames against results taken from the front of captureResults. A result
     * older than the frame is dropped, an exact timestamp match moves the frame to pairedFrames
     * with the result as metadata, and a newer result ends the inner loop so the next frame is
     * tried. At most one frame is paired per call. Example: results at 10 and 20 with a frame at
     * 20: 10 is dropped and 20 pairs.
     */
    private boolean tryPairing() {
        if (unpairedFrames.size() != 0 && captureResults.size() != 0) {
            for (ImageFrame newframe : unpairedFrames) {
                while (captureResults.size() > 0) { // loop until find biggest sensor timestamp
                    CaptureResult r = captureResults.get(0);
                    if (r.get(CaptureResult.SENSOR_TIMESTAMP) < newframe.image.getTimestamp()) { // if result is too old to pair
                        captureResults.remove(r); // discard result
                    } else if (r.get(CaptureResult.SENSOR_TIMESTAMP) == newframe.image.getTimestamp()) { // if result directly related to frame
                        captureResults.remove(r); // remove result in app
                        // add data if matched
                        newframe.setMetadata(r, characteristics);
                        CameralyzerLog.d("CZR/Stream", "pairing: add to paired");
                        // Returning right after removing the frame keeps the for-each loop from
                        // going on over the changed list.
                        unpairedFrames.remove(newframe);
                        pairedFrames.add(newframe);
                        return true;
                    } else { // should pend result
                        CameralyzerLog.e("CZR/Stream", "pairing: something wring while image-meta pairing");
                        break;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Called only inside synchronized (this) blocks; true means pairedFrames just gained a new
     * last element.
     */
    private boolean addCaptureResult(CaptureResult r) {
        captureResults.add(r);
        return tryPairing();
    }

    private boolean addFrame(ImageFrame f) {
        unpairedFrames.add(f);
        return tryPairing();
    }

    private void processCapturedImage() {
        // The newest frame, the one just added, goes out; earlier ones may still wait for the
        // script. get throws on an empty list instead of returning null, so this must only run
        // right after a frame is added to pairedFrames.
        ImageFrame newImage = pairedFrames.get(pairedFrames.size() - 1);
        if (newImage == null) {
            return;
        }
        // Listeners run on the calling thread with the monitor held, so a slow listener delays the
        // next image and the next result.
        for (FrameListener processor : processors) {
            CameralyzerLog.d("CZR/Stream", "processCapturedImage: processing");
            processor.onFrameReceived(newImage);
        }

        if (imageCallback != null) {
            CameralyzerLog.d("CZR/Stream", "processCapturedImage: callback");
            // The script receives frameIndex as the callback data and the object id as the
            // argument.
            imageCallback.data = frameIndex + "";
            postCallback(imageCallback, mObjectId + "");
        } else {
            CameralyzerLog.d("CZR/Stream", "processCapturedImage: remove");
            // With no image callback and autoRemove on, the oldest paired frame is released, which
            // keeps the list from growing.
            if (autoRemove) {
                pairedFrames.remove(0).release();
            }
        }

        if (latch != null) {
            CameralyzerLog.d("CZR/Stream", "onImageAvailable: countDown");
            // One count per frame handed out: a latch built with latchCount 3 opens after this
            // stream hands out three frames.
            latch.countDown();
        }
    }

    // Get Imageformat when initializing imageReader
    private int getImageFormat(String format) {
        // Maps the script's format names to ImageFormat constants: preview, gl, rec and yuv all
        // map to YUV_420_888, and an unknown name gives -1.
        switch (format) {
            case "raw":
                return ImageFormat.RAW_SENSOR;
            case "depth":
                return ImageFormat.DEPTH16;
            case "jpg":
                return ImageFormat.JPEG;
            case "preview":
            case "gl":
            case "rec":
            case "yuv":
                return ImageFormat.YUV_420_888;
            default:
                return -1;
        }
    }

    /**
     * Add a processor that receives every frame handed out by this stream.
     */

    @JavascriptInterface
    public void addProcessor(FrameListener p) {
        CameralyzerLog.d("CZR/Stream", "addProcessor: ");
        processors.add(p);
    }

    public void onCaptureResult(CaptureResult result) {
        // The result callback fires for every result, before and regardless of the pairing check.
        if (resultCallback != null) {
            resultCallback.data = frameIndex + "";
            postCallback(resultCallback);
        }
        // Results are stored only while pairing is on and the stream is not released, so they
        // never pile up with pairing off.
        if(!pairingEnabled || handler == null)
            return;
        synchronized (this) {
            if (addCaptureResult(result)) {
                processCapturedImage();
            }
        }
    }

    // Wait on the CountDownLatch, then drop it
    public void await() {
        CameralyzerLog.d("CZR/Stream", "await: ");
        try {
            // Waits at most latchCount * 3 + 1 seconds (7 seconds when latchCount is 2). setLatch
            // must have run first, since the wait is on its latch.
            if (latchCount > 0) {
                latch.await((latchCount * 3 + 1), TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Dropping the latch stops later frames from counting down until setLatch runs again.
        latch = null;
    }

    @JavascriptInterface
    public void enablePairing(boolean b) {
        pairingEnabled = b;
    }

    public void incrementLatch() {
        // Preview streams feed a SurfaceTexture instead of the ImageReader, so they never reach
        // the countdown in processCapturedImage and are not counted.
        if (!"preview".equals(format)){
            latchCount++;
        }
    }

    // Get Image format
    @JavascriptInterface
    public String getFormat() {
        return this.format;
    }

    @JavascriptInterface
    public synchronized ImageFrame getLatestFrame() {
        int count = pairedFrames.size();

        // discard all but latest frame
        for (int i = 0; i < count - 1; ++i) {
            pairedFrames.remove(0).close();
        }

        if (pairedFrames.size() > 0)
            return pairedFrames.remove(0);
        else
            return null;
    }

    @JavascriptInterface
    public synchronized ImageFrame getNextFrame() {
        // Takes the oldest frame; remove throws on an empty list, so hasNextFrame has to be
        // checked first.
        ImageFrame frame = pairedFrames.remove(0);
        CameralyzerLog.i("CZR/Stream", "getNextImage: " + frame.getImage().getWidth() + " x " + frame.getImage().getHeight());
        return frame;
    }

    @JavascriptInterface
    public void getMeta() {
    }

    @JavascriptInterface
    public int getStreamOption() {
        return streamOption;
    }

    @JavascriptInterface
    public synchronized boolean hasNextFrame() {
        return pairedFrames.size() > 0;
    }

    @JavascriptInterface
    public void initBuffer(String format, int width, int height) {
        CameralyzerLog.d("CZR/Stream", "initBuffer: ");
        // Buffers of up to 640x480 pixels allow 30 images in the reader and larger ones 5;
        // 1920x1080 gives 5.
        int maxImage = (width * height) <= (640 * 480) ? 30 : 5;
        this.format = format;

        // Other names, such as gl or rec, only record the format here and build no surface.
        switch (format) {
            case "preview":
                setUpPreview(width, height, characteristics);
                setUpPreview(width, height, characteristics);
                streamOption = 1;
                break;
            case "yuv":
            case "jpg":
            case "depth":
            case "raw":
                configureImageReader(width, height, format, maxImage);
                break;
            default:
                break;
        }
    }

    @JavascriptInterface
    public boolean isPairingEnabled() {
        return pairingEnabled;
    }

    public void resetLatch() {
        latchCount = 0;
    }

    public void setCameraCharacteristics(Camera camera) {
        this.characteristics = camera.getCharacteristics();
    }

    public void setLatch() {
        CameralyzerLog.d("CZR/Stream", "setLatch:");
        // Captures latchCount as it is now; later incrementLatch calls do not change this latch.
        this.latch = new CountDownLatch(latchCount);
    }

    public void setPreviewView(AutoFitTextureView view) {
        this.previewView = view;
    }

    @Override
    public void release() {
        if (imageReader != null) {
            imageReader.close();
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }

        stopBackgroundThread();
    }

    @JavascriptInterface
    public void removeProcessor(FrameListener p) {
        processors.remove(p);
    }

    @JavascriptInterface
    public void setAutoRemove(boolean b) {
        autoRemove = b;
    }

    @JavascriptInterface
    public void setCallback(String id) {
        this.callback = makeCallback(id);
    }

    @JavascriptInterface
    public void setImageCallback(String id) {
        this.imageCallback = makeCallback(id);
    }

    @JavascriptInterface
    public void setResultCallback(String id) { this.resultCallback = makeCallback(id); }

    @JavascriptInterface
    public void setStreamOption(int option) {
        this.streamOption = option;
    }

    public void startBackgroundThread() {
        // A thread left from an earlier start is quit, so the stream keeps a single looper thread.
        if (backgroundThread != null) {
            backgroundThread.quit();
        }
        CameralyzerLog.d("CZR/Stream", "startBackgroundThread: EEE");
        // Called from the constructor, the name ends in 2, the default streamOption.
        backgroundThread = new HandlerThread("ImageReader_" + streamOption, Process.THREAD_PRIORITY_BACKGROUND);
        backgroundThread.start();
        handler = new Handler(backgroundThread.getLooper());
        CameralyzerLog.d("CZR/Stream", "startBackgroundThread: XXX");
    }

    public void stopBackgroundThread() {
        if (backgroundThread == null) {
            return;
        }
        CameralyzerLog.d("CZR/Stream", "stopBackgroundThread: E");
        try {
            // quitSafely lets messages already due run, and join waits at most 50 ms. Clearing
            // handler even if the thread is still finishing makes handleImage and onCaptureResult
            // stop handling frames and results.
            backgroundThread.quitSafely();
            backgroundThread.join(50);
            backgroundThread = null;
            handler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            CameralyzerLog.e("CZR/Stream", "e : " + e.getMessage());
        }
        CameralyzerLog.d("CZR/Stream", "stopBackgroundThread: X");
    }
}

/*
 * Stands in for the device's camera pipeline behind one capture session (the camera service and
 * HAL): it runs the session's repeating, single and burst requests one frame at a time on its own
 * thread, at the frame rate the request asks for; for each request it fills the ImageReaders the
 * request targets with the camera's scene (SceneRenderer), then reports onCaptureStarted and
 * onCaptureCompleted with a TotalCaptureResult (the request's settings, 3A states that follow the
 * modes and triggers, exposure, lens and vendor values, the sequence id, and a SENSOR_TIMESTAMP
 * equal to the images' timestamp) on the handler or executor given. Closing the session alone
 * stops its repeating request and lets the captures already submitted complete before onClosed;
 * once the device is closed, nothing more of it or its sessions reaches the app, and no more
 * frames reach the readers (camera2's close contract).
 */
package com.sec.factory.cameralyzer.host;

import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.impl.PhysicalCaptureResultInfo;
import android.hardware.camera2.params.Face;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;

final class HostSession implements Runnable {
    private static final String TAG = "HostCamera";

    /** What persists on an open device across its sessions: counters and the 3A state. */
    static final class Device {
        final String cameraId;
        final HostCamera camera;
        int nextSequenceId;
        long nextFrameNumber;
        long lastTimestamp;
        int nextSessionId;
        final ThreeA threeA = new ThreeA();
        /** Set by the device's close: its sessions deliver and render nothing after it. */
        volatile boolean closed;

        Device(String cameraId, HostCamera camera) {
            this.cameraId = cameraId;
            this.camera = camera;
        }

        synchronized long nextFrame() {
            return nextFrameNumber++;
        }

        synchronized long nextTimestamp() {
            lastTimestamp = Math.max(System.nanoTime(), lastTimestamp + 1);
            return lastTimestamp;
        }

        synchronized int nextSequence() {
            return nextSequenceId++;
        }
    }

    private static final class Job {
        final int sequenceId;
        final List<CaptureRequest> requests;
        final CameraCaptureSession.CaptureCallback callback;
        final Executor executor;
        final boolean repeating;
        int next;
        long lastFrameNumber = -1;

        Job(int sequenceId, List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback,
                Executor executor, boolean repeating) {
            this.sequenceId = sequenceId;
            this.requests = requests;
            this.callback = callback;
            this.executor = executor;
            this.repeating = repeating;
        }
    }

    /** The sessions whose pipeline thread runs, so that a new host start can end them. */
    private static final Set<HostSession> running = Collections.newSetFromMap(new ConcurrentHashMap<>());

    final CameraCaptureSession session;
    final Device device;
    final int sessionId;
    private final CameraCaptureSession.StateCallback stateCallback;
    private final Executor stateExecutor;
    private final Object lock = new Object();
    private final ArrayDeque<Job> jobs = new ArrayDeque<>();
    private final List<Job> ended = new ArrayList<>();
    private final List<Job> aborted = new ArrayList<>();
    private Job repeating;
    private boolean closed;
    private boolean active;
    private Thread thread;
    private long nextFrameAt;

    HostSession(CameraCaptureSession session, Device device, CameraCaptureSession.StateCallback stateCallback,
            Executor stateExecutor) {
        this.session = session;
        this.device = device;
        this.sessionId = device.nextSessionId++;
        this.stateCallback = stateCallback;
        this.stateExecutor = stateExecutor;
    }

    static Executor executor(Handler handler, CameraCaptureSession.CaptureCallback callback) {
        if (handler == null) {
            if (callback == null) {
                return Runnable::run;
            }
            Looper looper = Looper.myLooper();
            if (looper == null) {
                throw new IllegalArgumentException("No handler given, and current thread has no looper!");
            }
            handler = new Handler(looper);
        }
        return handler::post;
    }

    int submit(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Executor executor,
            boolean isRepeating) throws CameraAccessException {
        if (requests == null || requests.isEmpty()) {
            throw new IllegalArgumentException("At least one request must be given");
        }
        for (CaptureRequest request : requests) {
            if (request == null) {
                throw new IllegalArgumentException("request must not be null");
            }
            if (request.getTargets().isEmpty()) {
                throw new IllegalArgumentException("Each request must have at least one Surface target");
            }
        }
        synchronized (lock) {
            if (closed) {
                throw new IllegalStateException("Session has been closed; further changes are illegal.");
            }
            Job job = new Job(device.nextSequence(), new ArrayList<>(requests), callback, executor, isRepeating);
            if (isRepeating) {
                if (repeating != null) ended.add(repeating);
                repeating = job;
            } else {
                jobs.add(job);
            }
            if (thread == null) {
                thread = new Thread(this, "HostCamera-" + device.cameraId + "-session" + sessionId);
                thread.setDaemon(true);
                running.add(this);
                thread.start();
            }
            lock.notifyAll();
            return job.sequenceId;
        }
    }

    void stopRepeating() {
        synchronized (lock) {
            checkOpen();
            endRepeating();
            lock.notifyAll();
        }
    }

    void abortCaptures() {
        synchronized (lock) {
            checkOpen();
            abortAll();
            lock.notifyAll();
        }
    }

    /** Drops the pending requests and ends the repeating one; the caller holds the lock. */
    private void abortAll() {
        aborted.addAll(jobs);
        jobs.clear();
        endRepeating();
    }

    private void endRepeating() {
        if (repeating != null) {
            ended.add(repeating);
            repeating = null;
        }
    }

    /**
     * Ends the session: the repeating request stops, the captures already submitted complete, then
     * the state callback hears onClosed.
     */
    void close() {
        synchronized (lock) {
            if (closed) return;
            closed = true;
            endRepeating();
            lock.notifyAll();
            if (thread == null) {
                flushEnded();
                postState(() -> stateCallback.onClosed(session));
            }
        }
    }

    /** Ends every running session (a test that left its camera open ends with it, as with its device). */
    static void closeAll() {
        for (HostSession session : running.toArray(new HostSession[0])) {
            session.device.closed = true;
            session.close();
        }
    }

    boolean isClosed() {
        synchronized (lock) {
            return closed;
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("Session has been closed; further changes are illegal.");
        }
    }

    private void postState(Runnable r) {
        if (stateCallback != null && stateExecutor != null) {
            post(stateExecutor, r);
        }
    }

    /**
     * Hands a callback to the app's handler or executor; it is dropped there if the device has
     * been closed by then. An app thread that died (its looper refuses work) does not stop the
     * camera, as on the device.
     */
    private void post(Executor executor, Runnable r) {
        try {
            executor.execute(() -> {
                if (!device.closed) r.run();
            });
        } catch (RuntimeException e) {
            Log.w(TAG, "callback not delivered: " + e);
        }
    }

    /** Tells the callbacks of ended and aborted sequences; called with the lock held. */
    private void flushEnded() {
        for (Job job : aborted) {
            if (job.callback != null) {
                for (int i = job.next; i < job.requests.size(); i++) {
                    CaptureRequest request = job.requests.get(i);
                    CaptureFailure failure = newFailure(request, CaptureFailure.REASON_FLUSHED, job.sequenceId,
                            device.nextFrame());
                    post(job.executor, () -> job.callback.onCaptureFailed(session, request, failure));
                }
                post(job.executor, () -> job.callback.onCaptureSequenceAborted(session, job.sequenceId));
            }
        }
        aborted.clear();
        for (Job job : ended) {
            if (job.callback != null) {
                if (job.lastFrameNumber >= 0) {
                    long last = job.lastFrameNumber;
                    post(job.executor, () -> job.callback.onCaptureSequenceCompleted(session, job.sequenceId, last));
                } else {
                    post(job.executor, () -> job.callback.onCaptureSequenceAborted(session, job.sequenceId));
                }
            }
        }
        ended.clear();
    }

    private CaptureFailure newFailure(CaptureRequest request, int reason, int sequenceId, long frameNumber) {
        return new CaptureFailure(request, reason, false, sequenceId, frameNumber, null);
    }

    @Override
    public void run() {
        while (true) {
            Job job;
            CaptureRequest request;
            boolean last;
            synchronized (lock) {
                flushEnded();
                while (!closed && !device.closed && jobs.isEmpty() && repeating == null) {
                    if (active) {
                        active = false;
                        postState(() -> stateCallback.onReady(session));
                    }
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        closed = true;
                    }
                    flushEnded();
                }
                if (device.closed || closed && jobs.isEmpty()) {
                    // a closed device discards what is still submitted, telling no callback
                    jobs.clear();
                    flushEnded();
                    // Once the device is closed, post drops this onClosed, so the app never hears
                    // that the session closed. Camera2 calls StateCallback.onClosed on a session
                    // when its parent device is closed.
                    postState(() -> stateCallback.onClosed(session));
                    running.remove(this);
                    return;
                }
                if (!active) {
                    active = true;
                    postState(() -> stateCallback.onActive(session));
                    // the pipeline's latency: the first frame comes a frame time after the request
                    nextFrameAt = Math.max(nextFrameAt, System.nanoTime() + 33_000_000L);
                }
                job = jobs.isEmpty() ? repeating : jobs.peek();
                request = job.requests.get(job.next % job.requests.size());
                job.next++;
                last = !job.repeating && job.next >= job.requests.size();
                if (last) jobs.poll();
            }
            long wait = nextFrameAt - System.nanoTime();
            if (wait > 0) LockSupport.parkNanos(wait);
            long start = System.nanoTime();
            long frameDuration;
            try {
                frameDuration = capture(job, request);
            } catch (RuntimeException e) {
                Log.e(TAG, "capture failed", e);
                frameDuration = 33_333_333L;
            }
            nextFrameAt = start + frameDuration;
            if (last) {
                synchronized (lock) {
                    ended.add(job);
                }
            }
        }
    }

    /** One frame of one request; returns the frame duration. */
    private long capture(Job job, CaptureRequest request) {
        HostCamera camera = device.camera;
        long timestamp = device.nextTimestamp();
        long frameNumber = device.nextFrame();
        ThreeA.State s = device.threeA.update(request, camera);

        Rect crop = request.get(CaptureRequest.SCALER_CROP_REGION);
        Byte quality = request.get(CaptureRequest.JPEG_QUALITY);
        for (Surface surface : request.getTargets()) {
            ImageReader reader = ShadowHostImageReader.readerOf(surface);
            // Only targets backed by an ImageReader get frames here. Any other Surface, such as a
            // SurfaceView's or a SurfaceTexture's, receives nothing in this stub, whereas a real
            // camera fills every target the request names.
            if (reader == null || device.closed) continue;
            SceneRenderer.Frame frame = SceneRenderer.render(camera, reader.getWidth(), reader.getHeight(),
                    reader.getImageFormat(), crop, s.gain, quality == null ? 95 : quality, timestamp);
            ShadowHostImageReader shadowReader = Shadow.extract(reader);
            if (!shadowReader.queue(frame) && job.callback != null) {
                Log.w(TAG, "camera " + device.cameraId + ": buffers of " + surface + " all held, frame dropped");
                post(job.executor, () -> job.callback.onCaptureBufferLost(session, request, surface, frameNumber));
            }
        }
        if (job.callback != null) {
            TotalCaptureResult result = result(request, job.sequenceId, frameNumber, timestamp, s);
            post(job.executor, () -> job.callback.onCaptureStarted(session, request, timestamp, frameNumber));
            post(job.executor, () -> job.callback.onCaptureCompleted(session, request, result));
        }
        job.lastFrameNumber = frameNumber;
        return s.frameDuration;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private TotalCaptureResult result(CaptureRequest request, int sequenceId, long frameNumber, long timestamp,
            ThreeA.State s) {
        HostCamera camera = device.camera;
        TotalCaptureResult result = new TotalCaptureResult(device.cameraId, new CameraMetadataNative(), request,
                sequenceId, frameNumber, null, sessionId, new PhysicalCaptureResultInfo[0]);
        CameraMetadataNative meta = ReflectionHelpers.getField(result, "mResults");
        CameraMetadataNative settings = ReflectionHelpers.getField(request, "mLogicalCameraSettings");
        Map<CameraMetadataNative.Key, Object> values = ReflectionHelpers.getField(Shadow.extract(settings), "characteristics");
        synchronized (values) {
            for (Map.Entry<CameraMetadataNative.Key, Object> e : values.entrySet()) {
                meta.set(e.getKey(), e.getValue());
            }
        }
        meta.set(CaptureResult.CONTROL_AE_STATE, s.aeState);
        meta.set(CaptureResult.CONTROL_AF_STATE, s.afState);
        meta.set(CaptureResult.CONTROL_AWB_STATE, s.awbState);
        meta.set(CaptureResult.LENS_STATE, s.lensState);
        meta.set(CaptureResult.LENS_FOCUS_DISTANCE, s.focusDistance);
        if (request.get(CaptureRequest.LENS_APERTURE) == null) {
            meta.set(CaptureResult.LENS_APERTURE, camera.apertures[0]);
        }
        if (request.get(CaptureRequest.LENS_FOCAL_LENGTH) == null) {
            meta.set(CaptureResult.LENS_FOCAL_LENGTH, camera.focalLengths[0]);
        }
        if (request.get(CaptureRequest.SCALER_CROP_REGION) == null) {
            meta.set(CaptureResult.SCALER_CROP_REGION, new Rect(camera.activeArray));
        }
        meta.set(CaptureResult.SENSOR_EXPOSURE_TIME, s.exposureTime);
        meta.set(CaptureResult.SENSOR_SENSITIVITY, s.sensitivity);
        meta.set(CaptureResult.SENSOR_FRAME_DURATION, s.frameDuration);
        meta.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
        // The skew is fixed at 16 ms for every camera, mode and exposure, while a real device
        // reports its own sensor's readout skew.
        meta.set(CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW, 16_000_000L);
        // No faces are ever reported, whatever STATISTICS_FACE_DETECT_MODE the request sets. A
        // real device with face detection on lists the faces it finds in the frame.
        meta.set(CaptureResult.STATISTICS_FACES, new Face[0]);
        // Flicker is always reported as none, whatever the scene's lighting, unlike a device that
        // detects 50 Hz or 60 Hz flicker.
        meta.set(CaptureResult.STATISTICS_SCENE_FLICKER, CaptureResult.STATISTICS_SCENE_FLICKER_NONE);
        meta.set(CaptureResult.FLASH_STATE, camera.flash ? CaptureResult.FLASH_STATE_READY
                : CaptureResult.FLASH_STATE_UNAVAILABLE);
        meta.set(CaptureResult.REQUEST_PIPELINE_DEPTH, (byte) 4);
        meta.set(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST, 100);
        if (request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE) == null) {
            meta.set(CaptureResult.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(15, 30));
        }
        // the vendor's result tags
        double luma = SceneRenderer.luma(camera, s.gain);
        int lum10 = (int) Math.round(luma * 4);
        meta.set(new CaptureResult.Key<>("samsung.android.lens.info.currentInfo", int[].class),
                new int[] {HostCamera.LENS_MAX_CODE, s.lensPosition, 0, HostCamera.LENS_MAX_CODE});
        meta.set(new CaptureResult.Key<>("samsung.android.lens.focusLensPos", int.class), s.lensPosition);
        meta.set(new CaptureResult.Key<>("samsung.android.sensor.singleLuminance", int.class), lum10);
        meta.set(new CaptureResult.Key<>("samsung.android.sensor.multiLuminances", int[].class),
                new int[] {lum10, lum10, lum10, lum10});
        meta.set(new CaptureResult.Key<>("samsung.android.control.brightnessValue", int.class),
                (int) Math.round(100 * Math.log(Math.max(luma, 1) / 18.0) / Math.log(2)));
        meta.set(new CaptureResult.Key<>("samsung.android.control.evCompensationValue", int.class), s.evSteps);
        meta.set(new CaptureResult.Key<>("samsung.android.control.colorTemperature", int.class), 5000);
        meta.set(new CaptureResult.Key<>("samsung.android.control.factoryDramTestState", int.class), 0);
        if (!camera.physicalIds.isEmpty()) {
            Object primary = camera.vendor.get("samsung.android.logicalMultiCamera.masterPhysicalId");
            meta.set(new CaptureResult.Key<>("samsung.android.control.runningPhysicalId", String.class),
                    primary != null ? primary.toString() : camera.physicalIds.get(0));
        }
        return result;
    }
}

/*
 * Stands in for the device side of android.hardware.camera2.impl.CameraCaptureSessionImpl: its
 * repeating, single and burst requests (Handler and Executor forms), stopRepeating,
 * abortCaptures and close go to the camera stand-in (HostSession), which answers on the handler or
 * executor given.
 */
package com.sec.factory.cameralyzer.host;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowHostCaptureSession {
    private HostSession host;

    void attach(HostSession host) {
        this.host = host;
    }

    private HostSession host() {
        if (host == null) {
            throw new IllegalStateException("session is not one of the camera stand-in");
        }
        return host;
    }

    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        return host().submit(Collections.singletonList(request), callback, HostSession.executor(handler, callback), false);
    }

    @Implementation
    protected int captureSingleRequest(CaptureRequest request, Executor executor,
            CameraCaptureSession.CaptureCallback callback) throws CameraAccessException {
        return host().submit(Collections.singletonList(request), callback, executor, false);
    }

    @Implementation
    protected int captureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback,
            Handler handler) throws CameraAccessException {
        return host().submit(requests, callback, HostSession.executor(handler, callback), false);
    }

    @Implementation
    protected int captureBurstRequests(List<CaptureRequest> requests, Executor executor,
            CameraCaptureSession.CaptureCallback callback) throws CameraAccessException {
        return host().submit(requests, callback, executor, false);
    }

    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
            Handler handler) throws CameraAccessException {
        return host().submit(Collections.singletonList(request), callback, HostSession.executor(handler, callback), true);
    }

    @Implementation
    protected int setSingleRepeatingRequest(CaptureRequest request, Executor executor,
            CameraCaptureSession.CaptureCallback callback) throws CameraAccessException {
        return host().submit(Collections.singletonList(request), callback, executor, true);
    }

    @Implementation
    protected int setRepeatingBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback,
            Handler handler) throws CameraAccessException {
        return host().submit(requests, callback, HostSession.executor(handler, callback), true);
    }

    @Implementation
    protected int setRepeatingBurstRequests(List<CaptureRequest> requests, Executor executor,
            CameraCaptureSession.CaptureCallback callback) throws CameraAccessException {
        return host().submit(requests, callback, executor, true);
    }

    @Implementation
    protected void stopRepeating() throws CameraAccessException {
        host().stopRepeating();
    }

    @Implementation
    protected void abortCaptures() throws CameraAccessException {
        host().abortCaptures();
    }

    /**
     * Always false here, even for a session made with an input configuration, which makes
     * Android's session reprocessable.
     */
    @Implementation
    protected boolean isReprocessable() {
        return false;
    }

    @Implementation
    protected void close() {
        if (host != null) {
            host.close();
        }
    }
}

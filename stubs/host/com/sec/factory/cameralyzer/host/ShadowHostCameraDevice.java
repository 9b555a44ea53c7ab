/*
 * Stands in for the device side of android.hardware.camera2.impl.CameraDeviceImpl: request
 * templates come filled with the defaults the device's HAL gives (HostCamera.fillTemplate), and a
 * capture session runs on the camera stand-in (HostSession). A session depends only on the
 * targets of the requests sent to it, never on its output configurations (the device's framework
 * has OutputConfiguration constructors that Android's lacks). Creating a session closes the one
 * before it; closing the device ends its sessions: from then on they tell the app nothing.
 */
package com.sec.factory.cameralyzer.host;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Executor;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class ShadowHostCameraDevice extends ShadowCameraDeviceImpl {
    @RealObject
    private CameraDeviceImpl device;
    private HostSession.Device state;
    private HostSession current;

    private synchronized HostSession.Device state() {
        if (state == null) {
            String id = device.getId();
            HostCamera camera = CameraHost.camera(id);
            state = new HostSession.Device(id, camera);
        }
        return state;
    }

    @Override
    @Implementation
    protected CaptureRequest.Builder createCaptureRequest(int templateType) {
        CaptureRequest.Builder builder = super.createCaptureRequest(templateType);
        HostCamera camera = state().camera;
        if (camera != null) {
            camera.fillTemplate(builder, templateType);
        }
        return builder;
    }

    @Override
    @Implementation(minSdk = 28)
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
            Handler handler) {
        checkIfCameraClosedOrInError();
        Handler h = handler != null ? handler : new Handler(android.os.Looper.myLooper());
        open(callback, h::post);
    }

    @Override
    @Implementation(minSdk = 28)
    protected void createCaptureSession(SessionConfiguration config) {
        checkIfCameraClosedOrInError();
        open(config.getStateCallback(), config.getExecutor());
    }

    private void open(CameraCaptureSession.StateCallback callback, Executor executor) {
        CameraCaptureSessionImpl session = Shadow.newInstanceOf(CameraCaptureSessionImpl.class);
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mStateCallback", callback);
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mDeviceImpl", device);
        HostSession host = new HostSession(session, state(), callback, executor);
        ShadowHostCaptureSession shadowSession = Shadow.extract(session);
        shadowSession.attach(host);
        HostSession previous;
        synchronized (this) {
            previous = current;
            current = host;
        }
        if (previous != null) {
            previous.close();
        }
        if (state().camera == null) {
            executor.execute(() -> callback.onConfigureFailed(session));
            return;
        }
        executor.execute(() -> callback.onConfigured(session));
    }

    /** Between tests: the sessions a test left running end. */
    @Resetter
    public static void reset() {
        HostSession.closeAll();
    }

    @Override
    @Implementation
    protected void close() {
        state().closed = true;
        HostSession previous;
        synchronized (this) {
            previous = current;
            current = null;
        }
        if (previous != null) {
            previous.close();
        }
        super.close();
    }
}

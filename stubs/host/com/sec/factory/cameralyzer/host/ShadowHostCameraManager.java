/*
 * Stands in for the camera service side of android.hardware.camera2.CameraManager.openCamera:
 * cameras open as Robolectric opens them, except that a test can make a camera's open fail as a
 * device's camera service does, with a CameraAccessException or with the StateCallback's onError
 * (CameraHost.setAccessError, CameraHost.setOpenError).
 */
package com.sec.factory.cameralyzer.host;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;

import java.util.concurrent.Executor;

@Implements(CameraManager.class)
public class ShadowHostCameraManager extends ShadowCameraManager {

    /**
     * This override applies only at API level 35 through Robolectric's sdk range; at other levels
     * Robolectric's own open runs, and neither the access error nor the open error set for a
     * camera is raised.
     */
    @Override
    @Implementation(minSdk = 35, maxSdk = 35)
    protected CameraDevice openCameraDeviceUserAsync(String cameraId, CameraDevice.StateCallback callback,
            Executor executor, int uid, int oomScoreOffset, int rotationOverride) {
        Integer reason = CameraHost.accessError(cameraId);
        if (reason != null) {
            throw ShadowHostCameraManager.<RuntimeException>sneaky(
                    new CameraAccessException(reason, "camera " + cameraId + " is not available"));
        }
        Integer error = CameraHost.openError(cameraId);
        if (error == null) {
            return super.openCameraDeviceUserAsync(cameraId, callback, executor, uid, oomScoreOffset, rotationOverride);
        }
        CameraDevice.StateCallback failing = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                callback.onError(camera, error);
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                callback.onDisconnected(camera);
            }

            @Override
            public void onError(CameraDevice camera, int e) {
                callback.onError(camera, e);
            }

            @Override
            public void onClosed(CameraDevice camera) {
                callback.onClosed(camera);
            }
        };
        return super.openCameraDeviceUserAsync(cameraId, failing, executor, uid, oomScoreOffset, rotationOverride);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }
}

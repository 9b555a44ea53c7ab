/*
 * Stands in for the native side of an ImageReader's image (android.media.ImageReader$SurfaceImage):
 * its planes are the buffers the camera stand-in filled (see SceneRenderer), with the row and
 * pixel strides of the device's layout; reading a plane of a closed image throws, as on the device.
 */
package com.sec.factory.cameralyzer.host;

import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowHostSurfaceImage extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject
    private Object image;
    private SceneRenderer.Frame frame;
    private Object[] planes;

    void setFrame(SceneRenderer.Frame frame) {
        this.frame = frame;
        this.planes = null;
    }

    @Implementation
    protected Image.Plane[] getPlanes() {
        if (!(Boolean) ReflectionHelpers.getField(image, "mIsImageValid")) {
            throw new IllegalStateException("Image is already closed");
        }
        if (frame == null) {
            return new Image.Plane[0];
        }
        if (planes == null) {
            planes = makePlanes();
        }
        Image.Plane[] out = new Image.Plane[planes.length];
        for (int i = 0; i < out.length; i++) out[i] = (Image.Plane) planes[i];
        return out;
    }

    /** The device's own plane class (SurfaceImage.SurfacePlane), bound to this image. */
    private Object[] makePlanes() {
        try {
            Class<?> surfaceImage = Class.forName("android.media.ImageReader$SurfaceImage", false,
                    ImageReader.class.getClassLoader());
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane", false,
                    ImageReader.class.getClassLoader());
            Constructor<?> c = planeClass.getDeclaredConstructor(surfaceImage, int.class, int.class, ByteBuffer.class);
            c.setAccessible(true);
            Object[] out = (Object[]) Array.newInstance(planeClass, frame.planes.length);
            for (int i = 0; i < out.length; i++) {
                SceneRenderer.Plane p = frame.planes[i];
                out[i] = c.newInstance(image, p.rowStride, p.pixelStride, p.buffer);
            }
            return out;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

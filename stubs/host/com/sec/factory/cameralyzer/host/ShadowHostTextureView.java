/*
 * Stands in for the hardware-drawn layer of android.view.TextureView: on the device a TextureView
 * gets its SurfaceTexture when its layer is first made; here it gets one the first time it is
 * asked for (and its SurfaceTextureListener hears onSurfaceTextureAvailable), so a camera preview
 * can target it.
 */
package com.sec.factory.cameralyzer.host;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;

@Implements(TextureView.class)
public class ShadowHostTextureView extends ShadowTextureView {
    @RealObject
    private TextureView view;

    @Implementation
    protected SurfaceTexture getSurfaceTexture() {
        SurfaceTexture texture;
        TextureView.SurfaceTextureListener listener = null;
        synchronized (this) {
            texture = ReflectionHelpers.getField(view, "mSurface");
            if (texture == null) {
                texture = new SurfaceTexture(false);
                ReflectionHelpers.setField(view, "mSurface", texture);
                listener = view.getSurfaceTextureListener();
            }
        }
        if (listener != null) {
            listener.onSurfaceTextureAvailable(texture, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
        }
        return texture;
    }

    /**
     * Always true here, since asking makes one; a device TextureView is false until drawn.
     */
    @Implementation
    protected boolean isAvailable() {
        return getSurfaceTexture() != null;
    }
}

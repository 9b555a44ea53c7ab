/*
 * Stands in for the native side of android.media.ImageReader (its BufferQueue consumer): the
 * camera stand-in queues frames into a reader through its Surface, and acquireNextImage hands
 * them out with their timestamp and planes (see ShadowHostSurfaceImage), at most maxImages at a
 * time, as the device's buffer queue does. A reader that is closed is told of no further image.
 */
package com.sec.factory.cameralyzer.host;

import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

@Implements(ImageReader.class)
public class ShadowHostImageReader {
    private static final int ACQUIRE_SUCCESS = 0;
    private static final int ACQUIRE_NO_BUFS = 1;
    private static final int ACQUIRE_MAX_IMAGES = 2;

    private static final Map<Surface, ImageReader> readers = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private ImageReader reader;
    private final ArrayDeque<SceneRenderer.Frame> queued = new ArrayDeque<>();
    private int acquired;
    private boolean valid = true;
    private Surface surface;

    /** The reader whose Surface this is, or null (a preview's SurfaceTexture, for example). */
    static ImageReader readerOf(Surface surface) {
        return surface == null ? null : readers.get(surface);
    }

    @Implementation
    protected Surface nativeGetSurface() {
        synchronized (queued) {
            if (surface == null) {
                surface = new Surface();
                readers.put(surface, reader);
            }
            return surface;
        }
    }

    @Implementation
    protected int nativeImageSetup(Image image) {
        SceneRenderer.Frame frame;
        synchronized (queued) {
            if (!valid) {
                throw new IllegalStateException("ImageReader closed");
            }
            if (acquired >= reader.getMaxImages()) {
                return ACQUIRE_MAX_IMAGES;
            }
            frame = queued.poll();
            if (frame == null) {
                return ACQUIRE_NO_BUFS;
            }
            acquired++;
        }
        ShadowHostSurfaceImage shadowImage = Shadow.extract(image);
        shadowImage.setFrame(frame);
        ReflectionHelpers.setField(image, "mTimestamp", frame.timestamp);
        return ACQUIRE_SUCCESS;
    }

    @Implementation
    protected void nativeReleaseImage(Image image) {
        synchronized (queued) {
            if (acquired > 0) acquired--;
        }
    }

    @Implementation
    protected int nativeDetachImage(Image image, boolean throwIseOnly) {
        synchronized (queued) {
            if (acquired > 0) acquired--;
        }
        return 0;
    }

    /**
     * Does nothing here, while the device frees the queue's buffers that the app doesn't hold.
     */
    @Implementation
    protected void nativeDiscardFreeBuffers() {
    }

    @Implementation
    protected void nativeClose() {
        synchronized (queued) {
            valid = false;
            queued.clear();
            if (surface != null) readers.remove(surface);
        }
    }

    /**
     * Queues a frame as the camera does when it fills a buffer of this reader's queue, and tells
     * the reader's listener, unless the reader is closed by the time the listener would run. A
     * full queue (the app holds all its buffers) drops the frame, as the device does; returns
     * whether the frame was queued.
     */
    boolean queue(SceneRenderer.Frame frame) {
        synchronized (queued) {
            if (!valid || queued.size() + acquired >= reader.getMaxImages()) {
                return false;
            }
            queued.add(frame);
        }
        Executor executor = ReflectionHelpers.getField(reader, "mListenerExecutor");
        ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(reader, "mListener");
        if (executor == null || listener == null) {
            return true;
        }
        try {
            executor.execute(() -> {
                synchronized (queued) {
                    if (!valid || ReflectionHelpers.getField(reader, "mListener") != listener) return;
                }
                listener.onImageAvailable(reader);
            });
        } catch (RuntimeException e) {
            // the app's listener thread has died: the frame stays queued, as on the device
        }
        return true;
    }
}

/*
 * Draws up to three converted camera frames, each into its own rectangle on a canvas turned by
 * mRotation. setFrame builds a slot's bitmap with that slot's gain and parks the bitmap it
 * replaces; onDraw draws slots 1 to 3 and then recycles each parked bitmap. releaseBitmaps, also
 * run by close, recycles everything still held.
 */
package com.sec.factory.cameralyzer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.sec.factory.cameralyzer.CameralyzerLog;
import com.sec.factory.cameralyzer.module.ImageFrame;

import java.util.HashMap;
import java.util.function.BiConsumer;

public class RawPreviewView extends View implements AutoCloseable {
    final static String TAG = "CZR/RawView";
    HashMap<Integer, Bitmap> mBitmaps = new HashMap<>();
    HashMap<Integer, Rect> mRect = new HashMap<>();
    /**
     * Bitmap replaced by setFrame for each slot, held until onDraw has drawn its successor or
     * releaseBitmaps runs.
     */
    HashMap<Integer, Bitmap> mBitmapsTrash = new HashMap<>();
    int mRotation = 90;

    int[] mPseudoLut = new int[1024];
    /**
     * Gain used when setFrame converts a frame; a change affects only frames set afterwards.
     */
    private float[] mGain = new float[]{0.0625f, 0.0625f, 0.0625f, 0.0625f};

    public RawPreviewView(Context context) {
        super(context);
    }

    public RawPreviewView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RawPreviewView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RawPreviewView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void close() throws Exception {
        releaseBitmaps();
    }

    public void refresh() {
        CameralyzerLog.d(TAG, "refresh: ");
        invalidate();
    }

    /**
     * Rectangles are kept, so frames set after a release reuse their slots' layout.
     */
    public void releaseBitmaps() {
        mBitmapsTrash.forEach(new BiConsumer<Integer, Bitmap>() {
            @Override
            public void accept(Integer integer, Bitmap bitmap) {
                if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            }
        });
        mBitmaps.forEach(new BiConsumer<Integer, Bitmap>() {
            @Override
            public void accept(Integer integer, Bitmap bitmap) {
                if (bitmap != null) bitmap.recycle();
            }
        });
        mBitmaps.clear();
        mBitmapsTrash.clear();
    }

    public void rotateCcw() {
        mRotation = -90;
    }

    public void rotateCw() {
        mRotation = 90;
    }

    public void setGain(int index, float value) {
        // Index must be 0 to 3, the length of mGain; setFrame reads the gain with the same index.
        mGain[index] = value;
    }

    public void setFrame(int index, ImageFrame frame) {
        CameralyzerLog.d(TAG, "setFrame: " + index);
        // A first frame for a slot parks null, which onDraw and releaseBitmaps both skip.
        Bitmap prev = mBitmaps.get(index);
        mBitmaps.put(index, createBitmap(frame, mGain[index]));
        mBitmapsTrash.put(index, prev);
    }

    public void setRect(int index, int left, int top, int right, int bottom) {
        CameralyzerLog.d(TAG, "setRect: " + index);
        mRect.put(index, new Rect(left, top, right, bottom));
    }

    public void setRotation(int rotation) {
        mRotation = rotation;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CameralyzerLog.d(TAG, "onDraw: ");
        // The loop stops at the first slot without a bitmap, so a gap hides every later slot, and
        // slot 0 is never drawn here.
        for (int i = 1; i <= 3; i++) {
            Bitmap bitmap = mBitmaps.get(i);
            if (bitmap == null) break;
            Rect r = mRect.get(i);
            if (r == null) {
                // The default height scales canvas width by bitmap width over height because the
                // bitmap is drawn turned a quarter; for a 1080 wide canvas and a 4000x3000 bitmap
                // it is 1080*4000/3000 = 1440.
                r = new Rect(0, 0, canvas.getWidth(), canvas.getWidth() * bitmap.getWidth() / bitmap.getHeight());
            }
            Rect r2;
            if (mRotation == 90) {
                // After the canvas is rotated by 90 degrees, a point (u, v) lands on screen at
                // (-v, u), so this rect lands exactly on r.
                r2 = new Rect(r.top, -r.right, r.bottom, -r.left);

            } else {
                // For a rotation of -90 followed by the horizontal flip, a point (u, v) lands at
                // (width - v, -u), so this rect covers r reflected across the canvas's vertical
                // midline.
                r2 = new Rect(-r.bottom, r.left, -r.top, r.right);

            }
            if (mRotation != 90) {
                canvas.scale(-1, 1, canvas.getWidth() / 2, bitmap.getHeight() / 2);
            }
            canvas.rotate(mRotation);
            CameralyzerLog.d(TAG, "onDraw: " + i + " " + bitmap.getWidth() + " " + bitmap.getHeight());
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), r2, new Paint());
            // The identity check skips recycling when the parked bitmap is the very one just
            // drawn.
            Bitmap trash = mBitmapsTrash.get(i);
            if (trash != null && trash != bitmap) {
                trash.recycle();
                mBitmapsTrash.remove(i);
            }
            // Undoes the rotation and the mirror so the next slot starts from the same canvas state.
            canvas.rotate(-mRotation);
            if (mRotation != 90) {
                canvas.scale(-1, 1, canvas.getWidth() / 2, bitmap.getHeight() / 2);
            }
        }
    }

    Bitmap createBitmap(ImageFrame frame, float gain) {
        return frame.toBitmap(frame.getMatGray(gain));
    }
}

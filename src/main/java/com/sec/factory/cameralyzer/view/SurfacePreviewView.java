/*
 * Sizes a SurfaceView so its laid-out shape keeps a width-to-height ratio of at least 1, starting
 * at 4:3. setSize fixes the surface buffer and adopts its ratio, while setPreviewResolution
 * changes the buffer only. Every ratio change passes through setAspectRatio, which requests layout
 * so onMeasure recomputes the size. The ready flag and activity are only stored.
 */
package com.sec.factory.cameralyzer.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceView;
import android.view.View;

public class SurfacePreviewView extends SurfaceView {
    private static final String TAG = "FACAM/SurfacePreviewView";
    private Activity mActivity;
    private float mAspectRatio;
    private Size mSize;
    private boolean mIsReady = false;

    public SurfacePreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Log.d(TAG, "SurfacePreviewView()");
        // The default ratio is 4:3 until setSize or setAspectRatio supplies another.
        setAspectRatio(1.3333333f);
    }

    public Size getSize() {
        return mSize;
    }

    /**
     * The size must be non-null; unlike setPreviewResolution this also adopts the size's ratio, so
     * 1920x1080 gives about 1.78 and 1080x1920 gives the same after inversion.
     */
    public void setSize(Size size) {
        Log.d(TAG, "setSize: ");
        mSize = size;
        getHolder().setFixedSize(mSize.getWidth(), mSize.getHeight());
        setAspectRatio((float) mSize.getWidth() / mSize.getHeight());
    }

    public boolean isReady() {
        return mIsReady;
    }

    public void setReady(boolean ready) {
        mIsReady = ready;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setAspectRatio(float aspectRatio) {
        Log.d(TAG, "setAspectRatio() " + aspectRatio);
        if (aspectRatio <= 0.0) {
            throw new IllegalArgumentException("Aspect ratio must be positive");
        }
        // stored as the ratio of the longer side to the shorter one
        mAspectRatio = aspectRatio < 1.0f ? 1.0f / aspectRatio : aspectRatio;

        // request re-layout
        requestLayout();
    }

    public void setPreviewResolution(Size size) {
        getHolder().setFixedSize(size.getWidth(), size.getHeight());
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        Log.d(TAG, "onMeasure()");

        int measuredWidth;
        int measuredHeight;

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        boolean widthDominant = false;
        boolean heightDominant = false;
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            // both sizes fixed, keep them as given
        } else if (widthMode == MeasureSpec.EXACTLY) {
            widthDominant = true;
        } else if (heightMode == MeasureSpec.EXACTLY) {
            heightDominant = true;
        } else if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            // With both limits AT_MOST, a limit shape wider than the ratio lets height drive;
            // limits of 1080x2000 give 0.54, below 4:3, so width drives and height becomes
            // 1080/1.333 = 810.
            float specAspectRatio = (float) widthSize / (float) heightSize;
            if (specAspectRatio > mAspectRatio) {
                heightDominant = true;
            } else {
                widthDominant = true;
            }
        } else if (widthMode == MeasureSpec.AT_MOST) {
            widthDominant = true;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            heightDominant = true;
        } else {
            // With both dimensions UNSPECIFIED the spec width drives, so a zero spec width yields
            // a 0 by 0 size.
            widthDominant = true;
        }

        // Since mAspectRatio is at least 1, either branch gives a width no smaller than the height
        // before clamping.
        if (widthDominant) {
            measuredWidth = widthSize;
            measuredHeight = (int) (widthSize / mAspectRatio);
        } else if (heightDominant) {
            measuredHeight = heightSize;
            measuredWidth = (int) (heightSize * mAspectRatio);
        } else {
            measuredWidth = widthSize;
            measuredHeight = heightSize;
        }

        // An AT_MOST limit can clamp the derived side here, which breaks the ratio, while an
        // EXACTLY spec always wins.
        measuredWidth = View.resolveSizeAndState(measuredWidth, widthMeasureSpec, 0);
        measuredHeight = View.resolveSizeAndState(measuredHeight, heightMeasureSpec, 0);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}

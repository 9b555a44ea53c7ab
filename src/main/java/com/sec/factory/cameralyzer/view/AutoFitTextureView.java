package com.sec.factory.cameralyzer.view;

import android.content.Context;
import android.util.Log;
import android.util.Size;
import android.view.TextureView;
import android.view.View;

/**
 * A TextureView that sizes itself in onMeasure to the aspect ratio of the preview it shows, with
 * the same rule as SurfacePreviewView.
 */
public class AutoFitTextureView extends TextureView {
    private static final String TAG = "CZR/AutoFitTextureView";
    private float mAspectRatio = 0;
    private Size mPreviewSize;

    public AutoFitTextureView(Context context) {
        super(context);
    }

    public void setPreviewSize(Size size) {
        mPreviewSize = size;
    }

    /**
     * width and height are the buffer size; displayRotation is the display's rotation in quarter
     * turns (Surface.ROTATION_0..ROTATION_270). At 0 and 2 the display stands in its natural
     * (portrait) orientation, so the landscape buffer is shown turned and the ratio is height/width.
     */
    public void setAspectRatio(int width, int height, int displayRotation) {
        Log.d(TAG, "setAspectRatio() " + width + "x" + height + " " + displayRotation);
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Size must be positive");
        }
        mAspectRatio = (displayRotation % 2 == 0) ? (float) height / width : (float) width / height;
        requestLayout();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (mAspectRatio == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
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
            widthDominant = true;
        }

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

        measuredWidth = View.resolveSizeAndState(measuredWidth, widthMeasureSpec, 0);
        measuredHeight = View.resolveSizeAndState(measuredHeight, heightMeasureSpec, 0);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}

package com.sec.factory.cameralyzer.view;

import android.content.Context;
import android.util.Log;
import android.util.Size;
import android.view.TextureView;

/**
 * A TextureView that sizes itself in onMeasure to the aspect ratio of the preview it shows.
 */
public class AutoFitTextureView extends TextureView {
    private static final String TAG = "CZR/AutoFitTextureView";
    /**
     * 0 means no ratio has been set; onMeasure then keeps the size that super measured.
     */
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
        // For example, a 1920x1080 buffer gives 1080/1920 = 0.5625 at rotation 0 and 1920/1080 ≈
        // 1.78 at rotation 1.
        mAspectRatio = (displayRotation % 2 == 0) ? (float) height / width : (float) width / height;
        requestLayout();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // the largest size of the ratio that fits the space given
        if (mAspectRatio == 0) {
            return;
        }
        // With a 1080x2000 space and ratio 0.5625, 2000 * 0.5625 = 1125 exceeds 1080. Width limits
        // the view, so it becomes 1080x1920.
        if (width < height * mAspectRatio) {
            setMeasuredDimension(width, (int) (width / mAspectRatio));
        } else {
            setMeasuredDimension((int) (height * mAspectRatio), height);
        }
    }
}

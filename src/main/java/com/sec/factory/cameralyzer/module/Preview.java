/*
 * Shows camera output on the overlay through one shared instance. It uses a texture view for
 * streams of format "preview" and a raw view for other formats, which an internal Processor draws.
 * setPreviewStream moves that processor from the old stream to the new one and then calls show to
 * pick the visible view. release detaches the processor and clears the instance. View changes are
 * posted to the UI thread, and setRect turns vw, vh, % or plain values into pixels.
 */
package com.sec.factory.cameralyzer.module;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.sec.factory.cameralyzer.Log;
import com.sec.factory.cameralyzer.WebApp;
import com.sec.factory.cameralyzer.view.AutoFitTextureView;
import com.sec.factory.cameralyzer.view.RawView;

public class Preview extends Module {

    /**
     * A cleared instance is rebuilt here, so a call after release gives a new Preview.
     */
    public static Preview getInstance() {
        if (Preview.mInstance == null) {
            Preview.mInstance = new Preview(null, null);
        }

        if (WebApp.getInstance() != null) {
            // Layout and display size are read again on every call, so setRect uses the values
            // from the latest getInstance.
            Preview.mInstance.mLayout = (FrameLayout)WebApp.getInstance().getOverlayView();
            Point disp = WebApp.getInstance().getOverlayView().getDisplaySize();
            Preview.mInstance.mDispHeight = disp.y;
            Preview.mInstance.mDispWidth = disp.x;
        } else {
            Log.e("CZR/Preview", "failed to get WebApp instance");
        }
        return Preview.mInstance;
    }

    @JavascriptInterface
    public void hide() {
        // Posted because script-callable methods run off the UI thread, and the views must change
        // on it.
        mRawView.post(()->{
            mRawView.setVisibility(View.INVISIBLE);
            mPreview.setVisibility(View.INVISIBLE);
        });
    }

    @JavascriptInterface
    @Override
    public void release() {
        // Detaches the frame processor, which a new Preview could not reach; clearing the instance
        // makes the next getInstance build a new Preview.
        if (mViewProcessor!=null && mPreviewStream!=null)
            mPreviewStream.removeProcessor(mViewProcessor);
        Preview.mInstance = null;
    }

    @JavascriptInterface
    public void rotate(int deg) {
        mRawView.post(()->mRawView.setRotation((float)deg));
    }

    public void setDepthview(RawView view) {
        this.mRawView = view;
    }

    @JavascriptInterface
    public void setGain(double gain) {
        // Index 1 is the same index the view processor passes to setImage; this call is not
        // posted.
        this.mRawView.setGain(1, (float)gain);
    }

    public void setPreview(AutoFitTextureView view) {
        this.mPreview = view;
    }

    @JavascriptInterface
    public void setPreviewStream(Stream strm) {
        Log.i(TAG, "setPreviewStream: "+strm);
        // Detaching first keeps the processor on at most one stream; a null stream leaves it
        // detached and hides both views.
        if (mViewProcessor!=null && mPreviewStream!=null)
            mPreviewStream.removeProcessor(mViewProcessor);

        if(strm == null) {
            hide();
            return;
        }

        mPreviewStream = strm;
        Log.i(TAG, "setPreviewStream: add"+strm.getFormat());
        // Only streams whose format is not "preview" get the processor and a 90-degree raw-view
        // rotation; "preview" streams show through the texture view.
        if (!strm.getFormat().equals("preview")) {
            strm.addProcessor(mViewProcessor);
            mRawView.post(()->mRawView.setRotation(90));
        }

        show();
    }

    @JavascriptInterface
    public void setRect(String left, String top, String width, String height) {
        // Starts from a copy of the layout's params, then overwrites the margins and size; with a
        // display 1080 wide, "50vw" gives 540 and "10%" for left gives 108.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mLayout.getLayoutParams());
        params.leftMargin = (int)toPx( left, mDispWidth,mDispHeight, mDispWidth);
        params.topMargin = (int)toPx( top,  mDispWidth,mDispHeight, mDispHeight);
        params.width = (int)toPx(     width, mDispWidth,mDispHeight, mDispWidth);
        params.height = (int)toPx(    height, mDispWidth,mDispHeight, mDispHeight);
        Log.i(TAG, "setRect:  "+params.leftMargin+" "+params.topMargin+" "+params.width+" "+params.height+" ");
        mLayout.post(new Runnable(){
            public void run(){
                mRawView.setLayoutParams(params);
                mPreview.setLayoutParams(params);
            }
        });

    }

    @JavascriptInterface
    public void show() {
        Log.d(TAG, "show:e "+(mPreviewStream != null ? mPreviewStream.getFormat() : null));
        if (mPreviewStream != null) {
            // With no stream set, show changes nothing.
            if ( mPreviewStream.getFormat().equals("preview")) {
                mRawView.post(()->{mRawView.setVisibility(View.INVISIBLE);});
                mRawView.post(()->mPreview.setVisibility(View.VISIBLE));
            } else {
                mRawView.post(()->{mRawView.setVisibility(View.VISIBLE);});
                mRawView.post(()->mPreview.setVisibility(View.INVISIBLE));
            }
        }
        Log.d(TAG, "show:x "+(mPreviewStream != null ? mPreviewStream.getFormat() : null));
    }

    private Preview(Context context, String str) {
        // The context and string are not used; every instance is named "Preview".
        super(context, "Preview");
    }

    private float toPx(String str, int width, int height, int baseVal) {
        str = str.trim();

        if (str.endsWith("vw")) {
            // vw and vh scale the display width and height, % scales baseVal, and anything else is
            // taken as pixels; text that is not a number throws NumberFormatException.
            return Float.parseFloat(str.substring(0,str.length()-2) ) * width / 100f;
        } else if (str.endsWith("vh")) {
            return Float.parseFloat(str.substring(0,str.length()-2) ) * height / 100f;
        } else if (str.endsWith("%")) {
            return Float.parseFloat(str.substring(0,str.length()-1) ) * baseVal / 100f;
        } else {
            return Float.parseFloat(str);
        }
    }


    float mGain = 1.0f;
    static Preview mInstance = new Preview(null, null);
    Stream mPreviewStream;
    Processor mViewProcessor = new Processor() {
        // Each frame is put in the raw view at index 1 and redrawn.
        public void onFrameReceived(Frame frame) {
            Log.d(TAG, "onFrameReceived: ");
            mRawView.setImage(1, frame);
            mRawView.redraw();
        }
    };

    private FrameLayout mLayout = null;
    private int mDispWidth = 0;
    private int mDispHeight = 0;

    /**
     * These initializers run whenever a Preview is built, including the static one, so
     * WebApp.getInstance() must already return an instance.
     */
    RawView mRawView = WebApp.getInstance().getOverlayView().getRawView();
    AutoFitTextureView mPreview = WebApp.getInstance().getOverlayView().getPreviewView();
}

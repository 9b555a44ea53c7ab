/*
 * Shows one camera stream in a shared on-screen rectangle. Streams whose format is "preview" go to
 * a texture preview view, and other formats go to a raw preview view that is fed frame by frame.
 * obtain returns the single shared instance and refreshes the layout and display size from the web
 * view. setPreviewStream moves the frame listener from the old stream to the new one and then
 * calls show, which picks the visible view. setRect turns vw, vh, % or plain pixel strings into
 * one set of layout params used by both views. View changes are posted to the views' thread
 * because JavaScript interface calls arrive on a WebView background thread.
 */
package com.sec.factory.cameralyzer.module;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.sec.factory.cameralyzer.CameralyzerLog;
import com.sec.factory.cameralyzer.WebApp;
import com.sec.factory.cameralyzer.view.AutoFitTextureView;
import com.sec.factory.cameralyzer.view.RawPreviewView;

public class PreviewModule extends Module {

    /**
     * Built once per instance, so the same object can later be passed to removeProcessor to detach
     * it.
     */
    FrameListener frameListener;
    float gain;
    CameraStream stream;
    RawPreviewView rawView;
    AutoFitTextureView previewView;
    /**
     * Shared instance, built when the class loads; release sets it to null and obtain builds a new
     * one.
     */
    static PreviewModule instance;
    static {
        // The constructor reads both views from WebApp's web view, so that web view must already
        // exist when this class is first used.
        instance = new PreviewModule(null, null);
    }
    private PreviewModule(Context context, String name) {
        // The name argument is ignored; this module is always named "Preview".
        super(context, "Preview");
        gain = 1;
        TAG = "CZR/Preview";
        frameListener = new FrameListener() {
            @Override
            public void onFrameReceived(ImageFrame frame) {
                CameralyzerLog.d(TAG, "onFrameReceived: ");
                rawView.setFrame(1, frame);
                rawView.refresh();
            }
        };
        rawView = WebApp.getInstance().getWebView().getRawView();
        previewView = WebApp.getInstance().getWebView().getPreviewView();
    }

    public static PreviewModule obtain(){
        // The instance is rebuilt here after release has cleared it.
        if( null == instance) {
            instance = new PreviewModule(null, null);
        }
        // Layout and display size are refreshed on every call, so setRect works from the current
        // web view size.
        if( null != WebApp.getInstance() ) {
            instance.layout = WebApp.getInstance().getWebView();
            Point p = WebApp.getInstance().getWebView().getDisplaySize();
            instance.displayHeight = p.y;
            instance.displayWidth = p.x;
        }
        else    CameralyzerLog.e("CZR/Preview", "failed to get WebApp instance");

        return instance;
    }

    private void showPreview(){
        previewView.setVisibility(View.VISIBLE);
    }
    private void showRawView(){
        rawView.setVisibility(View.VISIBLE);
    }

    private void hidePreview(){
        previewView.setVisibility(View.INVISIBLE);
    }
    @JavascriptInterface
    public void hide(){
        rawView.post(() -> {
            rawView.setVisibility(View.INVISIBLE);
            previewView.setVisibility(View.INVISIBLE);
        });
    }

    private FrameLayout layout = null;
    private int displayWidth = 0;
    private int displayHeight = 0;

    /**
     * Example with a 1080x2400 display: "50vw" gives 540, "10vh" gives 240, "25%" of base 2000
     * gives 500, and "30" gives 30. A string that is not a number throws NumberFormatException.
     */
    private float toPx(String sval, int dispWidth, int dispHeight, int baseValue) {
        sval = sval.trim();
        if (sval.endsWith("vw"))
            return Float.parseFloat(sval.substring(0, sval.length() - 2)) * dispWidth / 100.0f;
        if (sval.endsWith("vh"))
            return Float.parseFloat(sval.substring(0, sval.length() - 2)) * dispHeight / 100.0f;
        if (sval.endsWith("%"))
            return Float.parseFloat(sval.substring(0, sval.length() - 1)) * baseValue / 100.0f;
        return Float.parseFloat(sval);
    }

    @Override
    @JavascriptInterface
    public void release() {
        // Detaches the stream listener, which a new instance could not reach, and drops the
        // static reference.
        if( null != this.stream )
            this.stream.removeProcessor(this.frameListener);
        instance = null;
    }

    @JavascriptInterface
    public void rotate(int value) {
        // Rotation in degrees, applied on the view's thread.
        rawView.post(() -> rawView.setRotation(value));
    }

    @JavascriptInterface
    public void setGain(double value) {
        // Slot 1 matches the slot the frame listener fills.
        rawView.setGain(1,(float)value);
    }

    @JavascriptInterface
    public void setPreviewStream(CameraStream stream){
        CameralyzerLog.i(TAG, "setPreviewStream: " + stream);
        // The listener is removed from the previous stream first, so frames from that stream stop
        // reaching the raw view and the same stream is never registered twice.
        if( null != this.frameListener && null != this.stream )
            this.stream.removeProcessor(this.frameListener);
        // A null stream hides both views and returns before anything is attached.
        if( null == stream) {
            hide();
            return;
        }

        this.stream = stream;
        CameralyzerLog.i(TAG, "setPreviewStream: " + "add" + stream.getFormat());
        // A "preview" stream draws into the texture view by itself; any other format needs the
        // listener to push frames into the raw view, which is turned 90 degrees.
        if( !stream.getFormat().equals("preview")) {
            stream.addProcessor(frameListener);
            rawView.post(() -> rawView.setRotation(90));
        }
        show();
    }

    @JavascriptInterface
    public void setRect(String x1, String y1, String x2, String y2) {
        // This starts from the params of the layout that obtain stored, so obtain must have run
        // first.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(layout.getLayoutParams());
        // x values are measured against the display width and y values against the height; x2 and
        // y2 are the width and height, not end points. Example: with width 1080, x1 "10%" gives a
        // left margin of 108.
        layoutParams.leftMargin = (int) toPx(x1, displayWidth, displayHeight, displayWidth);
        layoutParams.topMargin = (int) toPx(y1, displayWidth, displayHeight, displayHeight);
        layoutParams.width = (int) toPx(x2, displayWidth, displayHeight, displayWidth);
        layoutParams.height = (int) toPx(y2, displayWidth, displayHeight, displayHeight);
        CameralyzerLog.i(TAG, "setRect:  " + layoutParams.leftMargin + " " + layoutParams.topMargin + " " + layoutParams.width + " " + layoutParams.height + " ");
        // Both views get the same params object, so they always cover the same rectangle.
        layout.post(new Runnable() {
            @Override
            public void run() {
                rawView.setLayoutParams(layoutParams);
                previewView.setLayoutParams(layoutParams);
            }
        });
    }

    @JavascriptInterface
    public void show(){
        // Does nothing until setPreviewStream has stored a stream.
        if( null == stream) {
            return;
        }
        CameralyzerLog.d(TAG, "show:e " + stream.getFormat() );

        // Posted tasks run in order, so the raw view is hidden before the preview is shown, and
        // the reverse in the other branch.
        if ( stream.getFormat().equals("preview")){
            rawView.post(() -> rawView.setVisibility(View.INVISIBLE));
            rawView.post(() -> showPreview());
        } else {
            rawView.post(() -> showRawView());
            rawView.post(() -> hidePreview());
        }
        CameralyzerLog.d(TAG, "show:x " + stream.getFormat() );
    }
}

/*
 * Shows a still image in an ImageView that is placed on a shared FrameLayout. The image is decoded
 * either from the first plane of a camera frame or from a storage file, downsampled towards
 * 3840x2160, then flipped or turned by comma-separated commands. setLayout must first supply the
 * static layout and display size. Each setFrame or setImageFromPath builds a new view sized to the
 * full display. show adds that view to the layout, hide removes it, and setRect moves it using vw,
 * vh, % or pixel strings.
 */
package com.sec.factory.cameralyzer.module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sec.factory.cameralyzer.CameraUtils;
import com.sec.factory.cameralyzer.CameralyzerLog;

import java.nio.ByteBuffer;
import java.util.Locale;

public class WebImageView extends Module {
    ImageView mView;
    /**
     * Static, so every instance shares the layout and display size given to setLayout.
     */
    static FrameLayout mLayout;
    FrameLayout.LayoutParams mLayoutParams;
    static int mDispWidth;
    static int mDispHeight;
    /**
     * Returned by getRect until setRect first runs.
     */
    String mRectString = "[0,0,'100vw','133.3vw']";

    public WebImageView(Context context, String name) {
        super(context, name);
    }

    @Override
    public void release() {
    }

    private Bitmap rotate(Bitmap bitmap, String cmds) {
        if( bitmap == null || cmds == null || cmds.isEmpty() )
          return bitmap;
        Matrix matrix = new Matrix();

        // Unknown commands are ignored. "flip" calls setScale, which resets the matrix, so
        // "rotate90,flip" only mirrors while "flip,rotate90" mirrors and then turns.
        for( String cmd : cmds.split(",")){
            switch (cmd) {
                case "flip":
                    matrix.setScale(-1, 1);
                    break;
                case "rotate90":
                    matrix.postRotate(90);
                    break;
                case "rotate180":
                    matrix.postRotate(180);
                    break;
                case "rotate270":
                    matrix.postRotate(270);
                    break;
            }
        }
        // The final true asks for filtered scaling when the matrix is applied.
        Bitmap image = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The source is recycled unless it came back itself (no turn), so the caller must not use it
        // after this call.
        if( image != bitmap )
            bitmap.recycle();
        return image;
    }

    @JavascriptInterface
    public static void setLayout(FrameLayout layout, int width, int height){
        mLayout = layout;
        mDispHeight = height;
        mDispWidth = width;
    }

    /**
     * Same units as the preview module: with width 1080, "50vw" gives 540, and "25%" of base 2000
     * gives 500.
     */
    private float toPx(String sval, int dispWidth, int dispHeight, int baseValue){
        sval = sval.trim();
        if( sval.endsWith("vw"))
            return Float.parseFloat(sval.substring(0, sval.length()-2))*dispWidth/100.0f;
        if( sval.endsWith("vh"))
            return Float.parseFloat(sval.substring(0, sval.length()-2))*dispHeight/100.0f;
        if( sval.endsWith("%"))
            return Float.parseFloat(sval.substring(0, sval.length()-1))*baseValue/100.0f;
        return Float.parseFloat(sval);
    }

    /**
     * Reads outWidth and outHeight, so the options must come from a bounds-only decode; the result
     * is a power of two and at least 1.
     */
    public int getInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Halves until either side fits: 8000x3000 against 3840x2160 gives 2 (4000x1500), though
        // the width is still over 3840.
        if (height > reqHeight || width > reqWidth) {
            while ((height / inSampleSize) > reqHeight && (width / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        CameralyzerLog.d("FACAM", "getInSampleSize: " + inSampleSize);
        return inSampleSize;
    }


    @JavascriptInterface
    public String getRect(){
        return mRectString;
    }

    @JavascriptInterface
    public void hide(){
        // The current view is captured, so a later setFrame that replaces mView does not change
        // which view this removes.
        ImageView view = mView;
        mLayout.post(()->{ mLayout.removeView(view);});
    }

    @JavascriptInterface
    public void setFrame(ImageFrame frame){
        // Frames default to a 90-degree turn.
        setFrame(frame, "rotate90");
    }

    @JavascriptInterface
    public void setImageFromPath(String path){
        setImageFromPath(path, "rotate90");
    }

    @JavascriptInterface
    public void setRect(String x1, String y1, String x2, String y2){
        mLayoutParams.leftMargin = (int)toPx(x1, mDispWidth, mDispHeight, mDispWidth);
        mLayoutParams.topMargin = (int)toPx(y1, mDispWidth, mDispHeight, mDispHeight);
        mLayoutParams.width = (int)toPx(x2, mDispWidth, mDispHeight, mDispWidth);
        mLayoutParams.height = (int)toPx(y2, mDispWidth, mDispHeight, mDispHeight);
        CameralyzerLog.d(TAG, "setRect: " + mLayoutParams.leftMargin + " " + mLayoutParams.topMargin + " " + mLayoutParams.width + " " + mLayoutParams.height +" ");
        // Converts pixels back to viewport units with integer division, and reports the height as
        // 133% of the width in vw. Example: width 1080 at left 0 gives
        // "['0vw','0vh','100vw','133vw']".
        mRectString =  String.format(Locale.US, "['%dvw','%dvh','%dvw','%dvw']", 100 * mLayoutParams.leftMargin / mDispWidth, 100 * mLayoutParams.topMargin / mDispHeight,  100 * mLayoutParams.width / mDispWidth, 133*mLayoutParams.width / mDispWidth);
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                // Only an attached view is updated; a detached one picks up mLayoutParams when
                // show adds it.
                if( mView.getParent() != null )
                    mView.setLayoutParams(mLayoutParams);
            }
        });
    }

    @JavascriptInterface
    public void show(){
       CameralyzerLog.d(TAG, "add: ");
       // The parent check keeps a repeated show from adding the same child twice, which addView
       // would reject.
       mLayout.post(()->{ if( mView.getParent() == null ) mLayout.addView(mView, mLayoutParams);});
    }

    @JavascriptInterface
    public void setFrame(ImageFrame frame, String cmds){
        CameralyzerLog.d(TAG, "setFrame: " );
        // Fresh params are copied from the layout's own params for every new image.
        mLayoutParams = new FrameLayout.LayoutParams(mLayout.getLayoutParams());

        // The whole first plane is copied, and rewind puts the buffer position back so it can be
        // read again.
        ByteBuffer buffer = frame.getImage().getPlanes()[0].getBuffer();
        byte[] buf = new byte[buffer.remaining()];
        buffer.get(buf);
        buffer.rewind();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight, and returns no bitmap.
        options.inJustDecodeBounds = true;
        Bitmap bitmapOri = BitmapFactory.decodeByteArray(buf, 0, buf.length, options);
        options.inSampleSize =  getInSampleSize(options, 3840, 2160) ;
        options.inJustDecodeBounds = false;
        bitmapOri = BitmapFactory.decodeByteArray(buf, 0, buf.length, options);
        // This replaces mView; a view that is already shown stays in the layout, because hide
        // removes only the current mView.
        mView = new ImageView(mContext);
        mView.setScaleType(ImageView.ScaleType.FIT_START);
        mView.setImageBitmap(rotate(bitmapOri, cmds));
        // The new view is not attached yet, so this only sets full-display params for show to use.
        setRect("0", "0", "100vw", "100vh");
    }

    @JavascriptInterface
    public void setImageFromPath(String imagePath, String cmds){
        CameralyzerLog.d(TAG, "setImageFromPath: " + imagePath);
        mLayoutParams = new FrameLayout.LayoutParams(mLayout.getLayoutParams());
        imagePath =  CameraUtils.buildStoragePath(imagePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bitmapOri = BitmapFactory.decodeFile(imagePath, options);
        options.inSampleSize =  getInSampleSize(options, 3840, 2160) ;
        options.inJustDecodeBounds = false;
        // A missing or undecodable file gives null, which rotate passes through unchanged.
        bitmapOri = BitmapFactory.decodeFile(imagePath, options);
        mView = new ImageView(mContext);
        mView.setScaleType(ImageView.ScaleType.FIT_START);
        mView.setImageBitmap(rotate(bitmapOri,  cmds));
        setRect("0", "0", "100vw", "100vh");
    }

}

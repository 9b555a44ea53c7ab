/*
 * Decodes a QR code from each frame's gray image with OpenCV's QRCodeDetector, then posts the
 * decoded text and the frame format to the processed callback.
 */
package com.sec.factory.cameralyzer.module;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.sec.factory.cameralyzer.CameralyzerLog;

import org.opencv.core.Mat;
import org.opencv.objdetect.QRCodeDetector;

public class QrReader extends BasicProcessor {

    public QrReader(Context context, String name) {
        super(null, null);
        TAG = "CZR/QrReader";
    }


    @JavascriptInterface
    @Override
    public String compute(ImageFrame frame) {
        CameralyzerLog.d(TAG, "decode: ");

        Mat mat = frame.getMatGray();
        QRCodeDetector detector = new QRCodeDetector();
        // Returns an empty string when no code is found or decoding fails.
        String decoded_str = detector.detectAndDecode(mat);
        mat.release();

        CameralyzerLog.d(TAG, "decode: " + decoded_str);
        return decoded_str;
    }


    @Override
    public void onFrameReceived(ImageFrame frame) {
        CameralyzerLog.d(TAG, "onFrameReceived: ");
        String result = compute(frame);
        // The decoded text is placed inside double quotes as the data field.
        postCallback(mProcessedCallback, "{format:'"+frame.getFormat()+"',data:\"" +result+"\"}");
    }

    @Override
    public void release() {

    }

}

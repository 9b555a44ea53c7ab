/*
 * Single-method callback that is handed one image frame per call.
 */
package com.sec.factory.cameralyzer.module;

public interface FrameListener {
    void onFrameReceived(ImageFrame frame);
}

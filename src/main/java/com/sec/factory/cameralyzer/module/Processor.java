/*
 * Callback that a stream invokes with frames once added, as Preview does.
 */
package com.sec.factory.cameralyzer.module;

public interface Processor
{
    void onFrameReceived(Frame frame);
}

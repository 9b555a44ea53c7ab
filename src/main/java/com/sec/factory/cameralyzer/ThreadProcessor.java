/*
 * Wraps a named, max-priority HandlerThread that runs posted Runnables in order. start must
 * precede post, because mThreadHandler is null before start and again after release or stop.
 */
package com.sec.factory.cameralyzer;

import android.os.Handler;
import android.os.HandlerThread;

public class ThreadProcessor {

    HandlerThread mThread;
    Handler mThreadHandler;
    String mName;

    public ThreadProcessor(String name) {
        mName = name;
    }

    public void post(Runnable r){
        mThreadHandler.post(r);
    }
    public void release() {
        if (mThread == null) {return;}
        // quitSafely lets already-queued runnables finish, and join waits for them before the
        // fields are cleared.
        mThread.quitSafely();
        try {
            mThread.join();
            mThread = null;
            mThreadHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void start() {
        mThread = new HandlerThread(mName);
        mThread.setPriority(Thread.MAX_PRIORITY);
        mThread.start();
        mThreadHandler = new Handler(mThread.getLooper());
    }

    public void stop() {
        release();
    }
}

/*
 * Runs a Rhino JavaScript engine on one dedicated HandlerThread, so every task that touches the
 * Context runs in posting order on the thread that entered it. These tasks are setup, evaluation,
 * property binding and exit. The tasks share mRhinoContext and mScriptable, which exist only once
 * the init task has run. All public calls are asynchronous and return before the work happens.
 */
package com.sec.factory.cameralyzer;

import android.os.Handler;
import android.os.HandlerThread;

import java.lang.reflect.InvocationTargetException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class RhinoProcessor implements AutoCloseable {
    private static final String INITIAL_CODE = "function import(path){\n" +
            "}";

    HandlerThread mThread;
    Handler mThreadHandler;

    org.mozilla.javascript.Context mRhinoContext;
    Scriptable mScriptable;

    /**
     * The thread must start first because init posts to mThreadHandler, and init's task is queued
     * ahead of any script posted later.
     */
    public RhinoProcessor() {
        startBackgroundThread();
        init();
    }
    @Override
    public void close() {
        // Context.exit must run on the thread that entered the context; quitSafely still delivers
        // this queued task, and join waits for it.
        mThreadHandler.post(()->{
            Context.exit();
        });
        stopBackgroundThread();
    }

    public void init() {
        mThreadHandler.post(()->{
            mRhinoContext = org.mozilla.javascript.Context.enter();
            // Level -1 makes Rhino interpret scripts rather than generate Java bytecode classes.
            mRhinoContext.setOptimizationLevel(-1);
            mRhinoContext.setLanguageVersion(org.mozilla.javascript.Context.VERSION_1_8);
            // The safe variant builds the standard JavaScript objects without exposing Java
            // packages to scripts.
            mScriptable = mRhinoContext.initSafeStandardObjects();
            try {
                // Failures here are only printed, so the scope stays usable without JsFunc.
                ScriptableObject.defineClass(mScriptable, JsFunc.class);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        });
    }

    public void runScript(String code){
        mThreadHandler.post(()->{
            try {
                // Script errors are logged and the thread keeps serving later tasks; the caller
                // never receives the result.
                mRhinoContext.evaluateString(mScriptable,code, "rhino", 1, null);
            } catch (RhinoException e) {
                CameralyzerLog.e("CZR/RhinoProcessor", "runScript: " + e.getMessage());
            }
        });
    }
    public void scriptableToJS(ScriptableObject object, Class<?> clazz, String name) {
        mThreadHandler.post(() -> {
            // Wraps the Java object and binds it as a global named name in the shared scope.
            Object wrappedOut = Context.javaToJS(object, mScriptable);
            ScriptableObject.putProperty(mScriptable, name, wrappedOut);
        });
    }

    public void startBackgroundThread() {
        mThread = new HandlerThread("RhinoThread");
        mThread.setPriority(Thread.MAX_PRIORITY);
        mThread.start();
        mThreadHandler = new Handler(mThread.getLooper());
    }

    public void stopBackgroundThread() {
        if (mThread == null) {return;}
        mThread.quitSafely();
        try {
            // Blocks the caller until queued tasks finish; if interrupted, both fields stay set.
            mThread.join();
            mThread = null;
            mThreadHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void toJS(Object object, String name) {
        mThreadHandler.post(() -> {
            try {
                CameralyzerLog.d("CZR/DDD###DD", "scriptableToJS: EE");
                // Only a logged probe: a non-ScriptableObject argument throws here, is logged, and
                // the binding below still happens.
                Object dv = ScriptableObject.getDefaultValue((ScriptableObject) object, ScriptRuntime.ScriptableClass);
                CameralyzerLog.d("CZR/DDD###DD", "scriptableToJS: XX" + dv);
            } catch (Exception e) {
                CameralyzerLog.d("CZR/DDD###DD", "scriptableToJS: " + e.getMessage());
            }

            Object wrappedOut = Context.javaToJS(object, mScriptable);
            ScriptableObject.putProperty(mScriptable, name, wrappedOut);
        });
    }
}

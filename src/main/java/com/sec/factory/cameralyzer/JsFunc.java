package com.sec.factory.cameralyzer;

import android.content.Context;

import org.mozilla.javascript.ScriptableObject;

/**
 * Bound to the page as $$fun and defined as a class in the Rhino scope by RhinoProcessor.
 */
public class JsFunc extends ScriptableObject {
    /**
     * Public no-argument constructor, so Rhino's defineClass can build instances from script.
     */
    public JsFunc() {
    }

    // Not public: Rhino's defineClass would take it for the script constructor.
    JsFunc(Context context) {
    }

    @Override
    public String getClassName() {
        return "JsFunc";
    }
}

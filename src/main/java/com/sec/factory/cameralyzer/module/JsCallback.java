/*
 * Holds a target, object id, function name and data for a call into page JavaScript, and renders
 * them as an object literal string.
 */
package com.sec.factory.cameralyzer.module;

import com.sec.factory.cameralyzer.CameralyzerLog;

public class JsCallback {

    String target = "''";
    String funName = "''";
    String data = "''";
    int objId = 0;

    public JsCallback(String target, int objId, String funName, String data)  {

        CameralyzerLog.debug("CZR/JsCallback", "JsCallback: " + objId);
        this.target = target;
        this.objId = objId;
        this.funName = funName;
        this.data = data;
    }

    /**
     * target and funName are wrapped in single quotes, while data is inserted as it is, so it must
     * already be a JavaScript value such as [1,2] or 'ok'.
     */
    public String toJson() {

        return "{target:'" + target + "'," +
                "objId:" + objId+ "," +
                "funName:'" + funName + "'," +
                "data:" + data + "}";

    }
}

/*
 * Builds camera-analysis modules from a type name, keeps the ones built with an argument in a map,
 * and posts callback messages to the app's web view. createModule builds "Camera" directly with
 * the stored Context. It skips three other recognised names. Any other name is loaded by
 * reflection as a class of that simple name in this package and built through its single-String
 * constructor. postCallback hands its work to the web view's thread, which opens a message channel
 * and sends a message naming target, object, function and data.
 */
package com.sec.factory.cameralyzer.module;

import android.content.Context;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import com.sec.factory.cameralyzer.CameralyzerLog;
import com.sec.factory.cameralyzer.WebApp;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class ModuleManager {
    /**
     * Filled only by createModule, keyed by type, a dot and arg, so type "Camera" with arg "0" is
     * stored as "Camera.0".
     */
    private HashMap<String, Module> mModules = new HashMap<>();

    protected Context mContext;

    protected String mName;
    protected String TAG;

    public ModuleManager(Context context) {
        this.mContext = context;
    }

    public JsArray array() {
        return new JsArray();
    }

    @JavascriptInterface
    public String className() {
        // Script-callable; getClass gives the runtime class, so a subclass reports its own simple
        // name.
        return this.getClass().getSimpleName();
    }

    public Module createModule(String type, String arg) {
        Module node = null;

        int childId = -1;

        // A switch on a String compares with equals, so a null type throws NullPointerException
        // here; names not listed keep childId -1 and take the reflective default path.
        switch(type) {
            case "Camera" : childId = 0 ;break;
            case "CameraId" : childId = 1 ;break;
            case "CameraInfo" : childId = 2 ;break;
            case "" : childId = 3 ;break;
        }

        switch (childId) {
            case 0 : {
                node = new Camera(mContext, arg);
            } break;
            // These types are recognised but not built here, so node stays null and nothing is
            // registered below.
            case 1 :
            case 2 :
            case 3 :
                break;

            default: {
                CameralyzerLog.d(TAG, "createNode: return new one");

                try {
                    // The type string is appended to this package name as a simple class name, so
                    // it must match a class there exactly, including case.
                    Class<?> klass = mContext.getClassLoader().loadClass("com.sec.factory.cameralyzer.module." + type);
                    // Names containing "$", which nested and anonymous classes have, are skipped
                    // and node stays null.
                    if(!klass.getSimpleName().contains("$")) {
                        // getConstructor finds only public constructors, so the class needs a
                        // public constructor taking exactly one String.
                        Constructor<?> constructor = klass.getConstructor(String.class);
                        node = (Module)constructor.newInstance(arg);
                    }

                } catch (ClassNotFoundException e) {
                    // A missing class returns null at once; the other reflection failures print a
                    // trace and fall through with node null.
                    CameralyzerLog.e(TAG, "createNu: request classes not included." + type);
                    return null;
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } break;
        }

        // Only built modules of calls with a non-empty arg are registered, keyed "type.arg"; a
        // repeated key replaces the earlier module.
        if (node != null && arg != null && !arg.isEmpty())
            mModules.put(type +"."+ arg, node);

        // Returns the new module, or null when nothing was built.
        return node;
    }

    public void postCallback(String target, String objId, String funName, String data) {
        // The view is looked up through the app singleton on the calling thread; the messaging
        // itself runs later.
        WebView view = WebApp.getInstance().getWebView().getWebView();


        // post queues the block on the view's UI thread, so this method returns before the message
        // is sent.
        view.post(() -> {
            CameralyzerLog.e(TAG, "run: postCallback");
            // The channel is a pair of linked ports: port 0 keeps the callback here and port 1
            // goes to the page with the message, so the page can reply through it.
            WebMessagePort[] ports = view.createWebMessageChannel();
            WebMessagePort port = ports[0];

            for (WebMessagePort webPort : ports){
                CameralyzerLog.d(TAG, "run: "+webPort.toString());
            }
            port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                @Override
                public void onMessage(WebMessagePort port, WebMessage message) {
                    CameralyzerLog.d(TAG, "onMessage: CALLBACK");
                }
            });
            // Target, objId and funName are wrapped in single quotes, while data goes in as is and
            // so must already be a script literal: "a", "1", "f", "[1,2]" gives
            // {target:'a',objId:'1',funName:'f',data:[1,2]}; "*" allows any target origin.
            view.postWebMessage(
                    new WebMessage("{target:'" + target + "',objId:'" + objId + "',funName:'" + funName + "',data:" + data + "}",
                            new WebMessagePort[]{ports[1]}),
                    Uri.parse("*"));
        });
    }
    public boolean existsModule(String key) {
        return false;
    }

    public Module getModule(String key) {
        return null;
    }
}

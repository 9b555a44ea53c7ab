/*
 * A single shared bridge object that WebView JavaScript uses to create, cache and release modules,
 * end the activity with a result, read web assets, and query the model and version. Modules are
 * kept under keys of the form "name.id". Known names are built directly, and any other name is
 * loaded by reflection from this package. initialize must supply the context and overlay view
 * before modules are created or finish is called. close closes every cached module and drops the
 * shared instance. The static toJsString helpers format Android geometry and range values as
 * JavaScript array literals.
 */
package com.sec.factory.cameralyzer.module;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.webkit.JavascriptInterface;

import camera.factory.ipc.IFactoryCamera;

import com.sec.factory.cameralyzer.CameraInfos;
import com.sec.factory.cameralyzer.CameraUtils;
import com.sec.factory.cameralyzer.CameralyzerLog;
import com.sec.factory.cameralyzer.CzrV2Activity;
import com.sec.factory.cameralyzer.Facam;
import com.sec.factory.cameralyzer.OverlayView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentHashMap;

public class WebApi implements AutoCloseable {
    public static final String TAG = "CZR/WebApi";
    static CameraInfos mCameraInfos = null;
    boolean mFactoryBinary = false;
    boolean mUserBuild = false;
    public static final String SHARED_PREFERENCE_NAME = "CameralyzerPref";
    private Context mContext;
    OverlayView mOverlayView;
    private IFactoryCamera mFactoryService;
    private Facam  mFacam;
    /**
     * Cache keyed by name and id joined with a dot, e.g. "Camera.0"; only modules created with a
     * non-empty id are stored here.
     */
    private ConcurrentHashMap<String, Module> mModules = new ConcurrentHashMap<>();
    public static String VERSION_NAME = "";


    /**
     * Built eagerly; close sets it to null, and getInstance then builds a new one, which needs
     * initialize again.
     */
    private static WebApi mInstance = new WebApi();
    private WebApi() {
        Log.d(TAG, "WebApi: ");
    }

    public static WebApi getInstance() {
        if (mInstance == null)
            mInstance = new WebApi();
        return mInstance;
    }

    static {
        // The native library loads when the class initializes, so a missing library fails the
        // first use of WebApi.
        System.loadLibrary("native-lib");
    }

    @JavascriptInterface
    public JsArray array() {
        return new JsArray();
    }

    @Override
    public void close() {
        try {
            CameralyzerLog.d(TAG, "close: ");
            CameralyzerLog.closeLogStream();
            // Each module is closed in its own try, so one failure does not stop the rest from
            // closing.
            mModules.forEach((key, module) -> {
                try {
                    CameralyzerLog.d(TAG, "close: " + module.getName());
                    module.close();
                } catch (Exception e) {
                    CameralyzerLog.w(TAG, "modules close failed " + mModules.size() );
                }
            });
            mModules.clear();
            mFactoryService = null;
            mInstance = null;
        } catch (Exception e) {
            CameralyzerLog.w(TAG, "close failed");
        }
    }

    @JavascriptInterface
    public Module createModule(String name, String id) {
        CameralyzerLog.d(TAG, "createModule: " + name + " , " + id);
        Module module = null;
        // Preview and KeyHandler reuse shared instances, "" yields null, and any unlisted name
        // goes through reflection.
        switch (name) {
            case "Camera":
                module = new Camera(mContext, id);
                break;
            case "Stream":
                module = new CameraStream(mContext, id);
                ((CameraStream)module).setPreviewView(mOverlayView.getPreviewView());
                break;
            case "Preview":
                module = PreviewModule.obtain();
                break;
            case "KeyHandler":
                module = KeyHandler.getInstance();
                if (module == null) {
                    module = KeyHandler.createInstance(mContext);
                }
                break;
            case "":
                break;
            default:
                CameralyzerLog.d(TAG, "createNode: return new one");
                try {
                    // Example: "WebImageView" loads
                    // com.sec.factory.cameralyzer.module.WebImageView, which needs a public
                    // (Context, String) constructor.
                    Class moduleClass = mContext.getClassLoader().loadClass("com.sec.factory.cameralyzer.module." + name);
                    if( moduleClass.getSimpleName().contains("$"))
                       break;

                    Constructor cons = moduleClass.getConstructor(Context.class, String.class);
                    module = (Module)(cons.newInstance(mContext, id));
                } catch (ClassNotFoundException e) {
                    // An unknown class returns null at once; the other reflection failures below
                    // print a trace and leave module null, so they also return null.
                    CameralyzerLog.e(TAG, "createNu: request classes not included." + name);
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
                break;
        }
        if (module == null) {
            return null;
        }
        // Every returned module is bound to the overlay's web view.
        module.setWebView(mOverlayView.getWebView());
        // Without an id the module is returned uncached, so module() and releaseModule(String)
        // cannot find it later.
        if (id != null && !id.isEmpty()) {
            // A second create with the same name and id replaces the cached entry and closes the
            // old module.
            Module old = mModules.put(name + "." + id, module);
            if (old != null && old != module)
                old.close();
        }
        return module;
    }

    @JavascriptInterface
    public void finish() {
        // mContext must be the CzrV2Activity given to initialize; the cast fails for any other
        // context.
        CameralyzerLog.i(TAG, "finish: ");
        ((CzrV2Activity) mContext).finish();
    }

    @JavascriptInterface
    public void finishWithFactoryResult(boolean pass) {
        // RESULT_OK on pass and RESULT_CANCELED otherwise become the result seen by the activity
        // that started this one.
        CameralyzerLog.i(TAG, "finishWithFactoryResult: ");
        ((CzrV2Activity) mContext).setResult(pass ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        ((CzrV2Activity) mContext).finish();
    }

    @JavascriptInterface
    public void finishWithValue(int value) {
        // The raw value becomes the activity's result code.
        CameralyzerLog.i(TAG, "finishWithValue: " + value);
        ((CzrV2Activity) mContext).setResult(value);
        ((CzrV2Activity) mContext).finish();
    }

    public Context getContext() {
        return mContext;
    }

    @JavascriptInterface
    public String getModelName() {
        return Build.MODEL;
    }

    @JavascriptInterface
    public String getVersion() {
        try {
            // Example: versionName "1.2.345" becomes "12345", and dropping the first three
            // characters returns "45".
            PackageInfo pi = mContext.getPackageManager().getPackageInfo("com.sec.factory.cameralyzer", 0);
            return pi.versionName.replace(".", "").substring(3);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // "0" when the package cannot be found.
            return "0";
        }
    }

    @JavascriptInterface
    public String getVersionCode() {
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo("com.sec.factory.cameralyzer", 0);
            // Same digits as getVersion but without dropping any: "1.2.345" gives "12345".
            return pi.versionName.replace(".", "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "0";
        }
    }

    /**
     * Must run before modules are created or finish is called; the factory-binary flag is read
     * once here and cached.
     */
    public void initialize(Context context, OverlayView view, IFactoryCamera factoryService) {
        mContext = context;
        mOverlayView = view;
        mFactoryService = factoryService;
        mFactoryBinary = CameraUtils.isFactoryBinary();
    }

    @JavascriptInterface
    public boolean isFactoryBinary() {
        return mFactoryBinary;
    }


    @JavascriptInterface
    public Module module(String name, String id) {
        // These ids always get a fresh module instead of a cached one.
        if ( id == null || id.isEmpty() || id.equals("undefined")) {
            CameralyzerLog.d(TAG, "module: return new");
            return  createModule(name, id);
        }

        // On a miss, createModule builds and caches the module, so later calls with the same name
        // and id return the same object.
        Module  module = mModules.get(name + "." + id);
        CameralyzerLog.d(TAG, "module: 1111 " + id + module);
        if( module == null)
          module = createModule(name, id);

        return module;
    }

    @JavascriptInterface
    public String readAsset(String name){
        CameralyzerLog.i(TAG, "readAsset: " + name);
        String value = "";
        try {
            // The leading slash lets the check see every segment: "../x" becomes "/../x" and is
            // rejected, and "index.html" opens "www/index.html".
            if( !name.startsWith("/"))
               name = "/" + name;
            if( name.contains("/../") || name.contains("//")) {
                CameralyzerLog.e(TAG, "readAsset: wrong file path. do not use .. or //. name is '" + name + "'" );
                return null;
            }
            InputStream  inputStream = mContext.getAssets().open("www" + name);
            try {
                value = CameraUtils.readStreamAsString(inputStream);
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            // A missing or unreadable asset returns the empty string, while a rejected path
            // returns null.
            e.printStackTrace();
        }
        return value;
    }

    @JavascriptInterface
    public void releaseModule(String key) {
        try {
            // The key has the "name.id" form used by createModule; this overload calls close,
            // while the Module overload calls release.
            if( null != mModules.get(key))
              mModules.remove(key).close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void finish(boolean pass) {
        CameralyzerLog.i(TAG, "finish: ");
        ((CzrV2Activity) mContext).setResult(pass ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        ((CzrV2Activity) mContext).finish();
    }

    @JavascriptInterface
    public void releaseModule(Module module)   {
        if( module == null) return;
        try {
            // A one-element array lets the lambda record the key; if the module was never cached
            // the key stays empty, nothing is removed, and release still runs.
            final String[] key = {""};
            mModules.forEach((k, v) ->  {
                if ( v == module) key[0] = k;
            });
            if( !key[0].isEmpty())
                mModules.remove(key[0]);
            module.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Brackets elements joined each with a leading comma: ",a,b" gives "[a,b]", "" gives "[]".
     */
    private static String bracketed(String joined) {
        return "[" + (joined.isEmpty() ? "" : joined.substring(1)) + "]";
    }

    public static <T extends Comparable<? super T> > String toJsString(Range<T> range)  {
        // Example: a range from 15 to 30 gives "[15,30]".
        return "[" + range.getLower()  + "," + range.getUpper() + "]";
    }

    /**
     * Builds "[1.0,2.0]"; an empty array gives "[]", as in the other array overloads.
     */
    public static String toJsString(float[] array) {
        String result = "";
        for ( float element : array)
            result += "," + element;
        return bracketed(result);
    }


    public static String toJsString(Point point) {
        // Gives x then y, e.g. "[1080,2400]".
        return "[" + point.x  + "," + point.y + "]";
    }

    public static String toJsString(int[] array) {
        String result = "";
        for ( int element : array)
            result += "," + element;
        return bracketed(result);
    }


    /**
     * Elements are not quoted, e.g. {"a","b"} gives "[a,b]"; toJsQuotedString gives "['a','b']".
     */
    public static String toJsString(String[] array) {
        String result = "";
        for ( String element : array)
            result += "," + element;
        return bracketed(result);
    }

    public static String toJsQuotedString(String[] array) {
        String result = "";
        for ( String element : array)
            result += ",'" + element + "'";
        return bracketed(result);
    }

    /**
     * Produces nested pairs, e.g. "[[15,15],[7,30]]".
     */
    public static String toJsString(Range<Integer>[] rangeArray) {
        String result = "";
        for ( Range<Integer> element : rangeArray)
            result += "," + toJsString(element);
        return bracketed(result);
    }

    public static String toJsString(Rect rect)  {
        // Order is left, top, right, bottom.
        return "[" + rect.left  + "," + rect.top + "," + rect.right  + "," + rect.bottom + "]";
    }

    public static String toJsString(Rect[] rectArray) {
        String result = "";
        for ( Rect element : rectArray)
            result += "," + toJsString(element);
        return bracketed(result);
    }

    public static String toJsString(Size size) {
        return "[" + size.getWidth() + "," + size.getHeight() + "]";
    }

    public static String toJsString(SizeF size) {
        // Float sides keep their decimals, e.g. "[4.8,3.6]".
        return "[" + size.getWidth() + "," + size.getHeight() + "]";
    }

    public static String toJsString(Size[] array) {
        String result = "";
        for ( Size element : array)
            result += "," + toJsString(element);
        return bracketed(result);
    }

}

/*
 * Serves HTTP requests for the web page, choosing the source by the request's first path segment:
 * /DCIM reads from the public DCIM directory, /CZR reads the app's www assets, and everything else
 * reads either www assets or the document root set through setDocumentRoot.
 * /CZR/include/feature.js is built on the fly by joining default and device-specific feature
 * assets. File-system reads go through resolveInside, which rejects paths that resolve outside
 * their base, and a failed lookup returns a null response.
 */
package com.sec.factory.cameralyzer;

import android.content.Context;
import android.os.Environment;
import android.os.SemSystemProperties;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class WebServer extends NanoHTTPD {

    private static final String TAG = "CZR/WebServer";

    private Context context;
    /**
     * Resolved once at construction; /DCIM requests are read beneath this directory.
     */
    private final String dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();

    public WebServer(Context context, int port) {
        super(port);
        Log.d(TAG, "WebServer: ");
        this.context = context;
    }

    public void startServer() {
        Log.i(TAG, "start: E");
        try {
            // The false argument is NanoHTTPD's daemon flag; a failure to bind is only printed, so
            // the server may not be running after this returns.
            super.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        } catch(IOException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "start: X");
    }

    @Override
    public Response serve(IHTTPSession session) {
        String url = session.getUri();
        Log.d(TAG, "serve: E. requested url - '-" + url + "-'");
        // Favicon requests are not served
        if (url.equals("/favicon.ico" )) {
            return null;
        }

        // Cuts off the query string, e.g. "/CZR/a.js?v=2" becomes "/CZR/a.js".
        int index = url.indexOf('?');
        String params = null;
        if(index > 0) {
            params = url.substring(index+1);
            url = url.substring(0, index);
        }
        InputStream stream = null;

        // Directory requests get index.html, e.g. "/DCIM/" becomes "/DCIM/index.html".
        if (url.endsWith("/")) {
            url += "index.html";
        }
        // The extension keeps its dot and selects the MIME type; a path with no dot gives an empty
        // extension.
        String extension = url.lastIndexOf(".") < 0 ? "" : url.substring(url.lastIndexOf("."));
        String type = CameraUtils.getMimeType(extension);

        Response response = null;
        try {
            // The slash position comes from the raw URI: for "/CZR/include/feature.js", indexOf
            // gives 3, so firstDir is "/CZR"; for "/index.html", indexOf gives -1, so firstDir is
            // "" and the default branch runs.
            String firstDir = url.substring(0, session.getUri().substring(1).indexOf("/") + 1);
            Log.d(TAG, "serve: firstDir " + firstDir);
            switch(firstDir) {
                case "/DCIM":
                Log.d(TAG, "serve: ## 1");
                try {
                    // The rest of the path after /DCIM is resolved under dcimPath; a missing file
                    // or a path that escapes it leaves response null.
                    stream = new FileInputStream(resolveInside(dcimPath, url.substring(firstDir.length())));
                    response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, type, stream, stream.available());
                } catch(FileNotFoundException e) {
                    e.printStackTrace();
                }
                break;
                case "/CZR":
                Log.d(TAG, "serve: ## 2 "	);
                String fileContents = null;
                // Starts from default.js, then appends the model feature file if a model name is
                // known, else the device-name feature.js, and finally a tilt_cal.js; each optional
                // piece that cannot be found is skipped with a log line.
                if(url.equals("/CZR/include/feature.js")){
                    InputStream inputStream = context.getAssets().open("www/model_feature/default.js");
                    fileContents = CameraUtils.readStreamAsString(inputStream);

                    String model = FeatureUtil.getModelFeatureName();
                    // Append the model-specific feature file when one is known
                    if(!model.isEmpty()) {
                        inputStream = context.getAssets().open("www/model_feature/"+model);
                        String str = CameraUtils.readStreamAsString(inputStream);
                        fileContents += "\n"+str;
                    }
                    else {
                        try {
                            String name = FeatureUtil.getDeviceNameFromProperty();
                            inputStream = context.getAssets().open("www/model_feature/" + name + "/feature.js");
                            String str = CameraUtils.readStreamAsString(inputStream);
                            fileContents += "\n" + str;
                        } catch (IOException e) {
                            Log.d(TAG, "devicename = " + SemSystemProperties.get("ro.product.vendor.device"));
                            Log.w(TAG, "Feature file not found!");
                        }
                    }

                    try {
                        String name = FeatureUtil.getDeviceNameFromBuild();
                        String featureFilePath = "www/model_feature/" + name + "/tilt_cal.js";
                        // The build name's asset if there is one, else the device property's.
                        try {
                            inputStream = context.getAssets().open(featureFilePath);
                        } catch (FileNotFoundException e) {
                            featureFilePath = "www/model_feature/" + FeatureUtil.getDeviceNameFromProperty() + "/tilt_cal.js";
                            inputStream = context.getAssets().open(featureFilePath);
                        }
                        String str = CameraUtils.readStreamAsString(inputStream);
                        fileContents += "\n" + str;
                    }  catch (FileNotFoundException e) {
                        Log.d(TAG, "devicename = " + FeatureUtil.getDeviceNameFromProperty() + " Build.Device = " + FeatureUtil.getDeviceNameFromBuild());
                        Log.d(TAG, "Calibration file not found");
                    }
                    // Returns the joined text directly rather than through response.
                    return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, type, fileContents);
                }
                else {
                    // Other /CZR paths lose the prefix and open from www, so "/CZR/js/a.js" reads
                    // asset "www/js/a.js".
                    stream = context.getAssets().open("www" + url.substring(firstDir.length()));
                    response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, type, stream, stream.available());
                }
                break;
                default:
                    Log.d(TAG, "serve: ## 3");
                // With no document root, the whole path is opened from www assets; otherwise it is
                // read from the file system beneath the root.
                if(this.documentRoot == null|| this.documentRoot.isEmpty()){
                    Log.d(TAG, "urlpath : " + url);
                    stream = context.getAssets().open("www" + url);
                    response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, type, stream, stream.available());
                }
                else {
                    String path = this.documentRoot+url;
                    Log.d(TAG, "serve: 4 " + path);

                    stream = new FileInputStream(resolveInside(this.documentRoot, url));
                    response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, type, stream, stream.available());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "serve: FILE not found");
        }
        if(response == null) {
            Log.d(TAG, "serve: FILE IS NOT EXISTS");
        }

        Log.d(TAG, "serve: X");
        return response;
    }

    /**
     * Canonicalises both paths, resolving .. and symbolic links, and requires the file to lie
     * beneath base plus a separator. With base /sdcard/DCIM, "/../x" resolves to /sdcard/x and
     * throws FileNotFoundException; the base directory itself also fails the check.
     */
    private static File resolveInside(String base, String relative) throws IOException {
        File baseDir = new File(base).getCanonicalFile();
        File file = new File(baseDir, relative).getCanonicalFile();
        String basePath = baseDir.getPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!file.getPath().startsWith(prefix)) {
            throw new FileNotFoundException(relative);
        }
        return file;
    }

    /**
     * Empty or null both mean serving from assets; setDocumentRoot stores null for blank input.
     */
    private String documentRoot = "";
    public void setDocumentRoot(String path) {
        Log.d(TAG, "setDocumentRoot: " + path);
        if(path == null || path.trim().isEmpty()) {
            documentRoot = null;
        } else {
            // Trailing slashes are removed, so "/sdcard/www//" is stored as "/sdcard/www".
            while (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            documentRoot = path;
        }
    }
}

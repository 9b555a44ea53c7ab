/*
 * Overlay window content that stacks, from bottom to top, a camera preview texture, a raw preview
 * view, an image overlay layer and a transparent WebView. Pages and script text come in as queued
 * (kind, text) pairs through runIntent or enqueue. runNextScript runs script entries right away,
 * but on a page entry it loads the page from a localhost server and stops until onPageFinished
 * resumes the queue. Page console output is sent to CameralyzerLog under a tag built from the
 * script's file name, and uncaught JavaScript errors are also reported to AppState as numeric
 * codes.
 */
package com.sec.factory.cameralyzer;

import static com.sec.factory.cameralyzer.CameralyzerLog.debug;
import static com.sec.factory.cameralyzer.CameralyzerLog.error;
import static com.sec.factory.cameralyzer.CameralyzerLog.info;
import static com.sec.factory.cameralyzer.CameralyzerLog.verbose;
import static com.sec.factory.cameralyzer.CameralyzerLog.warn;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sec.factory.cameralyzer.module.KeyHandler;
import com.sec.factory.cameralyzer.module.WebImageView;
import com.sec.factory.cameralyzer.view.AutoFitTextureView;
import com.sec.factory.cameralyzer.view.RawPreviewView;

import java.util.ArrayDeque;
import java.util.Queue;

public class OverlayView extends FrameLayout implements AutoCloseable {

    WindowManager windowManager;

    WindowManager.LayoutParams layoutParams;

    KeyHandler keyHandler;

    /**
     * Static, so every instance returns the preview of the most recently initialised overlay, and
     * close clears it for all of them.
     */
    private static AutoFitTextureView previewView;

    RawPreviewView rawView;

    /**
     * Kind 1 holds script source to evaluate and kind 0 holds a page path. runNextScript polls and
     * discards entries of any other kind.
     */
    Queue<Pair<Integer, String>> scriptQueue = new ArrayDeque<>();

    WebView webView;

    Context context;
    /**
     * Shared by all instances and checked only by setSize.
     */
    static boolean serviceMode;

    // View's own debug() would hide the static import of CameralyzerLog.debug.
    private static void debug(String tag, String msg) {
        CameralyzerLog.debug(tag, msg);
    }

    public OverlayView(Context context) {
        super(new ContextThemeWrapper(context, R.style.AppTheme));
        debug(TAG, "OverlayView: ");

        // A full-screen application overlay that never takes key focus and allows transparent
        // pixels, so the camera views show through the page.
        layoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Must come last because initView reads windowManager and layoutParams.
        initView(context);
    }

    private WebView createWebView() {
        debug(TAG, "createWebView: E");

        final WebView webView = new WebView(this.context);

        webView.setFocusableInTouchMode(true);

        WebSettings webSettings = webView.getSettings();

        webView.setVisibility(View.VISIBLE);

        // File URLs may read other files, scripts run and media can autoplay without a tap, which
        // lets local pages drive the tool unattended.
        webSettings.setAllowContentAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setDefaultFontSize(30);
        webSettings.setJavaScriptCanOpenWindowsAutomatically (true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // A transparent page background keeps the preview layers beneath visible.
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                warn(TAG, "onConsoleMessage " + message.sourceId());
                // Derived from the script's path, for example ".../main.js" gives "CZR/JS_main".
                // Uncaught errors are logged under TAG instead.
                String tag = findTag(message.sourceId());
                if (ConsoleMessage.MessageLevel.ERROR == message.messageLevel()) {
                    // Each kind of uncaught exception gets its own AppState code: 89999 for Error,
                    // 89998 for SyntaxError, 89997 for ReferenceError and 89996 for any other
                    // kind. Other error-level messages are only logged.
                    if (message.message().startsWith("Uncaught")) {
                        if (message.message().startsWith("Uncaught Error")) {
                            error(TAG, "onConsoleMessage: Uncaught error on line " +
                                    message.lineNumber() + " of " + message.sourceId());
                            AppState.error(Tokens.tokenA, 89999);
                        } else if (message.message().startsWith("Uncaught SyntaxError")) {
                            error(TAG, "onConsoleMessage: Script syntax error - line " + message.lineNumber() + " of " + message.sourceId());
                            AppState.error(Tokens.tokenA, 89998);
                        } else if (message.message().startsWith("Uncaught ReferenceError")) {
                            error(TAG, "onConsoleMessage: Script Reference Error - line " + message.lineNumber() + " of " + message.sourceId());
                            AppState.error(Tokens.tokenA, 89997);
                        } else {
                            error(TAG, "onConsoleMessage: " + message.message() + ". " + message.lineNumber() + " of " + message.sourceId());
                            AppState.error(Tokens.tokenA, 89996);
                        }
                    } else {
                        error(tag, message.message());
                    }
                } else if (ConsoleMessage.MessageLevel.LOG == message.messageLevel()) {
                    CameralyzerLog.info(tag, message.message());
                } else if (ConsoleMessage.MessageLevel.DEBUG == message.messageLevel()) {
                    debug(tag, message.message());
                } else if (ConsoleMessage.MessageLevel.TIP == message.messageLevel()) {
                    verbose(tag, message.message());
                } else if (ConsoleMessage.MessageLevel.WARNING == message.messageLevel()) {
                    CameralyzerLog.warn(tag, message.message());
                } else {
                    CameralyzerLog.warn(tag, message.message());
                }

                // Returning false leaves the WebView's default console handling in place.
                return false;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Log.d(TAG, "onShowFileChooser: ");
                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                info(TAG, "onPageFinished: " + url);
                // This is the only place in this class that resumes the queue after a page entry,
                // so entries queued behind a page wait until the load finishes.
                OverlayView.this.runNextScript();
            }

            @Override
            @TargetApi(26)
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (Build.VERSION.SDK_INT < 26) {
                    return false;
                }

                error(TAG, "onRenderProcessGone : " + detail.didCrash());
                super.onRenderProcessGone(view, detail);

                // Only when the renderer was stopped rather than crashed is the view detached and
                // destroyed. Returning true tells the WebView the app has handled the loss.
                if (!detail.didCrash()) {
                    if (view != null) {
                        ((ViewGroup) view.getParent()).removeView(view);
                        view.destroy();
                    }
                }
                error(TAG, "onRenderProcessGone: web view is destroyed");

                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                debug(TAG, "shouldOverrideUrlLoading: ");
                view.loadUrl(url);

                // Plain-text URLs get a white, zoomable background so they can be read. Any other
                // page goes back to the transparent overlay without zoom.
                if (url.endsWith(".txt")) {
                    view.setBackgroundColor(Color.WHITE);
                    view.getSettings().setSupportZoom(true);
                    view.getSettings().setBuiltInZoomControls(true);
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT);
                    view.getSettings().setSupportZoom(false);
                    view.getSettings().setBuiltInZoomControls(false);
                }

                return false;
            }
        });

        debug(TAG, "createWebView: X");
        return webView;
    }

    static String findTag(String sourceId) {
        StringBuilder tag = new StringBuilder("CZR/JS");

        if (!TextUtils.isEmpty(sourceId)) {
            int lastSlash = sourceId.lastIndexOf("/");
            int lastDot = sourceId.lastIndexOf(".");

            if (0 <= lastSlash && 0 <= lastDot && lastDot > lastSlash) {
                String tagname = sourceId.substring(lastSlash + 1);
                tagname = tagname.substring(0, tagname.lastIndexOf("."));

                tag.append("_").append(tagname);
                debug(TAG, "findTag : " + tagname);
            } else {
                error(TAG, "findTag unsupported source id : " + sourceId);
            }
        } else {
            error(TAG, "findTag invalid input source id : " + sourceId);
            return tag.toString();
        }

        debug(TAG, "findTag ret : " + tag.toString());
        return tag.toString();
    }

    private static final String TAG = "CZR/OverlayView";

    private void evaluateScript(String script) {
        // The appended semicolon ends the statement, and the null callback throws away the
        // script's result.
        webView.evaluateJavascript(script + ";", null);
    }

    /**
     * Per the WebView API, the object becomes visible to page script only from the next page load
     * on.
     */
    @SuppressLint("JavascriptInterface")
    public void addInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    /**
     * Every child fills the overlay and is anchored top-start, so initView can add its layers
     * without giving layout parameters.
     */
    @Override
    public void addView(View child) {
        super.addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.TOP));
    }

    /**
     * Only stores the entry, so nothing runs until runNextScript is called.
     */
    public void enqueue(int kind, String code) {
        scriptQueue.offer(new Pair<Integer, String>(kind, code));
    }

    @Override
    public void close() {
        debug(TAG, "close: ");
        removeAllViews();
        previewView = null;
        webView.destroy();
        webView = null;
    }

    public void initView(Context context) {
        debug(TAG, "initView: ");

        layoutParams.gravity = Gravity.START | Gravity.TOP;

        previewView = new AutoFitTextureView(context);

        webView = createWebView();

        rawView = new RawPreviewView(context);

        FrameLayout webOverlay = new FrameLayout(context);

        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);

        // The order of adding sets the z-order: preview at the bottom, then raw view, image layer
        // and, on top, the web page.
        addView(previewView);
        addView(rawView);
        addView(webOverlay);
        addView(webView);

        WebImageView.setLayout(webOverlay, size.x, size.y);

        keyHandler = KeyHandler.createInstance(this.context);
    }

    public int getDisplayRotation() {
        // Returns one of the Surface.ROTATION_ constants.
        return windowManager.getDefaultDisplay().getRotation();
    }

    public Point getDisplaySize() {
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    public AutoFitTextureView getPreviewView() {
        return previewView;
    }

    public RawPreviewView getRawView() {
        return rawView;
    }

    public WebView getWebView() {
        return webView;
    }

    public void loadUrl(String url) {
        debug(TAG, "loadUrl: " + url);
        webView.loadUrl(url);
    }

    public void runScript(final String script) {
        // When the web-app preference is exactly "true", evaluation is posted to run later on the
        // WebView's message queue. Otherwise it runs immediately on the calling thread.
        String asyncStateStr = CameraUtils.readWebAppPreference("CameralyzerAsyncWebView");

        if (!TextUtils.isEmpty(asyncStateStr)) {
            if ("true".equals(asyncStateStr)) {
                CameralyzerLog.info(TAG, "postScript call script as runnable");
                webView.post(() -> evaluateScript(script));
                return;
            }
        }

        webView.evaluateJavascript(script + ";", null);
    }

    public void runIntent(Intent intent) {
        Log.d(TAG, "runIntent: ");
        String page = intent.getStringExtra("page");
        String code = intent.getStringExtra("code");

        debug(TAG, "runIntent: page " + page);
        debug(TAG, "runIntent: code  " + code);

        // The page is queued before the code, so the code runs only after onPageFinished, once the
        // new page exists. Null or empty extras are skipped.
        if (null != page && !page.isEmpty()) {
            enqueue(0, page);
        }
        if (null != code && !code.isEmpty()) {
            enqueue(1, code);
        }

        runNextScript();
    }

    public void runNextScript() {
        if (scriptQueue.isEmpty()) {
            debug(TAG, "runNextScript: empty");
            return;
        }

        debug(TAG, "runNextScript: ");
        Pair<Integer, String> entry = scriptQueue.poll();

        if (1 == entry.first) {
            debug(TAG, "runNextScript: script");
            runScript(entry.second);
            runNextScript();
        } else if (entry.first == 0) {
            debug(TAG, "runNextScript: page");
            String url = entry.second;
            // Leading slashes are removed so the URL has exactly one, for example "//ui/a.html"
            // becomes "ui/a.html".
            while (url.startsWith("/")) {
                url = url.substring(1);
            }

            url = "http://localhost:" + 29025 + "/" + url;
            loadUrl(url);
        }
        debug(TAG, "runNextScript: X");
    }

    /**
     * Each axis takes "%", "vw", "vh" or plain pixels, with "%" measured against that axis's own
     * display size. For example, on a 1080-pixel-wide display, x="50%" gives 1080*50/100+0.5 =
     * 540.5, which truncates to 540, and y="10vw" gives 108.5, so 108. A bad number throws
     * NumberFormatException.
     */
    @JavascriptInterface
    public void setSize(String x, String y) {
        if (!serviceMode) {
            error(TAG, "setSize: setSize is available only on service mode ");
            return;
        }

        x = x.trim();
        y = y.trim();

        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);

        if (x.endsWith("%")) {
            layoutParams.width = (int) (size.x * Float.parseFloat(x.substring(0, x.length() - 1)) / 100f + 0.5f);
        } else if (x.endsWith("vw")) {
            layoutParams.width = (int) (size.x * Float.parseFloat(x.substring(0, x.length() - 2)) / 100f + 0.5f);
        } else if (x.endsWith("vh")) {
            layoutParams.width = (int) (size.y * Float.parseFloat(x.substring(0, x.length() - 2)) / 100f + 0.5f);
        } else {
            layoutParams.width = Integer.parseInt(x);
        }

        if (y.endsWith("%")) {
            layoutParams.height = (int) (size.y * Float.parseFloat(y.substring(0, y.length() - 1)) / 100f + 0.5f);
        } else if (y.endsWith("vh")) {
            layoutParams.height = (int) (size.y * Float.parseFloat(y.substring(0, y.length() - 2)) / 100f + 0.5f);
        } else if (y.endsWith("vw")) {
            layoutParams.height = (int) (size.x * Float.parseFloat(y.substring(0, y.length() - 2)) / 100f + 0.5f);
        } else {
            layoutParams.height = Integer.parseInt(y);
        }

        debug(TAG, "command: size " + size.x + " " + size.y + " " + layoutParams.width + " " + layoutParams.height);
        // The page calls this on the bridge's thread; the layout changes on the view's own.
        post(() -> windowManager.updateViewLayout(this, layoutParams));
    }
}

/*
 * Stands in for the WebView's page and script engine (Chromium), which the host doesn't have: a
 * custom Robolectric shadow of android.webkit.WebView that runs the page's script in Rhino.
 * - addJavascriptInterface binds the object as a global; as in the WebView, only its methods
 *   marked @JavascriptInterface (static ones too) are reachable, and they run on the engine's own
 *   thread (the WebView's "JavaBridge" thread), not on the main thread.
 * - loadUrl fetches the page (from the app's own server), runs its inline and src'd scripts, fires
 *   DOMContentLoaded and load, then calls the WebViewClient's onPageFinished; goBack, goForward
 *   and reload load the history's page again.
 * - evaluateJavascript runs the code and hands the JSON of its value to the ValueCallback.
 * - postWebMessage hands the message (an event with data) to the page's 'message' listeners.
 * - console output and uncaught errors go to the WebChromeClient's onConsoleMessage.
 * The page gets a small window, document (elements by id, no layout), console, location, history
 * and timers; clients are called on the main thread, as the WebView calls them.
 */
package com.sec.factory.cameralyzer.host;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptStackElement;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.WrappedException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class ShadowScriptWebView extends ShadowWebView {
    private static final String TAG = "ShadowScriptWebView";
    private static final String PRELUDE_NAME = "host:prelude";
    private static final List<Engine> ENGINES = new CopyOnWriteArrayList<>();

    @RealObject
    private WebView view;
    private Engine engine;

    /** True when no page of any WebView has script running or waiting to run now. */
    public static boolean isIdle() {
        for (Engine engine : ENGINES) {
            if (engine.busy.get() > 0) {
                return false;
            }
        }
        return true;
    }

    private synchronized Engine engine() {
        if (engine == null) {
            engine = new Engine();
        }
        return engine;
    }

    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        engine().bind(name, object);
    }

    @Implementation
    protected void removeJavascriptInterface(String name) {
        super.removeJavascriptInterface(name);
        engine().bind(name, null);
    }

    @Implementation
    protected void loadUrl(String url) {
        loadUrl(url, null);
    }

    /**
     * The extra headers stop at the Robolectric record kept by super; load and fetch send none of
     * them with the page's request, unlike the WebView, which adds them to it.
     */
    @Implementation
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (url.startsWith("javascript:")) {
            engine().evaluate(Uri.decode(url.substring("javascript:".length())), null);
            return;
        }
        super.loadUrl(url, additionalHttpHeaders);
        pushEntryToHistory(url);
        engine().load(url);
    }

    @Implementation
    protected void goBack() {
        if (canGoBack()) {
            super.goBack();
            engine().load(getUrl());
        }
    }

    @Implementation
    protected void goForward() {
        if (canGoForward()) {
            super.goForward();
            engine().load(getUrl());
        }
    }

    @Implementation
    protected void reload() {
        super.reload();
        if (getUrl() != null) {
            engine().load(getUrl());
        }
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        super.evaluateJavascript(script, resultCallback);
        engine().evaluate(script, resultCallback);
    }

    @Implementation
    protected void postWebMessage(WebMessage message, Uri targetOrigin) {
        // Only the data is passed on. targetOrigin is ignored, so the page gets the message
        // whatever its origin, and the message's ports never reach it, since the event always has
        // an empty ports list. The WebView delivers only to a page whose origin matches
        // targetOrigin, or to any page for "*", and passes the ports on.
        engine().message(message.getData());
    }

    @Implementation
    protected void destroy() {
        super.destroy();
        engine().shutdown();
    }

    /** Java objects as the page sees them: only @JavascriptInterface methods, static ones too. */
    static final class BridgeObject extends NativeJavaObject {
        private static final Map<Class<?>, Set<String>> EXPOSED = new ConcurrentHashMap<>();
        private final Set<String> names;
        private NativeJavaClass statics;

        BridgeObject(Scriptable scope, Object object, Class<?> staticType) {
            super(scope, object, staticType);
            names = EXPOSED.computeIfAbsent(object.getClass(), type -> {
                Set<String> set = new HashSet<>();
                for (Method method : type.getMethods()) {
                    if (method.isAnnotationPresent(JavascriptInterface.class)) {
                        set.add(method.getName());
                    }
                }
                return set;
            });
        }

        private NativeJavaClass statics() {
            if (statics == null) {
                statics = new NativeJavaClass(getParentScope(), javaObject.getClass());
            }
            return statics;
        }

        @Override
        public boolean has(String name, Scriptable start) {
            return names.contains(name);
        }

        @Override
        public Object get(String name, Scriptable start) {
            if (!names.contains(name)) {
                return NOT_FOUND;
            }
            Object value = super.get(name, start);
            return value != NOT_FOUND ? value : statics().get(name, statics());
        }

        @Override
        public Object[] getIds() {
            return names.toArray();
        }
    }

    static final class BridgeFactory extends ContextFactory {
        static final BridgeFactory INSTANCE = new BridgeFactory();

        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setOptimizationLevel(-1);
            WrapFactory wrapFactory = new WrapFactory() {
                @Override
                public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class<?> staticType) {
                    return new BridgeObject(scope, javaObject, staticType);
                }
            };
            wrapFactory.setJavaPrimitiveWrap(false);
            cx.setWrapFactory(wrapFactory);
            return cx;
        }
    }

    /** What the page's prelude reaches of the host; passed to it, never a global. */
    public class Host {
        private final int generation;

        Host(int generation) {
            this.generation = generation;
        }

        @JavascriptInterface
        public void console(String level, String message) {
            String source = engine.url;
            int line = 0;
            for (ScriptStackElement element : new EvaluatorException("").getScriptStack()) {
                if (!PRELUDE_NAME.equals(element.fileName)) {
                    source = element.fileName;
                    line = element.lineNumber;
                    break;
                }
            }
            ConsoleMessage.MessageLevel messageLevel;
            switch (level) {
                case "error":
                    messageLevel = ConsoleMessage.MessageLevel.ERROR;
                    break;
                case "warn":
                    messageLevel = ConsoleMessage.MessageLevel.WARNING;
                    break;
                case "debug":
                    messageLevel = ConsoleMessage.MessageLevel.DEBUG;
                    break;
                default:
                    messageLevel = ConsoleMessage.MessageLevel.LOG;
            }
            engine.console(message, source, line, messageLevel);
        }

        @JavascriptInterface
        public int timer(Function function, double millis, boolean repeat) {
            return engine.timer(generation, function, (long) Math.max(0, millis), repeat);
        }

        @JavascriptInterface
        public void clearTimer(int id) {
            engine.clearTimer(id);
        }

        @JavascriptInterface
        public void navigate(String url) {
            String target = engine.resolve(engine.url, url);
            engine.main.post(() -> view.loadUrl(target));
        }

        @JavascriptInterface
        public void go(int steps) {
            engine.main.post(() -> {
                for (int i = steps; i < 0; i++) {
                    view.goBack();
                }
                for (int i = steps; i > 0; i--) {
                    view.goForward();
                }
            });
        }
    }

    /** One page at a time, all of its script on one thread. */
    final class Engine {
        final Handler main = new Handler(Looper.getMainLooper());
        final AtomicInteger busy = new AtomicInteger();
        private final ScheduledThreadPoolExecutor thread;
        // engine thread only
        private final Map<String, Object> interfaces = new LinkedHashMap<>();
        private final Map<Integer, Future<?>> timers = new HashMap<>();
        private int timerIds = 0;
        private int generation = 0;
        private ScriptableObject scope;
        private Scriptable api;
        volatile String url = "about:blank";

        /**
         * All of a page's script runs on this one JavaBridge thread, not only its calls into bound
         * objects. In the WebView the page's script runs in the renderer, and only the calls into
         * bound Java objects arrive on JavaBridge.
         */
        Engine() {
            thread = new ScheduledThreadPoolExecutor(1, runnable -> {
                Thread t = new Thread(() -> {
                    BridgeFactory.INSTANCE.enterContext();
                    try {
                        runnable.run();
                    } finally {
                        Context.exit();
                    }
                }, "JavaBridge");
                t.setDaemon(true);
                return t;
            });
            thread.setRemoveOnCancelPolicy(true);
            ENGINES.add(this);
        }

        void shutdown() {
            ENGINES.remove(this);
            thread.shutdownNow();
            busy.set(0);
        }

        private Runnable task(Runnable runnable) {
            return () -> {
                try {
                    runnable.run();
                    Context.getCurrentContext().processMicrotasks();
                } catch (RhinoException e) {
                    report(e);
                } catch (Throwable t) {
                    Log.e(TAG, "script engine task failed", t);
                } finally {
                    busy.decrementAndGet();
                }
            };
        }

        void post(Runnable runnable) {
            busy.incrementAndGet();
            try {
                thread.execute(task(runnable));
            } catch (RejectedExecutionException e) {
                busy.decrementAndGet();
            }
        }

        void bind(String name, Object object) {
            post(() -> {
                if (object == null) {
                    interfaces.remove(name);
                    if (scope != null) {
                        scope.delete(name);
                    }
                } else {
                    interfaces.put(name, object);
                    if (scope != null) {
                        ScriptableObject.putProperty(scope, name, Context.javaToJS(object, scope));
                    }
                }
            });
        }

        void evaluate(String script, ValueCallback<String> callback) {
            post(() -> {
                Context cx = Context.getCurrentContext();
                page();
                Object result = null;
                try {
                    result = cx.evaluateString(scope, script, url, 1, null);
                } catch (RhinoException e) {
                    report(e);
                }
                String json = json(cx, result);
                if (callback != null) {
                    main.post(() -> callback.onReceiveValue(json));
                }
            });
        }

        void message(String data) {
            post(() -> {
                page();
                Scriptable init = Context.getCurrentContext().newObject(scope);
                init.put("data", init, data);
                init.put("origin", init, "");
                init.put("ports", init, Context.getCurrentContext().newArray(scope, 0));
                fire("window", "message", init);
            });
        }

        void load(String pageUrl) {
            post(() -> {
                generation++;
                for (Future<?> timer : timers.values()) {
                    timer.cancel(false);
                }
                timers.clear();
                url = pageUrl;
                WebViewClient client = getWebViewClient();
                if (client != null) {
                    main.post(() -> client.onPageStarted(view, pageUrl, null));
                }
                String html = "";
                try {
                    html = fetch(pageUrl);
                } catch (IOException e) {
                    if (client != null) {
                        main.post(() -> client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), pageUrl));
                    }
                }
                Page page = new Page(html);
                newScope(page);
                Context cx = Context.getCurrentContext();
                for (String[] script : page.scripts) {
                    String code = script[1];
                    String source = pageUrl;
                    int line = Integer.parseInt(script[2]);
                    if (script[0] != null) {
                        source = resolve(pageUrl, script[0]);
                        line = 1;
                        try {
                            code = fetch(source);
                        } catch (IOException e) {
                            continue;
                        }
                    }
                    try {
                        cx.evaluateString(scope, code, source, line, null);
                        cx.processMicrotasks();
                    } catch (RhinoException e) {
                        report(e);
                    }
                }
                call(api, "state", "interactive");
                fire("document", "DOMContentLoaded", null);
                call(api, "state", "complete");
                fire("window", "load", null);
                // The body's onload attribute runs as a separate step after every window 'load'
                // listener, window.onload included, so a page that also sets window.onload gets
                // both. In the WebView the attribute is window.onload itself: the later of the two
                // replaces the other, and it runs in its place among the listeners.
                if (page.onload != null) {
                    try {
                        cx.evaluateString(scope, page.onload, pageUrl, page.onloadLine, null);
                    } catch (RhinoException e) {
                        report(e);
                    }
                }
                if (client != null) {
                    main.post(() -> client.onPageFinished(view, pageUrl));
                }
            });
        }

        /** Makes the blank page's scope when script runs before any page has loaded. */
        private void page() {
            if (scope == null) {
                newScope(new Page(""));
            }
        }

        private void newScope(Page page) {
            Context cx = Context.getCurrentContext();
            scope = cx.initSafeStandardObjects();
            for (Map.Entry<String, Object> entry : interfaces.entrySet()) {
                ScriptableObject.putProperty(scope, entry.getKey(), Context.javaToJS(entry.getValue(), scope));
            }
            Object[] elements = new Object[page.elements.size()];
            for (int i = 0; i < elements.length; i++) {
                elements[i] = cx.newArray(scope, page.elements.get(i));
            }
            Scriptable location = cx.newObject(scope);
            try {
                URL parsed = new URL(url);
                int port = parsed.getPort();
                String host = parsed.getHost() + (port >= 0 ? ":" + port : "");
                location.put("href", location, url);
                location.put("protocol", location, parsed.getProtocol() + ":");
                location.put("host", location, host);
                location.put("hostname", location, parsed.getHost());
                location.put("port", location, port >= 0 ? String.valueOf(port) : "");
                location.put("pathname", location, parsed.getPath());
                location.put("search", location, parsed.getQuery() == null ? "" : "?" + parsed.getQuery());
                location.put("hash", location, parsed.getRef() == null ? "" : "#" + parsed.getRef());
                location.put("origin", location, parsed.getProtocol() + "://" + host);
            } catch (IOException e) {
                location.put("href", location, url);
            }
            Function prelude = cx.compileFunction(scope, PRELUDE, PRELUDE_NAME, 1, null);
            api = (Scriptable) prelude.call(cx, scope, scope, new Object[] {
                    Context.javaToJS(new Host(generation), scope),
                    cx.newArray(scope, elements), location, page.title});
        }

        private Object call(Scriptable object, String name, Object... args) {
            Context cx = Context.getCurrentContext();
            return ((Function) ScriptableObject.getProperty(object, name)).call(cx, scope, object, args);
        }

        /** Hands an event to each listener of the target, one at a time, as the page would. */
        private void fire(String target, String type, Scriptable init) {
            Context cx = Context.getCurrentContext();
            Scriptable event = (Scriptable) call(api, "event", type, init == null ? Undefined.instance : init);
            Scriptable handlers = (Scriptable) call(api, "handlers", target, type);
            long length = ((Number) ScriptableObject.getProperty(handlers, "length")).longValue();
            for (int i = 0; i < length; i++) {
                try {
                    ((Function) handlers.get(i, handlers)).call(cx, scope, scope, new Object[] {event});
                    cx.processMicrotasks();
                } catch (RhinoException e) {
                    report(e);
                }
            }
        }

        int timer(int pageGeneration, Function function, long millis, boolean repeat) {
            int id = ++timerIds;
            Runnable run = () -> {
                busy.incrementAndGet();
                task(() -> {
                    if (pageGeneration != generation) {
                        return;
                    }
                    if (!repeat) {
                        timers.remove(id);
                    }
                    function.call(Context.getCurrentContext(), scope, scope, new Object[0]);
                }).run();
            };
            timers.put(id, repeat
                    ? thread.scheduleWithFixedDelay(run, millis, Math.max(1, millis), TimeUnit.MILLISECONDS)
                    : thread.schedule(run, millis, TimeUnit.MILLISECONDS));
            return id;
        }

        void clearTimer(int id) {
            Future<?> timer = timers.remove(id);
            if (timer != null) {
                timer.cancel(false);
            }
        }

        /** An uncaught error, reported the way the WebView words it. */
        private void report(RhinoException e) {
            String message;
            if (e instanceof WrappedException) {
                Log.e(TAG, "exception in a Java method called from script", ((WrappedException) e).getWrappedException());
                message = "Uncaught Error: Java exception was raised during method invocation";
            } else if (e instanceof EcmaError) {
                message = "Uncaught " + ((EcmaError) e).getName() + ": " + ((EcmaError) e).getErrorMessage();
            } else if (e instanceof JavaScriptException) {
                Object value = ((JavaScriptException) e).getValue();
                if (value instanceof Scriptable && ScriptableObject.getProperty((Scriptable) value, "name") instanceof String) {
                    Scriptable error = (Scriptable) value;
                    message = "Uncaught " + ScriptableObject.getProperty(error, "name") + ": "
                            + Context.toString(ScriptableObject.getProperty(error, "message"));
                } else {
                    message = "Uncaught " + Context.toString(value);
                }
            } else if (e instanceof EvaluatorException) {
                message = "Uncaught SyntaxError: " + e.details();
            } else {
                message = "Uncaught " + e.details();
            }
            console(message, e.sourceName() == null ? url : e.sourceName(), Math.max(0, e.lineNumber()),
                    ConsoleMessage.MessageLevel.ERROR);
        }

        void console(String message, String source, int line, ConsoleMessage.MessageLevel level) {
            WebChromeClient client = getWebChromeClient();
            if (client != null) {
                ConsoleMessage consoleMessage = new ConsoleMessage(message, source, line, level);
                main.post(() -> client.onConsoleMessage(consoleMessage));
            }
        }

        private String json(Context cx, Object value) {
            if (value == null || value instanceof Undefined) {
                return "null";
            }
            try {
                Object json = NativeJSON.stringify(cx, scope, value, null, null);
                return json instanceof String ? (String) json : "null";
            } catch (RuntimeException e) {
                return "{}";
            }
        }

        String resolve(String base, String relative) {
            try {
                return new URL(new URL(base), relative).toString();
            } catch (IOException e) {
                return relative;
            }
        }

        /** Fetches a page or script; a status of 400 or more is logged as the WebView logs it. */
        private String fetch(String address) throws IOException {
            if (address.startsWith("about:")) {
                return "";
            }
            // A plain URLConnection sends no cookies, with no WebView cache or settings, unlike
            // the WebView, which sends CookieManager's cookies with each request. The page's
            // document.cookie is also always empty.
            URLConnection connection = new URL(address).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            InputStream in;
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int status = http.getResponseCode();
                // For a status of 400 or more the WebView still shows the body, runs its scripts
                // and reports the status to onReceivedHttpError. Here the body is discarded
                // instead: a failing page loads as an empty one and the client hears
                // onReceivedError with ERROR_CONNECT, and a failing src script is skipped.
                if (status >= 400) {
                    console("Failed to load resource: the server responded with a status of " + status
                            + " (" + http.getResponseMessage() + ")", address, 0, ConsoleMessage.MessageLevel.ERROR);
                    in = http.getErrorStream();
                    if (in != null) {
                        in.close();
                    }
                    throw new IOException("status " + status + " for " + address);
                }
            }
            in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        }
    }

    /** What the engine takes from a page's HTML: title, scripts, elements with an id, body onload. */
    static final class Page {
        private static final Pattern COMMENT = Pattern.compile("<!--[\\s\\S]*?-->");
        private static final Pattern SCRIPT = Pattern.compile("<script\\b([^>]*)>([\\s\\S]*?)</script\\s*>", Pattern.CASE_INSENSITIVE);
        private static final Pattern TITLE = Pattern.compile("<title[^>]*>([\\s\\S]*?)</title", Pattern.CASE_INSENSITIVE);
        /**
         * Only elements that carry an id in the markup become elements. Each gets its tag, its id
         * and the text up to the first closing tag of the same name, so a nested element with that
         * tag cuts it short. They all hang under document.body with no children, no markup
         * attributes or class, and no layout, and body.children stays empty, unlike a real DOM.
         */
        private static final Pattern ELEMENT = Pattern.compile("<([a-zA-Z][a-zA-Z0-9-]*)\\b[^>]*?\\sid\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>");
        private static final Pattern ONLOAD = Pattern.compile("<body\\b[^>]*?\\sonload\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE);

        final List<String[]> scripts = new ArrayList<>();
        final List<Object[]> elements = new ArrayList<>();
        String title = "";
        String onload;
        int onloadLine;

        Page(String html) {
            // comments are blanked but keep their line breaks, so script lines stay right
            Matcher m = COMMENT.matcher(html);
            StringBuffer text = new StringBuffer();
            while (m.find()) {
                m.appendReplacement(text, m.group().replaceAll("[^\\n]", ""));
            }
            m.appendTail(text);
            html = text.toString();

            m = SCRIPT.matcher(html);
            StringBuffer markup = new StringBuffer();
            while (m.find()) {
                String attributes = m.group(1);
                String type = attribute(attributes, "type");
                type = type == null ? null : type.toLowerCase();
                // Each script that is kept runs in document order once the whole page has been
                // fetched, and its type, async and defer are not told apart. A module is run as a
                // plain script, whereas a browser defers module scripts and runs async ones as
                // they arrive.
                if (type == null || type.isEmpty() || type.contains("javascript") || type.contains("ecmascript")
                        || type.equals("module")) {
                    String line = String.valueOf(lineOf(html, m.start(2)));
                    scripts.add(new String[] {attribute(attributes, "src"), m.group(2), line});
                }
                m.appendReplacement(markup, "");
            }
            m.appendTail(markup);
            String rest = markup.toString();

            m = TITLE.matcher(rest);
            if (m.find()) {
                title = decode(m.group(1).trim());
            }
            m = ELEMENT.matcher(rest);
            while (m.find()) {
                int close = rest.toLowerCase().indexOf("</" + m.group(1).toLowerCase(), m.end());
                String inner = close < 0 ? "" : rest.substring(m.end(), close);
                elements.add(new Object[] {m.group(1), m.group(2), inner});
            }
            m = ONLOAD.matcher(html);
            if (m.find()) {
                onload = decode(m.group(1) != null ? m.group(1) : m.group(2));
                onloadLine = lineOf(html, m.start());
            }
        }

        private static int lineOf(String text, int index) {
            int line = 1;
            for (int i = 0; i < index; i++) {
                if (text.charAt(i) == '\n') {
                    line++;
                }
            }
            return line;
        }

        private static String attribute(String attributes, String name) {
            Matcher m = Pattern.compile("(?:^|\\s)" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
                    Pattern.CASE_INSENSITIVE).matcher(attributes);
            if (!m.find()) {
                return null;
            }
            String value = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
            return decode(value).trim();
        }

        private static String decode(String text) {
            return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                    .replace("&#39;", "'").replace("&amp;", "&");
        }
    }

    /** The page's window, document, console, location, history, timers and events. */
    private static final String PRELUDE = String.join("\n",
            "function prelude(host, elements, location, title) {",
            "  var window = this;",
            "  window.window = window; window.self = window; window.top = window; window.parent = window;",
            "  if (typeof globalThis === 'undefined') window.globalThis = window;",
            "",
            "  function Event(type, init) {",
            "    this.type = type; this.defaultPrevented = false; this.target = null; this.currentTarget = null;",
            "    if (init) for (var k in init) this[k] = init[k];",
            "  }",
            "  Event.prototype.preventDefault = function () { this.defaultPrevented = true; };",
            "  Event.prototype.stopPropagation = function () {};",
            "  Event.prototype.stopImmediatePropagation = function () {};",
            "  window.Event = Event;",
            "",
            "  function handlers(target, map, type) {",
            "    var list = (map[type] || []).slice(), on = target['on' + type];",
            "    if (typeof on === 'function') list.push(on);",
            "    return list.map(function (fn) {",
            "      return function (event) {",
            "        if (!event.target) event.target = target;",
            "        event.currentTarget = target;",
            "        return typeof fn === 'function' ? fn.call(target, event) : fn.handleEvent(event);",
            "      };",
            "    });",
            "  }",
            "  function eventTarget(target) {",
            "    var map = {};",
            "    target.addEventListener = function (type, fn) {",
            "      if (!fn) return;",
            "      var list = map[type] || (map[type] = []);",
            "      if (list.indexOf(fn) < 0) list.push(fn);",
            "    };",
            "    target.removeEventListener = function (type, fn) {",
            "      var list = map[type] || [], i = list.indexOf(fn);",
            "      if (i >= 0) list.splice(i, 1);",
            "    };",
            "    target.dispatchEvent = function (event) {",
            "      handlers(target, map, event.type).forEach(function (fn) { fn(event); });",
            "      return !event.defaultPrevented;",
            "    };",
            "    return map;",
            "  }",
            "",
            "  function format(args) {",
            "    return Array.prototype.map.call(args, function (a) {",
            "      if (typeof a === 'string') return a;",
            "      if (a !== null && typeof a === 'object' && !(a instanceof Error)) {",
            "        try { var s = JSON.stringify(a); if (s !== undefined) return s; } catch (e) {}",
            "      }",
            "      return String(a);",
            "    }).join(' ');",
            "  }",
            "  window.console = {",
            "    log: function () { host.console('log', format(arguments)); },",
            "    info: function () { host.console('log', format(arguments)); },",
            "    warn: function () { host.console('warn', format(arguments)); },",
            "    error: function () { host.console('error', format(arguments)); },",
            "    debug: function () { host.console('debug', format(arguments)); }",
            "  };",
            "",
            "  function timer(fn, ms, args, repeat) {",
            "    var f = typeof fn === 'function' ? fn : new Function(String(fn));",
            "    args = Array.prototype.slice.call(args, 2);",
            "    return host.timer(function () { f.apply(window, args); }, Number(ms) || 0, repeat);",
            "  }",
            "  window.setTimeout = function (fn, ms) { return timer(fn, ms, arguments, false); };",
            "  window.setInterval = function (fn, ms) { return timer(fn, ms, arguments, true); };",
            "  window.clearTimeout = window.clearInterval = function (id) { if (id) host.clearTimer(id); };",
            "",
            "  var href = location.href;",
            "  Object.defineProperty(location, 'href', { enumerable: true,",
            "    get: function () { return href; }, set: function (url) { host.navigate(String(url)); } });",
            "  location.assign = location.replace = function (url) { host.navigate(String(url)); };",
            "  location.reload = function () { host.navigate(href); };",
            "  location.toString = function () { return href; };",
            "  window.location = location;",
            "  window.history = {",
            "    back: function () { host.go(-1); },",
            "    forward: function () { host.go(1); },",
            "    go: function (n) { host.go(n | 0); }",
            "  };",
            "",
            "  var byId = {};",
            "  function text(html) {",
            "    return html.replace(/<[^>]*>/g, '').replace(/&lt;/g, '<').replace(/&gt;/g, '>')",
            "        .replace(/&quot;/g, '\"').replace(/&#39;/g, \"'\").replace(/&amp;/g, '&');",
            "  }",
            "  function Element(tag, id, html) {",
            "    this.tagName = this.nodeName = String(tag).toUpperCase(); this.nodeType = 1;",
            "    this.id = id || ''; this.innerHTML = html || ''; this.textContent = this.innerText = text(this.innerHTML);",
            "    this.value = ''; this.className = ''; this.style = {}; this.dataset = {}; this.attributes = {};",
            "    this.children = this.childNodes = []; this.parentNode = null;",
            "    var self = this;",
            "    this.classList = {",
            "      contains: function (c) { return self.className.split(/\\s+/).indexOf(c) >= 0; },",
            "      add: function (c) { if (!this.contains(c)) self.className = (self.className + ' ' + c).trim(); },",
            "      remove: function (c) { self.className = self.className.split(/\\s+/).filter(function (x) { return x !== c; }).join(' '); },",
            "      toggle: function (c) { if (this.contains(c)) { this.remove(c); return false; } this.add(c); return true; }",
            "    };",
            "    eventTarget(this);",
            "  }",
            "  Element.prototype.setAttribute = function (k, v) {",
            "    this.attributes[k] = String(v);",
            "    if (k === 'id') this.id = String(v);",
            "    if (k === 'class') this.className = String(v);",
            "  };",
            "  Element.prototype.getAttribute = function (k) { return k in this.attributes ? this.attributes[k] : null; };",
            "  Element.prototype.hasAttribute = function (k) { return k in this.attributes; };",
            "  Element.prototype.removeAttribute = function (k) { delete this.attributes[k]; };",
            "  Element.prototype.appendChild = function (c) {",
            "    this.children.push(c); c.parentNode = this;",
            "    if (c.id) byId[c.id] = c;",
            "    return c;",
            "  };",
            "  Element.prototype.removeChild = function (c) {",
            "    var i = this.children.indexOf(c);",
            "    if (i >= 0) this.children.splice(i, 1);",
            "    if (c.id && byId[c.id] === c) delete byId[c.id];",
            "    c.parentNode = null;",
            "    return c;",
            "  };",
            "  Element.prototype.remove = function () { if (this.parentNode) this.parentNode.removeChild(this); };",
            "  Element.prototype.click = function () { this.dispatchEvent(new Event('click')); };",
            "  Element.prototype.focus = Element.prototype.blur = function () {};",
            "  Element.prototype.querySelector = function () { return null; };",
            "  Element.prototype.querySelectorAll = function () { return []; };",
            "",
            "  var document = { nodeType: 9, title: title, URL: href, readyState: 'loading', cookie: '' };",
            "  document.documentElement = new Element('html');",
            "  document.head = new Element('head');",
            "  document.body = new Element('body');",
            "  for (var i = 0; i < elements.length; i++) {",
            "    var e = new Element(elements[i][0], elements[i][1], elements[i][2]);",
            "    e.parentNode = document.body;",
            "    byId[e.id] = e;",
            "  }",
            "  document.getElementById = function (id) { return byId.hasOwnProperty(id) ? byId[id] : null; };",
            "  document.createElement = function (tag) { return new Element(tag); };",
            "  document.createTextNode = function (t) { return { nodeType: 3, textContent: String(t) }; };",
            "  document.querySelector = function (selector) {",
            "    selector = String(selector).trim();",
            "    if (selector.charAt(0) === '#') return document.getElementById(selector.substring(1));",
            "    if (selector === 'body' || selector === 'head' || selector === 'html')",
            "      return selector === 'html' ? document.documentElement : document[selector];",
            "    return null;",
            "  };",
            "  document.querySelectorAll = function (selector) {",
            "    var e = document.querySelector(selector);",
            "    return e ? [e] : [];",
            "  };",
            "  document.getElementsByTagName = function (tag) {",
            "    var e = document.querySelector(String(tag).toLowerCase());",
            "    return e && e.nodeType === 1 ? [e] : [];",
            "  };",
            "  window.document = document;",
            "",
            "  var windowListeners = eventTarget(window), documentListeners = eventTarget(document);",
            "  return {",
            "    event: function (type, init) { return new Event(type, init); },",
            "    handlers: function (target, type) {",
            "      return target === 'document' ? handlers(document, documentListeners, type)",
            "          : handlers(window, windowListeners, type);",
            "    },",
            "    state: function (state) { document.readyState = state; }",
            "  };",
            "}");
}

/*
 * Lets a JVM test talk to the native plugins as the web page would, without a real WebView. It
 * builds MainActivity, takes the object the bridge registered as the androidBridge JavaScript
 * interface, and posts call messages to it. It then parses the fromNative scripts the bridge
 * evaluates back into JSON. Answers are matched to calls by callback id, and every parsed message
 * is kept in received so tests can inspect events too.
 */
package com.fenrefen.uax;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web layer: starts MainActivity as Android does, posts calls to the bridge's
 * JavaScript interface as native-bridge.js does, and reads what the bridge sends back.
 */
class WebLayer {
    final MainActivity activity;
    final WebView webView;
    /** Every window.Capacitor.fromNative(...) message received so far, in order. */
    final List<JSONObject> received = new ArrayList<>();
    private final MessageHandler handler;
    private int nextId;
    /**
     * The last script already parsed, compared by reference to notice when no new one was
     * evaluated.
     */
    private String lastScript;

    WebLayer() throws Exception {
        // Each test gets new app folders, as a new install would; FileProvider keeps the roots it
        // read first in a static cache.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** Posts Capacitor.Plugins.plugin.method(options) and returns its callback id. */
    String post(String plugin, String method, JSONObject options) throws Exception {
        // Ids run cb1, cb2 and so on per WebLayer, so each call's answer can be told apart.
        String id = "cb" + (++nextId);
        handler.postMessage(new JSONObject()
            .put("callbackId", id)
            .put("pluginId", plugin)
            .put("methodName", method)
            .put("options", options)
            .toString());
        return id;
    }

    /** Posts the call and waits for its answer: {success, data} or {success:false, error}. */
    JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        return await(post(plugin, method, options));
    }

    JSONObject await(String callbackId) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Waits at most 20 seconds of wall time before giving up.
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            // One task at a time: the WebView shadow keeps only the last evaluated script.
            if (main.isIdle()) {
                // Idle means background threads haven't posted yet, so sleep briefly instead of
                // spinning.
                Thread.sleep(5);
                continue;
            }
            main.runOneTask();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // The same object means this task evaluated no new script.
            if (js == lastScript || !js.startsWith("window.Capacitor.fromNative(")) continue;
            lastScript = js;
            // Strips the 28-character window.Capacitor.fromNative( prefix and the closing
            // parenthesis, leaving the JSON message.
            JSONObject message = new JSONObject(js.substring(28, js.length() - 1));
            received.add(message);
            // Messages flagged save are recorded but don't end the wait, so only a final answer
            // for this id returns.
            if (callbackId.equals(message.getString("callbackId")) && !message.optBoolean("save")) {
                return message;
            }
        }
        throw new AssertionError("no answer for " + callbackId);
    }
}

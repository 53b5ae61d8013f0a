// Stand-in for Capacitor's Bridge (com.capacitorjs:core): owns the WebView, the registered plugins
// and the background thread that plugin calls run on, and dispatches each call from the page to
// the @PluginMethod of the plugin registered under that name.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import androidx.activity.result.ActivityResult;

public class Bridge {
    private final BridgeActivity activity;
    private final WebView webView;
    private final MessageHandler msgHandler;
    private final HandlerThread taskThread = new HandlerThread("CapacitorPlugins");
    private final Handler taskHandler;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, Consumer<ActivityResult>> pendingResults = new HashMap<>();
    private int nextRequestCode = 1;

    Bridge(BridgeActivity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        taskThread.start();
        taskHandler = new Handler(taskThread.getLooper());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        msgHandler = new MessageHandler(this, webView);
        webView.setWebViewClient(new BridgeWebViewClient(this));
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                // A plugin whose annotation gives an empty name is stored under that empty name
                // here; Capacitor's Bridge falls back to the plugin class's simple name.
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Plugin " + pluginClass.getName() + " could not be created", error);
            }
        }
        webView.loadUrl(getLocalUrl() + "/");
    }

    public WebView getWebView() {
        return webView;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * The scheme and host are fixed here; Capacitor's Bridge reads both from the app's
     * configuration.
     */
    public String getScheme() {
        return "https";
    }

    public String getHost() {
        return "localhost";
    }

    public String getLocalUrl() {
        return getScheme() + "://" + getHost();
    }

    public void setWebViewClient(BridgeWebViewClient client) {
        webView.setWebViewClient(client);
    }

    public void execute(Runnable runnable) {
        taskHandler.post(runnable);
    }

    void eval(String js) {
        new Handler(Looper.getMainLooper()).post(() -> webView.evaluateJavascript(js, null));
    }

    void callPluginMethod(String callbackId, String pluginId, String methodName, JSObject options) {
        PluginCall call = new PluginCall(msgHandler, pluginId, callbackId, methodName, options);
        Plugin plugin = plugins.get(pluginId);
        if (plugin == null) {
            call.reject("\"" + pluginId + "\" plugin is not implemented on android", "UNIMPLEMENTED");
            return;
        }
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                execute(() -> {
                    try {
                        method.invoke(plugin, call);
                    } catch (InvocationTargetException error) {
                        call.reject(String.valueOf(error.getCause().getMessage()), error);
                    } catch (IllegalAccessException error) {
                        call.reject(error.getMessage(), error);
                    }
                });
                return;
            }
        }
        call.reject("Method " + methodName + " not implemented for plugin " + pluginId, "UNIMPLEMENTED");
    }

    /** Keeps the callback for an activity or permission result and returns its request code. */
    synchronized int awaitResult(Consumer<ActivityResult> callback) {
        pendingResults.put(nextRequestCode, callback);
        return nextRequestCode++;
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        complete(requestCode, new ActivityResult(resultCode, data));
    }

    void onRequestPermissionsResult(int requestCode) {
        complete(requestCode, null);
    }

    private void complete(int requestCode, ActivityResult result) {
        Consumer<ActivityResult> callback;
        synchronized (this) {
            callback = pendingResults.remove(requestCode);
        }
        if (callback != null) callback.accept(result);
    }

    void onNewIntent(Intent intent) {
        for (Plugin plugin : plugins.values()) plugin.handleOnNewIntent(intent);
    }

    void onResume() {
        for (Plugin plugin : plugins.values()) plugin.handleOnResume();
    }

    void onPause() {
        for (Plugin plugin : plugins.values()) plugin.handleOnPause();
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        taskThread.quitSafely();
    }
}

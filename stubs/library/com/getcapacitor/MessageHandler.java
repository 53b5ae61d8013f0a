// Stand-in for Capacitor's MessageHandler (com.capacitorjs:core): the page's JavaScript posts one
// JSON message {callbackId, pluginId, methodName, options} to androidBridge.postMessage, and every
// reply or event goes back to the page as window.Capacitor.fromNative({...}).
package com.getcapacitor;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

public class MessageHandler {
    private final Bridge bridge;

    MessageHandler(Bridge bridge, WebView webView) {
        this.bridge = bridge;
        webView.addJavascriptInterface(this, "androidBridge");
    }

    @JavascriptInterface
    public void postMessage(String jsonStr) {
        try {
            // Every message goes to a plugin method here; Capacitor's handler also reads a type
            // field and routes Cordova plugin messages apart.
            JSObject message = new JSObject(jsonStr);
            JSONObject options = message.optJSONObject("options");
            bridge.callPluginMethod(
                message.optString("callbackId"),
                message.optString("pluginId"),
                message.optString("methodName"),
                options == null ? new JSObject() : new JSObject(options.toString())
            );
        } catch (Exception error) {
            Log.e("Capacitor", "Post message error:", error);
        }
    }

    void sendResponseMessage(PluginCall call, JSObject successResult, JSObject errorResult) {
        JSObject data = new JSObject();
        data.put("save", call.isKeptAlive());
        data.put("callbackId", call.getCallbackId());
        data.put("pluginId", call.getPluginId());
        data.put("methodName", call.getMethodName());
        if (errorResult != null) {
            data.put("success", false);
            data.put("error", errorResult);
        } else {
            data.put("success", true);
            if (successResult != null) data.put("data", successResult);
        }
        bridge.eval("window.Capacitor.fromNative(" + data + ")");
    }
}

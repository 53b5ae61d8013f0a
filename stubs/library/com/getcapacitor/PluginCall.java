// Stand-in for Capacitor's PluginCall (com.capacitorjs:core): one call from the page, with its
// options, answered once by resolve or reject (or many times while it is kept alive).
package com.getcapacitor;

import android.util.Log;

import org.json.JSONObject;

public class PluginCall {
    private final MessageHandler msgHandler;
    private final String pluginId;
    private final String callbackId;
    private final String methodName;
    private final JSObject data;
    private boolean keepAlive;

    PluginCall(MessageHandler msgHandler, String pluginId, String callbackId, String methodName, JSObject data) {
        this.msgHandler = msgHandler;
        this.pluginId = pluginId;
        this.callbackId = callbackId;
        this.methodName = methodName;
        this.data = data;
    }

    /**
     * These id and name getters, like isKeptAlive and setKeepAlive below, are package-private
     * here, whereas Capacitor's PluginCall makes them public, so plugin code in other packages
     * cannot reach them through this stub.
     */
    String getPluginId() {
        return pluginId;
    }

    String getCallbackId() {
        return callbackId;
    }

    String getMethodName() {
        return methodName;
    }

    boolean isKeptAlive() {
        return keepAlive;
    }

    void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInt(String name) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : null;
    }

    public JSObject getObject(String name) {
        Object value = data.opt(name);
        try {
            return value instanceof JSONObject ? new JSObject(value.toString()) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    public void resolve() {
        msgHandler.sendResponseMessage(this, null, null);
    }

    public void resolve(JSObject result) {
        msgHandler.sendResponseMessage(this, result, null);
    }

    public void reject(String message) {
        reject(message, null, null);
    }

    public void reject(String message, Exception exception) {
        reject(message, null, exception);
    }

    public void reject(String message, String code) {
        reject(message, code, null);
    }

    public void reject(String message, String code, Exception exception) {
        Log.e("Capacitor/Plugin", message, exception);
        JSObject error = new JSObject();
        error.put("message", message);
        if (code != null) error.put("code", code);
        msgHandler.sendResponseMessage(this, null, error);
    }
}

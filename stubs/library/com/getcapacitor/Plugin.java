// Stand-in for Capacitor's Plugin base class (com.capacitorjs:core): the plugin's context and
// bridge, lifecycle hooks, events with listeners from the page (retained until one listens),
// permission requests answered through @PermissionCallback and activities started for a result
// answered through @ActivityCallback.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    protected Bridge bridge;
    private final Map<String, List<PluginCall>> eventListeners = new HashMap<>();
    private final Map<String, List<JSObject>> retainedEvents = new HashMap<>();

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public void load() {}

    protected void handleOnNewIntent(Intent intent) {}

    protected void handleOnResume() {}

    protected void handleOnPause() {}

    protected void handleOnDestroy() {}

    @PluginMethod
    public synchronized void addListener(PluginCall call) {
        String eventName = call.getString("eventName", "");
        call.setKeepAlive(true);
        eventListeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(call);
        List<JSObject> retained = retainedEvents.remove(eventName);
        if (retained != null) {
            for (JSObject data : retained) call.resolve(data);
        }
    }

    protected synchronized void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<PluginCall> listeners = eventListeners.get(eventName);
        if (listeners == null || listeners.isEmpty()) {
            if (retainUntilConsumed) retainedEvents.computeIfAbsent(eventName, name -> new ArrayList<>()).add(data);
            return;
        }
        for (PluginCall listener : listeners) listener.resolve(data);
    }

    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionStrings(alias)) {
            // Any permission not granted gives PROMPT in this stub; Capacitor can also report
            // DENIED or PROMPT_WITH_RATIONALE.
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        int requestCode = bridge.awaitResult(result -> invokeCallback(PermissionCallback.class, callbackName, call));
        getActivity().runOnUiThread(() -> getActivity().requestPermissions(permissionStrings(alias), requestCode));
    }

    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        int requestCode = bridge.awaitResult(result -> invokeCallback(ActivityCallback.class, callbackName, call, result));
        getActivity().runOnUiThread(() -> getActivity().startActivityForResult(intent, requestCode));
    }

    private String[] permissionStrings(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        return new String[0];
    }

    private void invokeCallback(Class<? extends Annotation> marker, String name, PluginCall call, ActivityResult... result) {
        for (Method method : getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(marker)) {
                Object[] arguments = result.length == 0 ? new Object[] { call } : new Object[] { call, result[0] };
                try {
                    method.setAccessible(true);
                    method.invoke(this, arguments);
                } catch (ReflectiveOperationException error) {
                    call.reject("Callback " + name + " failed", error);
                }
                return;
            }
        }
        call.reject("No callback " + name + " on " + getClass().getSimpleName());
    }
}

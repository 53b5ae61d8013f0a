/*
 * Keeps string values for the web layer in one private SharedPreferences file and offers get, set,
 * remove and clear. Keys that are null, empty or whitespace-only are rejected. Every write uses
 * commit, which writes synchronously and returns whether it succeeded, so a failed write rejects
 * the call instead of resolving it.
 */
package de.brivavio.bogentraining;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * Speichert Schluessel-Wert-Paare der WebView in privaten SharedPreferences.
 */
@CapacitorPlugin(name = "Preferences")
public class PreferencesPlugin extends Plugin {
    /**
     * Renaming this file would leave any existing stored values unreachable.
     */
    private static final String PREFS_NAME = "BM_CapacitorStorage_v1";

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void get(PluginCall call) {
        String key = call.getString("key");
        if (key == null || key.trim().isEmpty()) {
            call.reject("Preference key is missing.");
            return;
        }
        Object value = prefs().getString(key, null);
        JSObject result = new JSObject();
        // A missing key is returned to the web layer as a JSON null value.
        result.put("value", value == null ? JSONObject.NULL : value);
        call.resolve(result);
    }

    @PluginMethod
    public void set(PluginCall call) {
        String key = call.getString("key");
        String value = call.getString("value");
        if (key == null || key.trim().isEmpty()) {
            call.reject("Preference key is missing.");
            return;
        }
        // A null value is stored as an empty string, so a later get returns "" rather than null.
        if (!prefs().edit().putString(key, value == null ? "" : value).commit()) {
            call.reject("Preference could not be stored.");
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String key = call.getString("key");
        if (key == null || key.trim().isEmpty()) {
            call.reject("Preference key is missing.");
            return;
        }
        if (!prefs().edit().remove(key).commit()) {
            call.reject("Preference could not be removed.");
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void clear(PluginCall call) {
        // Clearing removes every key in this file, but only this file.
        if (!prefs().edit().clear().commit()) {
            call.reject("Preferences could not be cleared.");
            return;
        }
        call.resolve();
    }
}

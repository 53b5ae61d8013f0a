/*
 * Keeps two dashboard slot strings and a stored flag in one private SharedPreferences file. The
 * plugin methods let the web layer read and save them. The static helpers export, restore and
 * clear the same file as JSON for callers that hold a Context. Reads default to false and empty
 * strings, so a store that was never saved reports stored false and two empty slots. Every write
 * uses commit, so a failed write surfaces as a rejection or an exception.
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

@CapacitorPlugin(name = "DashboardSlotStore")
public class DashboardSlotStorePlugin extends Plugin {
    static final String PREFS_NAME =
        "bogensport_training_bm_dashboard_slots_v2";
    static final String KEY_SLOT_03 = "slot_03";
    static final String KEY_SLOT_04 = "slot_04";
    static final String KEY_STORED = "stored";

    private SharedPreferences getSlotPreferences() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Uses the same slot03, slot04 and stored keys that getSlots returns, and restorePortableState
     * reads them back.
     */
    static JSONObject portableState(Context context) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        );
        JSONObject state = new JSONObject();
        state.put(
            "stored",
            preferences.getBoolean(KEY_STORED, false)
        );
        state.put("slot03", preferences.getString(KEY_SLOT_03, ""));
        state.put("slot04", preferences.getString(KEY_SLOT_04, ""));
        return state;
    }

    static void restorePortableState(
        Context context,
        JSONObject state
    ) throws Exception {
        if (state == null) {
            throw new IllegalArgumentException(
                "Dashboardzustand fehlt."
            );
        }
        String slot03 = state.optString("slot03", "");
        String slot04 = state.optString("slot04", "");
        // Each slot may hold at most 128 characters; a 129-character slot throws before anything
        // is written. Missing keys restore as empty strings with stored false.
        if (slot03.length() > 128 || slot04.length() > 128) {
            throw new IllegalArgumentException(
                "Dashboardbelegung ist ungueltig."
            );
        }
        SharedPreferences preferences = context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        );
        // All three keys go in one synchronous commit, so they change together, and a false result
        // means nothing was saved.
        boolean committed = preferences.edit()
            .putBoolean(
                KEY_STORED,
                state.optBoolean(KEY_STORED, false)
            )
            .putString(KEY_SLOT_03, slot03)
            .putString(KEY_SLOT_04, slot04)
            .commit();
        if (!committed) {
            throw new IllegalStateException(
                "Dashboardzustand konnte nicht wiederhergestellt werden."
            );
        }
    }

    /**
     * Removes every key in the file and returns the commit result; afterwards getSlots reports the
     * defaults.
     */
    static boolean clearPortableState(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .commit();
    }

    @PluginMethod
    public void getSlots(PluginCall call) {
        SharedPreferences preferences = getSlotPreferences();
        JSObject result = new JSObject();
        result.put(
            "stored",
            preferences.getBoolean(KEY_STORED, false)
        );
        result.put("slot03", preferences.getString(KEY_SLOT_03, ""));
        result.put("slot04", preferences.getString(KEY_SLOT_04, ""));
        call.resolve(result);
    }

    @PluginMethod
    public void setSlots(PluginCall call) {
        // Missing keys become empty strings, and the null checks below also cover an explicit null
        // value.
        String slot03 = call.getString("slot03", "");
        String slot04 = call.getString("slot04", "");
        // stored becomes true on any successful save, even with both slots empty, which marks a
        // saved empty layout apart from one never saved.
        boolean committed = getSlotPreferences()
            .edit()
            .putBoolean(KEY_STORED, true)
            .putString(
                KEY_SLOT_03,
                slot03 == null ? "" : slot03
            )
            .putString(
                KEY_SLOT_04,
                slot04 == null ? "" : slot04
            )
            .commit();
        if (!committed) {
            call.reject(
                "Dashboard-Plätze konnten nicht gespeichert werden."
            );
            return;
        }
        call.resolve();
    }
}

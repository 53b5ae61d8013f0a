package de.brivavio.bogentraining;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(
    name = "ClubMessages",
    permissions = {
        @Permission(
            alias = "notifications",
            strings = { Manifest.permission.POST_NOTIFICATIONS }
        ),
    }
)
public class ClubMessagePlugin extends Plugin {
    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject status = new JSObject();
        boolean enabled = NotificationManagerCompat
            .getEnabledListenerPackages(getContext())
            .contains(getContext().getPackageName());
        boolean notificationPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || getPermissionState("notifications") == PermissionState.GRANTED;
        status.put("enabled", enabled);
        status.put("sender", ClubMessageStore.prefs(getContext()).getString(ClubMessageStore.KEY_SENDER, ""));
        status.put("notificationPermission", notificationPermission);
        status.put("notificationsEnabled", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        status.put("pluginReady", true);
        call.resolve(status);
    }

    @PluginMethod
    public void openNotificationAccess(PluginCall call) {
        try {
            ComponentName component = new ComponentName(getContext(), ClubMessageNotificationListener.class);
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS);
                intent.putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME, component.flattenToString());
                if (intent.resolveActivity(getContext().getPackageManager()) == null) {
                    intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                }
            } else {
                intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            JSObject result = new JSObject();
            result.put("opened", true);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Android-Einstellung konnte nicht geöffnet werden.", error);
        }
    }

    @PluginMethod
    public void requestNotificationPermission(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || getPermissionState("notifications") == PermissionState.GRANTED) {
            JSObject result = new JSObject();
            result.put("granted", true);
            call.resolve(result);
            return;
        }
        requestPermissionForAlias("notifications", call, "notificationPermissionCallback");
    }

    @PermissionCallback
    private void notificationPermissionCallback(PluginCall call) {
        JSObject result = new JSObject();
        result.put("granted", getPermissionState("notifications") == PermissionState.GRANTED);
        call.resolve(result);
    }

    @PluginMethod
    public void setMonitoredSender(PluginCall call) {
        String sender = call.getString("sender", "");
        if (sender != null) sender = sender.trim();
        else sender = "";
        if (sender.length() > 1024 || sender.indexOf('\u0000') >= 0) {
            call.reject("Absenderfilter ist zu lang oder ungültig.");
            return;
        }
        SharedPreferences preferences = ClubMessageStore.prefs(getContext());
        if (!preferences.edit().putString(ClubMessageStore.KEY_SENDER, sender).commit()) {
            call.reject("Absenderfilter konnte nicht gespeichert werden.");
            return;
        }
        JSObject result = new JSObject();
        result.put("sender", sender);
        call.resolve(result);
    }

    @PluginMethod
    public void getMessages(PluginCall call) {
        call.resolve(messagesResult(ClubMessageStore.readMessages(getContext())));
    }

    @PluginMethod
    public void acknowledge(PluginCall call) {
        String id = call.getString("id", "");
        call.resolve(messagesResult(ClubMessageStore.acknowledge(getContext(), id)));
    }

    @PluginMethod
    public void deleteMessage(PluginCall call) {
        String id = call.getString("id", "");
        call.resolve(messagesResult(ClubMessageStore.deleteAcknowledgedMessage(getContext(), id)));
    }

    @PluginMethod
    public void deleteAcknowledged(PluginCall call) {
        call.resolve(messagesResult(ClubMessageStore.deleteAcknowledgedMessages(getContext())));
    }

    @PluginMethod
    public void acknowledgeOverflow(PluginCall call) {
        call.resolve(messagesResult(ClubMessageStore.acknowledgeDiscardedUnread(getContext())));
    }

    private JSObject messagesResult(JSONArray messages) {
        JSArray list = new JSArray();
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            if (message == null) continue;
            try {
                list.put(new JSObject(message.toString()));
            } catch (Exception ignored) {
                // Keep only well-formed objects while preserving the original storage unchanged.
            }
        }
        JSObject result = new JSObject();
        result.put("messages", list);
        result.put("unread", ClubMessageStore.unreadCount(messages));
        result.put("discardedUnread", ClubMessageStore.discardedUnread(getContext()));
        return result;
    }
}

package de.brivavio.bogentraining;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class ClubMessageStore {
    static final String PREFS = "bogensport_training_bm_club_messages";
    static final String KEY_SENDER = "monitored_sender";
    static final String KEY_MESSAGES = "messages";
    static final String KEY_DISCARDED_UNREAD = "discarded_unread";
    static final String CHANNEL_ID = "club_messages";
    static final int NOTIFICATION_ID = 7401;
    static final int MAX_MESSAGES = 100;
    static final int MAX_STORED_MESSAGES_BYTES = 1048576;
    static final int MAX_MESSAGE_BYTES = 163840;
    static final int MAX_SOURCE_VARIANTS = 4;
    static final int MAX_DISCARDED_UNREAD = 1000000;
    static final int MAX_PORTABLE_STATE_BYTES = 2097152;

    private ClubMessageStore() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static synchronized JSONArray readMessages(Context context) {
        String raw = prefs(context).getString(KEY_MESSAGES, "[]");
        try {
            return new JSONArray(raw == null ? "[]" : raw);
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    static synchronized void writeMessages(Context context, JSONArray messages) {
        prefs(context).edit().putString(KEY_MESSAGES, messages == null ? "[]" : messages.toString()).apply();
    }

    static synchronized JSONObject portableState(Context context) throws Exception {
        JSONObject state = new JSONObject();
        state.put("sender", prefs(context).getString(KEY_SENDER, ""));
        state.put("messages", readMessages(context));
        state.put("discardedUnread", discardedUnread(context));
        validatePortableState(state);
        return state;
    }

    static synchronized void validatePortableState(JSONObject state) throws Exception {
        if (state == null) throw new IllegalArgumentException("Vereinsmeldungszustand fehlt.");
        Object senderValue = state.opt("sender");
        if (senderValue != null && senderValue != JSONObject.NULL && !(senderValue instanceof String)) {
            throw new IllegalArgumentException("Absenderfilter ist ungueltig.");
        }
        String sender = state.optString("sender", "");
        if (sender.length() > 1024 || sender.indexOf('\u0000') >= 0) {
            throw new IllegalArgumentException("Absenderfilter ist ungueltig.");
        }
        JSONArray messages = state.optJSONArray("messages");
        if (messages == null || messages.length() > MAX_MESSAGES) {
            throw new IllegalArgumentException("Vereinsmeldungsliste ist ungueltig.");
        }
        Object discarded = state.opt("discardedUnread");
        if (discarded != null && discarded != JSONObject.NULL) {
            if (!(discarded instanceof Number)) {
                throw new IllegalArgumentException("Ueberlaufzaehler fuer Vereinsmeldungen ist ungueltig.");
            }
            double value = ((Number) discarded).doubleValue();
            if (!Double.isFinite(value) || value != Math.rint(value)) {
                throw new IllegalArgumentException("Ueberlaufzaehler fuer Vereinsmeldungen ist ungueltig.");
            }
        }
        int discardedUnread = state.optInt("discardedUnread", 0);
        if (discardedUnread < 0 || discardedUnread > MAX_DISCARDED_UNREAD) {
            throw new IllegalArgumentException("Ueberlaufzaehler fuer Vereinsmeldungen ist ungueltig.");
        }
        if (state.toString().getBytes(StandardCharsets.UTF_8).length > MAX_PORTABLE_STATE_BYTES) {
            throw new IllegalArgumentException("Vereinsmeldungszustand ist zu gross.");
        }
        HashSet<String> ids = new HashSet<>();
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            if (message == null) throw new IllegalArgumentException("Vereinsmeldung ist ungueltig.");
            validateMessage(message);
            if (!ids.add(message.getString("id").trim())) {
                throw new IllegalArgumentException("Vereinsmeldungs-ID fehlt oder ist doppelt.");
            }
        }
        if (messages.toString().getBytes(StandardCharsets.UTF_8).length > MAX_STORED_MESSAGES_BYTES) {
            throw new IllegalArgumentException("Vereinsmeldungsliste ist zu gross.");
        }
    }

    // Replaces the stored sender, messages and overflow count with a validated portable state.
    static synchronized boolean restorePortableState(Context context, JSONObject state) throws Exception {
        validatePortableState(state);
        String sender = state.optString("sender", "").trim();
        JSONArray messages = state.getJSONArray("messages");
        int discarded = state.optInt("discardedUnread", 0);
        if (!prefs(context).edit()
                .putString(KEY_SENDER, sender)
                .putString(KEY_MESSAGES, messages.toString())
                .putInt(KEY_DISCARDED_UNREAD, discarded)
                .commit()) {
            throw new IllegalStateException("Vereinsmeldungen konnten nicht wiederhergestellt werden.");
        }
        updateSummaryNotification(context, messages);
        return true;
    }

    static synchronized boolean clearPortableState(Context context) {
        boolean committed = prefs(context).edit().clear().commit();
        if (committed) updateSummaryNotification(context, new JSONArray());
        return committed;
    }

    static synchronized JSONArray addMessage(Context context, JSONObject message) throws Exception {
        validateMessage(message);
        JSONArray current = readMessages(context);
        for (int index = 0; index < current.length(); index++) {
            JSONObject existing = current.optJSONObject(index);
            if (existing != null && sameLogicalMessage(existing, message)) return current;
        }
        JSONArray next = new JSONArray();
        next.put(new JSONObject(message.toString()));
        String incomingSource = sourceIdentity(message);
        int discardedUnread = 0;
        for (int index = 0; index < current.length(); index++) {
            JSONObject existing = current.optJSONObject(index);
            if (existing == null) continue;
            // Drop stored objects that no longer pass validation; unread ones are counted as discarded.
            try {
                validateMessage(existing);
            } catch (Exception tooLargeOrInvalid) {
                if (!existing.optBoolean("acknowledged", false)) discardedUnread++;
                continue;
            }
            next.put(existing);
        }
        // Keep at most a small number of variants per source, removing the oldest first.
        while (!incomingSource.isEmpty() && sourceVariantCount(next, incomingSource) > MAX_SOURCE_VARIANTS) {
            int index = oldestAcknowledgedIndex(next, incomingSource);
            if (index < 0) index = oldestSourceIndex(next, incomingSource);
            JSONObject removed = next.optJSONObject(index);
            if (removed != null && !removed.optBoolean("acknowledged", false)) discardedUnread++;
            next.remove(index);
        }
        while (next.length() > MAX_MESSAGES || utf8Size(next) > MAX_STORED_MESSAGES_BYTES) {
            int index = oldestAcknowledgedIndex(next);
            if (index < 0) index = next.length() - 1;
            JSONObject removed = next.optJSONObject(index);
            if (removed != null && !removed.optBoolean("acknowledged", false)) discardedUnread++;
            next.remove(index);
        }
        int totalDiscarded = incrementDiscardedUnread(context, discardedUnread);
        if (!prefs(context).edit()
            .putString(KEY_MESSAGES, next.toString())
            .putInt(KEY_DISCARDED_UNREAD, totalDiscarded)
            .commit()) {
            throw new IllegalStateException("Vereinsmeldung konnte nicht gespeichert werden.");
        }
        updateSummaryNotification(context, next, true);
        return next;
    }

    static int discardedUnread(Context context) {
        return Math.max(0, Math.min(MAX_DISCARDED_UNREAD, prefs(context).getInt(KEY_DISCARDED_UNREAD, 0)));
    }

    static synchronized JSONArray acknowledgeDiscardedUnread(Context context) {
        JSONArray messages = readMessages(context);
        prefs(context).edit().putInt(KEY_DISCARDED_UNREAD, 0).apply();
        updateSummaryNotification(context, messages);
        return messages;
    }

    private static int incrementDiscardedUnread(Context context, int discarded) {
        if (discarded <= 0) return discardedUnread(context);
        return (int) Math.min(MAX_DISCARDED_UNREAD, (long) discardedUnread(context) + discarded);
    }

    private static int utf8Size(JSONArray messages) {
        return messages.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    private static int oldestAcknowledgedIndex(JSONArray messages) {
        // The newest item is at index 0, so scan backwards to find the oldest one first.
        for (int index = messages.length() - 1; index >= 0; index--) {
            JSONObject message = messages.optJSONObject(index);
            if (message != null && message.optBoolean("acknowledged", false)) return index;
        }
        return -1;
    }

    private static int oldestAcknowledgedIndex(JSONArray messages, String sourceIdentity) {
        for (int index = messages.length() - 1; index >= 0; index--) {
            JSONObject message = messages.optJSONObject(index);
            if (message == null || !message.optBoolean("acknowledged", false)) continue;
            if (sourceIdentity.equals(sourceIdentity(message))) return index;
        }
        return -1;
    }

    private static int oldestSourceIndex(JSONArray messages, String sourceIdentity) {
        for (int index = messages.length() - 1; index >= 0; index--) {
            JSONObject message = messages.optJSONObject(index);
            if (message != null && sourceIdentity.equals(sourceIdentity(message))) return index;
        }
        return -1;
    }

    private static int sourceVariantCount(JSONArray messages, String sourceIdentity) {
        int count = 0;
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            if (message != null && sourceIdentity.equals(sourceIdentity(message))) count++;
        }
        return count;
    }

    private static String sourceIdentity(JSONObject message) {
        String sourcePackage = message.optString("sourcePackage", "").trim();
        String sourceKey = message.optString("sourceKey", "").trim();
        return sourcePackage.isEmpty() || sourceKey.isEmpty() ? "" : sourcePackage + "\n" + sourceKey;
    }

    private static boolean sameLogicalMessage(JSONObject left, JSONObject right) {
        String leftId = left.optString("id", "").trim();
        String rightId = right.optString("id", "").trim();
        if (!leftId.isEmpty() && leftId.equals(rightId)) return true;
        String leftSource = sourceIdentity(left);
        return !leftSource.isEmpty()
            && leftSource.equals(sourceIdentity(right))
            && left.optString("sender", "").equals(right.optString("sender", ""))
            && left.optString("subject", "").equals(right.optString("subject", ""))
            && left.optString("body", "").equals(right.optString("body", ""));
    }

    private static void validateMessage(JSONObject message) throws Exception {
        if (message == null) throw new IllegalArgumentException("Vereinsmeldung ist ungueltig.");
        Object rawId = message.opt("id");
        if (!(rawId instanceof String)) {
            throw new IllegalArgumentException("Vereinsmeldungs-ID fehlt oder ist ungueltig.");
        }
        String id = ((String) rawId).trim();
        if (id.isEmpty() || id.length() > 1024 || id.indexOf('\u0000') >= 0) {
            throw new IllegalArgumentException("Vereinsmeldungs-ID fehlt oder ist ungueltig.");
        }
        for (String key : new String[] { "sender", "subject", "body", "sourcePackage", "sourceKey" }) {
            Object raw = message.opt(key);
            if (raw == null || raw == JSONObject.NULL) continue;
            if (!(raw instanceof String)) {
                throw new IllegalArgumentException("Vereinsmeldung enthaelt einen ungueltigen Textwert.");
            }
            String value = (String) raw;
            if (value.length() > 65536 || value.indexOf('\u0000') >= 0) {
                throw new IllegalArgumentException("Vereinsmeldung enthaelt einen ungueltigen oder zu langen Text.");
            }
        }
        Object acknowledged = message.opt("acknowledged");
        if (acknowledged != null && acknowledged != JSONObject.NULL && !(acknowledged instanceof Boolean)) {
            throw new IllegalArgumentException("Vereinsmeldung enthaelt einen ungueltigen Lesestatus.");
        }
        Object receivedAt = message.opt("receivedAt");
        if (receivedAt != null && receivedAt != JSONObject.NULL) {
            if (!(receivedAt instanceof Number)
                    || !Double.isFinite(((Number) receivedAt).doubleValue())
                    || ((Number) receivedAt).doubleValue() != Math.rint(((Number) receivedAt).doubleValue())
                    || ((Number) receivedAt).doubleValue() > Long.MAX_VALUE) {
                throw new IllegalArgumentException("Vereinsmeldung enthaelt einen ungueltigen Zeitpunkt.");
            }
        }
        if (message.optLong("receivedAt", 0) < 0) {
            throw new IllegalArgumentException("Vereinsmeldung enthaelt einen ungueltigen Zeitpunkt.");
        }
        if (message.toString().getBytes(StandardCharsets.UTF_8).length > MAX_MESSAGE_BYTES) {
            throw new IllegalArgumentException("Vereinsmeldung ist zu gross.");
        }
    }

    static synchronized JSONArray acknowledge(Context context, String id) {
        JSONArray messages = readMessages(context);
        JSONArray next = new JSONArray();
        for (int index = 0; index < messages.length(); index++) {
            JSONObject item = messages.optJSONObject(index);
            if (item == null) continue;
            if (id != null && id.equals(item.optString("id", ""))) {
                try { item.put("acknowledged", true); } catch (Exception ignored) { }
            }
            next.put(item);
        }
        writeMessages(context, next);
        updateSummaryNotification(context, next);
        return next;
    }

    static synchronized JSONArray deleteAcknowledgedMessage(Context context, String id) {
        JSONArray messages = readMessages(context);
        JSONArray next = new JSONArray();
        for (int index = 0; index < messages.length(); index++) {
            JSONObject item = messages.optJSONObject(index);
            if (item == null) continue;
            boolean sameId = id != null && id.equals(item.optString("id", ""));
            boolean delete = sameId && item.optBoolean("acknowledged", false);
            if (!delete) next.put(item);
        }
        writeMessages(context, next);
        updateSummaryNotification(context, next);
        return next;
    }

    static synchronized JSONArray deleteAcknowledgedMessages(Context context) {
        JSONArray messages = readMessages(context);
        JSONArray next = new JSONArray();
        for (int index = 0; index < messages.length(); index++) {
            JSONObject item = messages.optJSONObject(index);
            if (item == null || item.optBoolean("acknowledged", false)) continue;
            next.put(item);
        }
        writeMessages(context, next);
        updateSummaryNotification(context, next);
        return next;
    }

    static int unreadCount(JSONArray messages) {
        if (messages == null) return 0;
        int count = 0;
        for (int index = 0; index < messages.length(); index++) {
            JSONObject item = messages.optJSONObject(index);
            if (item != null && !item.optBoolean("acknowledged", false)) count++;
        }
        return count;
    }

    static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            AppLocalePlugin.getString(context, R.string.club_message_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription(AppLocalePlugin.getString(context, R.string.club_message_channel_description));
        channel.setShowBadge(true);
        manager.createNotificationChannel(channel);
    }

    static void updateSummaryNotification(Context context, JSONArray messages) {
        updateSummaryNotification(context, messages, false);
    }

    // Only a newly stored message alerts again; other updates refresh the summary silently.
    static void updateSummaryNotification(Context context, JSONArray messages, boolean alert) {
        int unread = unreadCount(messages);
        int discarded = discardedUnread(context);
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (unread <= 0 && discarded <= 0) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        ensureChannel(context);
        JSONObject latest = null;
        for (int index = 0; index < messages.length(); index++) {
            JSONObject item = messages.optJSONObject(index);
            if (item != null && !item.optBoolean("acknowledged", false)) {
                latest = item;
                break;
            }
        }
        int totalBadgeCount = (int) Math.min(Integer.MAX_VALUE, (long) unread + discarded);
        String fallbackSubject = AppLocalePlugin.getString(context, R.string.club_message_new_subject);
        String subject = latest == null ? fallbackSubject : latest.optString("subject", fallbackSubject);
        String details = latest == null
            ? AppLocalePlugin.getQuantityString(context, R.plurals.club_message_unread_count, unread, unread)
            : latest.optString("body", "");
        Intent open = new Intent(context, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pending = PendingIntent.getActivity(context, 0, open, flags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(AppLocalePlugin.getQuantityString(
                context,
                R.plurals.club_message_notification_title,
                totalBadgeCount,
                totalBadgeCount
            ))
            .setContentText(subject)
            .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(details.isEmpty() ? subject : subject + "\n" + details))
            .setContentIntent(pending)
            .setAutoCancel(false)
            .setOnlyAlertOnce(!alert)
            .setNumber(totalBadgeCount)
            .setSubText(discarded > 0 ? "+" + discarded : null)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        try { manager.notify(NOTIFICATION_ID, builder.build()); }
        catch (SecurityException ignored) { /* Posting is not permitted; skip the notification. */ }
    }
}

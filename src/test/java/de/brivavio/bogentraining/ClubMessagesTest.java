package de.brivavio.bogentraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** ClubMessages through the bridge, and the notification listener as Android hands it notifications. */
public class ClubMessagesTest extends BridgeTestCase {
    private ClubMessageNotificationListener listener;

    @Before
    public void startListener() {
        listener = Robolectric.buildService(ClubMessageNotificationListener.class).create().get();
    }

    private void post(String packageName, int id, long postTime, String title, String text) {
        post(packageName, id, postTime, title, text, null);
    }

    private void post(String packageName, int id, long postTime, String title, String text, Notification.Style style) {
        Notification notification = new Notification.Builder(activity, "mail")
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(style)
            .build();
        listener.onNotificationPosted(new StatusBarNotification(
            packageName, packageName, id, null, 0, 0, notification, Process.myUserHandle(), null, postTime));
    }

    private StatusBarNotification[] shown() {
        return activity.getSystemService(NotificationManager.class).getActiveNotifications();
    }

    @Test
    public void statusPermissionAndSenderSettings() throws Exception {
        JSONObject status = resolved("ClubMessages", "getStatus", "{}");
        assertFalse(status.getBoolean("enabled"));
        assertFalse(status.getBoolean("notificationPermission"));
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
            new ComponentName(activity, ClubMessageNotificationListener.class).flattenToString());
        assertEquals("TSV Musterstadt", resolved("ClubMessages", "setMonitoredSender", "{\"sender\":\"  TSV Musterstadt \"}").getString("sender"));
        status = resolved("ClubMessages", "getStatus", "{}");
        assertTrue(status.getBoolean("enabled"));
        assertEquals("TSV Musterstadt", status.getString("sender"));
        assertTrue(status.getBoolean("notificationsEnabled"));

        resolved("ClubMessages", "openNotificationAccess", "{}");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        String request = page.post("ClubMessages", "requestNotificationPermission", new JSONObject());
        ShadowActivity.PermissionsRequest asked;
        while ((asked = shadowOf(activity).getLastRequestedPermission()) == null) page.poll();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
        assertTrue(page.await(request).getJSONObject("data").getBoolean("granted"));
        assertTrue(resolved("ClubMessages", "getStatus", "{}").getBoolean("notificationPermission"));

        assertEquals("Absenderfilter ist zu lang oder ungültig.",
            rejected("ClubMessages", "setMonitoredSender", "{\"sender\":\"" + "x".repeat(1025) + "\"}").getString("message"));
        rejected("ClubMessages", "setMonitoredSender", "{\"sender\":\"a\\u0000b\"}");
        assertEquals("TSV Musterstadt", resolved("ClubMessages", "getStatus", "{}").getString("sender"));
    }

    @Test
    public void listenerStoresANotificationNamingTheSenderAndShowsTheSummary() throws Exception {
        resolved("ClubMessages", "setMonitoredSender", "{\"sender\":\"TSV Musterstadt\"}");
        post("org.example.mail", 1, 1000L, "TSV  musterstadt", "Training fällt aus");
        post("org.example.mail", 2, 2000L, "Someone Else", "Werbung");
        post(activity.getPackageName(), 3, 3000L, "TSV Musterstadt", "Eigene Meldung");

        JSONObject list = resolved("ClubMessages", "getMessages", "{}");
        assertEquals(1, list.getInt("unread"));
        JSONObject message = list.getJSONArray("messages").getJSONObject(0);
        assertEquals("Training fällt aus", message.getString("subject"));
        assertEquals("TSV Musterstadt", message.getString("sender"));
        assertEquals("org.example.mail", message.getString("sourcePackage"));
        assertEquals(message.getString("sourceKey") + "-1000", message.getString("id"));
        assertEquals(1, shown().length);
        assertEquals("1 neue Vereinsmeldung", shown()[0].getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void theSummaryIsInTheChosenLanguage() throws Exception {
        resolved("AppLocale", "setLanguage", "{\"language\":\"en\"}");
        resolved("ClubMessages", "setMonitoredSender", "{\"sender\":\"TSV\"}");
        post("org.example.mail", 1, 1000L, "TSV", "Training");
        assertEquals("1 new club message", shown()[0].getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void listenerMatchesAddressesAndListsAndKeepsItsLimits() throws Exception {
        resolved("ClubMessages", "setMonitoredSender", "{\"sender\":\"Vorstand | info@tsv-muster.de\"}");
        post("org.example.mail", 1, 1000L, "Neue Mail", "Von INFO@tsv-muster.de: Termine");
        post("org.example.mail", 2, 1000L, "Neue Mail", "Von xinfo@tsv-muster.de: Spam");
        post("org.example.mail", 3, 1000L, "Vorstandssitzung", "Kein Treffer");
        post("org.example.mail", 1, 1000L, "Neue Mail", "Von INFO@tsv-muster.de: Termine");
        assertEquals("an address matches as a whole, a name as a whole line, and once only",
            1, resolved("ClubMessages", "getMessages", "{}").getInt("unread"));

        for (int variant = 0; variant < 5; variant++) post("org.example.chat", 9, 2000L + variant, "Vorstand", "Nachricht " + variant);
        JSONObject list = resolved("ClubMessages", "getMessages", "{}");
        assertEquals(5, list.getInt("unread"));
        assertEquals(1, list.getInt("discardedUnread"));
        assertEquals("Nachricht 4", list.getJSONArray("messages").getJSONObject(0).getString("subject"));
        assertEquals("6 neue Vereinsmeldungen", shown()[0].getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(0, resolved("ClubMessages", "acknowledgeOverflow", "{}").getInt("discardedUnread"));

        post("org.example.mail", 4, 3000L, "Neue Mail", "Sitzung",
            new Notification.BigTextStyle().bigText("Vorstand\nSitzung am Montag\nBitte zusagen"));
        assertEquals("a name on one line of the big text matches, and the lines are kept", "Vorstand\nSitzung am Montag\nBitte zusagen",
            resolved("ClubMessages", "getMessages", "{}").getJSONArray("messages").getJSONObject(0).getString("body"));
    }

    @Test
    public void messagesAreAcknowledgedAndOnlyAcknowledgedOnesDeleted() throws Exception {
        resolved("ClubMessages", "setMonitoredSender", "{\"sender\":\"TSV\"}");
        post("org.example.mail", 1, 1000L, "TSV", "Erste");
        post("org.example.mail", 2, 2000L, "TSV", "Zweite");
        JSONArray messages = resolved("ClubMessages", "getMessages", "{}").getJSONArray("messages");
        String second = messages.getJSONObject(0).getString("id");
        String first = messages.getJSONObject(1).getString("id");

        assertEquals(2, resolved("ClubMessages", "deleteMessage", "{\"id\":\"" + first + "\"}").getJSONArray("messages").length());
        assertEquals(1, resolved("ClubMessages", "acknowledge", "{\"id\":\"" + first + "\"}").getInt("unread"));
        assertEquals(1, resolved("ClubMessages", "deleteMessage", "{\"id\":\"" + first + "\"}").getJSONArray("messages").length());
        assertEquals(1, shown().length);
        JSONObject last = resolved("ClubMessages", "acknowledge", "{\"id\":\"" + second + "\"}");
        assertEquals(0, last.getInt("unread"));
        assertEquals("nothing unread, no summary", 0, shown().length);
        assertEquals(0, resolved("ClubMessages", "deleteAcknowledged", "{}").getJSONArray("messages").length());
    }
}

// The start: launches the real MainActivity in Robolectric, the host, and then plays the web page
// and the device. Each line of standard input is one plugin call, {"pluginId", "methodName",
// "options"}, handed to the bridge as the page's JavaScript would; every reply and event that the
// bridge sends to the page, every activity that the app starts, and every print job that the
// print system ends (its page count and file, or its failure) is printed as one JSON line.
// Lines that begin with ! act for the device:
//   !back [handled]   presses Back (handled: the page defines its Back handler)
//   !pause, !resume   pauses or resumes the activity
//   !grant PERMISSION, !deny PERMISSION
//                     the user's answer, also to the app's open permission request
//   !notify PACKAGE TITLE TEXT
//                     another app posts a notification (TITLE in quotes if it has spaces); the
//                     app's notification listener hears it
//   !result CODE [FILE]
//                     the activity last started for a result answers with CODE (ok, cancel or a
//                     number) and a content URI whose bytes are FILE, as a document picker does
//   !intent ACTION FILE
//                     another app sends a VIEW or SEND intent with a content URI of FILE
//   !read URI [FILE]  another app reads a content URI that it was granted, and prints it as text or
//                     saves it to FILE
//   !install PACKAGE ACTION TYPE-OR-SCHEME
//                     another app is installed whose activity answers ACTION for a MIME type (with
//                     a /) or a data scheme (ending in :); repeat it for more filters of one app
// End of input ends the app.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.brivavio.bogentraining.ClubMessageNotificationListener;
import de.brivavio.bogentraining.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final long QUIET_MS = 1500;

    private ActivityController<MainActivity> controller;
    private HostPage page;
    private boolean finishedShown;
    private String shownNotifications = "[]";
    private ShadowActivity.PermissionsRequest answeredRequest;
    private ClubMessageNotificationListener listener;
    private int notificationId;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        DeviceKeyStore.install();
        Robolectric.setupContentProvider(DeviceFiles.class, DeviceFiles.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        page = new HostPage((WebView) content.getChildAt(0));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null;) {
            line = line.trim();
            if (line.isEmpty()) continue;
            try {
                if (line.startsWith("!")) {
                    device(line.substring(1).split("\\s+", 4));
                    settle(null);
                } else {
                    JSONObject call = new JSONObject(line);
                    settle(page.post(call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options")));
                }
            } catch (Exception error) {
                print(new JSONObject().put("startError", String.valueOf(error)));
            }
        }
        controller.pause().stop().destroy();
    }

    private void answerPermission(boolean granted, String permission) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        if (request == null || request == answeredRequest) return;
        answeredRequest = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int index = 0; index < results.length; index++) {
            results[index] = controller.get().checkSelfPermission(request.requestedPermissions[index]);
        }
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void notifyListener(String arguments) {
        Matcher words = Pattern.compile("(\\S+)\\s+(\"([^\"]*)\"|\\S+)\\s*(.*)").matcher(arguments);
        if (!words.matches()) throw new IllegalArgumentException("!notify PACKAGE TITLE TEXT");
        if (listener == null) listener = Robolectric.buildService(ClubMessageNotificationListener.class).create().get();
        Notification notification = new Notification.Builder(controller.get(), "other-app")
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(words.group(3) != null ? words.group(3) : words.group(2))
            .setContentText(words.group(4))
            .build();
        listener.onNotificationPosted(new StatusBarNotification(words.group(1), words.group(1), ++notificationId, null,
            0, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    private void device(String[] words) throws Exception {
        switch (words[0]) {
            case "back":
                page.setBackHandler(words.length > 1 && "handled".equals(words[1]));
                controller.get().onBackPressed();
                break;
            case "pause":
                controller.pause();
                break;
            case "resume":
                controller.resume();
                break;
            case "grant":
            case "deny":
                answerPermission(words[0].equals("grant"), words[1]);
                break;
            case "notify":
                notifyListener(String.join(" ", java.util.Arrays.copyOfRange(words, 1, words.length)));
                break;
            case "result":
                ShadowActivity.IntentForResult request;
                do {
                    request = shadowOf(controller.get()).getNextStartedActivityForResult();
                    if (request == null) throw new IllegalStateException("No activity waits for a result");
                } while (request.requestCode < 0);
                int code = "ok".equals(words[1]) ? Activity.RESULT_OK : "cancel".equals(words[1]) ? Activity.RESULT_CANCELED : Integer.parseInt(words[1]);
                Intent data = words.length > 2 ? new Intent().setData(DeviceFiles.uriFor(new File(words[2]))) : null;
                shadowOf(controller.get()).receiveResult(request.intent, code, data);
                break;
            case "intent":
                Uri file = DeviceFiles.uriFor(new File(words[2]));
                Intent intent = new Intent(words[1]).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (Intent.ACTION_SEND.equals(words[1])) intent.setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, file);
                else intent.setData(file);
                controller.newIntent(intent);
                break;
            case "read":
                try (InputStream stream = controller.get().getContentResolver().openInputStream(Uri.parse(words[1]))) {
                    byte[] bytes = stream.readAllBytes();
                    if (words.length > 2) Files.write(Paths.get(words[2]), bytes);
                    print(new JSONObject().put("read", words[1]).put("bytes", bytes.length)
                        .put(words.length > 2 ? "savedTo" : "text", words.length > 2 ? words[2] : new String(bytes, StandardCharsets.UTF_8)));
                }
                break;
            case "install":
                ComponentName app = new ComponentName(words[1], words[1] + ".Main");
                IntentFilter filter = new IntentFilter(words[2]);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                if (words[3].endsWith(":")) filter.addDataScheme(words[3].substring(0, words[3].length() - 1));
                else filter.addDataType(words[3]);
                shadowOf(controller.get().getPackageManager()).addActivityIfNotPresent(app);
                shadowOf(controller.get().getPackageManager()).addIntentFilterForActivity(app, filter);
                break;
            default:
                throw new IllegalArgumentException("Unknown device line !" + words[0]);
        }
    }

    /** Prints what the app does until it answers callbackId, or until it has been quiet a while. */
    private void settle(String callbackId) throws Exception {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < QUIET_MS) {
            boolean answered = false;
            for (JSONObject message : page.poll()) {
                print(message);
                answered |= message.optString("callbackId").equals(callbackId) && !message.optBoolean("save");
                quietSince = System.currentTimeMillis();
            }
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
                print(new JSONObject().put("startedActivity", describe(started)));
                if (started.getComponent() != null && started.getComponent().getPackageName().equals(controller.get().getPackageName())) {
                    // The device opens the app's own screens; its visible texts are what the user sees.
                    Activity shown = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class), started).setup().get();
                    print(new JSONObject().put("screen", started.getComponent().getShortClassName()).put("texts", new JSONArray(HostScreen.texts(shown))));
                }
                quietSince = System.currentTimeMillis();
            }
            for (HostPrintManager.Job job : HostPrintManager.takeJobs()) {
                JSONObject printed = new JSONObject().put("job", job.name());
                if (job.failure() != null) printed.put("failure", job.failure());
                else printed.put("pages", job.pages()).put("bytes", job.file().length()).put("file", job.file().getPath());
                print(new JSONObject().put("printed", printed));
                quietSince = System.currentTimeMillis();
            }
            String notifications = describeNotifications();
            if (!notifications.equals(shownNotifications)) {
                shownNotifications = notifications;
                print(new JSONObject().put("notifications", new JSONArray(notifications)));
            }
            if (controller.get().isFinishing() && !finishedShown) {
                finishedShown = true;
                print(new JSONObject().put("appFinishing", true));
            }
            if (answered) return;
            Thread.sleep(10);
        }
    }

    /** The notifications that the app shows now. */
    private String describeNotifications() throws Exception {
        JSONArray shown = new JSONArray();
        for (StatusBarNotification posted : controller.get().getSystemService(NotificationManager.class).getActiveNotifications()) {
            Bundle extras = posted.getNotification().extras;
            shown.put(new JSONObject()
                .put("id", posted.getId())
                .put("title", String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE)))
                .put("text", String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT)))
                .put("number", posted.getNotification().number));
        }
        return shown.toString();
    }

    private static JSONObject describe(Intent intent) throws Exception {
        JSONObject extras = new JSONObject();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                extras.put(key, value instanceof Intent ? describe((Intent) value)
                    : value instanceof String[] ? new JSONArray(value) : String.valueOf(value));
            }
        }
        return new JSONObject()
            .put("action", intent.getAction())
            .put("type", intent.getType())
            .put("data", intent.getDataString())
            .put("package", intent.getPackage())
            .put("component", intent.getComponent() == null ? null : intent.getComponent().getClassName())
            .put("extras", extras);
    }

    private static void print(JSONObject line) {
        System.out.println(line);
        System.out.flush();
    }
}

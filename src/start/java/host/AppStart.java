// The start: launches the real MainActivity in Robolectric, the host, and then plays the web page
// and the device. Each line of standard input is one plugin call, {"pluginId", "methodName",
// "options"}, handed to the bridge as the page's JavaScript would; every reply and event that the
// bridge sends to the page, and every activity that the app starts, is printed as one JSON line.
// Lines that begin with ! act for the device:
//   !back [handled]   presses Back (handled: the page defines its Back handler)
//   !pause, !resume   pauses or resumes the activity
// End of input ends the app.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.brivavio.bogentraining.MainActivity;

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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final long QUIET_MS = 1500;

    private ActivityController<MainActivity> controller;
    private HostPage page;
    private boolean finishedShown;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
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

    private void device(String[] words) {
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
                quietSince = System.currentTimeMillis();
            }
            if (controller.get().isFinishing() && !finishedShown) {
                finishedShown = true;
                print(new JSONObject().put("appFinishing", true));
            }
            if (answered) return;
            Thread.sleep(10);
        }
    }

    private static JSONObject describe(Intent intent) throws Exception {
        JSONObject extras = new JSONObject();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                extras.put(key, value instanceof Intent ? describe((Intent) value) : String.valueOf(value));
            }
        }
        return new JSONObject()
            .put("action", intent.getAction())
            .put("type", intent.getType())
            .put("data", intent.getDataString())
            .put("component", intent.getComponent() == null ? null : intent.getComponent().getClassName())
            .put("extras", extras);
    }

    private static void print(JSONObject line) {
        System.out.println(line);
        System.out.flush();
    }
}

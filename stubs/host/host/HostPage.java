// Stand-in for the web page, which is not part of this project: it calls plugins the way the
// page's JavaScript does, with one JSON message to the bridge's androidBridge interface, reads
// every reply and event that the bridge sends back with window.Capacitor.fromNative, and answers
// the one other script that the app runs on it, the check for its Back handler.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class HostPage {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    private final HostWebView engine;
    private final List<JSONObject> received = new ArrayList<>();
    private boolean backHandler;
    private int nextCallbackId = 1;

    public HostPage(WebView webView) {
        engine = Shadow.extract(webView);
    }

    /** Whether the page defines window.__SM_HANDLE_ANDROID_BACK__. */
    public void setBackHandler(boolean present) {
        backHandler = present;
    }

    /** Sends one plugin call to the bridge and returns its callback id. */
    public String post(String pluginId, String methodName, JSONObject options) throws JSONException {
        String callbackId = String.valueOf(nextCallbackId++);
        JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options == null ? new JSONObject() : options);
        ((MessageHandler) engine.getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** Runs what is due on the main thread; returns the messages that arrived since the last poll. */
    public List<JSONObject> poll() throws JSONException {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> arrived = new ArrayList<>();
        for (HostWebView.Script script : engine.takeScripts()) {
            String source = script.source();
            if (source.startsWith(FROM_NATIVE)) {
                arrived.add(new JSONObject(source.substring(FROM_NATIVE.length(), source.length() - 1)));
            } else if (script.callback() != null && source.contains("window.__SM_HANDLE_ANDROID_BACK__")) {
                script.callback().onReceiveValue(backHandler ? "\"handled\"" : "\"missing\"");
            }
        }
        received.addAll(arrived);
        return arrived;
    }

    /** Waits, running the main thread, for the next message to callbackId. */
    public JSONObject await(String callbackId) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            poll();
            for (Iterator<JSONObject> messages = received.iterator(); messages.hasNext();) {
                JSONObject message = messages.next();
                if (callbackId.equals(message.optString("callbackId"))) {
                    messages.remove();
                    return message;
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("The bridge did not answer call " + callbackId);
    }

    /** Sends one plugin call and waits for its reply. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return await(post(pluginId, methodName, options));
    }
}

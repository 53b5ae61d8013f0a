// Stand-in for the device's WebView engine, which Robolectric lacks: its ShadowWebView never
// finishes loading a page and keeps only the last script evaluated. Here every page load finishes
// (the WebViewClient hears onPageStarted and onPageFinished), and every script the app evaluates is
// kept, with its callback, for the page that the host plays (HostPage). Registered as a shadow in
// robolectric.properties, for the tests and the start alike.
package host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    /** One script the app evaluated, and the callback that takes its result. */
    public record Script(String source, ValueCallback<String> callback) {}

    private final List<Script> scripts = new ArrayList<>();

    public HostWebView() {
        performSuccessfulPageLoadClientCallbacks();
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (scripts) {
            scripts.add(new Script(script, callback));
        }
    }

    /** The scripts evaluated since the last call, oldest first. */
    public List<Script> takeScripts() {
        synchronized (scripts) {
            List<Script> taken = new ArrayList<>(scripts);
            scripts.clear();
            return taken;
        }
    }
}

/*
 * Prints caller-supplied HTML through the Android print service by loading it into an off-screen
 * WebView and handing a print adapter for that WebView to PrintManager once the page has finished
 * loading. The WebView has scripts, file and content access and network loads turned off. At most
 * one print WebView exists at a time, and the printWebView field is the ownership token that every
 * timer and callback checks before it acts. Two main-looper timers bound the WebView's life: a
 * 30-second preparation watchdog and a 30-minute stale cleanup once the dialog is open. The call
 * resolves as soon as the dialog opens, and the WebView is destroyed through cleanupPrintWebView
 * when the adapter finishes, on any failure, or when the plugin is destroyed.
 */
package de.brivavio.bogentraining;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Druckt HTML ueber den Android-Druckdienst.
 * Android meldet nur das Oeffnen des Druckdialogs, nicht den tatsaechlichen Ausdruck.
 */
@CapacitorPlugin(name = "NativePrint")
public class NativePrintPlugin extends Plugin {
    /**
     * The size is measured on the UTF-8 encoding, so 5,000,000 'ä' characters give 10,000,000
     * bytes, which is over the limit of 8,388,608 bytes, although the text is only 5 million
     * characters long.
     */
    private static final int MAX_PRINT_HTML_BYTES = 8 * 1024 * 1024;
    /**
     * This is 30 seconds, the figure named in the watchdog's reject message.
     */
    private static final long PRINT_PREPARATION_TIMEOUT_MS = 30000L;
    /**
     * This is 30 minutes. It is a fallback for the case where the print framework never calls
     * onFinish on the adapter.
     */
    private static final long STALE_WEBVIEW_CLEANUP_MS = 1800000L;

    /**
     * Non-null while a job owns the WebView. It acts as the busy flag in print and as the identity
     * that the watchdog and cleanupPrintWebView compare against. It is only read or written on the
     * main thread.
     */
    private WebView printWebView;
    /**
     * The print WebView is never attached to a window, so its own postDelayed would hold the
     * timers back for good; they run on the main looper instead.
     */
    private final Handler timers = new Handler(Looper.getMainLooper());
    /**
     * Holds the pending watchdog so that cleanup can cancel it.
     */
    private Runnable printPreparationWatchdog;
    /**
     * Holds the pending 30-minute cleanup so that a normal finish can cancel it.
     */
    private Runnable stalePrintCleanup;

    @PluginMethod
    public void print(final PluginCall call) {
        final String html = call.getString("html");
        final String jobName = call.getString("jobName", "BM-Trainingsausdruck");
        // Null, empty and whitespace-only content are rejected before any WebView is created.
        if (html == null || html.trim().isEmpty()) {
            call.reject("Kein Druckinhalt vorhanden.");
            return;
        }
        if (html.getBytes(StandardCharsets.UTF_8).length > MAX_PRINT_HTML_BYTES) {
            call.reject("Der Druckinhalt ist groesser als 8 MB.");
            return;
        }

        // These activity checks run on the calling thread, so a dead activity is rejected without
        // posting any work.
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            call.reject("Android-Druckansicht ist nicht verf\u00fcgbar.");
            return;
        }

        // The WebView must be created and used on the UI thread. Doing the busy check there
        // serializes two concurrent print calls.
        activity.runOnUiThread(() -> {
            // This also rejects while an earlier dialog is still open, because the field is only
            // cleared after onFinish or the stale timer.
            if (printWebView != null) {
                call.reject("Ein anderer Druckdialog ist noch aktiv.");
                return;
            }
            try {
                WebView webView = new WebView(activity);
                // The field is assigned before configuration so that the outer catch can find this
                // WebView and destroy it.
                printWebView = webView;
                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(false);
                settings.setAllowFileAccess(false);
                settings.setAllowContentAccess(false);
                settings.setAllowFileAccessFromFileURLs(false);
                settings.setAllowUniversalAccessFromFileURLs(false);
                settings.setBlockNetworkLoads(true);
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                settings.setJavaScriptCanOpenWindowsAutomatically(false);
                settings.setSupportMultipleWindows(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    settings.setSafeBrowsingEnabled(true);
                }

                // printStarted makes only the first onPageFinished proceed. callCompleted makes
                // sure the PluginCall is settled exactly once across the load, error and timeout
                // paths.
                final AtomicBoolean printStarted = new AtomicBoolean(false);
                final AtomicBoolean callCompleted = new AtomicBoolean(false);
                final Runnable preparationTimeout = () -> {
                    // The watchdog fires only if this WebView still owns the slot and nothing has
                    // answered the call yet.
                    if (printWebView == webView && callCompleted.compareAndSet(false, true)) {
                        call.reject("Druckinhalt konnte nicht innerhalb von 30 Sekunden vorbereitet werden.");
                        cleanupPrintWebView(webView);
                    }
                };
                printPreparationWatchdog = preparationTimeout;
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // onPageFinished can be reported more than once for one load, and a second
                        // print dialog must not open.
                        if (!printStarted.compareAndSet(false, true)) {
                            return;
                        }
                        timers.removeCallbacks(preparationTimeout);
                        // The field is cleared only if it still points to this job's runnable.
                        if (printPreparationWatchdog == preparationTimeout) {
                            printPreparationWatchdog = null;
                        }
                        // A timeout or load error has already rejected the call and requested
                        // cleanup, so no dialog is opened.
                        if (callCompleted.get()) {
                            return;
                        }
                        // The activity may have closed while the content was loading.
                        if (activity.isFinishing() || activity.isDestroyed()) {
                            if (callCompleted.compareAndSet(false, true)) {
                                call.reject("Android-Druckansicht wurde geschlossen.");
                            }
                            cleanupPrintWebView(view);
                            return;
                        }

                        // getSystemService may return null, and that case is handled as a failure.
                        PrintManager printManager = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
                        if (printManager == null) {
                            if (callCompleted.compareAndSet(false, true)) {
                                call.reject("Android-Druckdienst ist nicht verf\u00fcgbar.");
                            }
                            cleanupPrintWebView(view);
                            return;
                        }

                        try {
                            PrintDocumentAdapter basisAdapter = view.createPrintDocumentAdapter(jobName);
                            // The wrapper forwards everything to the WebView's adapter and adds
                            // cleanup when printing ends.
                            PrintDocumentAdapter adapter = new CleanupPrintDocumentAdapter(basisAdapter, view);
                            Runnable cleanupRunnable = () -> cleanupPrintWebView(view);
                            // The stale timer is armed before the dialog opens, so that a WebView
                            // the framework never releases is destroyed after 30 minutes anyway.
                            stalePrintCleanup = cleanupRunnable;
                            timers.postDelayed(cleanupRunnable, STALE_WEBVIEW_CLEANUP_MS);
                            // These are the preset print attributes passed along with the job: A4
                            // paper and colour.
                            PrintAttributes attributes = new PrintAttributes.Builder()
                                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                                    .build();
                            printManager.print(jobName, adapter, attributes);
                            // The result tells the web layer that the dialog opened, and states
                            // that completion of the printout is unknown.
                            JSObject result = new JSObject();
                            result.put("dialogOpened", true);
                            result.put("printCompletionKnown", false);
                            result.put("message", "Android meldet nur das Oeffnen des Druckdialogs, nicht den tatsaechlichen Ausdruck.");
                            if (callCompleted.compareAndSet(false, true)) {
                                call.resolve(result);
                            }
                        } catch (Exception error) {
                            if (callCompleted.compareAndSet(false, true)) {
                                call.reject("Android-Druckdialog konnte nicht geöffnet werden.", error);
                            }
                            cleanupPrintWebView(view);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        // Failures of sub-resources are ignored, since network loads are blocked.
                        // Only a main-frame failure aborts the job.
                        if (request == null || !request.isForMainFrame()) {
                            return;
                        }
                        // The error path also clears the watchdog, but only when this is the first
                        // result for the call.
                        if (callCompleted.compareAndSet(false, true)) {
                            timers.removeCallbacks(preparationTimeout);
                            if (printPreparationWatchdog == preparationTimeout) {
                                printPreparationWatchdog = null;
                            }
                            call.reject("Druckinhalt konnte nicht geladen werden.");
                            cleanupPrintWebView(view);
                        }
                    }
                });
                // The watchdog is armed before loading starts, so it also covers a load that never
                // reports finish or error.
                timers.postDelayed(preparationTimeout, PRINT_PREPARATION_TIMEOUT_MS);
                webView.loadDataWithBaseURL("about:blank", html, "text/html", "UTF-8", null);
            } catch (Exception error) {
                // The field may still be null if the WebView constructor threw. In that case
                // cleanup returns at once.
                WebView failedWebView = printWebView;
                call.reject("Druckinhalt konnte nicht vorbereitet werden.", error);
                cleanupPrintWebView(failedWebView);
            }
        });
    }

    /**
     * The work is posted to the main looper so that this method can be called from any callback
     * and runs after it. Calling it more than once is harmless thanks to the owner check.
     */
    private void cleanupPrintWebView(final WebView owner) {
        if (owner == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            // A repeat request, for example onFinish followed by the 30-minute timer, finds the
            // slot changed and does nothing.
            if (printWebView != owner) {
                return;
            }
            if (printPreparationWatchdog != null) {
                timers.removeCallbacks(printPreparationWatchdog);
            }
            if (stalePrintCleanup != null) {
                timers.removeCallbacks(stalePrintCleanup);
            }
            printPreparationWatchdog = null;
            stalePrintCleanup = null;
            printWebView = null;
            owner.stopLoading();
            // Swapping in a plain client means this job's onPageFinished and onReceivedError are
            // no longer reached during teardown.
            owner.setWebViewClient(new WebViewClient());
            owner.removeAllViews();
            owner.destroy();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Passing null here is harmless, because cleanup returns early when there is nothing to
        // clean up.
        cleanupPrintWebView(printWebView);
        super.handleOnDestroy();
    }

    private final class CleanupPrintDocumentAdapter extends PrintDocumentAdapter {
        private final PrintDocumentAdapter delegate;
        private final WebView owner;

        CleanupPrintDocumentAdapter(PrintDocumentAdapter delegate, WebView owner) {
            this.delegate = delegate;
            this.owner = owner;
        }

        @Override
        public void onStart() {
            delegate.onStart();
        }

        @Override
        public void onLayout(
                PrintAttributes previousAttributes,
                PrintAttributes newAttributes,
                CancellationSignal cancellationSignal,
                LayoutResultCallback callback,
                Bundle metadata) {
            delegate.onLayout(previousAttributes, newAttributes, cancellationSignal, callback, metadata);
        }

        @Override
        public void onWrite(
                PageRange[] pages,
                ParcelFileDescriptor destination,
                CancellationSignal cancellationSignal,
                WriteResultCallback callback) {
            delegate.onWrite(pages, destination, cancellationSignal, callback);
        }

        @Override
        public void onFinish() {
            // The finally block makes sure the WebView is released even if the delegate's onFinish
            // throws.
            try {
                delegate.onFinish();
            } finally {
                cleanupPrintWebView(owner);
            }
        }
    }
}

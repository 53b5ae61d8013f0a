// Stand-in for the device's WebView engine, which Robolectric lacks: its ShadowWebView never
// finishes loading a page and keeps only the last script evaluated. Here a page load finishes (the
// WebViewClient hears onPageStarted and onPageFinished), or, where the device is set so, fails in
// its main frame or never ends; every script the app evaluates is kept, with its callback, for
// the page that the host plays (HostPage); and the engine's print adapter, which Robolectric leaves
// null, lays out one page and writes it as a plain PDF page of the chosen paper size, without
// drawing the HTML. Registered as a shadow in robolectric.properties, for the tests and the start
// alike.
package host;

import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    /** One script the app evaluated, and the callback that takes its result. */
    public record Script(String source, ValueCallback<String> callback) {}

    /** How the engine ends the page loads that data starts. */
    public enum PageLoad { FINISH, FAIL, HANG }

    private static PageLoad dataLoads = PageLoad.FINISH;
    private final List<Script> scripts = new ArrayList<>();
    @RealObject private WebView realView;

    public HostWebView() {
        performSuccessfulPageLoadClientCallbacks();
    }

    /** Sets how page loads from data end on this device, from now on. */
    public static void setDataLoads(PageLoad outcome) {
        dataLoads = outcome;
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        if (dataLoads != PageLoad.FINISH) performNoPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        if (dataLoads == PageLoad.FAIL) {
            WebResourceRequest mainFrame = request(baseUrl, true, false);
            WebResourceError error = new WebResourceError() {
                public int getErrorCode() {
                    return WebViewClient.ERROR_UNKNOWN;
                }

                public CharSequence getDescription() {
                    return "net::ERR_FAILED";
                }
            };
            WebViewClient client = getWebViewClient();
            new Handler(Looper.getMainLooper()).post(() -> client.onReceivedError(realView, mainFrame, error));
        }
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (scripts) {
            scripts.add(new Script(script, callback));
        }
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return new PrintDocumentAdapter() {
            private PrintAttributes attributes;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                    LayoutResultCallback callback, Bundle metadata) {
                attributes = newAttributes;
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                    WriteResultCallback callback) {
                try (FileOutputStream output = new FileOutputStream(destination.getFileDescriptor())) {
                    output.write(blankPdfPage(attributes.getMediaSize()));
                    callback.onWriteFinished(new PageRange[] {new PageRange(0, 0)});
                } catch (IOException error) {
                    callback.onWriteFailed(error.getMessage());
                }
            }
        };
    }

    /** A one-page PDF whose page has the paper's size in points and no content. */
    private static byte[] blankPdfPage(PrintAttributes.MediaSize paper) {
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + Math.round(paper.getWidthMils() * 0.072f) + " "
                + Math.round(paper.getHeightMils() * 0.072f) + "] >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
        for (int index = 0; index < objects.length; index++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(index + 1).append(" 0 obj\n").append(objects[index]).append("\nendobj\n");
        }
        int xrefStart = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 4 /Root 1 0 R >>\nstartxref\n").append(xrefStart).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** A request as the engine makes it for a page: its URL, frame and whether a user gesture started it. */
    public static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return gesture;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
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

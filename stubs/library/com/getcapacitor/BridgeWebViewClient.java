// Stand-in for Capacitor's BridgeWebViewClient (com.capacitorjs:core): answers the page's requests
// to the local origin with the app's bundled web assets under assets/public.
package com.getcapacitor;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.URLConnection;

public class BridgeWebViewClient extends WebViewClient {
    private final Bridge bridge;

    public BridgeWebViewClient(Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // Any request is served from assets here, whatever its host; Capacitor's client serves
        // only its own local host.
        String path = url.getPath() == null || url.getPath().length() <= 1 ? "/index.html" : url.getPath();
        try {
            return new WebResourceResponse(
                URLConnection.guessContentTypeFromName(path),
                "UTF-8",
                bridge.getContext().getAssets().open("public" + path)
            );
        } catch (IOException missing) {
            return null;
        }
    }
}

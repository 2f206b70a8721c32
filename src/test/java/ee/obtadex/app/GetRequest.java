/*
 * Implements the request a WebViewClient receives for a top-level, user-initiated GET with no
 * headers, so tests can call shouldInterceptRequest and shouldOverrideUrlLoading directly.
 */
package ee.obtadex.app;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

/** A main-frame GET as the WebView hands it to its client. */
class GetRequest implements WebResourceRequest {
    private final Uri url;

    GetRequest(String url) {
        // The string is parsed once here and the same Uri is returned on every call.
        this.url = Uri.parse(url);
    }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return true; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return true; }
    @Override public String getMethod() { return "GET"; }
    @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
}

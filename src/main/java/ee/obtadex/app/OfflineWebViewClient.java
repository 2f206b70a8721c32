/*
 * Serves local files to a WebView and decides where each navigation goes. Requests using the
 * custom offline scheme are answered from files that OfflineFileMapper resolves. GET https
 * requests to HOST are answered from the "webcache" directory that WebCacheService fills, but only
 * when that directory exists and the offline cache flag is on; otherwise they go to the network.
 * In shouldOverrideUrlLoading, non-web schemes and unknown hosts go to other apps, login pages
 * open in a Custom Tab with the return address rewritten to the app's callback scheme, and the
 * site and API hosts stay in the WebView. Load errors replace the page with the bundled error
 * page.
 */
package ee.obtadex.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Objects;

public class OfflineWebViewClient extends WebViewClient {
    private static final String OFFLINE_SCHEME = "aproffline";
    private static final String HOST = "www.news.example";
    protected boolean ready;
    private Activity activity;
    /**
     * Starts false, so nothing is served from the web cache until setOfflineCacheEnabled(true) is
     * called.
     */
    private boolean offlineCacheEnabled = false;
    private OfflineFileMapper fileMapper;
    private File webCacheDir;

    public OfflineWebViewClient(Activity activity) {
        this.activity = activity;
        this.fileMapper = new OfflineFileMapper(activity.getApplicationContext());
        // This is the same files-dir path that WebCacheService swaps its downloads into, and its
        // existence is checked again on every request.
        this.webCacheDir = new File(activity.getFilesDir(), "webcache");
    }

    private String getMimeType(String filename) {
        int dotPos = filename.lastIndexOf('.');
        if (dotPos == -1)
            return "*/*";

        String ext = filename.substring(dotPos + 1);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (type != null)
            return type;
        return "*/*";
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. The appended separator keeps a
     * sibling such as "webcache2" from matching "webcache", and also means the directory itself
     * does not count as inside it. An IOException is treated as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            return file.getCanonicalPath().startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    protected void setOfflineCacheEnabled(boolean offlineCacheEnabled) {
        this.offlineCacheEnabled = offlineCacheEnabled;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The message goes in the fragment for error.html to show.
        final String message = errorCode == ERROR_HOST_LOOKUP ? "Interneti\u00fchendus puudub" : "Serveriga \u00fchendumine eba\u00f5nnestus";
        view.loadUrl("file:///android_asset/error.html#" + message);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        final String scheme = request.getUrl().getScheme();
        final String method = request.getMethod();
        final Uri url = request.getUrl();
        if (method.equals("GET") && scheme.equals(OFFLINE_SCHEME)) {
            // Serve offline files, or an empty response when missing
            File f = fileMapper.toOfflineFile(url);
            // A null from the mapper and a file that cannot be opened both fall through to the
            // empty body below, so a custom-scheme request never reaches the network.
            if (f != null) {
                try {
                    FileInputStream fis = new FileInputStream(f);
                    // The stream is handed to the WebView, which reads it.
                    return new WebResourceResponse("*/*", null, fis);
                } catch (FileNotFoundException ignored) {
                }
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(new byte[0]);
            return new WebResourceResponse("*/*", null, bis);
        } else if (webCacheDir.exists() && method.equals("GET") && scheme.equals("https") &&
                request.getUrl().getHost().equals(HOST)) {
            // When the directory exists but the flag is off, this branch does nothing and the
            // request falls through to the null return, which means a network load.
            if (offlineCacheEnabled) {
                String path;
                // Only paths under "static" or "images" map to real files. For example, "/" and
                // "/article/5" both get index.html, while "/static/js/a.js" reads
                // webcache/static/js/a.js.
                if (url.getPathSegments().size() == 0 ||
                        (!url.getPathSegments().get(0).equals("static") &&
                                !url.getPathSegments().get(0).equals("images"))) {
                    path = "index.html";
                } else {
                    path = request.getUrl().getPath();
                }
                File f = new File(webCacheDir, path);
                Log.i("APWebViewClient", "Trying to load file " + f.getAbsolutePath());
                try {
                    // This check rejects paths such as "/static/../../x" that canonicalize outside
                    // the cache, and sends them down the same empty not-found response.
                    if (!isInsideDir(webCacheDir, f))
                        throw new FileNotFoundException(path);
                    FileInputStream fis = new FileInputStream(f);

                    return new WebResourceResponse(getMimeType(path), null, fis);
                } catch (FileNotFoundException e) {
                    Log.i("APWebViewClient", "File not found");
                    ByteArrayInputStream bis = new ByteArrayInputStream(new byte[0]);
                    return new WebResourceResponse("*/*", null, bis);
                }
            }
        }
        // Null lets the WebView load the request normally.
        return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        Log.i("APWebViewClient", String.format("Navigation to %s", url.toString()));
        // Schemes such as mailto: are handed to the system. Returning true keeps the WebView from
        // trying to load them, even when no app accepts them.
        if (!url.getScheme().equals("http") && !url.getScheme().equals("https")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.i("APWebViewClient", "No app handles " + url);
            }
            return true;
        } else if (url.getHost().equals("login.news.example")) {
            String urlString = url.toString();
            String percentInFrom, percentInTo;
            if (Objects.equals(url.getPath(), "/Account/Logout")) {
                percentInFrom = "https%3A%2F%2Fwww.news.example%2F";
                percentInTo = "aplogincallback%3A%2F%2Flogin%2F";
            } else {
                percentInFrom = "https%253A%252F%252Fwww.news.example%252F";
                percentInTo = "aplogincallback%253A%252F%252Flogin%252F";
            }
            final String fixedUrl = urlString.replace(percentInFrom, percentInTo);
            Log.i("APWebViewClient", String.format("Opening %s", fixedUrl));
            // The login flow runs in a Custom Tab outside this WebView; true stops the WebView's
            // own load.
            new CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(fixedUrl));
            return true;
        } else if (url.getHost().equals(HOST) ||
                url.getHost().equals("accessapi.news.example")) {
            // False lets the WebView load the site and API hosts itself.
            return false;
        } else {
            // Any other http(s) host opens in an external app.
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            activity.startActivity(intent);
            return true;
        }
    }
}

/*
 * Shows the site in one full-screen WebView that exposes podcast and share bridges to page
 * scripts. The first page comes from the launching intent or a default and waits in pendingUrl
 * until the first connectivity broadcast; every change of connectivity toggles the client's
 * offline cache, then loads the pending URL or reloads the current page. Later intents load their
 * URL at once, and only while online. The activity also subscribes to the push topic all and
 * starts WebCacheService.
 */
package ee.obtadex.app;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Objects;

public class MainActivity extends AppCompatActivity {
    private WebView webView;
    private OfflineWebViewClient webClient;
    private PodcastJsApi podcastBridge;
    /**
     * Null until the first connectivity broadcast, so that first broadcast always counts as a
     * change.
     */
    private Boolean connected = null;
    /**
     * Consumed by the first connectivity change and set to null afterwards.
     */
    private String pendingUrl = "https://www.news.example/";

    private String urlFromIntent(Intent intent) {
        Uri dataUri = intent.getData();

        if (
            Intent.ACTION_VIEW.equals(intent.getAction()) && dataUri != null
        ) {
            Log.i("IntentHandler", "View intent: " + dataUri.toString());
            if (Objects.equals(dataUri.getScheme(), "aplogincallback")) {
                if (Objects.equals(dataUri.getHost(), "login")) {
                    String loadUrl = "https://www.news.example" + dataUri.getPath();
                    if (dataUri.getQuery() != null) {
                        loadUrl += "?" + dataUri.getQuery();
                    }

                    Log.i("MainActivity", "Loading " + loadUrl);
                    return loadUrl;
                } else if (Objects.equals(dataUri.getHost(), "subscription-completion")) {
                    return  "https://www.news.example/subscription-completion?" + dataUri.getQuery();
                }
                return null;
            } else if (Objects.equals(dataUri.getScheme(), "https") && Objects.equals(dataUri.getHost(), "www.news.example")) {
                return dataUri.toString();
            }
        }

        Bundle push = intent.getExtras();
        if (push != null) {
            String url = push.getString("url");
            if (url != null) {
                dataUri = Uri.parse(url);
                if (Objects.equals(dataUri.getScheme(), "https") && Objects.equals(dataUri.getHost(), "www.news.example")) {
                    return url;
                }
            }
        }

        return null;
    }

    private void onConnectivityChanged(boolean newConnected) {
        // Objects.equals copes with the initial null, and a repeated broadcast with the same state
        // does nothing.
        if (Objects.equals(connected, newConnected)) {
            return;
        }

        connected = newConnected;
        // The offline cache is on exactly while there is no connectivity.
        webClient.setOfflineCacheEnabled(!connected);
        if (pendingUrl != null) {
            webView.loadUrl(pendingUrl);
            pendingUrl = null;
        } else {
            webView.reload();
        }
    }

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast without EXTRA_NO_CONNECTIVITY set to true counts as connected.
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                Log.i("APConnectivity", "Connectivity lost");
                onConnectivityChanged(false);
            } else {
                Log.i("APConnectivity", "Connectivity restored");
                onConnectivityChanged(true);
            }
        }
    };


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        podcastBridge = new PodcastJsApi(this);

        CookieManager.getInstance().setAcceptCookie(true);
        try {
            // A failed subscription is swallowed so it never stops the activity from starting.
            FirebaseMessaging.getInstance().subscribeToTopic("all");
        } catch (Exception ignore) {}

        webView = new WebView(this);
        setContentView(webView);
        // Third-party cookie acceptance is set per WebView, so it needs the view created above.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webClient = new OfflineWebViewClient(this);
        webView.setWebViewClient(webClient);
        String baseUserAgent = WebSettings.getDefaultUserAgent(this);
        String appUserAgent = baseUserAgent + " NewsApp/2.0.1";
        webView.getSettings().setUserAgentString(appUserAgent);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Page scripts reach these objects as window.PodcastOfflineAPI and window.ShareAPI.
        webView.addJavascriptInterface(podcastBridge, "PodcastOfflineAPI");
        webView.addJavascriptInterface(new ShareBridge(this), "ShareAPI");
        // Only sets pendingUrl; nothing loads until connectivityReceiver reports the first state.
        String intentUrl = urlFromIntent(getIntent());
        if (intentUrl != null) {
            pendingUrl = intentUrl;
        }

        IntentFilter cFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, cFilter);

        startService(new Intent(this, WebCacheService.class));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(connectivityReceiver);
        unbindService(podcastBridge.serviceConnection);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Back steps through history only while webClient.ready is false; otherwise the task
            // moves to the background instead of finishing, so the activity stays alive.
            if (webView.canGoBack() && !webClient.ready) {
                webView.goBack();
            } else {
                moveTaskToBack(true);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // While offline, or before the first connectivity broadcast, a new intent's URL is dropped
        // rather than queued.
        if (Objects.equals(connected, Boolean.TRUE) && webView != null) {
            String urlFromIntent = urlFromIntent(intent);
            if (urlFromIntent != null) {
                webView.loadUrl(urlFromIntent);
            }
        }
    }
}

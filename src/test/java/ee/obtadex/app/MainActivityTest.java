/*
 * Drives MainActivity through its launch and later intents to check which links end up loaded in
 * the WebView. It also checks how connectivity changes switch the client's offline serving, what
 * the back key does and what the share bridge starts. Every test begins from AppStartTest.launch,
 * so the start page is already loaded and the player service is bound.
 */
package ee.obtadex.app;

import static ee.obtadex.app.AppStartTest.launch;
import static ee.obtadex.app.AppStartTest.launcherIntent;
import static ee.obtadex.app.AppStartTest.sendConnectivity;
import static ee.obtadex.app.AppStartTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Reports the last URL handed to loadUrl, so a refused link shows up as the earlier URL
     * staying in place.
     */
    private static String loaded(ActivityController<MainActivity> controller) {
        return shadowOf(webView(controller.get())).getLastLoadedUrl();
    }

    @Test
    public void linkAtStartReplacesTheStartPage() {
        // A callback link whose host is login loses that host and keeps its path and query, so
        // /some/path?x=1 is loaded on the site in place of the start page.
        assertEquals("https://www.news.example/some/path?x=1",
                loaded(launch(view("aplogincallback://login/some/path?x=1"))));
    }

    @Test
    public void linksReachTheRunningApp() {
        ActivityController<MainActivity> controller = launch(launcherIntent());

        // Unlike login, the subscription-completion host is kept as the first path segment, giving
        // /subscription-completion?order=7 on the site.
        controller.newIntent(view("aplogincallback://subscription-completion?order=7"));
        assertEquals("https://www.news.example/subscription-completion?order=7", loaded(controller));
        controller.newIntent(view("https://www.news.example/news/1"));
        assertEquals("https://www.news.example/news/1", loaded(controller));
        // An intent with no data but a url extra is followed as well, when that URL points at the
        // site.
        controller.newIntent(new Intent().putExtra("url", "https://www.news.example/news/2"));
        assertEquals("https://www.news.example/news/2", loaded(controller));
    }

    @Test
    public void linksToOtherHostsLoadNothing() {
        ActivityController<MainActivity> controller = launch(launcherIntent());

        controller.newIntent(view("https://elsewhere.example/x"));
        controller.newIntent(view("aplogincallback://elsewhere/x"));
        controller.newIntent(new Intent().putExtra("url", "https://elsewhere.example/y"));
        // All three intents were refused, so the start page is still the last URL loaded.
        assertEquals("https://www.news.example/", loaded(controller));
    }

    @Test
    public void connectivitySwitchesTheOfflineCacheAndReloads() throws IOException {
        MainActivity activity = launch(launcherIntent()).get();
        // The cache file is written only after launch and is still served once the app goes
        // offline, so it is read when a request comes in rather than at startup.
        File index = new File(activity.getFilesDir(), "webcache/index.html");
        index.getParentFile().mkdirs();
        Files.write(index.toPath(), "<html>cached</html>".getBytes());
        WebView webView = webView(activity);
        ShadowWebView shadow = shadowOf(webView);
        GetRequest page = new GetRequest("https://www.news.example/news/5");

        sendConnectivity(activity, true);
        assertNotNull(shadow.getWebViewClient().shouldInterceptRequest(webView, page));
        // Going offline reloads the page once, so that it is served from the cache.
        assertEquals(1, shadow.getReloadInvocations());
        sendConnectivity(activity, true);
        // A second lost-connectivity broadcast causes no reload, so reloads follow changes of
        // state only.
        assertEquals(1, shadow.getReloadInvocations());
        sendConnectivity(activity, false);
        // Back online, interception returns null so the WebView goes to the network, and the page
        // reloads a second time.
        assertNull(shadow.getWebViewClient().shouldInterceptRequest(webView, page));
        assertEquals(2, shadow.getReloadInvocations());
    }

    @Test
    public void backGoesBackInTheWebViewElseMovesTheTaskBack() {
        MainActivity activity = launch(launcherIntent()).get();
        ShadowWebView shadow = shadowOf(webView(activity));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        shadow.setCanGoBack(true);
        // When the WebView has history, back is consumed and goBack is called without moving the
        // task.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        shadow.setCanGoBack(false);
        // With no history the key is still consumed, but this time the whole task is moved to the
        // back.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void shareOpensTheChooserAroundASendIntent() {
        MainActivity activity = launch(launcherIntent()).get();
        ShareBridge share = (ShareBridge) shadowOf(webView(activity)).getJavascriptInterface("ShareAPI");

        share.share("Headline", "https://www.news.example/news/3");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The send intent travels inside the chooser as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Headline", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://www.news.example/news/3", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}

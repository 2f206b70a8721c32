/*
 * Calls the OfflineWebViewClient of the launched activity's WebView directly. It checks offline
 * file serving, where each kind of navigation goes, how login links are rewritten to return to the
 * app, and which error page is shown. Serving depends on the connectivity state the activity
 * passes to the client, so tests send a lost-connectivity broadcast before they check offline
 * answers.
 */
package ee.obtadex.app;

import static ee.obtadex.app.AppStartTest.launch;
import static ee.obtadex.app.AppStartTest.launcherIntent;
import static ee.obtadex.app.AppStartTest.sendConnectivity;
import static ee.obtadex.app.AppStartTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineWebViewClientTest {
    private MainActivity activity;
    private WebView webView;
    private OfflineWebViewClient client;

    @Before
    public void setUp() {
        activity = launch(launcherIntent()).get();
        webView = webView(activity);
        // The cast holds only while MainActivity installs an OfflineWebViewClient on its WebView.
        client = (OfflineWebViewClient) shadowOf(webView).getWebViewClient();
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String body(String url) throws IOException {
        WebResourceResponse response = client.shouldInterceptRequest(webView, new GetRequest(url));
        // null means the client left the request to the network; an empty string means it answered
        // with an empty body, which is how refused or missing files show up.
        return response == null ? null : new String(ByteStreams.toByteArray(response.getData()), StandardCharsets.UTF_8);
    }

    @Test
    public void servesOfflineFilesAndTheMirroredSite() throws IOException {
        write(new File(activity.getExternalFilesDir(null), "image-42"), "image bytes");
        File webcache = new File(activity.getFilesDir(), "webcache");
        write(new File(webcache, "index.html"), "<html>index</html>");
        write(new File(webcache, "static/js/main.js"), "main();");

        // An aproffline: name refers to a file in the external files dir and is served even while
        // the app is online.
        assertEquals("image bytes", body("aproffline:image-42"));
        assertNull("online goes to the network", body("https://www.news.example/news/123"));

        sendConnectivity(activity, true);
        WebResourceResponse page = client.shouldInterceptRequest(webView, new GetRequest("https://www.news.example/news/123"));
        assertEquals("text/html", page.getMimeType());
        // Offline, a page path that has no file of its own, such as /news/123, is answered with
        // webcache/index.html as text/html.
        assertEquals("<html>index</html>", body("https://www.news.example/news/123"));
        WebResourceResponse script = client.shouldInterceptRequest(webView, new GetRequest("https://www.news.example/static/js/main.js"));
        assertTrue(script.getMimeType(), script.getMimeType().endsWith("javascript"));
        // A path that exists under webcache is served as that file, and a .js file gets a
        // JavaScript MIME type.
        assertEquals("main();", body("https://www.news.example/static/js/main.js"));
    }

    @Test
    public void refusesMissingAndEscapingFilesAndLeavesOtherHostsToTheNetwork() throws IOException {
        write(new File(activity.getFilesDir(), "webcache/index.html"), "<html>index</html>");
        // Each outside.txt sits exactly where an escaping path would land, so an empty answer
        // below means refusal and not a missing file.
        write(new File(activity.getFilesDir(), "outside.txt"), "secret");
        write(new File(activity.getExternalFilesDir(null).getParentFile(), "outside.txt"), "secret");
        sendConnectivity(activity, true);

        assertEquals("", body("aproffline:image-missing"));
        // Resolved against the external files dir, ../outside.txt would reach the file written
        // into that dir's parent.
        assertEquals("", body("aproffline:../outside.txt"));
        assertEquals("", body("https://www.news.example/static/missing.js"));
        // webcache/static/../../outside.txt resolves two levels up, to the files dir's own
        // outside.txt, and it too gets an empty body.
        assertEquals("", body("https://www.news.example/static/../../outside.txt"));
        // Other hosts are left to the network even while offline.
        assertNull(body("https://elsewhere.example/news/1"));
    }

    @Test
    public void navigationStaysInTheAppOrLeavesIt() {
        assertFalse(client.shouldOverrideUrlLoading(webView, new GetRequest("https://www.news.example/news/1")));
        // The accessapi subdomain stays inside the WebView, like the main site.
        assertFalse(client.shouldOverrideUrlLoading(webView, new GetRequest("https://accessapi.news.example/x")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Mail links, phone links and foreign web links go to the system as plain ACTION_VIEW
        // intents with the URL unchanged, not as custom tabs.
        for (String url : new String[] {"mailto:desk@news.example", "tel:+3725551234", "https://elsewhere.example/x"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, new GetRequest(url)));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
            assertFalse(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        }
        // From here on, Robolectric makes startActivity throw when nothing can handle the intent;
        // podcast-app: still returns true, so that failure does not escape the client.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, new GetRequest("podcast-app:subscribe")));
    }

    @Test
    public void loginPagesOpenInACustomTabReturningToTheApp() {
        // In both cases, the site address inside the return parameter, the /news page, becomes the
        // login callback link with path /news. Its level of encoding is kept: once-encoded in the
        // Logout returnUrl, and twice-encoded inside the redirect nested in the Login ReturnUrl.
        String[][] cases = {
            {"https://login.news.example/Account/Logout?returnUrl=https%3A%2F%2Fwww.news.example%2Fnews",
             "https://login.news.example/Account/Logout?returnUrl=aplogincallback%3A%2F%2Flogin%2Fnews"},
            {"https://login.news.example/Account/Login?ReturnUrl=%2Fauth%3Fredirect%3Dhttps%253A%252F%252Fwww.news.example%252Fnews",
             "https://login.news.example/Account/Login?ReturnUrl=%2Fauth%3Fredirect%3Daplogincallback%253A%252F%252Flogin%252Fnews"},
        };
        for (String[] c : cases) {
            assertTrue(client.shouldOverrideUrlLoading(webView, new GetRequest(c[0])));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // EXTRA_SESSION marks the intent as a custom-tab launch.
            assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
            assertEquals(c[1], intent.getDataString());
        }
    }

    @Test
    public void failedLoadShowsTheErrorPageWithItsMessage() throws IOException {
        // -2 and -6 are WebViewClient's ERROR_HOST_LOOKUP and ERROR_CONNECT codes, and each one
        // maps to its own message.
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://www.news.example/");
        // The message travels in the URL fragment of the bundled error.html, which the page
        // decodes and displays.
        assertEquals("file:///android_asset/error.html#Interneti\u00fchendus puudub", shadowOf(webView).getLastLoadedUrl());
        client.onReceivedError(webView, -6, "net::ERR_CONNECTION_REFUSED", "https://www.news.example/");
        assertEquals("file:///android_asset/error.html#Serveriga \u00fchendumine eba\u00f5nnestus", shadowOf(webView).getLastLoadedUrl());

        String page = new String(ByteStreams.toByteArray(activity.getAssets().open("error.html")), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("decodeURIComponent(location.hash.substring(1))"));
    }
}

/*
 * Runs WebCacheService against a local HTTPS MockWebServer and checks what it fetches and caches.
 * Before each test, a fresh CA signs the site certificate and goes into a temporary PKCS12 trust
 * store. JVM system properties then point the trust store and the HTTPS proxy at the server, so
 * the service's requests arrive through a CONNECT tunnel. Each test fills the site map with
 * responses, runs the service synchronously and drains the recorded requests. It then inspects the
 * files under webcache and the stored manifest hash in webcache.mhash.
 */
package ee.obtadex.app;

import static ee.obtadex.app.AppStartTest.launch;
import static ee.obtadex.app.AppStartTest.launcherIntent;
import static ee.obtadex.app.AppStartTest.sendConnectivity;
import static ee.obtadex.app.AppStartTest.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The news site stood in by a local HTTPS server, reached through the JVM's proxy and trust-store
 * settings; the service's address and client stay as they are.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCacheServiceTest {
    /**
     * These are set pairwise with the values in startSite, by index, and cleared after each test
     * so later tests see no proxy or trust store.
     */
    private static final String[] PROPERTIES = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
            "javax.net.ssl.trustStoreType", "https.proxyHost", "https.proxyPort"};
    private static final String ASSETS = "{\"main.js\": \"static/js/main.js\", \"main.css\": \"static/css/main.css\"}";
    private static final String ICONS = "[\"/images/icon-192.png\"]";

    private final MockWebServer server = new MockWebServer();
    private final Map<String, MockResponse> site = new HashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startSite() throws Exception {
        // A CA that allows no intermediates; it signs the leaf certificate for the site's host
        // name, which the client checks through the tunnel.
        HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).build();
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("www.news.example").signedBy(ca).build();
        // The second argument makes the server act as a tunnelling proxy, so each connection
        // begins with a plain CONNECT before TLS.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse peek() {
                // MockWebServer reads the tunnel's policy from here: each connection's CONNECT upgrades to TLS.
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // CONNECT gets the TLS-upgrade policy. Any other path is looked up in the site
                // map, and paths not in the map get 404.
                if (request.getMethod().equals("CONNECT")) {
                    return peek();
                }
                MockResponse response = site.get(request.getPath());
                return response != null ? response : new MockResponse().setResponseCode(404);
            }
        });
        // Port 0 picks a free port on loopback, and that port is then handed to the proxy
        // property.
        server.start(InetAddress.getByName("127.0.0.1"), 0);

        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store, which then holds only the test CA.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", ca.certificate());
        File trustFile = File.createTempFile("news-ca", ".p12");
        trustFile.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trustStore.store(out, "secret".toCharArray());
        }
        String[] values = {trustFile.getPath(), "secret", "PKCS12", "127.0.0.1", Integer.toString(server.getPort())};
        for (int i = 0; i < PROPERTIES.length; i++) {
            System.setProperty(PROPERTIES[i], values[i]);
        }

        serve("/asset-manifest.json", "application/json", ASSETS);
        serve("/icon_paths.json", "application/json", ICONS);
        serve("/index.html", "text/html", "<html>new</html>");
        serve("/static/js/main.js", "text/javascript", "main();");
        serve("/static/css/main.css", "text/css", "body {}");
        serve("/images/icon-192.png", "image/png", "icon");
    }

    @After
    public void stopSite() throws IOException {
        for (String property : PROPERTIES) {
            System.clearProperty(property);
        }
        server.shutdown();
    }

    private void serve(String path, String type, String body) {
        site.put(path, new MockResponse().setHeader("Content-Type", type).setBody(body));
    }

    /** Runs the service as MainActivity starts it; returns the paths it fetched. */
    private List<String> runService() throws InterruptedException {
        Intent intent = new Intent(app, WebCacheService.class);
        // onHandleIntent is called directly on the test thread, so all fetching has finished by
        // the time it returns.
        Robolectric.buildService(WebCacheService.class, intent).create().get().onHandleIntent(intent);
        List<String> paths = new ArrayList<>();
        // A zero timeout drains only the requests already recorded and stops at the first null;
        // CONNECT is recorded by its request line because it has no path.
        for (RecordedRequest request; (request = server.takeRequest(0, TimeUnit.SECONDS)) != null; ) {
            paths.add(request.getMethod().equals("CONNECT") ? request.getRequestLine() : request.getPath());
        }
        return paths;
    }

    private String cached(String path) throws IOException {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "webcache/" + path).toPath()), StandardCharsets.UTF_8);
    }

    private byte[] storedHash() throws IOException {
        return Files.readAllBytes(new File(app.getFilesDir(), "webcache.mhash").toPath());
    }

    @Test
    public void mirrorsTheSiteAndServesItOffline() throws Exception {
        List<String> paths = runService();

        // The tunnel is opened once, to the standard HTTPS port, before any page request.
        assertEquals("CONNECT www.news.example:443 HTTP/1.1", paths.get(0));
        // Both manifests come first, then index.html, then the assets in manifest order, then the
        // icons.
        assertEquals(List.of("/asset-manifest.json", "/icon_paths.json", "/index.html", "/static/js/main.js",
                "/static/css/main.css", "/images/icon-192.png"), paths.subList(1, paths.size()));
        assertEquals("main();", cached("static/js/main.js"));
        assertEquals("body {}", cached("static/css/main.css"));
        assertEquals("icon", cached("images/icon-192.png"));
        // Each manifest adds a 32-byte part, so two valid manifests give 64 bytes.
        assertEquals(64, storedHash().length);

        MainActivity activity = launch(launcherIntent()).get();
        sendConnectivity(activity, true);
        WebView webView = webView(activity);
        // A page path with no file of its own is answered from the cached index.html.
        byte[] page = ByteStreams.toByteArray(shadowOf(webView).getWebViewClient()
                .shouldInterceptRequest(webView, new GetRequest("https://www.news.example/news/7")).getData());
        assertEquals("<html>new</html>", new String(page, StandardCharsets.UTF_8));
    }

    @Test
    public void sameManifestsFetchOnlyTheManifests() throws Exception {
        runService();
        // When the manifests match the stored hash, the second run fetches nothing else.
        List<String> paths = runService();
        paths.removeIf(path -> path.startsWith("CONNECT"));
        assertEquals(List.of("/asset-manifest.json", "/icon_paths.json"), paths);
    }

    @Test
    public void iconsManifestThatIsNotJsonAddsNoIconsAndNoHashPart() throws Exception {
        // An HTML body in place of the icon list yields no icon fetch, and only the asset
        // manifest's 32-byte part is stored.
        serve("/icon_paths.json", "text/html", "<html>not found</html>");
        List<String> paths = runService();
        assertFalse(paths.contains("/images/icon-192.png"));
        assertEquals(32, storedHash().length);
        assertEquals("<html>new</html>", cached("index.html"));
    }

    @Test
    public void manifestPathOutsideTheCacheIsSkipped() throws Exception {
        // A path that climbs out of the cache with .. is neither requested nor written next to the
        // cache.
        serve("/asset-manifest.json", "application/json", "{\"evil.js\": \"../outside.js\"}");
        serve("/outside.js", "text/javascript", "evil();");
        List<String> paths = runService();
        assertFalse(paths.toString(), paths.contains("/outside.js"));
        assertFalse(new File(app.getFilesDir(), "outside.js").exists());
        assertEquals("<html>new</html>", cached("index.html"));
    }

    @Test
    public void failureMidwayKeepsTheOldCacheAndHash() throws Exception {
        File index = new File(app.getFilesDir(), "webcache/index.html");
        index.getParentFile().mkdirs();
        Files.write(index.toPath(), "<html>old</html>".getBytes(StandardCharsets.UTF_8));
        // A seeded three-byte hash cannot match the new one, so a successful run would overwrite
        // it.
        Files.write(new File(app.getFilesDir(), "webcache.mhash").toPath(), new byte[] {1, 2, 3});
        // The connection drops after the CSS request, so the run fails partway through.
        site.put("/static/css/main.css", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));

        runService();
        assertEquals("<html>old</html>", cached("index.html"));
        assertArrayEquals(new byte[] {1, 2, 3}, storedHash());

        // Without an entry, the CSS path now returns 404, which also leaves the old index and hash
        // in place.
        site.remove("/static/css/main.css");
        runService();
        assertEquals("<html>old</html>", cached("index.html"));
        assertArrayEquals(new byte[] {1, 2, 3}, storedHash());
    }
}

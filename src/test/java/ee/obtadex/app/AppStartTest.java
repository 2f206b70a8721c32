/*
 * Provides the launch helpers shared by the app's Robolectric tests, plus one test of the first
 * screen. launch registers a PodPlayerService binder for the service intent and posts a sticky
 * connectivity broadcast before it builds MainActivity. It then drains the main looper so that
 * bind callbacks and other posted work have run. The other helpers send connectivity changes, get
 * the launcher intent and pick out the WebView.
 */
package ee.obtadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: runs MainActivity as Android does (launcher intent, the real PodPlayerService handed
 * to the bind, the sticky connectivity broadcast) and prints what the WebView shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Starts MainActivity with the given intent, with PodPlayerService bound and connectivity sent. */
    static ActivityController<MainActivity> launch(Intent intent) {
        return launch(intent, Robolectric.buildService(PodPlayerService.class).create().get());
    }

    /**
     * Taking the player as an argument lets a test keep a handle on the very service instance the
     * activity binds to.
     */
    static ActivityController<MainActivity> launch(Intent intent, PodPlayerService player) {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, PodPlayerService.class);
        // Robolectric answers a bindService call for an intent equal to bind with this component
        // and the binder from onBind; this has to be registered before the activity is built.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(app, PodPlayerService.class), player.onBind(bind));
        // Sent as sticky so that a connectivity receiver registered later during setup still
        // receives it on registration; it carries no EXTRA_NO_CONNECTIVITY extra.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs the tasks posted to the main thread during setup, such as service connection
        // callbacks, before the test inspects the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Sends the connectivity broadcast as a device does when the network comes or goes. */
    static void sendConnectivity(Context context, boolean lost) {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, lost));
        // Draining the looper delivers the broadcast to registered receivers before the caller
        // asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    static WebView webView(MainActivity activity) {
        // Relies on the WebView being the first child of the content frame; any other layout makes
        // this cast fail.
        return (WebView) activity.<android.view.ViewGroup>findViewById(android.R.id.content).getChildAt(0);
    }

    @Test
    public void startLoadsTheSiteWithBridgesAndServices() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = launch(launcherIntent()).get();
        WebView webView = webView(activity);
        ShadowWebView shadow = shadowOf(webView);

        String userAgent = webView.getSettings().getUserAgentString();
        System.out.println("Loaded: " + shadow.getLastLoadedUrl());
        System.out.println("User agent: " + userAgent);
        for (String bridge : new String[] {"PodcastOfflineAPI", "ShareAPI"}) {
            assertNotNull(bridge, shadow.getJavascriptInterface(bridge));
            System.out.println("Bridge: " + bridge);
        }

        assertEquals("https://www.news.example/", shadow.getLastLoadedUrl());
        assertTrue(userAgent, userAgent.endsWith("NewsApp/2.0.1"));
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        List<String> started = new ArrayList<>();
        // The loop assumes every started-service intent names a component; an implicit intent
        // would throw here.
        for (Intent service : shadowOf(app).getAllStartedServices()) {
            started.add(service.getComponent().getClassName());
        }
        System.out.println("Started services: " + started);
        assertTrue(started.contains(PodPlayerService.class.getName()));
        assertTrue(started.contains(WebCacheService.class.getName()));
    }
}

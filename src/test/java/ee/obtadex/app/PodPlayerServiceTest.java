/*
 * Exercises PodPlayerService through the PodcastOfflineAPI bridge of a launched activity that is
 * bound to the same service instance. Robolectric's media player shadow and looper clock drive
 * playback time. Two shadows capture what the service publishes to its MediaSession and route
 * media buttons back into the session callback, so tests can read metadata and press notification
 * buttons. The tests check the status JSON, the queue, saved positions, session state, the
 * notification, and reactions to buttons, noise and audio focus.
 */
package ee.obtadex.app;

import static ee.obtadex.app.AppStartTest.launch;
import static ee.obtadex.app.AppStartTest.launcherIntent;
import static ee.obtadex.app.AppStartTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import storage.PositionStore;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PodPlayerServiceTest.SystemMediaSession.class, PodPlayerServiceTest.SystemMediaController.class})
public class PodPlayerServiceTest {
    private static final String A = "https://cdn.news.example/a.mp3";
    private static final String B = "https://cdn.news.example/b.mp3";
    private static final String C = "https://cdn.news.example/c.mp3";

    /** Stands in for the system's media session service: keeps what the app publishes. */
    @Implements(MediaSession.class)
    public static class SystemMediaSession extends ShadowMediaSession {
        /**
         * Static so that the controller shadow can reach it; each setCallback overwrites it, so it
         * refers to the session that set a callback most recently.
         */
        static MediaSession.Callback callback;
        static MediaMetadata metadata;
        @RealObject private MediaSession session;

        @ForType(MediaSession.class)
        interface SessionReflector {
            @Direct
            void setCallback(MediaSession.Callback sessionCallback, Handler handler);
        }

        @Implementation
        protected void setCallback(MediaSession.Callback sessionCallback, Handler handler) {
            callback = sessionCallback;
            reflector(SessionReflector.class, session).setCallback(sessionCallback, handler);
        }

        @Implementation
        protected void setMetadata(MediaMetadata sessionMetadata) {
            // Only records the metadata and does not pass it on to the real session, so tests read
            // it from this field.
            metadata = sessionMetadata;
        }
    }

    /** ...and hands a media button to the session's callback. */
    @Implements(MediaController.class)
    public static class SystemMediaController extends ShadowMediaController {
        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent event) {
            // Throws NullPointerException if no session has set a callback yet; the key event is
            // wrapped the same way the system delivers media buttons.
            return SystemMediaSession.callback.onMediaButtonEvent(
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowMediaPlayer mediaPlayer;
    private PodPlayerService player;
    private PodcastJsApi api;

    @Before
    public void setUp() {
        for (String url : new String[] {A, B, C}) {
            // MediaInfo(60000, 0) gives each URL a 60 s duration and no preparation delay, so
            // idle(61) always reaches the end of a track.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // Keeps the shadow of the most recently created MediaPlayer, so mediaPlayer follows the
        // service if it creates a new player for each track.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> mediaPlayer = shadow);
        player = Robolectric.buildService(PodPlayerService.class).create().get();
        // Passing player to launch makes the activity bind to this instance, so api and player act
        // on the same state.
        api = (PodcastJsApi) shadowOf(webView(launch(launcherIntent(), player).get())).getJavascriptInterface("PodcastOfflineAPI");
    }

    private static void idle(int seconds) {
        // Advances the main looper clock and runs posted and delayed work, including the media
        // player's progress and completion; idle(0) runs only the work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String track(String id, String url) {
        // Values are pasted in unescaped, so ids and URLs must not contain quotes or backslashes.
        return "{\"_id\": \"" + id + "\", \"audioUrl\": \"" + url + "\", \"title\": \"Episode " + id + "\", \"showTitle\": \"Show\"}";
    }

    private JSONObject status() throws JSONException {
        return new JSONObject(api.getPlaybackStatus());
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private PlaybackStateCompat sessionState() {
        return new MediaControllerCompat(app, player.getSessionToken()).getPlaybackState();
    }

    /** Runs a notification button as Android does: MediaButtonReceiver forwards it to the service. */
    private void press(Notification.Action action) throws Exception {
        // Cleared first, so that getNextStartedService below returns the intent this button
        // produced.
        shadowOf(app).clearStartedServices();
        action.actionIntent.send();
        idle(0);
        // Robolectric records startService without running the service, so onStartCommand is
        // called by hand with the forwarded intent.
        player.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        idle(0);
    }

    @Test
    public void playsPausesSeeksAndChangesSpeed() throws Exception {
        api.playUrl(A);
        // Preparing is asynchronous, so right after playUrl the status stays buffering until the
        // looper runs.
        assertEquals("buffering", status().getString("status"));
        idle(5);
        assertEquals("playing", status().getString("status"));
        assertEquals(A, status().getString("url"));
        // Duration and position are reported in seconds, so 60000 ms shows as 60.
        assertEquals(60, status().getInt("duration"));

        api.seekTo(20);
        idle(0);
        assertEquals(20, status().getInt("position"));
        api.pause();
        assertEquals("paused", status().getString("status"));
        api.play();
        assertEquals("playing", status().getString("status"));
        // Changing speed keeps both state and position, and a paused player stays paused.
        api.setPlaybackSpeed(1.5);
        idle(0);
        assertEquals("playing", status().getString("status"));
        assertEquals(20, status().getInt("position"));
        assertEquals(1.5, api.getPlaybackSpeed(), 0);
        api.pause();
        api.setPlaybackSpeed(2.0);
        idle(0);
        assertEquals("paused", status().getString("status"));
        assertEquals(60, status().getInt("duration"));
        api.stop();
        assertEquals("idle", status().getString("status"));

        // playUrl also accepts a track JSON, whose title becomes the status metadata; a JSON with
        // no audioUrl leaves the player idle.
        api.playUrl(track("ep1", B));
        idle(0);
        assertEquals("Episode ep1", status().getJSONObject("metadata").getString("title"));
        api.stop();
        api.playUrl("{\"title\": \"no audio\"}");
        idle(0);
        assertEquals("idle", status().getString("status"));
        assertEquals("android", api.getPlatform());
        assertEquals(3, api.getVersion());
    }

    @Test
    public void queuePlaysNextOnCompletionAndSkip() throws Exception {
        api.setQueue("[" + track("b", B) + "]");
        assertEquals("b", new JSONArray(api.getQueue()).getJSONObject(0).getString("_id"));
        api.playUrl(A);
        // 61 s runs past the end of the 60 s track, and on completion the first queued track
        // starts.
        idle(61);
        assertEquals(B, status().getString("url"));
        assertEquals("playing", status().getString("status"));

        api.setQueue("[" + track("c", C) + "]");
        // Action 1 of the notification skips ahead; pressing it takes the head of the queue and
        // leaves the queue empty.
        Notification.Action skip = notification().actions[1];
        assertEquals("Skip to Next", skip.title);
        press(skip);
        assertEquals(C, status().getString("url"));
        assertEquals(0, new JSONArray(api.getQueue()).length());

        idle(61);
        // When a track ends with an empty queue, playback goes idle and the notification is
        // removed.
        assertEquals("idle", status().getString("status"));
        assertNull(notification());
    }

    @Test
    public void positionsAreSavedAndResumedAcrossARestart() throws Exception {
        api.playUrl(track("ep1", A));
        idle(30);
        api.pause();
        // Pausing saves the position in ms under the track's _id, so 30 s of playback gives 30000.
        assertEquals(30000, (int) PositionStore.getInstance().getPosition("ep1"));

        api.playUrl(track("ep2", B));
        idle(10);
        // Switching tracks saves the outgoing one (ep2 at 10000 ms), and the returning ep1 resumes
        // at its saved 30 s.
        api.playUrl(track("ep1", A));
        idle(0);
        assertEquals(10000, (int) PositionStore.getInstance().getPosition("ep2"));
        assertEquals(30, status().getInt("position"));

        api.seekTo(50);
        idle(0);
        api.stop();
        // After the seek to 50 s, stop leaves no entry at all for ep1 rather than saving 50000.
        assertNull(PositionStore.getInstance().getPosition("ep1"));

        // A new service instance, sharing the process-wide PositionStore, resumes ep2 at its saved
        // 10000 ms; getCurrentPosition reports ms, unlike the status JSON.
        PodPlayerService restarted = Robolectric.buildService(PodPlayerService.class).create().get();
        restarted.playTrack(new JSONObject(track("ep2", B)));
        idle(0);
        assertEquals(10000, restarted.getCurrentPosition());
    }

    @Test
    public void sessionAndNotificationFollowTheState() throws Exception {
        api.playUrl(track("ep1", A));
        idle(0);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState().getState());
        assertTrue((sessionState().getActions() & PlaybackStateCompat.ACTION_PAUSE) != 0);
        // The title comes from the track's title and the album from showTitle; both are read from
        // the shadow's field, where setMetadata is captured.
        assertEquals("Episode ep1", SystemMediaSession.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Show", SystemMediaSession.metadata.getString(MediaMetadata.METADATA_KEY_ALBUM));
        // Playing puts the service in the foreground with notification 1, and action 0 toggles
        // between Pause and Play.
        assertEquals(1, shadowOf(player).getLastForegroundNotificationId());
        assertEquals("Pause", notification().actions[0].title);

        api.pause();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState().getState());
        assertTrue((sessionState().getActions() & PlaybackStateCompat.ACTION_PLAY) != 0);
        // Pausing leaves the foreground but keeps the notification, which now offers Play.
        assertTrue(shadowOf(player).isForegroundStopped());
        assertEquals("Play", notification().actions[0].title);

        api.stop();
        // Stopping sets the session state to STATE_NONE and cancels the notification.
        assertEquals(PlaybackStateCompat.STATE_NONE, sessionState().getState());
        assertNull(notification());
    }

    @Test
    public void mediaButtonsNoiseAndFocusPauseOrResume() throws Exception {
        api.playUrl(track("ep1", A));
        idle(0);
        // A media-button intent delivered straight to onStartCommand is handled too; here
        // KEYCODE_MEDIA_PAUSE pauses playback.
        player.onStartCommand(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)), 0, 1);
        assertEquals("paused", status().getString("status"));
        press(notification().actions[0]);
        assertEquals("playing", status().getString("status"));

        // The becoming-noisy broadcast pauses playback once the looper delivers it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertEquals("paused", status().getString("status"));

        api.play();
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("paused", status().getString("status"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("playing", status().getString("status"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A duckable loss lowers the player's volume to 0.6.
        assertEquals(0.6f, mediaPlayer.getLeftVolume(), 0);

        // The notification's delete intent, sent when the notification is dismissed, stops
        // playback when it is handed to onStartCommand.
        Intent quit = shadowOf(notification().deleteIntent).getSavedIntent();
        player.onStartCommand(quit, 0, 1);
        assertEquals("idle", status().getString("status"));
        assertNull(notification());
    }
}

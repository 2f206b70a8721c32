/*
 * Plays one audio track at a time, described by a JSON object, through a single MediaPlayer, with
 * a queue of further tracks, saved resume positions, speed changes, a media session and a
 * notification. playTrack leads to prepareTrack, which sets the source and starts prepareAsync.
 * onPrepared then seeks to the resume position and either calls play(), which asks for audio focus
 * before startPlayback, or stays paused. Every state change goes through setPlaybackState, which
 * publishes session state and metadata and then calls updateNotification to enter or leave the
 * foreground. Positions are saved through PositionStore on pause, track change and stop, and
 * onCompletion moves down the queue. Clients reach the service through LocalBinder, while media
 * buttons, the notification's quit intent, audio focus changes and the noisy broadcast call the
 * same methods.
 */
package ee.obtadex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import storage.PositionStore;

public class PodPlayerService extends MediaBrowserServiceCompat implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener {

    private final static String LOG_TAG = "PodPlayerService";
    /**
     * Sent by the notification's cancel and delete intents; onStartCommand turns it into
     * stopPlayback.
     */
    private static final String QUIT = "ee.obtadex.raadio.PodPlayerService.QUIT";
    private final PositionStore positionStore;
    private final LocalBinder binder = new LocalBinder();
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Holds framework PlaybackState constants but is also compared against PlaybackStateCompat
     * ones, whose values are the same.
     */
    private int playbackState = PlaybackState.STATE_NONE;
    private final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
    private final MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
    private MediaSessionCompat mediaSession;
    private boolean notificationShown = false;
    private String currentUrl = null;
    /**
     * Set false when a new data source is prepared and true in onPrepared. Until then play() only
     * records resumeOnPrepare.
     */
    private boolean prepared = false;
    /**
     * Decides whether onPrepared starts playback; only setSpeed clears it, and only when the track
     * was not playing.
     */
    private boolean resumeOnPrepare = true;
    private WifiManager.WifiLock wifiLock;
    private String currentId = null;
    private String title = null;
    private String album = null;
    private Bitmap artwork = null;
    /**
     * Milliseconds to seek to once prepared; null means start from the beginning.
     */
    private Integer resumePosition = null;
    /**
     * Reset to 1.0 for each new track and applied in every startPlayback.
     */
    private double speed = 1.0;
    private JSONObject currentObject = null;
    /**
     * The head is removed by skipToNext. Whether the queue is empty decides whether the skip
     * action and button appear.
     */
    private List<JSONObject> queue = new ArrayList<>();
    private AudioManager audioManager;
    private boolean buffering = false;

    public PodPlayerService() {
        super();
        this.positionStore = PositionStore.getInstance();
    }

    public String getCurrentUrl() {
        return this.currentUrl;
    }

    /**
     * If the true position is 0 while a resume is pending, the pending value is returned too. For
     * example, with resumePosition 120000 this returns 120000 until the player moves off 0.
     */
    public int getCurrentPosition() {
        int p = this.mediaPlayer.getCurrentPosition();
        if (p == 0 && this.resumePosition != null) {
            // Return a valid value if the stream hasn't started yet.
            p = this.resumePosition;
        }
        return p;
    }

    public int getPlaybackState() {
        return this.playbackState;
    }

    public boolean isBuffering() {
        return buffering;
    }

    /**
     * A duration of -1 means the player reports no length. Such tracks get no play or pause action
     * in the session or notification.
     */
    private boolean isStream() {
        return mediaPlayer.getDuration() == -1;
    }

    /**
     * Keeps audio focus and does not save the position; the focus listener uses this directly,
     * while pause() adds both.
     */
    private void pausePlayback() {
        // Pause audio playback
        this.wifiLock.release();
        mediaPlayer.pause();
        setPlaybackState(PlaybackState.STATE_PAUSED);
    }

    /**
     * The speed is reapplied on every start, so a resume keeps the chosen rate.
     */
    private void startPlayback() {
        // Resume/restart playback
        this.wifiLock.acquire();
        PlaybackParams playbackParams = new PlaybackParams();
        playbackParams.setSpeed((float) speed);
        this.mediaPlayer.setPlaybackParams(playbackParams);
        this.mediaPlayer.start();
        setPlaybackState(PlaybackState.STATE_PLAYING);
    }

    public void pause() {
        pausePlayback();
        audioManager.abandonAudioFocus(audioFocusListener);
        savePosition();
    }

    /**
     * Before preparation this only arranges for onPrepared to start playback. If focus is denied,
     * nothing changes.
     */
    public void play() {
        if (!prepared) {
            resumeOnPrepare = true;
            return;
        }

        if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            startPlayback();
        }
    }

    /**
     * Saves only while playing or paused and with a real id. Within the last 15 s the saved value
     * is null, so the track starts over next time; e.g. duration 600000 and position 590000 give
     * 10000 < 15000, so null. A stream's duration of -1 always gives null.
     */
    private void savePosition() {
        if (this.playbackState != PlaybackStateCompat.STATE_PLAYING && this.playbackState != PlaybackStateCompat.STATE_PAUSED) {
            return;
        } else if (this.currentId == null) {
            return;
        } else if (this.currentId.equals("-1")) {
            // Catch any errors with legacy state - don't save position for
            // this transitional id
            return;
        } else {
            Integer toSave = mediaPlayer.getCurrentPosition();
            if (mediaPlayer.getDuration() - toSave < 15000)
                toSave = null;
            positionStore.savePosition(getApplicationContext(), this.currentId, toSave);
        }
    }

    /**
     * Returns -1 in every state except playing and paused, including while buffering.
     */
    public int getDuration() {
        if (this.playbackState == PlaybackStateCompat.STATE_PLAYING || this.playbackState == PlaybackStateCompat.STATE_PAUSED) {
            return this.mediaPlayer.getDuration();
        } else {
            return -1;
        }
    }

    /**
     * The old track's position is saved first because currentId is overwritten next. A track
     * without "_id" gets "-1" and starts without a resume position.
     */
    public void playTrack(JSONObject track) throws JSONException {
        savePosition();
        resumeOnPrepare = true;
        currentId = track.optString("_id", "-1");
        if (currentId.equals("-1"))
            resumePosition = null;
        else
            resumePosition = positionStore.getPosition(currentId);
        speed = 1.0;
        prepareTrack(track);
    }

    public void seekTo(final int position) {
        mediaPlayer.seekTo(position);
    }

    /**
     * Stores the caller's list itself, then republishes the unchanged state so the skip action and
     * button follow the new queue.
     */
    public void setQueue(List<JSONObject> queue) {
        this.queue = queue;
        setPlaybackState(this.playbackState);  // Update notification
    }

    /**
     * Both branches record the position so that onPrepared can seek back to it after the
     * re-prepare. Only the non-playing branch clears resumeOnPrepare, so a paused track stays
     * paused at the new speed.
     */
    public void setSpeed(double speed) throws JSONException {
        if (this.speed == speed) return;
        this.speed = speed;
        if (this.playbackState == PlaybackStateCompat.STATE_PLAYING) {
            this.resumePosition = this.getCurrentPosition();
        } else {
            this.resumePosition = this.getCurrentPosition();
            this.resumeOnPrepare = false;
        }
        // Stop and prepare the current track again
        mediaPlayer.stop();
        prepareTrack(this.currentObject);
    }

    /**
     * With an empty queue, remove(0) throws IndexOutOfBoundsException, which is only printed, and
     * the current track is left as it was.
     */
    public void skipToNext() {
        try {
            playTrack(queue.remove(0));
        } catch (JSONException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    public void stopPlayback() {
        // This must run before reset(), because savePosition needs the playing or paused state and
        // the player's position.
        savePosition();
        reset();
        setPlaybackState(PlaybackState.STATE_NONE);
    }

    /**
     * Leaves playbackState untouched; callers set it afterwards.
     */
    public void reset() {
        this.wifiLock.release();
        this.mediaPlayer.stop();
        this.mediaPlayer.reset();
        audioManager.abandonAudioFocus(audioFocusListener);
        currentUrl = null;
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Null refuses media-browser clients, so the service is used only through onBind's
        // LocalBinder.
        return null;
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A finished track starts the next queued one, or stops everything when the queue is
        // empty.
        if (queue.size() > 0) {
            skipToNext();
        } else {
            stopPlayback();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "podplayerwakelock");
        // Not reference-counted, so repeated acquire calls in startPlayback and release calls in
        // pause and reset need no balancing.
        this.wifiLock.setReferenceCounted(false);
        Log.i(LOG_TAG, "onCreate");
        mediaSession = new MediaSessionCompat(this, "aprppsms");
        mediaSession.setCallback(new MediaSessionCallback());
        mediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        setSessionToken(mediaSession.getSessionToken());
        // The notification channel must exist on Android O and later; its id matches the one used
        // in updateNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "aprchannel";
            String channelName = "Playback";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Registered for the service's lifetime and unregistered in onDestroy.
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        // The artwork is decoded once. If it fails, artwork stays null and the metadata and
        // notification skip the image.
        try {
            InputStream bm = getAssets().open("apraadio.png");
            artwork = BitmapFactory.decodeStream(bm);
            bm.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Loaded here so that playTrack can read saved positions.
        this.positionStore.load(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(noisyReceiver);
        mediaPlayer.release();
        mediaSession.release();
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e(LOG_TAG, "onError(" + what + "," + extra + ")");
        // Returning false makes MediaPlayer call onCompletion, so an error moves on to the next
        // queued track or stops playback.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // Only the flag read by isBuffering changes; playbackState is left as it is.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                buffering = true;
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                buffering = false;
                break;
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // The seek comes before play() so playback begins at the saved point.
        if (resumePosition != null)
            seekTo(resumePosition);
        if (resumeOnPrepare)
            play();
        else
            setPlaybackState(PlaybackState.STATE_PAUSED);
    }

    @Override
    public void onRebind(Intent intent) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_TAG, "onStartCommand");
        // A null intent is passed straight to the superclass without acting on it.
        if (intent == null)
            return super.onStartCommand(null, flags, startId);

        // Respond to custom intent sent from the notification
        if (QUIT.equals(intent.getAction())) {
            stopPlayback();
        } else {
            // Any other intent is treated as a media button event, such as those built for the
            // notification actions.
            MediaButtonReceiver.handleIntent(mediaSession, intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(LOG_TAG, "onUnbind: " + intent.getAction());
        // An unbind without an action stops playback and the service. Returning true asks for
        // onRebind on the next bind.
        if (intent.getAction() == null) {
            // Unbound without an action: stop playback and the service
            Log.i(LOG_TAG, "unbound, quitting");
            stopPlayback();
            stopSelf();
        }
        return true;
    }

    public JSONObject getCurrentObject() {
        return this.currentObject;
    }

    public List<JSONObject> getQueue() {
        return queue;
    }

    public double getSpeed() {
        return speed;
    }

    /**
     * The player is reset unless already stopped, because setDataSource needs an idle player; the
     * state is set to NONE first. A missing "audioUrl" throws here, before the player is touched
     * again. currentUrl and currentObject change only once prepareAsync has been called.
     */
    private void prepareTrack(JSONObject object) throws JSONException {
        if (playbackState != PlaybackState.STATE_NONE) {
            // Reset only if we're not stopped
            playbackState = PlaybackState.STATE_NONE;
            this.reset();
        }
        final String url = object.getString("audioUrl");
        album = object.optString("showTitle", "Example Radio");
        title = object.optString("title", "Example Radio");
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setWakeMode(this.getApplicationContext(),
                PowerManager.PARTIAL_WAKE_LOCK);
        Log.i(LOG_TAG, "playing url " + url);
        // BUFFERING is published before loading starts, so the session and notification already
        // show the new title.
        setPlaybackState(PlaybackState.STATE_BUFFERING);
        try {
            mediaPlayer.setDataSource(url);
            prepared = false;
            buffering = false;
            mediaPlayer.prepareAsync();
            currentUrl = url;
            currentObject = object;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Load Failed");
            setPlaybackState(PlaybackState.STATE_NONE);
        }
    }

    /**
     * Every state allows STOP. SKIP_TO_NEXT is added when the queue is not empty, and play/pause
     * only for non-stream tracks that are playing or paused; e.g. a playing file with two queued
     * tracks gets STOP|SKIP_TO_NEXT|PLAY_PAUSE|PAUSE. The position is reported as unknown and the
     * speed as 1.0 whatever the real speed is.
     */
    private void setPlaybackState(int state) {
        playbackState = state;
        // Set playback state and actions
        long actions = PlaybackStateCompat.ACTION_STOP;
        if (queue.size() > 0)
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        if (state == PlaybackState.STATE_PLAYING && !isStream())
            actions |= PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE;
        else if (state == PlaybackState.STATE_PAUSED && !isStream())
            actions |= PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY;
        PlaybackStateCompat p = stateBuilder.setState(state,
                PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f).setActions(actions).build();

        // Set metadata
        // The metadata builder is reused. On NONE the previous track's fields stay in the
        // published metadata.
        if (state != PlaybackState.STATE_NONE) {
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, album);
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, "Example Radio");
            if (artwork != null) {
                metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART,
                        artwork).putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artwork);
            }
        }

        mediaSession.setPlaybackState(p);
        mediaSession.setMetadata(metadataBuilder.build());
        // The session is marked active on every call, NONE included.
        mediaSession.setActive(true);
        updateNotification();
    }

    private void updateNotification() {
        Log.i(LOG_TAG, "Updating notification");
        // On NONE a foreground notification is removed by stopForeground(true); a notification
        // posted while paused, which is not foreground, is cancelled by its id 1.
        if (playbackState == PlaybackState.STATE_NONE) {
            if (notificationShown) {
                stopForeground(true);
                notificationShown = false;
            } else
                NotificationManagerCompat.from(this).cancel(1);
            return;
        }

        // Build the quit intent and pending intent for notification
        Intent quitIntent = new Intent(this, this.getClass());
        quitIntent.setAction(QUIT);
        // From Android S the system needs an explicit mutability flag on PendingIntents.
        int piFlags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            piFlags = PendingIntent.FLAG_MUTABLE;
        // Request codes 1 and 2 keep the quit and open-app PendingIntents distinct.
        PendingIntent qiPendingIntent = PendingIntent.getService(this, 1, quitIntent, piFlags);
        Intent mainIntent = new Intent(this, MainActivity.class);
        PendingIntent mainPI = PendingIntent.getActivity(this, 2, mainIntent, piFlags);

        // Media style with a cancel button that quits playback
        androidx.media.app.NotificationCompat.MediaStyle notificationStyle = new androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(mediaSession.getSessionToken()).setShowCancelButton(true).setCancelButtonIntent(qiPendingIntent);
        // Show play/pause and skip actions if applicable
        if ((this.playbackState == PlaybackState.STATE_PLAYING || this.playbackState == PlaybackState.STATE_PAUSED) && !isStream()) {
            if (queue.size() > 0)
                notificationStyle = notificationStyle.setShowActionsInCompactView(0, 1);
            else
                notificationStyle = notificationStyle.setShowActionsInCompactView(0);
        }

        // Build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "aprchannel")
                .setContentTitle(title)
                .setContentText(album)
                .setContentIntent(mainPI)
                .setDeleteIntent(qiPendingIntent)
                .setStyle(notificationStyle)
                .setSmallIcon(R.drawable.ic_notification)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        if (artwork != null)
            builder = builder.setLargeIcon(artwork);

        NotificationCompat.Action action;
        if (this.playbackState == PlaybackState.STATE_PLAYING && !isStream()) {
            action = new NotificationCompat.Action(R.drawable.ic_pause_black_24dp, "Pause",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PAUSE));
            builder = builder.addAction(action);
        } else if (this.playbackState == PlaybackState.STATE_PAUSED && !isStream()) {
            action = new NotificationCompat.Action(R.drawable.ic_play_arrow_black_24dp, "Play",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY));
            builder = builder.addAction(action);
        }
        if (queue.size() > 0) {
            action = new NotificationCompat.Action(R.drawable.ic_skip_next_black_24dp, "Skip to Next",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
            builder = builder.addAction(action);
        }

        // When paused, the service leaves the foreground but keeps the notification and re-posts
        // it with notify, so the user can swipe it away, which sends QUIT. notificationShown is
        // cleared so the next PLAYING calls startForeground again.
        if (this.playbackState == PlaybackStateCompat.STATE_PAUSED) {
            stopForeground(false);
            NotificationManagerCompat.from(this).notify(1, builder.build());
            notificationShown = false;
        } else if (notificationShown) {
            NotificationManagerCompat.from(this).notify(1, builder.build());
        } else {
            startForeground(1, builder.build());
            notificationShown = true;
        }
    }

    private class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onStop() {
            Log.i(LOG_TAG, "onStop");
            stopPlayback();
        }

        @Override
        public void onPause() {
            Log.i(LOG_TAG, "onPause");
            PodPlayerService.this.pause();
        }

        @Override
        public void onPlay() {
            Log.i(LOG_TAG, "onPlay");
            play();
        }

        @Override
        public void onSkipToNext() {
            Log.i(LOG_TAG, "onSkipToNext");
            skipToNext();
        }
    }

    /**
     * Any loss of focus, whether short or permanent, pauses without giving up focus or saving the
     * position. GAIN restores full volume and resumes only from PAUSED.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            // Resume playback or restore volume
                            mediaPlayer.setVolume(1.0f, 1.0f);
                            if (playbackState == PlaybackState.STATE_PAUSED) {
                                startPlayback();
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            // Another app plays briefly, reduce volume
                            mediaPlayer.setVolume(0.6f, 0.6f);
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // Lost focus for a short time, pause
                            pausePlayback();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            pausePlayback();
                            break;
                    }
                }
            };

    /**
     * Uses the full pause(), so the position is saved and focus released; nothing happens unless
     * the player is currently playing.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pause the playback when a headphone is unplugged
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) &&
                    playbackState == PlaybackState.STATE_PLAYING) {
                pause();
            }
        }
    };

    /**
     * getService is package-private, so only classes in this package can get the service instance
     * from the binder.
     */
    public class LocalBinder extends Binder {
        PodPlayerService getService() {
            return PodPlayerService.this;
        }
    }
}

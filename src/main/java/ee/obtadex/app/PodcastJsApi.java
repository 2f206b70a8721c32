/*
 * Exposes podcast downloads, the stored podcast list and audio playback to WebView JavaScript,
 * passing data as JSON strings. Download calls go straight to PodcastDownloader and the shared
 * PodcastStore. Playback calls go to PodPlayerService, reached through a binding set up in the
 * constructor. Until the service connects, and after it disconnects, playerService is null, and
 * every playback call then returns a neutral answer or does nothing.
 */
package ee.obtadex.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodcastJsApi {
    private PodcastDownloader downloader;
    private PodPlayerService playerService;
    private OfflineFileMapper fileMapper;
    private PodcastStore store;

    /**
     * Sets and clears playerService as the bound PodPlayerService comes and goes. The binder is
     * cast to PodPlayerService.LocalBinder, so the service must return that type.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.i("JSAPI", "Service connected");
            PodPlayerService.LocalBinder b = (PodPlayerService.LocalBinder) binder;
            playerService = b.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.i("JSAPI", "Service disconnected");
            playerService = null;
        }
    };

    PodcastJsApi(Context ctx) {
        Log.i("JSAPI", "Binding PodPlayerService");
        Intent svc = new Intent(ctx, PodPlayerService.class);
        // Starting the service as well as binding to it lets it keep running after the binding is
        // released.
        ctx.startService(svc);
        ctx.bindService(svc, serviceConnection, Context.BIND_AUTO_CREATE);

        downloader = new PodcastDownloader(ctx);
        store = PodcastStore.getInstance();
        store.ensureLoaded(ctx);
        fileMapper = new OfflineFileMapper(ctx);
    }

    private void logCall(String method, String... parameters) {
    }

    @JavascriptInterface
    public void deletePodcast(String id) {
        downloader.deletePodcast(id);
    }

    @JavascriptInterface
    public void downloadPodcast(String docText) throws JSONException {
        // Malformed JSON throws JSONException here. A document that lacks required fields, or is
        // already downloaded and not failed, throws IllegalArgumentException from download().
        JSONObject doc = new JSONObject(docText);
        downloader.download(doc);
    }

    @JavascriptInterface
    public String getDownloadStatus(String podcastId) throws JSONException {
        PodcastDownloader.DownloadStatus s;

        try {
            s = downloader.getStatus(podcastId);
        } catch (IllegalArgumentException e) {
            // Unknown podcast ID
            return "";
        }

        // Turns the numeric code into a name and adds only the fields DownloadStatus fills for it;
        // for example, status 1 becomes status downloading with downloadedBytes and totalBytes.
        JSONObject item = new JSONObject();
        switch (s.status) {
            case 0:
                item.put("status", "pending");

                // Reason is not always there
                if (s.reason != null) {
                    item.put("reason", s.reason);
                }
                break;
            case 1:
                item.put("status", "downloading");
                item.put("downloadedBytes", s.bytesDownloaded);
                item.put("totalBytes", s.totalBytes);
                break;
            case 2:
                item.put("status", "failed");
                // Reason is not always there
                if (s.reason != null) {
                    item.put("reason", s.reason);
                }
                break;
            case 3:
                item.put("status", "completed");
                break;
        }

        return item.toString();
    }

    @JavascriptInterface
    public String getDownloadedPodcasts() throws JSONException {
        JSONArray res = new JSONArray();

        // Sorting a copy leaves the store's own order untouched. Dates compare as plain strings in
        // descending order, and a missing publishedDate becomes the empty string, which sorts
        // last.
        List<PodcastStore.PodcastEntry> entries = new ArrayList<>(store.entries);
        Collections.sort(entries, new Comparator<PodcastStore.PodcastEntry>() {
            @Override
            public int compare(PodcastStore.PodcastEntry o1, PodcastStore.PodcastEntry o2) {
                // Latest entries go first
                return o2.meta.optString("publishedDate").compareTo(o1.meta.optString("publishedDate"));
            }
        });

        for (int i = 0; i < entries.size(); i++) {
            PodcastStore.PodcastEntry item = entries.get(i);

            // Round-tripping through toString gives an independent copy, so the puts below never
            // alter the stored meta.
            JSONObject clone = new JSONObject(item.meta.toString());
            // Runs getStatus for each entry, and each call may run its own DownloadManager query.
            PodcastDownloader.DownloadStatus status = downloader.getStatus(clone.getString("id"));

            // Skip failed downloads
            if (status.status == 2) {
                continue;
            }

            clone.put("downloadCompleted", status.status == 3);

            // Point the image to its offline copy once the download is complete
            if (status.status == 3) {
                Uri origUrl = Uri.parse(clone.getString("imageUrl"));

                // The last segment of the original image URL becomes an aproffline URI, which
                // OfflineFileMapper.toOfflineFile maps back to a file in the external files
                // directory.
                clone.put("imageUrl", fileMapper.toOfflineUri(origUrl));
            }

            res.put(clone);
        }

        return res.toString();
    }

    @JavascriptInterface
    public String getPlatform() {
        return "android";
    }

    @JavascriptInterface
    public double getPlaybackSpeed() {
        // Reports normal speed 1.0 while no service is bound.
        double speed = playerService != null ? playerService.getSpeed() : 1.0;
        logCall("getPlaybackSpeed", Double.toString(speed));
        return speed;
    }

    @JavascriptInterface
    public String getPlaybackStatus() throws JSONException {
        JSONObject json = new JSONObject();
        // With no bound service, the status is always idle and no metadata is added.
        if (playerService == null)
            return json.put("status", "idle").toString();

        int state = playerService.getPlaybackState();
        // Paused takes precedence over the service's buffering flag. Buffering is reported when
        // either the state or isBuffering() says so, and any other non-playing state counts as
        // idle.
        if (state == PlaybackState.STATE_PAUSED) {
            json.put("status", "paused");
            json.put("metadata", playerService.getCurrentObject());
        } else if (state != PlaybackState.STATE_BUFFERING && !playerService.isBuffering()) {
            if (state != PlaybackState.STATE_PLAYING) {
                json.put("status", "idle");
            } else {
                json.put("status", "playing");
                json.put("metadata", playerService.getCurrentObject());
            }
        } else {
            json.put("status", "buffering");
            json.put("metadata", playerService.getCurrentObject());
        }

        // In case of paused or playing status, add other attributes
        if (state == PlaybackState.STATE_PLAYING || state == PlaybackState.STATE_PAUSED) {
            json.put("url", playerService.getCurrentUrl());
            int duration = playerService.getDuration();
            json.put("duration", duration == -1 ? -1 : duration / 1000);
            json.put("position", playerService.getCurrentPosition() / 1000);
        }

        return json.toString();
    }

    @JavascriptInterface
    public String getQueue() {
        if (playerService == null)
            return "[]";
        // An unbound service yields an empty JSON array.
        List<JSONObject> result =  playerService.getQueue();
        JSONArray resp = new JSONArray(result);
        return resp.toString();
    }

    @JavascriptInterface
    public int getVersion() {
        return 3;
    }

    @JavascriptInterface
    public void pause() {
        logCall("pause");

        if (playerService != null) {
            playerService.pause();
        }
    }

    @JavascriptInterface
    public void play() {
        logCall("play");

        if (playerService != null) {
            playerService.play();
        }
    }

    @JavascriptInterface
    public void playUrl(String url) {
        logCall("playUrl", url);

        if (playerService != null) {
            try {
                JSONObject obj;

                // Try as JSON
                if (url.startsWith("{")) {
                    obj = new JSONObject(url);
                    playerService.playTrack(obj);
                    return;
                }

                // Otherwise try as URL
                obj = new JSONObject();
                obj.put("audioUrl", url);
                playerService.playTrack(obj);
            } catch (JSONException e) {
                Log.i("PodPlayerService", e.toString());
            }
        }
    }

    @JavascriptInterface
    public void seekTo(int seconds) {
        if (playerService != null) {
            // Seconds from JS become milliseconds, so 90 becomes 90000.
            playerService.seekTo(seconds * 1000);
        }
    }

    @JavascriptInterface
    public void setPlaybackSpeed(double speed) throws JSONException {
        logCall("setPlaybackSpeed", Double.toString(speed));
        if (playerService != null) {
            playerService.setSpeed(speed);
        }
    }

    @JavascriptInterface
    public void setQueue(String queue) throws JSONException {
        // The queue is parsed before the service check, so malformed JSON or a non-object element
        // throws even when nothing is bound. A valid queue is discarded if the service is absent.
        JSONArray qarr = new JSONArray(queue);
        List<JSONObject> q = new ArrayList<>();
        for (int i = 0; i < qarr.length(); i++) {
            q.add(qarr.getJSONObject(i));
        }
        if (playerService != null) {
            playerService.setQueue(q);
        }
    }

    @JavascriptInterface
    public void stop() {
        logCall("stop");
        if (playerService != null) {
            playerService.stopPlayback();
        }
    }
}

/*
 * Tests the path from the web page's podcast API through the platform DownloadManager to the
 * stored episode list. Each test gets the API from a freshly launched activity's web view and
 * starts from an empty shared store. It then drives the shadowed downloads by hand: it sets each
 * download's status, byte counts and reason, and broadcasts completion the way the platform does.
 * It checks the JSON the API returns, the files copied into app storage and the list persisted to
 * podcasts.json.
 */
package ee.obtadex.app;

import static ee.obtadex.app.AppStartTest.launch;
import static ee.obtadex.app.AppStartTest.launcherIntent;
import static ee.obtadex.app.AppStartTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PodcastDownloadTest.ReasonDownloadManager.class)
public class PodcastDownloadTest {

    /** Robolectric's DownloadManager, with the failure or pause reason that a test sets. */
    @Implements(DownloadManager.class)
    public static class ReasonDownloadManager extends ShadowDownloadManager {
        /**
         * Reason per download id, read back through COLUMN_REASON; ids with no entry report 0.
         */
        final Map<Long, Integer> reasons = new HashMap<>();

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // Keeps only ids that still have a request, so that position n in this list is meant
            // to match row n of the returned cursor.
            List<Long> ids = new ArrayList<>();
            for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
                if (getRequest(id) != null) ids.add(id);
            }
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    // Only the reason column is overridden; every other column comes from the
                    // wrapped Robolectric cursor.
                    return column == getColumnIndex(DownloadManager.COLUMN_REASON)
                            ? reasons.getOrDefault(ids.get(getPosition()), 0) : super.getInt(column);
                }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final PodcastStore store = PodcastStore.getInstance();
    private DownloadManager downloadManager;
    private PodcastJsApi api;

    @Before
    public void setUp() {
        // The store is a process-wide singleton, so entries left by an earlier test would
        // otherwise leak into this one.
        store.entries.clear();
        // The API object is the one the activity registered on its web view under the name the
        // page script uses.
        api = (PodcastJsApi) shadowOf(webView(launch(launcherIntent()).get())).getJavascriptInterface("PodcastOfflineAPI");
        downloadManager = (DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE);
    }

    private ReasonDownloadManager downloads() {
        return Shadow.extract(downloadManager);
    }

    private static String podcast(String id, String publishedDate) {
        return "{\"id\": \"" + id + "\", \"title\": \"Episode " + id + "\", \"audioUrl\": \"https://cdn.news.example/"
                + id + ".mp3\", \"imageUrl\": \"https://cdn.news.example/" + id + ".jpg\", \"publishedDate\": \"" + publishedDate + "\"}";
    }

    private PodcastStore.PodcastEntry entry(String id) {
        for (PodcastStore.PodcastEntry entry : store.entries) {
            if (entry.meta.optString("id").equals(id)) return entry;
        }
        return null;
    }

    /**
     * Moves a download to a new state in one step: status and byte counts go on the shadow
     * request, and the reason goes into the map that query reads.
     */
    private void move(long downloadId, int status, int reason, long bytes, long total) {
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(downloadId));
        request.setStatus(status);
        request.setBytesSoFar(bytes);
        request.setTotalSize(total);
        downloads().reasons.put(downloadId, reason);
    }

    /** Finishes a download into a file, then tells the app as the DownloadManager does. */
    private void complete(long downloadId, String content) throws IOException {
        // The content is written to a real file so that the app can copy it from the request's
        // destination URI; its length serves as both bytes so far and total size.
        File downloaded = File.createTempFile("download", null);
        Files.write(downloaded.toPath(), content.getBytes(StandardCharsets.UTF_8));
        downloads().getRequest(downloadId).setDestinationUri(Uri.fromFile(downloaded));
        move(downloadId, DownloadManager.STATUS_SUCCESSFUL, 0, content.length(), content.length());
        sendComplete(new Intent().putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
    }

    private void sendComplete(Intent intent) {
        // The broadcast is limited to the app's own package, and idling the main looper runs the
        // receiver before the caller asserts.
        app.sendBroadcast(intent.setAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadReportsItsProgressAndIsListedAndDeleted() throws JSONException, IOException {
        api.downloadPodcast(podcast("p1", "2024-01-01"));
        // One queued episode starts two separate downloads, one for the audio and one for the
        // image.
        long audio = entry("p1").audioDownloadId, image = entry("p1").imageDownloadId;
        assertEquals("https://cdn.news.example/p1.mp3", shadowOf(downloads().getRequest(audio)).getUri().toString());
        assertEquals("https://cdn.news.example/p1.jpg", shadowOf(downloads().getRequest(image)).getUri().toString());
        // The list is already persisted when the downloads are only queued.
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "podcasts.json").toPath())).contains("p1.mp3"));

        move(audio, DownloadManager.STATUS_PENDING, 0, 0, 0);
        move(image, DownloadManager.STATUS_PENDING, 0, 0, 0);
        assertEquals("{\"status\":\"pending\"}", api.getDownloadStatus("p1"));
        move(audio, DownloadManager.STATUS_PAUSED, DownloadManager.PAUSED_QUEUED_FOR_WIFI, 0, 0);
        // A pause while waiting for Wi-Fi is still reported as pending, with the reason attached.
        assertEquals("{\"status\":\"pending\",\"reason\":\"waiting_for_wifi\"}", api.getDownloadStatus("p1"));
        move(audio, DownloadManager.STATUS_RUNNING, 0, 300, 1000);
        move(image, DownloadManager.STATUS_SUCCESSFUL, 0, 50, 50);
        // While the audio runs, the episode counts as downloading even though the image has
        // finished; the bytes are summed over both, so 300+50=350 and 1000+50=1050.
        assertEquals("{\"status\":\"downloading\",\"downloadedBytes\":350,\"totalBytes\":1050}", api.getDownloadStatus("p1"));
        // An id with no entry gives an empty string, not JSON.
        assertEquals("", api.getDownloadStatus("unknown"));

        api.downloadPodcast(podcast("p2", "2024-02-01"));
        JSONArray listed = new JSONArray(api.getDownloadedPodcasts());
        // The episode with the later published date comes first, and unfinished episodes are
        // listed too.
        assertEquals("p2", listed.getJSONObject(0).getString("id"));
        assertFalse(listed.getJSONObject(1).getBoolean("downloadCompleted"));

        complete(audio, "audio");
        complete(image, "image");
        assertEquals("{\"status\":\"completed\"}", api.getDownloadStatus("p1"));
        JSONObject done = new JSONArray(api.getDownloadedPodcasts()).getJSONObject(1);
        assertTrue(done.getBoolean("downloadCompleted"));
        // Once its image has finished, the episode's image URL is rewritten to the offline scheme.
        assertEquals("aproffline:image-p1", done.getString("imageUrl"));

        store.entries.clear();
        // Reloading from disk after clearing memory restores both episodes.
        store.load(app);
        assertEquals(2, store.entries.size());

        File audioFile = new File(app.getExternalFilesDir(null), "audio-p1.mp3");
        assertTrue(audioFile.exists());
        api.deletePodcast("p1");
        api.deletePodcast("p2");
        assertFalse(audioFile.exists());
        // Deleting an episode also removes its downloads from the DownloadManager.
        assertEquals(0, downloads().getRequestCount());
        assertEquals("[]", api.getDownloadedPodcasts());
    }

    @Test
    public void refusesIncompleteAndRepeatedDownloadsButReplacesAFailedOne() throws JSONException {
        // The object has no imageUrl or publishedDate, so it is rejected and nothing is stored.
        assertThrows(IllegalArgumentException.class, () -> api.downloadPodcast("{\"id\": \"p1\", \"title\": \"t\", \"audioUrl\": \"a\"}"));
        assertNull(entry("p1"));

        api.downloadPodcast(podcast("p1", "2024-01-01"));
        // An id that already has an active download cannot be queued again.
        assertThrows(IllegalArgumentException.class, () -> api.downloadPodcast(podcast("p1", "2024-01-01")));
        long failedAudio = entry("p1").audioDownloadId;
        move(failedAudio, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_INSUFFICIENT_SPACE, 0, 0);
        assertEquals("{\"status\":\"failed\",\"reason\":\"storage_full\"}", api.getDownloadStatus("p1"));
        // A failed episode is left out of the downloaded list.
        assertEquals("[]", api.getDownloadedPodcasts());

        // A failed id may be queued again: it replaces the old entry with new downloads, and the
        // request count stays at two.
        api.downloadPodcast(podcast("p1", "2024-01-01"));
        assertEquals(1, store.entries.size());
        assertTrue(entry("p1").audioDownloadId != failedAudio);
        assertEquals(2, downloads().getRequestCount());
    }

    @Test
    public void completionCopiesTheFileIntoTheApp() throws JSONException, IOException {
        api.downloadPodcast(podcast("p1", "2024-01-01"));
        long audio = entry("p1").audioDownloadId;

        complete(audio, "audio bytes");
        // The finished audio is copied into external app storage as audio-<id>.mp3, and the
        // entry's audioUrl then points at that copy.
        File copy = new File(app.getExternalFilesDir(null), "audio-p1.mp3");
        assertEquals("audio bytes", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        assertEquals(copy.toURI().toString(), entry("p1").meta.getString("audioUrl"));
        assertTrue(entry("p1").audioDownloaded);
        // After the copy, the download id is cleared and the request is gone from the
        // DownloadManager.
        assertNull(entry("p1").audioDownloadId);
        assertNull(downloads().getRequest(audio));
        store.entries.clear();
        store.load(app);
        assertTrue(entry("p1").audioDownloaded);
    }

    @Test
    public void completionOfAnUnknownOrForgottenDownload() throws JSONException {
        api.downloadPodcast(podcast("p1", "2024-01-01"));
        long image = entry("p1").imageDownloadId;

        // A broadcast with no id, or with an id no entry owns, leaves the entry unchanged.
        sendComplete(new Intent());
        sendComplete(new Intent().putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 99L));
        assertEquals(image, (long) entry("p1").imageDownloadId);
        assertFalse(entry("p1").imageDownloaded);

        // Once the DownloadManager no longer knows the download, its completion broadcast drops
        // the whole entry.
        downloadManager.remove(image);
        sendComplete(new Intent().putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, image));
        assertNull(entry("p1"));
    }
}

/*
 * Queues a podcast's audio and image through the system DownloadManager, records both download ids
 * in the shared PodcastStore entry list, and folds the two jobs' states into one status code.
 * download() validates the document, replaces an earlier entry only if that entry's status is
 * failed, enqueues both files and saves the store. getStatus() finds the entry by its meta id and
 * queries DownloadManager with the stored ids. deletePodcast() cancels the jobs and drops the
 * entry. The constructor loads the store first, so every method works on entries read from
 * podcasts.json.
 */
package ee.obtadex.app;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.google.common.primitives.Longs;

import org.json.JSONException;
import org.json.JSONObject;

public class PodcastDownloader {
    private final PodcastStore store;
    private final Context context;
    private final DownloadManager downloadManager;

    /**
     * Plain result holder: bytesDownloaded and totalBytes are filled only for status 1, and reason
     * only for 0 and 2, where it may stay null.
     */
    public static class DownloadStatus {
        // 0 = pending, 1 = downloading, 2 = failed, 3 = completed
        public int status;
        public long bytesDownloaded;
        public long totalBytes;
        public String reason;
    }

    public PodcastDownloader(Context ctx) {
        store = PodcastStore.getInstance();

        context = ctx;

        downloadManager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);

        store.ensureLoaded(ctx);
    }

    /**
     * Kills an entity and all of it's related settings
     *
     * @param dm DownloadManager instance
     * @param item The item to kill
     */
    protected static void removeDownload(DownloadManager dm, PodcastStore.PodcastEntry item) {
        // Removing an id from DownloadManager cancels the job if it is running and deletes any
        // file it wrote. Ids are null when the entry was restored without them.
        if (item.audioDownloadId != null) {
            dm.remove(item.audioDownloadId);
        }

        if (item.audioDownloaded) {
            // When the audio is flagged as downloaded, the file at the path part of meta audioUrl
            // is deleted, and the result of delete() is ignored.
            Uri path = Uri.parse(item.meta.optString("audioUrl"));
            File audio = new File(path.getPath());
            audio.delete();
        }

        if (item.imageDownloadId != null) {
            dm.remove(item.imageDownloadId);
        }

        if (item.imageDownloaded) {
            Uri path = Uri.parse(item.meta.optString("imageUrl"));
            File image = new File(path.getPath());
            image.delete();
        }
    }

    private long enqueueAudio(JSONObject doc) throws JSONException {
        Uri url = Uri.parse(doc.getString("audioUrl"));
        // The audio notification stays visible after completion, while the image request below
        // shows one only during the transfer.
        DownloadManager.Request req = new DownloadManager.Request(url)
                .setTitle(doc.getString("title"))
                .setVisibleInDownloadsUi(false)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        return downloadManager.enqueue(req);
    }

    private long enqueueImage(JSONObject doc) throws JSONException {
        Uri url = Uri.parse(doc.getString("imageUrl"));

        DownloadManager.Request imageReq = new DownloadManager.Request(url)
                .setTitle(doc.getString("title"))
                .setVisibleInDownloadsUi(false)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        return downloadManager.enqueue(imageReq);
    }

    /**
     * Maps only four DownloadManager pause or error codes to strings for the JS side; any other
     * code, including 0 when no row reported one, yields null.
     */
    private String reasonText(int reason)
    {
        switch(reason)
        {
            case DownloadManager.PAUSED_WAITING_TO_RETRY:
                // Temporary network problems
                return "waiting_for_retry";
            case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                return "waiting_for_network";
            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                // No WiFi and we are waiting for it
                return "waiting_for_wifi";
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                return "storage_full";
        }

        return null;
    }

    /**
     * Acts on the first entry whose meta id equals podcastId. An unknown id changes nothing, but
     * the store is still saved.
     */
    public void deletePodcast(String podcastId) {
        Iterator<PodcastStore.PodcastEntry> i = store.entries.iterator();
        while (i.hasNext()) {
            PodcastStore.PodcastEntry item = i.next();
            if (item.meta.optString("id").equals(podcastId)) {
                removeDownload(downloadManager, item);
                i.remove();
                break;
            }
        }

        store.save(context);
    }

    /**
     * Requests a download of a podcast. This only enqueues the job, doesn't wait for completion.
     *
     * @param doc JSON Document of this podcast
     */
    public void download(JSONObject doc) throws JSONException {
        // Validate input
        try {
            // Only presence and string type are checked here; the values are read again later.
            doc.getString("id");
            doc.getString("audioUrl");
            doc.getString("imageUrl");
            doc.getString("title");
        } catch (JSONException e) {
            throw new IllegalArgumentException("Podcast info has missing or invalid data");
        }

        // Remove previous podcast if it is still in failed state
        Iterator<PodcastStore.PodcastEntry> i = store.entries.iterator();
        String podcastId = doc.getString("id");
        while (i.hasNext()) {
            PodcastStore.PodcastEntry item = i.next();
            // Uses getString, so an existing entry whose meta lacks an id throws JSONException out
            // of download().
            if (item.meta.getString("id").equals(podcastId)) {
                DownloadStatus s;

                // Let the exception flow
                s = getStatus(podcastId);

                if (s.status != 2) {
                    throw new IllegalArgumentException("Podcast already downloaded");
                }

                // If failed, then delete it and continue downloading
                Log.i("PodDownloader", "Deleting failed download");
                removeDownload(downloadManager, item);
                i.remove();
                break;
            }
        }

        // Everything is good, now start downloading image and audio
        long audioDownloadId = enqueueAudio(doc);
        long imageDownloadId = enqueueImage(doc);

        // Keep track of the status
        PodcastStore.PodcastEntry entry = new PodcastStore.PodcastEntry();
        entry.audioDownloadId = audioDownloadId;
        entry.imageDownloadId = imageDownloadId;

        entry.meta = doc;
        store.entries.add(entry);
        // Saving after every change keeps podcasts.json in step with the in-memory list.
        store.save(context);
    }

    /**
     * Get status of the download job by podcast ID
     */
    public DownloadStatus getStatus(String podcastId) {
        // Get entries for this podcast ID
        PodcastStore.PodcastEntry item = null;

        // Linear scan using optString, so an entry without an id matches only an empty podcastId.
        for (PodcastStore.PodcastEntry entry : store.entries) {
            if (entry.meta.optString("id").equals(podcastId)) {
                item = entry;
                break;
            }
        }

        if (item == null) {
            throw new IllegalArgumentException("Invalid ID");
        }

        DownloadStatus s = new DownloadStatus();
        // If downloaded, then return ready as an optimization
        if (item.audioDownloaded && item.imageDownloaded) {
            s.status = 3;
            return s;
        }

        List<Long> allId = new ArrayList<>();
        if (item.audioDownloadId != null) {
            allId.add(item.audioDownloadId);
        }

        if (item.imageDownloadId != null) {
            allId.add(item.imageDownloadId);
        }

        // Else check actual status in DownloadManager
        DownloadManager.Query q = new DownloadManager.Query()
                .setFilterById(Longs.toArray(allId));
        Cursor c = downloadManager.query(q);

        // reason keeps the code of the last paused or failed row seen, while the byte counts are
        // summed over all rows.
        int completed = 0, failed = 0, pending = 0, reason = 0, downloaded = 0, totalSize = 0;

        while (c.moveToNext()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

            switch (status) {
                case DownloadManager.STATUS_PENDING:
                    pending++;
                    break;
                case DownloadManager.STATUS_PAUSED:
                    reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                    pending++;

                    break;
                case DownloadManager.STATUS_FAILED:
                    failed++;
                    reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                    break;
                case DownloadManager.STATUS_RUNNING:
                    // Nothing for now
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    completed++;
                    break;
            }

            downloaded += c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            totalSize += c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        }

        c.close();

        // Example: a SUCCESSFUL row and a FAILED row give completed 1 and failed 1, so status 2. A
        // PENDING row and a RUNNING row give pending 1 and fall to the else branch, reporting 1
        // with the summed bytes. A paused row counts as pending, so two paused jobs yield 0 with a
        // reason.
        if (completed == 2) {
            // If everything completed successfully
            s.status = 3;
        } else if (failed > 0) {
            // If failed
            s.status = 2;
            s.reason = reasonText(reason);
        } else if (pending == 2) {
            // If all pending
            s.status = 0;
            s.reason = reasonText(reason);
        } else {
            // Running
            s.status = 1;
            s.bytesDownloaded = downloaded;
            s.totalBytes = totalSize;
        }

        return s;
    }
}

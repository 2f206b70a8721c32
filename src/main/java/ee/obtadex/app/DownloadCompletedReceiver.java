/*
 * Handles system download-complete broadcasts for podcast audio and images tracked in
 * PodcastStore. A successful file is copied into the app's external files directory, its URI goes
 * into the matching entry's metadata, the entry is marked downloaded, the DownloadManager record
 * is removed and the store saved. If DownloadManager has no row for the ID, the entry that used it
 * is dropped from the store.
 */
package ee.obtadex.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.json.JSONException;

public class DownloadCompletedReceiver extends BroadcastReceiver {
    /**
     * Streams the content at existingUrl into a file of that name under the app-specific external
     * directory, overwriting any earlier copy, and returns a file URI string for it; both streams
     * close even when copying fails.
     */
    private String copyToExternalFile(Context context, String existingUrl, String fileName) throws IOException {
        File targetFile = new File(context.getExternalFilesDir(null), fileName);

        try (OutputStream out = new FileOutputStream(targetFile);
             InputStream in = context.getContentResolver().openInputStream(Uri.parse(existingUrl))) {
            ByteStreams.copy(in, out);
        }

        return targetFile.toURI().toString();
    }

    private void removeFinishedDownload(
            Context context,
            DownloadManager dm,
            PodcastStore store,
            long downloadId) {
        // An explicit Iterator lets the matched entry be removed during the loop without
        // ConcurrentModificationException; the loop stops at the first entry using the ID for
        // audio or image.
        for (Iterator<PodcastStore.PodcastEntry> i = store.entries.iterator(); i.hasNext(); ) {
            PodcastStore.PodcastEntry entry = i.next();
            if ((entry.audioDownloadId != null && entry.audioDownloadId == downloadId)
                    || (entry.imageDownloadId != null && entry.imageDownloadId == downloadId)) {
                PodcastDownloader.removeDownload(dm, entry);
                i.remove();
                store.save(context);
                break;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PodcastStore store = PodcastStore.getInstance();
        store.ensureLoaded(context);

        // With no tracked entries no download can match, so the DownloadManager query is skipped.
        if (store.entries.size() == 0) {
            return;
        }

        // -1 is the fallback when the broadcast carries no download ID.
        long completedDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (completedDownloadId == -1) {
            return;
        }

        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query q = new DownloadManager.Query().setFilterById(completedDownloadId);
        Cursor c = dm.query(q);

        if (c.getCount() == 0) {
            c.close();
            removeFinishedDownload(context,dm, store, completedDownloadId);
            return;
        }

        c.moveToFirst();
        String downloaduri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
        c.close();

        // A failed download leaves the entry untouched, still holding its download ID.
        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            return;
        }

        for (PodcastStore.PodcastEntry entry: store.entries) {
            if (entry.audioDownloadId != null && entry.audioDownloadId == completedDownloadId) {
                Log.i("DLCompletedReceiver", "Handling as audio: " + downloaduri);
                try {
                    // The name comes from the metadata id, so id 42 gives audio-42.mp3; a missing
                    // id throws JSONException before anything changes.
                    String audioUrl = copyToExternalFile(context, downloaduri, "audio-" + entry.meta.getString("id") + ".mp3");
                    entry.meta.put("audioUrl", audioUrl);
                    entry.audioDownloaded = true;
                    // Once copied, the DownloadManager record and its file are no longer needed;
                    // clearing the ID stops later broadcasts from matching this entry.
                    dm.remove(entry.audioDownloadId);
                    entry.audioDownloadId = null;
                    store.save(context);
                } catch (JSONException | IOException e) {
                    Log.i("DLCompletedReceiver", "Error handling download");
                    e.printStackTrace();
                }
                break;
            }
            if (entry.imageDownloadId != null && entry.imageDownloadId == completedDownloadId) {
                Log.i("DLCompletedReceiver", "Handling as image: " + downloaduri);
                try {
                    // Image files get no extension, only image- plus the id.
                    String imageUrl = copyToExternalFile(context, downloaduri, "image-" + entry.meta.getString("id"));
                    entry.meta.put("imageUrl", imageUrl);
                    entry.imageDownloaded = true;
                    dm.remove(entry.imageDownloadId);
                    entry.imageDownloadId = null;
                    store.save(context);
                } catch (JSONException | IOException e) {
                    Log.i("DLCompletedReceiver", "Error handling download");
                    e.printStackTrace();
                }
                break;
            }
        }
    }
}

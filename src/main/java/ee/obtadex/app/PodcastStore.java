/*
 * Holds the process-wide list of podcast entries and persists it as podcasts.json in the app's
 * internal files directory. getInstance() hands out one shared instance. Callers run
 * ensureLoaded() before reading entries and save() after changing them, and other classes edit the
 * public entries list directly.
 */
package ee.obtadex.app;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodcastStore {
    /**
     * Pairs a podcast's JSON metadata with its DownloadManager ids, which are null when absent,
     * and with a downloaded flag for each file.
     */
    public static class PodcastEntry {
        public JSONObject meta;

        public Long imageDownloadId;
        public boolean imageDownloaded;

        public Long audioDownloadId;
        public boolean audioDownloaded;

        public PodcastEntry() {}

        public PodcastEntry(JSONObject data) throws JSONException {
            // -1 stands for a missing id. toJson puts a null id, which JSONObject.put removes from
            // the object, so optLong falls back to -1 here and the id becomes null again.
            audioDownloadId = data.optLong("audioDownloadId", -1);
            imageDownloadId = data.optLong("imageDownloadId", -1);
            audioDownloaded = data.optBoolean("audioDownloaded");
            imageDownloaded = data.optBoolean("imageDownloaded");

            if (audioDownloadId == -1) {
                audioDownloadId = null;
            }

            if (imageDownloadId == -1) {
                imageDownloadId = null;
            }

            // meta is required: an entry without it throws JSONException and aborts the whole
            // load.
            meta = data.getJSONObject("meta");
        }

        /**
         * Converts object to a JSON that can be later restored
         */
        public JSONObject toJson() throws JSONException {
            JSONObject data = new JSONObject();
            data.put("audioDownloadId", audioDownloadId);
            data.put("audioDownloaded", audioDownloaded);
            data.put("imageDownloadId", imageDownloadId);
            data.put("imageDownloaded", imageDownloaded);
            data.put("meta", this.meta);

            return data;
        }
    }

    public List<PodcastEntry> entries;

    private static PodcastStore instance = null;

    private boolean loaded = false;

    private PodcastStore() {
        entries = new ArrayList<>();
    }

    /**
     * The instance is created lazily on the first call and shared by every caller after that.
     */
    public static PodcastStore getInstance() {
        if (instance == null) {
            instance = new PodcastStore();
        }

        return instance;
    }

    public void load(Context ctx) {
        File dataFile = new File(ctx.getFilesDir(), "podcasts.json");
        // A missing file is not an error, but loaded stays false, so every later ensureLoaded call
        // checks for the file again.
        if (!dataFile.exists()) return;

        try {
            String data = Files.asCharSource(dataFile, Charsets.UTF_8).read();
            JSONObject doc = new JSONObject(data);

            // Parsing entries, the main thing
            JSONArray items = doc.getJSONArray("entries");
            // The list is cleared only after the file has parsed and holds an entries array. If an
            // entry fails midway, the entries parsed so far remain and loaded stays false.
            entries.clear();
            for (int i = 0; i < items.length(); i++) {
                PodcastEntry item = new PodcastEntry(items.getJSONObject(i));
                entries.add(item);
            }

            loaded = true;
        } catch (JSONException e) {
            // In case of error, abandon loading
            Log.e("PodMetaStorage", "Parsing failure");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("PodMetaStorage", "Failed to read file");
            e.printStackTrace();
        }
    }

    public void ensureLoaded(Context ctx) {
        if (!loaded) {
            load(ctx);
        }
    }

    public void save(Context ctx) {
        JSONObject doc = new JSONObject();
        try {
            // The version field is written, but load() never reads it.
            doc.put("version", 1);

            // Need to serialize items
            JSONArray arr = new JSONArray();

            for (PodcastEntry item : entries) {
                arr.put(item.toJson());
            }

            doc.put("entries", arr);

            File outPath = new File(ctx.getFilesDir(), "podcasts.json");

            // The whole file is rewritten on each save. Errors are only logged, so callers never
            // learn that a save failed.
            Files.asCharSink(outPath, Charsets.UTF_8).write(doc.toString());
        } catch (JSONException e) {
            Log.e("PodMetaStorage", "JSON write error");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("PodMetaStorage", "Failed to write to file");
            e.printStackTrace();
        }
    }
}

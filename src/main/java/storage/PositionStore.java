/*
 * Keeps one process-wide map from track id to position in milliseconds and mirrors it to
 * positions.json in the app's files dir. load replaces the map with the file's contents and
 * getPosition reads the map only. savePosition changes one entry and then rewrites the whole file,
 * so load must run before reads if positions from an earlier process are to be seen.
 */
package storage;

import android.content.Context;
import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Playback positions in ms by track id, kept in positions.json under the files dir so that they
 * outlive the player service.
 */
public class PositionStore {
    /**
     * Created lazily on the first getInstance call; every caller then shares this one map.
     */
    private static PositionStore instance = null;

    private final Map<String, Integer> positions = new HashMap<>();

    private PositionStore() {}

    public static PositionStore getInstance() {
        if (instance == null) {
            instance = new PositionStore();
        }

        return instance;
    }

    public void load(Context ctx) {
        File dataFile = new File(ctx.getFilesDir(), "positions.json");
        // Clearing before the existence check means a missing file leaves an empty map rather than
        // stale entries.
        positions.clear();
        if (!dataFile.exists()) return;

        try {
            JSONObject doc = new JSONObject(Files.asCharSource(dataFile, Charsets.UTF_8).read());
            for (Iterator<String> keys = doc.keys(); keys.hasNext(); ) {
                String id = keys.next();
                // getInt throws for a non-numeric value, which ends the loop; ids read before that
                // one stay in the map.
                positions.put(id, doc.getInt(id));
            }
        } catch (JSONException | IOException e) {
            Log.e("PositionStore", "Failed to read positions");
            e.printStackTrace();
        }
    }

    /**
     * @return the saved position in ms, or null when there is none
     */
    public Integer getPosition(String id) {
        return positions.get(id);
    }

    /**
     * Saves the position of a track; null forgets it.
     */
    public void savePosition(Context ctx, String id, Integer ms) {
        if (ms == null) {
            positions.remove(id);
        } else {
            positions.put(id, ms);
        }

        try {
            File outPath = new File(ctx.getFilesDir(), "positions.json");
            // The whole map is serialised on every call, e.g. {"ep1":30000}; if the write fails,
            // the map keeps the change but the file does not.
            Files.asCharSink(outPath, Charsets.UTF_8).write(new JSONObject(positions).toString());
        } catch (IOException e) {
            Log.e("PositionStore", "Failed to write positions");
            e.printStackTrace();
        }
    }
}

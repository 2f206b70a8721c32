/*
 * Keeps a local copy of the web app's files in the "webcache" directory that OfflineWebViewClient
 * serves from. For each intent it fetches the asset manifest and an optional icons manifest,
 * hashes them and compares the hash with the one stored from the last successful run. If they
 * differ, it downloads index.html, every asset named in the manifest and every icon path into a
 * temporary directory, then replaces webcache with it and stores the new hash. An IO or JSON
 * failure stops the run before the swap, so the previous cache and hash remain.
 */
package ee.obtadex.app;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService handles intents one at a time on a worker thread, which is why the blocking HTTP
 * calls are made directly.
 */
public class WebCacheService extends IntentService {
    private static final String WEB_ADDRESS = "https://www.news.example";
    /**
     * The hash is kept in the files dir outside webcache, so deleting the cache leaves it in
     * place.
     */
    private static final String CACHE_HASH = "webcache.mhash";
    private final OkHttpClient httpClient;

    public WebCacheService() {
        super("WebCacheService");
        httpClient = new OkHttpClient();
    }

    /**
     * The path is resolved under outputDir; anything resolving outside it is skipped. The whole
     * response body is copied to the file; an error status throws instead.
     */
    private void downloadFile(File outputDir, String path) throws IOException {
        Log.i("WebCacheService", "Downloading file " + path);
        // Paths start with "/"; e.g. "/index.html" becomes outputDir/index.html and the URL
        // WEB_ADDRESS + "/index.html".
        File output = new File(outputDir, path);
        // This isInsideDir throws IOException instead of returning false, and that exception
        // aborts the whole run.
        if (!isInsideDir(outputDir, output)) {
            Log.w("WebCacheService", "Skipping file outside cache directory: " + path);
            return;
        }
        Request request = new Request.Builder()
                .url(WEB_ADDRESS + path)
                .build();
        try (Response response = httpClient.newCall(request)
                .execute()) {
            if (!response.isSuccessful())
                throw new IOException("HTTP " + response.code() + " for " + path);
            // Creates the parent directories needed for nested paths such as "/static/js/x.js".
            output.getParentFile().mkdirs();
            try (InputStream is = response.body().byteStream();
                 OutputStream os = new FileOutputStream(output)) {
                ByteStreams.copy(is, os);
            }
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        return file.getCanonicalPath().startsWith(dirPath + File.separator);
    }

    /**
     * The icons manifest is optional. If the Content-Type header is missing or is not JSON, this
     * returns null, the hash gets no icon part and no icons are downloaded.
     */
    private String fetchIconsManifest() throws IOException {
        Request request = new Request.Builder()
                .url(WEB_ADDRESS + "/icon_paths.json")
                .build();
        Response response = httpClient.newCall(request)
                .execute();

        String contentType = response.header("Content-Type");
        String iconsManifest = null;
        if (contentType != null && contentType.startsWith("application/json")) {
            iconsManifest = response.body().string();
        }
        response.close();

        return iconsManifest;
    }

    private String fetchAssetManifest() throws IOException {
        Request request = new Request.Builder()
                .url(WEB_ADDRESS + "/asset-manifest.json")
                .build();
        Response response = httpClient.newCall(request)
                .execute();
        // The body is read whatever the HTTP status is.
        String assetManifest = response.body().string();
        response.close();
        return assetManifest;
    }

    /**
     * Returns null when the file is missing or unreadable, which forces a full download.
     */
    private byte[] readStoredHash() {
        File storedHashFile = new File(getFilesDir(), CACHE_HASH);
        byte[] storedHash = null;
        try {
            storedHash = Files.asByteSource(storedHashFile).read();
        } catch (IOException ignored) {
        }
        return storedHash;
    }

    /**
     * The result is the 32-byte SHA-256 of the asset manifest, followed by the icons manifest's
     * 32-byte hash when one exists: 64 bytes, or 32 without icons. Adding or dropping the icons
     * manifest therefore always changes the stored hash.
     */
    private byte[] computeHash(String assetManifest, String iconsManifest) throws IOException {
        byte[] assetHash = Hashing.sha256().hashString(assetManifest, Charsets.UTF_8).asBytes();
        byte[] iconsHash = new byte[0];
        if (iconsManifest != null) {
            iconsHash = Hashing.sha256().hashString(iconsManifest, Charsets.UTF_8).asBytes();
        }
        ByteArrayOutputStream bs = new ByteArrayOutputStream(assetHash.length + iconsHash.length);
        bs.write(assetHash);
        bs.write(iconsHash);
        return bs.toByteArray();
    }

    /**
     * Children are deleted before their directory, because a directory must be empty to delete. A
     * path that does not exist is simply left alone.
     */
    private void deleteRecursive(File file) {
        if (file.isDirectory())
            for (File child : file.listFiles())
                deleteRecursive(child);

        file.delete();
    }

    private void storeHash(byte[] newHash) throws IOException {
        File storedHashFile = new File(getFilesDir(), CACHE_HASH);
        Files.asByteSink(storedHashFile).write(newHash);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File webCacheDir = new File(getFilesDir(), "webcache");
        File outputDir = new File(getFilesDir(), ".webcache-tmp");
        // Leftovers from an aborted run are cleared so they cannot end up in the new cache.
        deleteRecursive(outputDir);
        Log.i("WebCacheService", "OutputDir: " + outputDir.getAbsolutePath());
        try {
            String assetManifest = fetchAssetManifest();
            String iconsManifest = fetchIconsManifest();
            byte[] newHash = computeHash(assetManifest, iconsManifest);
            byte[] storedHash = readStoredHash();

            // if there is no hash or it doesn't match, continue
            if (storedHash != null && Arrays.equals(newHash, storedHash))
                return;

            // index.html is needed because OfflineWebViewClient serves it for every path outside
            // "static" and "images".
            downloadFile(outputDir, "/index.html");

            JSONObject assets = new JSONObject(assetManifest);
            Iterator<String> keys = assets.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = assets.getString(key);
                // Manifest values are site-root paths without a leading "/", so one is added.
                downloadFile(outputDir,"/" + value);
            }

            if (iconsManifest != null) {
                JSONArray iconsArray = new JSONArray(iconsManifest);
                for (int i = 0; i < iconsArray.length(); i++) {
                    // Icon paths are used as given and are joined directly to WEB_ADDRESS and
                    // outputDir.
                    downloadFile(outputDir, iconsArray.getString(i));
                }
            } else {
                Log.i("WebCacheService", "iconsManifest is null");
            }

            // The old cache is deleted before the rename. Between those two steps
            // OfflineWebViewClient finds no directory and falls back to the network. The hash is
            // stored last, so any earlier failure makes the next run try again.
            deleteRecursive(webCacheDir);
            outputDir.renameTo(webCacheDir);
            storeHash(newHash);
        } catch (IOException | JSONException e) {
            Log.e("WebCacheService", "Error caching files");
            e.printStackTrace();
        }
    }
}

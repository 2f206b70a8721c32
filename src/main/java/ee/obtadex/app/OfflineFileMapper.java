/*
 * Maps remote URIs to an aproffline scheme for the WebView, and maps such URIs back to files under
 * the app's external files directory.
 */
package ee.obtadex.app;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class OfflineFileMapper {
    private final File directory;

    OfflineFileMapper(Context context) {
        directory = context.getExternalFilesDir(null);
    }

    /**
     * Converts the last path segment of a URI into an offline URI
     *
     * @param uri Original URI
     * @return URI for WebView
     */
    public Uri toOfflineUri(Uri uri) {
        // Only the last path segment is kept, so a URI ending in /ep/cover.jpg becomes
        // aproffline:cover.jpg; earlier segments, the query and the fragment are dropped.
        return Uri.fromParts("aproffline", uri.getLastPathSegment(), null);
    }

    /**
     * Securely converts URI into a file path, discarding invalid and potentially insecure paths
     *
     * @param uri URI of the file
     * @return File object
     */
    public File toOfflineFile(Uri uri) {
        if (!uri.getScheme().equals("aproffline")) {
            return null;
        }

        // Get everything after :
        String path = uri.getSchemeSpecificPart();
        if (path == null) {
            return null;
        }

        // Prevent moving up in directories
        if (path.contains("..")) {
            return null;
        }

        // Resolve inside the external files directory
        return new File(directory, path);
    }
}

/*
 * Exposes one method that page script can call, which wraps a plain-text send intent in a system
 * chooser and starts it from the held activity.
 */
package ee.obtadex.app;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

/**
 * Lets the page open the system share sheet for an article.
 */
public class ShareBridge {
    private final Activity activity;

    public ShareBridge(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void share(String title, String url) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, url);
        // The title serves as the chooser's heading as well as the subject extra, so the same
        // string shows in both places.
        activity.startActivity(Intent.createChooser(send, title));
    }
}

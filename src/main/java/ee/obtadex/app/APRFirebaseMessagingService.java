/*
 * Receives each new push messaging token from Firebase and only writes it to the log.
 */
package ee.obtadex.app;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class APRFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        Log.i("APRFMS", "FCM Token generated: " + token);
    }
}

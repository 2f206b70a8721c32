/*
 * Builds the messaging service under Robolectric, hands it a new-token intent, and checks that the
 * token appears in the first log entry under the APRFMS tag.
 */
package ee.obtadex.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class APRFirebaseMessagingServiceTest {

    @Test
    public void newTokenIsLogged() {
        APRFirebaseMessagingService service = Robolectric.buildService(APRFirebaseMessagingService.class).create().get();

        // As the push library hands a new token to the service declared for MESSAGING_EVENT
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"));
        // Only the first entry under the tag is checked, so the token line must be logged before
        // anything else with that tag.
        assertEquals("FCM Token generated: token-1", ShadowLog.getLogsForTag("APRFMS").get(0).msg);
    }
}

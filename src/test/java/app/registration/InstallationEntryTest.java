/*
 * Shows that each with... call returns a new InstallationEntry and leaves the entry it was called
 * on with its state and tokens unchanged. An entry built with no fields counts as migrating. The
 * registration, unregistration, not-generated and error transitions each keep or set the fields
 * checked here.
 */
package app.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InstallationEntryTest {

    @Test
    public void newEntryIsMigratingAndEachChangeGivesANewEntry() {
        InstallationEntry entry = InstallationEntry.builder().build();
        assertTrue(entry.isMigrating());
        assertTrue(entry.isNotGeneratedOrMigrating());

        // The arguments run id, refresh token, creation time 100, auth token, then expiry 3600,
        // while withAuthToken takes token, expiry, then creation time.
        InstallationEntry registered = entry.withRegistered("fid", "refresh", 100, "auth", 3600);
        assertTrue(registered.isRegistered());
        assertEquals("fid", registered.firebaseInstallationId());
        assertEquals("refresh", registered.refreshToken());
        assertEquals("auth", registered.authToken());
        assertEquals(3600, registered.expiresInSecs());
        assertEquals(100, registered.tokenCreationEpochInSecs());
        assertTrue(entry.isMigrating());
        assertNull(entry.authToken());

        InstallationEntry renewed = registered.withAuthToken("auth2", 7200, 200);
        assertEquals("auth2", renewed.authToken());
        assertEquals(7200, renewed.expiresInSecs());
        assertEquals(200, renewed.tokenCreationEpochInSecs());
        // Clearing drops only the auth token: the refresh token survives, and renewed itself still
        // holds auth2.
        assertNull(renewed.clearAuthToken().authToken());
        assertEquals("refresh", renewed.clearAuthToken().refreshToken());
        assertEquals("auth2", renewed.authToken());
    }

    @Test
    public void unregisteredNotGeneratedAndErrorStates() {
        InstallationEntry entry = InstallationEntry.builder().build();

        InstallationEntry unregistered = entry.withUnregistered("fid");
        assertTrue(unregistered.isUnregistered());
        assertEquals("fid", unregistered.firebaseInstallationId());
        assertFalse(unregistered.isNotGeneratedOrMigrating());

        InstallationEntry notGenerated = unregistered.withNotGenerated();
        // withNotGenerated satisfies the combined check without being the migrating state, so the
        // two checks can disagree.
        assertTrue(notGenerated.isNotGeneratedOrMigrating());
        assertFalse(notGenerated.isMigrating());

        InstallationEntry failed = unregistered.withFisError("server said no");
        assertTrue(failed.isRegistrationError());
        assertEquals("server said no", failed.fisError());
        assertEquals("fid", failed.firebaseInstallationId());
        assertFalse(unregistered.isRegistrationError());
    }
}

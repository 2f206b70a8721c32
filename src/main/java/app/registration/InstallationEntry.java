/*
 * Immutable value, generated by AutoValue, holding an installation's ID, auth and refresh tokens,
 * token timing, error text and registration status. New entries start from builder(), which
 * defaults to ATTEMPT_MIGRATION with zero creation time and expiry. Each with... method copies the
 * entry through toBuilder, changes a few fields and builds a new instance, leaving the original
 * untouched. The is... predicates read only registrationStatus.
 */
package app.registration;

import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;

/**
 * Stores the auth and refresh token and the registration status of an installation.
 */
@AutoValue
public abstract class InstallationEntry {

    static {
        builder().build();
    }

    /**
     * Presets the two longs and the status, which build() requires; the nullable strings may stay
     * unset and then read as null.
     */
    public static Builder builder() {
        return new AutoValue_InstallationEntry.Builder()
                .setTokenCreationEpochInSecs(0)
                .setRegistrationStatus(Installation.RegistrationState.ATTEMPT_MIGRATION)
                .setExpiresInSecs(0);
    }

    /**
     * Returns the auth token
     */
    @Nullable
    public abstract String authToken();

    /**
     * The auth token's expiration time
     */
    public abstract long expiresInSecs();

    /**
     * Returns the refresh token
     */
    @Nullable
    public abstract String refreshToken();

    /**
     * The Firebase Installation ID associated with this registration
     */
    @Nullable
    public abstract String firebaseInstallationId();

    /**
     * The time at which the auth token was created
     */
    public abstract long tokenCreationEpochInSecs();

    /**
     * If the value of {@code registrationStatus()} is
     * {@link Installation.RegistrationState#REGISTER_ERROR} this field may contain the error message.
     */
    @Nullable
    public abstract String fisError();

    public boolean isRegistrationError() {
        return registrationStatus() == Installation.RegistrationState.REGISTER_ERROR;
    }

    /**
     * Indicating whether the current state is either not generated or migrating.
     */
    public boolean isNotGeneratedOrMigrating() {
        // ATTEMPT_MIGRATION counts here as well, so an entry fresh from builder() reports true.
        return registrationStatus() == Installation.RegistrationState.NOT_GENERATED
                || registrationStatus() == Installation.RegistrationState.ATTEMPT_MIGRATION;
    }

    public boolean isRegistered() {
        return registrationStatus() == Installation.RegistrationState.REGISTERED;
    }

    public boolean isUnregistered() {
        return registrationStatus() == Installation.RegistrationState.UNREGISTERED;
    }

    public boolean isMigrating() {
        return registrationStatus() == Installation.RegistrationState.ATTEMPT_MIGRATION;
    }

    /**
     * Not nullable, so the generated builder rejects null; this is why builder() presets a status.
     */
    public abstract Installation.RegistrationState registrationStatus();


    /**
     * Generated by AutoValue; returns a builder prefilled with every field of this entry, the base
     * for all the with... methods.
     */
    public abstract Builder toBuilder();

    /**
     * Return a new {@link InstallationEntry} with a new {@code authToken}, expiration and
     * creation time.
     */
    public InstallationEntry withAuthToken(
            @Nullable String authToken, long expiresInSecs, long tokenCreationEpochInSecs) {
        // Only the token fields change; status, ID, refresh token and fisError carry over from
        // this entry.
        return toBuilder()
                .setAuthToken(authToken)
                .setExpiresInSecs(expiresInSecs)
                .setTokenCreationEpochInSecs(tokenCreationEpochInSecs)
                .build();
    }

    /**
     * Return a new {@link InstallationEntry} without an auth token.
     */
    public InstallationEntry clearAuthToken() {
        // Expiry and creation time are kept as they were, and the status is unchanged.
        return toBuilder().
                setAuthToken(null)
                .build();
    }

    /**
     * Create a new {@link InstallationEntry} that is in an error  state.
     */
    public InstallationEntry withFisError(@Nullable String fisError) {
        // Earlier tokens and the ID stay in place; only the message and the status change.
        return toBuilder()
                .setFisError(fisError)
                .setRegistrationStatus(Installation.RegistrationState.REGISTER_ERROR)
                .build();
    }

    /**
     * Create a new {@link InstallationEntry} that is in
     * {@link Installation.RegistrationState#NOT_GENERATED} state.
     */
    public InstallationEntry withNotGenerated() {
        // Keeps all tokens, the ID and any earlier fisError; only the status moves to
        // NOT_GENERATED.
        return toBuilder().setRegistrationStatus(Installation.RegistrationState.NOT_GENERATED).build();
    }


    /**
     * Create a new {@link InstallationEntry} that is in the
     * {@link Installation.RegistrationState#REGISTERED} state.
     */
    public InstallationEntry withRegistered(
            @Nullable String firebaseInstallationId,
            @Nullable String refreshToken,
            long tokenCreationEpochInSecs,
            @Nullable String authToken,
            long tokenExpirationInSecs) {
        // Argument order differs from the setters: tokenCreationEpochInSecs comes before
        // authToken, and tokenExpirationInSecs is stored as expiresInSecs. fisError is left as it
        // was.
        return toBuilder()
                .setFirebaseInstallationId(firebaseInstallationId)
                .setRegistrationStatus(Installation.RegistrationState.REGISTERED)
                .setAuthToken(authToken)
                .setRefreshToken(refreshToken)
                .setExpiresInSecs(tokenExpirationInSecs)
                .setTokenCreationEpochInSecs(tokenCreationEpochInSecs)
                .build();
    }

    /**
     * Return a new {@link InstallationEntry} with the given installation ID, set to the {@link
     * Installation.RegistrationState#UNREGISTERED} state.
     */
    public InstallationEntry withUnregistered(
            @Nullable String firebaseInstallationId) {
        // Tokens and timing carry over from this entry; only the ID and the status are replaced.
        return toBuilder()
                .setFirebaseInstallationId(firebaseInstallationId)
                .setRegistrationStatus(Installation.RegistrationState.UNREGISTERED)
                .build();
    }

    /**
     * Each setter returns the same builder so calls chain; build() checks that required fields are
     * set and returns a new immutable entry.
     */
    @AutoValue.Builder
    public abstract static class Builder {

        /**
         * Sets the registration status.
         */
        public abstract Builder setRegistrationStatus(Installation.RegistrationState registrationStatus);

        /**
         * Sets the auth token.
         */
        public abstract Builder setAuthToken(@Nullable String authToken);

        /**
         * Sets the refresh token.
         */
        public abstract Builder setRefreshToken(@Nullable String refreshToken);

        /**
         * Sets the Firebase Installation ID corresponding to the registration
         */
        public abstract Builder setFirebaseInstallationId(@Nullable String firebaseInstallationId);

        /**
         * Stored as given; builder() defaults it to zero.
         */
        public abstract Builder setTokenCreationEpochInSecs(long tokenCreationEpochInSecs);

        /**
         * Sets the error message in case the status is {@link Installation.RegistrationState#REGISTER_ERROR}
         *
         * @param fisError the error message.
         */
        public abstract Builder setFisError(@Nullable String fisError);

        /**
         * Sets the fisTokenExpirationTimestampInSecs.
         */
        public abstract Builder setExpiresInSecs(long fisTokenExpirationTimestampInSecs);

        public abstract InstallationEntry build();
    }
    }

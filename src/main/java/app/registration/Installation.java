/*
 * Declares the registration states an installation can be in; the class itself holds only this
 * enum and no data.
 */
package app.registration;

/**
 * An installation of the app, as far as its registration goes.
 */
public class Installation {

    /**
     * Where an installation stands in its registration; see {@link InstallationEntry}.
     */
    public enum RegistrationState {
        NOT_GENERATED,
        ATTEMPT_MIGRATION,
        UNREGISTERED,
        REGISTERED,
        REGISTER_ERROR,
    }
}

package session.login;

/**
 * What LoginHelper tells its owner: the handshake worked, login worked, logout worked.
 */
public interface LoginStateListener {
    /**
     * Called once the handshake has succeeded, before any login is reported.
     */
    void onHandshakeSuccess();

    void onLoggedIn();

    void onLoggedOut();
}

package com.wellara.luban.comm.api;

import app.connect.ConnStateListenerDefaults;

/**
 * Hears the long connection log in and out; both callbacks do nothing unless overridden.
 */
public interface IConnStateListener {
    /**
     * uid is the logged-in user, as ConnStateCenter passes it on from onLoginSuccess.
     */
    default void onLogin(long uid) {
        ConnStateListenerDefaults.onLogin(this, uid);
    }

    default void onLogout() {
        ConnStateListenerDefaults.onLogout(this);
    }
}

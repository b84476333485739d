package com.wellara.luban.comm.api;

/**
 * Hears the long connection log in and out; both callbacks do nothing unless overridden.
 */
public interface IConnStateListener {
    default void onLogin(long uid) {
    }

    default void onLogout() {
    }
}

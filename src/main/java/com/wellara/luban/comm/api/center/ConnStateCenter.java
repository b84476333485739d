/*
 * Fans the connection's login and logout events out to every registered IConnStateListener, in the
 * order they were added; a listener added twice is told twice. The copy-on-write list lets
 * listeners be added or removed from any thread, even during a callback.
 */
package com.wellara.luban.comm.api.center;

import com.wellara.luban.comm.api.IConnStateListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.connection.ConnectionListener;

/**
 * Tells the registered {@link IConnStateListener}s when the connection logs in or out.
 */
public class ConnStateCenter implements ConnectionListener {
    public final List<IConnStateListener> listeners = new CopyOnWriteArrayList<>();

    public void addConnStateListener(IConnStateListener listener) {
        listeners.add(listener);
    }

    public void removeConnStateListener(IConnStateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onLoginSuccess(long uid) {
        // The loop walks a snapshot, so a listener removed during it still receives this event.
        for (IConnStateListener listener : listeners) {
            listener.onLogin(uid);
        }
    }

    @Override
    public void onLogoutSuccess() {
        for (IConnStateListener listener : listeners) {
            listener.onLogout();
        }
    }
}

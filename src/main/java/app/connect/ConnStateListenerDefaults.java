/*
 * Static login and logout hooks that take a listener; both bodies are empty, so calling them does
 * nothing.
 */
package app.connect;

import com.wellara.luban.comm.api.IConnStateListener;

public final class ConnStateListenerDefaults {

	public static void onLogin(IConnStateListener listener, long uid) {
	}

	public static void onLogout(IConnStateListener listener) {
	}
}

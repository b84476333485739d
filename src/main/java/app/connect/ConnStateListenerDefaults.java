package app.connect;

import com.wellara.luban.comm.api.IConnStateListener;

public final class ConnStateListenerDefaults {

	/**
	 * Empty body, so the default login and logout callbacks do nothing.
	 */
	public static void $default$onLogin(IConnStateListener listener, long j) {
	}

	public static void $default$onLogout(IConnStateListener listener) {
	}
}

package atom;

import com.quavatro.ingkee.atom.AtomManager;

public final class UidHelper {

	/**
	 * Empty body: a listener that has no use for the uid ignores its update.
	 */
	public static void notifyUid(AtomManager.AtomListener listener, String uid) {
	}
}

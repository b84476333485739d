package atom;

import com.quavatro.ingkee.atom.AtomManager;

/**
 * What an AtomListener does by default on a uid change: nothing.
 */
public final class UidHelper {
    /**
     * The listener is never called and uid is ignored.
     */
    public static void notifyUid(AtomManager.AtomListener listener, String uid) {
    }
}

package app.push.observer;

import java.util.Observable;

/**
 * Exposes {@link Observable#setChanged()} so the owner can trigger notifications.
 */
public class ObserverHub extends Observable {
    /**
     * Widens setChanged to public, since Observable keeps it protected.
     */
    @Override
    public synchronized void setChanged() {
        super.setChanged();
    }
}

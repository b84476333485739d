/*
 * Marks an operation as cancelled through a volatile flag; create adds a callback that runs after
 * the flag is set.
 */
package app.sender;

import androidx.annotation.CallSuper;

public abstract class CancelHandle {

    /**
     * Shared instance: cancelling it flags it for every holder.
     */
    public static final CancelHandle EMPTY = new CancelHandle() {
    };

    public volatile boolean cancelled = false;

    public static CancelHandle create(Runnable cancelBlock) {
        return new CancelHandle() {

            @Override
            public void cancel() {
                super.cancel();
                cancelBlock.run();
            }

        };
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @CallSuper
    public void cancel() {
        cancelled = true;
    }

}

package updater;

import androidx.annotation.Nullable;

/**
 * Refreshes the service-info directory from the server.
 */
public interface ServiceInfoUpdater {

    interface UpdateCallback {
        void onSuccess();

        void onFailure(String err);
    }

    /**
     * callback may be null, as RefreshOnAttach passes it.
     */
    void refresh(@Nullable UpdateCallback callback);
}

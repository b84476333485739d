package updater;

import k.n0_2;

/**
 * Refreshes the service-info directory from the server.
 */
public interface ServiceInfoUpdater {

    interface UpdateCallback {
        void onSuccess();

        void onFailure(String err);
    }

    void refresh(@n0_2 UpdateCallback callback);
}

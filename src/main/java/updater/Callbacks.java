package updater;

import app.serviceinfo.ServiceInfoManager;

/**
 * Attached to a service-info session's updater while the session is in use.
 */
public interface Callbacks {

    void onAttach(ServiceInfoUpdater updater);

    void onDetach();

    /** Does nothing. */
    class Default implements Callbacks {
        @Override
        public void onAttach(ServiceInfoUpdater updater) {
        }

        @Override
        public void onDetach() {
        }
    }

    /** Refreshes the directory once attached; its debug flag is the service-info manager's. */
    class RefreshOnAttach extends Default {
        @Override
        public void onAttach(ServiceInfoUpdater updater) {
            // Passes null, so the result of this refresh is not reported to anyone.
            updater.refresh(null);
        }

        public void setDebug(boolean debug) {
            // Changes the debug flag on the shared ServiceInfoManager instance, which affects all
            // of its users and not only this session.
            ServiceInfoManager.getInstance().setDebug(debug);
        }
    }
}

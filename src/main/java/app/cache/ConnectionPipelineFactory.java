/*
 * Builds a Connection for the ConnectionFactory interface. The flag fixed at construction picks a
 * parallel or a simple connect strategy. A ConnectionStats observer is then registered, followed
 * by any caller-supplied listeners.
 */
package app.cache;

import app.connection.ConnectionListener;
import app.stats.ConnectionStats;

import connect.ParallelConnectStrategy;
import connect.SimpleConnectStrategy;

import connection.Connection;
import connection.ConnectionFactory;

import java.util.List;

public class ConnectionPipelineFactory implements ConnectionFactory {
    /**
     * Fixed per factory, so every Connection it creates gets the same kind of strategy.
     */
    public final boolean parallelConnect;

    public ConnectionPipelineFactory() {
        // The no-argument form uses the simple strategy.
        this(false);
    }

    public ConnectionPipelineFactory(boolean parallelConnect) {
        this.parallelConnect = parallelConnect;
    }

    @Override
    public Connection create(List<ConnectionListener> connectionListeners) {

        Connection connection = new Connection();

        if (parallelConnect) {
            // A new strategy object is made on each create call, so connections share no strategy
            // instance.
            connection.setConnector(new ParallelConnectStrategy());
        } else {
            connection.setConnector(new SimpleConnectStrategy());
        }

        // The stats observer is added before any caller listener, so it is always registered
        // first.
        connection.addObserver(new ConnectionStats("Connection"));

        //add the appObserver
        if (connectionListeners != null) {
            // A null list is skipped, leaving the stats observer as the only observer.
            for (ConnectionListener listener : connectionListeners) {
                connection.addObserver(listener);
            }
        }

        return connection;
    }
}

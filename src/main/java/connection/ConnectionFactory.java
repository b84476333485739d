/*
 * Creates a Connection from a list of connection listeners.
 */
package connection;

import app.connection.ConnectionListener;

import java.util.List;

public interface ConnectionFactory {

    public Connection create(List<ConnectionListener> ls);
}

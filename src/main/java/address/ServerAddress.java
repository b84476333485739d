/*
 * Value type for one server endpoint; equals and hashCode both use host and port, so two instances
 * with the same pair act as the same map key. isValid accepts only a non-empty host with a port
 * from 1 to 65535.
 */
package address;

import android.text.TextUtils;

/**
 * A long-connection server as host and port; toString gives "host:port", the form IpCache stores.
 */
public class ServerAddress {
    public final String host;
    public final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static boolean isValid(ServerAddress address) {
        return address != null && !TextUtils.isEmpty(address.host) && address.port > 0 && address.port <= 0xFFFF;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServerAddress)) {
            return false;
        }
        ServerAddress other = (ServerAddress) o;
        return port == other.port && TextUtils.equals(host, other.host);
    }

    @Override
    public int hashCode() {
        // A null host hashes as 0, which matches equals, where TextUtils.equals treats two null
        // hosts as equal.
        return (host == null ? 0 : host.hashCode()) * 31 + port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}

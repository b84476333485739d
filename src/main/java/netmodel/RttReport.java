package netmodel;

/**
 * A round trip over the long connection, in ms.
 */
public class RttReport extends NetSample {

    public RttReport(double rtt) {
        // Uses the same "tcp" protocol as TcpSample; only the class tells the two apart.
        super(rtt, "tcp");
    }
}

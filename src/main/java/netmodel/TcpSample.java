package netmodel;

/**
 * A TCP connect round trip, in ms.
 */
public class TcpSample extends NetSample {

    public TcpSample(double rtt) {
        // Protocol "tcp", the same as RttReport; only the class tells the two apart.
        super(rtt, "tcp");
    }
}

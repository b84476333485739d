package netmodel;

/**
 * One network-quality sample: value is the round trip in ms, protocol is "http", "tcp" or "ping".
 * level 3 means the scorer has not computed its level yet.
 */
public class NetSample {

    /**
     * The creation time in milliseconds since the epoch, set when the sample is constructed.
     */
    public long timestamp = System.currentTimeMillis();

    public int level = 3;

    public double value;

    public String protocol;

    public NetSample(double value, String protocol) {
        this.value = value;
        this.protocol = protocol;
    }
}

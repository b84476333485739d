package netmodel;

/**
 * An HTTP call: value is the fetch time in ms, sizeKB the received size in KB, waitTime the ms
 * spent before the request headers, code the response or error code.
 */
public class NetQualitySample extends NetSample {

    public double sizeKB;

    public double waitTime;

    public int code;

    /**
     * The protocol is always "http". code stays 0 until the caller sets it.
     */
    public NetQualitySample(double fetchTime, double sizeKB, double waitTime) {
        super(fetchTime, "http");
        this.sizeKB = sizeKB;
        this.waitTime = waitTime;
    }
}

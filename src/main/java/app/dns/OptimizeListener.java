package app.dns;

/**
 * Told of each ping DnsOptimizer makes and of the end of each optimisation pass.
 */
public interface OptimizeListener {

    void onPing(String host, String ip, int rtt);

    /**
     * Called once per pass, after the pings that onPing reports.
     */
    void onOptimizeDone();
}

package app.dns;

/**
 * Whether IPv6 goes first when it is within the leeway of IPv4 (from the DNS config).
 */
public class Ipv6FirstSwitch {

    /**
     * volatile so a change made on one thread is seen by lookups on others; on by default.
     */
    public static volatile boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        Ipv6FirstSwitch.enabled = enabled;
    }
}

package app.dns;

import androidx.annotation.NonNull;

/**
 * rtt，即 当程序向其专门的网络中某一主机发出一数据包，并要求对方返回一个确认时，从数据发出到返回确认所经过的时间。 <br />
 * rtt: 往返时延，是指发送端发送数据开始，到发送端收到来自接收端的确认（接收端收到数据后便立即发送确认），总共经历的时延。 <br />
 */

public class IpEntry {
    @NonNull
    public final String ip;  // ip
    /**
     * Ping RTT in ms when the IP was chosen, from 1 to 299 as cached by DnsOptimizer.
     */
    public final long rtt;  // round trip time，网络往返的延迟时间。

    public IpEntry(@NonNull String ip, long rtt) {
        this.ip = ip;
        this.rtt = rtt;
    }
}

package app.heartbeat;

/**
 * 心跳回包 RTT（往返时间）事件。
 *
 * <p>由 {@code ConnManager.dispatch(Object)} 发布，此类为 POJO，不依赖任何项目类。
 */
public class RttEvent {
    /** RTT（毫秒） */
    public final long rttMillis;

    public RttEvent(long rttMillis) {
        this.rttMillis = rttMillis;
    }

    @Override
    public String toString() {
        // The label is HeartbeatEvent, not the class name.
        return "HeartbeatEvent{rtt=" + rttMillis + "}";
    }
}

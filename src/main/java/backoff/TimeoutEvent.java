package backoff;

/**
 * Pipeline user event fired when a step got no reply in time. type: 0 handshake, 1 login,
 * 2 subscribe, 3 unsubscribe, 4 logout; delayMillis is the wait that ran out.
 */
public class TimeoutEvent {
  /**
   * Both fields are final, so an event keeps the step and the wait it was built with.
   */
  public final int type;
  public final long delayMillis;

  public TimeoutEvent(int type, long delayMillis) {
    this.type = type;
    this.delayMillis = delayMillis;
  }
}

/*
 * Passes each message straight to the bound connection's connect call, with no delay or retry.
 */
package app.connection2;

/**
 * 默认实现，直接将消息转发给绑定的 {@link connection.Connection}。
 */
public class ForwardingHandler extends ContextAwareHandler {

    @Override
    public void sendMessage(String message) {
        this.getContext().connect(message);
    }

}

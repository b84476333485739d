package codec;

import app.connection.InkeProtocol;

/**
 * A packet whose message could not be parsed; its {@link ParseFailEvent} goes to the connection
 * listeners as a user event.
 */
public class MsgParseFailException extends RuntimeException {

    public MsgParseFailException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Carries the protocol that failed to parse and the cause, for the listeners. It is a value,
     * not a throwable.
     */
    public static class ParseFailEvent {
        public final InkeProtocol protocol;
        public final Throwable cause;

        public ParseFailEvent(InkeProtocol protocol, Throwable cause) {
            this.protocol = protocol;
            this.cause = cause;
        }
    }
}

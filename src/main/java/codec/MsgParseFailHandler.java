package codec;

import app.connection.InkeProtocol;

/**
 * Handles packets that could not be parsed; its {@link ParseFailEventAlt} goes to the connection
 * listeners as a user event.
 */
public class MsgParseFailHandler {

    /**
     * Has the same fields as MsgParseFailException.ParseFailEvent but is a separate type.
     */
    public static class ParseFailEventAlt {
        public final InkeProtocol protocol;
        public final Throwable cause;

        public ParseFailEventAlt(InkeProtocol protocol, Throwable cause) {
            this.protocol = protocol;
            this.cause = cause;
        }
    }
}

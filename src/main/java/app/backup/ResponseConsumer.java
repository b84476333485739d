package app.backup;

import connection.Connection;

import app.connection.InkeProtocol;

import function.SeqConsumer;

/**
 * Hands each message decoded from a backup response to the connection.
 */
public final class ResponseConsumer implements SeqConsumer<InkeProtocol> {
    private final Connection handler;

    public ResponseConsumer(Connection handler) {
        this.handler = handler;
    }

    /**
     * Runs once per decoded message that was not filtered as a duplicate, in response order.
     */
    @Override
    public void accept(InkeProtocol msg) {
        handler.handleRead(msg);
    }
}

/*
 * Chains as a SeqConsumer. On accept, it casts the value to Long and writes it into the bound
 * message's JSON header as max-id via UniqueOutboundHandler.putMaxId.
 */
package unique;

import app.connection.InkeProtocol;

import function.SeqConsumer;
import function.Consumers;

public final class MaxIdConsumer implements SeqConsumer {
	private final InkeProtocol protocol;

	public MaxIdConsumer(InkeProtocol protocol) {
		this.protocol = protocol;
	}

	@Override
	public SeqConsumer andThen(SeqConsumer after) {
		return Consumers.andThen(this, after);
	}

	@Override
	public final void accept(Object o) {
		UniqueOutboundHandler.putMaxId(protocol, (Long)o);
	}
}

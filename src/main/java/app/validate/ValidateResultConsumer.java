/*
 * Feeds each parsed JSON object from the validate reply parsing to ValidateHandler.storeCrypto,
 * sharing the caller's AtomicReference so the result can be read back afterwards.
 */
package app.validate;

import java.util.concurrent.atomic.AtomicReference;

import function.Consumers;
import function.SeqConsumer;

import org.json.JSONObject;

/**
 * 参数解析回调
 */
public final class ValidateResultConsumer implements SeqConsumer {

    final private AtomicReference reference;
    public ValidateResultConsumer(AtomicReference reference) {
        this.reference = reference;
    }

    @Override
    public SeqConsumer andThen(SeqConsumer next) {
        return Consumers.andThen(this, next);
    }

    @Override
    public final void accept(Object var) {
        // Unchecked cast: an element that is not a JSONObject throws ClassCastException.
        ValidateHandler.storeCrypto(this.reference, (JSONObject)var);
    }
}

/*
 * Adapts a ByteCipher to Function. apply casts its input to byte[] and returns the cipher's
 * encrypt result, and andThen and compose build chains through Functions.
 */
package connection;

import function.Function;
import function.Functions;

public final class EncodeFunction implements Function {
    private final ByteCipher cipher;

    public EncodeFunction(ByteCipher cipher) {
        this.cipher = cipher;
    }

    @Override
    public Function andThen(Function after) { return Functions.andThen(this, after); }

    @Override
    public final Object apply(Object input) {
        return cipher.encrypt((byte[]) input);
    }

    @Override
    public Function compose(Function before) {
        return Functions.compose(this, before);
    }
}

/*
 * Adapts a ByteCipher to Function. apply casts its input to byte[] and returns the cipher's
 * decrypt result, and andThen and compose build chains through Functions.
 */
package connection;

import function.Function;
import function.Functions;

public final class DecodeFunction implements Function {
    private final ByteCipher cipher;

    public DecodeFunction(ByteCipher cipher) {
        this.cipher = cipher;
    }

    @Override
    public Function andThen(Function after) { return Functions.andThen(this, after); }

    @Override
    public final Object apply(Object input) {
        return cipher.decrypt((byte[]) input);
    }

    @Override
    public Function compose(Function before) {
        return Functions.compose(this, before);
    }
}

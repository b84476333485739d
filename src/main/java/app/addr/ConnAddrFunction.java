/*
 * Wraps a LuBanCommManager lookup in the generic Function type, so applying it to a manager yields
 * the address it is connected to. Composition is delegated to the Functions helpers, and the
 * private constructor leaves INSTANCE as the one shared object.
 */
package app.addr;

import com.wellara.luban.comm.api.LuBanCommManager;

import function.Function;
import function.Functions;

/**
 * Maps a {@link LuBanCommManager} to the address it is currently connected to.
 */
public final class ConnAddrFunction implements Function {
    public static final ConnAddrFunction INSTANCE = new ConnAddrFunction();

    private ConnAddrFunction() {
    }

    @Override
    public Function compose(Function before) {
        return Functions.compose(this, before);
    }

    @Override
    public final Object apply(Object lubanCommManager) {
        // Any argument that is not a LuBanCommManager fails here with a ClassCastException.
        return ((LuBanCommManager) lubanCommManager).getConnectedAddr();
    }

    @Override
    public Function andThen(Function after) {
        return Functions.andThen(this, after);
    }
}

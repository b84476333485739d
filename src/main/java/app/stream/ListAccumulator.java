package app.stream;

import function.Accumulator;
import function.AccumulatorOps;
import java.util.ArrayList;

public final class ListAccumulator implements Accumulator {
    public static final ListAccumulator INSTANCE = new ListAccumulator();


    private ListAccumulator() {
    }


    @Override
    public void accumulate(Object collection, Object value) {
        ((ArrayList) collection).add(value);
    }

    @Override
    public Accumulator combine(Accumulator collector) {
        return AccumulatorOps.combine(this, collector);
    }
}

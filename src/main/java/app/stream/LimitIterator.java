package app.stream;

import function.Preconditions;
import java.util.Iterator;

public final class LimitIterator implements Iterator {
    public final Iterator source;
    public final long limit;
    public int count;
    public Object current;

    public LimitIterator(Iterator source, long limit) {
        this.source = source;
        this.limit = limit;
        this.count = 0;
    }

    @Override
    public boolean hasNext() {
        // only next counts toward the limit
        return count < limit && source.hasNext();
    }

    @Override
    public Object next() {
        Preconditions.checkArgument(count++ < limit);
        return source.next();
    }
}

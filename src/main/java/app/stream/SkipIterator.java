package app.stream;

import java.util.Iterator;

public final class SkipIterator implements Iterator {
    public final long limit;
    public final Iterator source;
    public int count;

    public SkipIterator(long limit, Iterator source) {
        this.limit = limit;
        this.source = source;
        this.count = 0;
    }

    @Override
    public boolean hasNext() {
        while (count < limit && source.hasNext()) {
            source.next();
            count++;
        }
        return source.hasNext();
    }

    @Override
    public Object next() {
        hasNext();
        return source.next();
    }

}

package app.stream;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public final class DistinctIterator implements Iterator {
    public final Iterator source;
    public final Set seen;
    public Object current;
    public boolean ready;

    public DistinctIterator(Iterator source, Set seen) {
        this.source = source;
        this.seen = seen;
    }

    @Override
    public boolean hasNext() {
        if (ready) {
            return true;
        }
        while (source.hasNext()) {
            Object value = source.next();
            boolean isNew = seen.add(value);
            if (isNew) {
                current = value;
                ready = true;
                return true;
            }
        }
        return false;
    }


    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        ready = false;
        return current;
    }
}

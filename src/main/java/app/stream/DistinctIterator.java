package app.stream;

import java.util.Iterator;
import java.util.Set;

public final class DistinctIterator implements Iterator {
    public final Iterator source;
    public final Set seen;
    public Object current;

    public DistinctIterator(Iterator source, Set seen) {
        this.source = source;
        this.seen = seen;
    }

    @Override
    public boolean hasNext() {
        Iterator it = source;
        while (it.hasNext()) {
            Object value = it.next();
            boolean isNew = seen.add(value);
            if (isNew) {
                current = value;
                return true;
            }
        }
        return false;
    }


    @Override
    public Object next() {
        return current;
    }
}

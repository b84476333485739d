package app.stream;

import function.Function;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class FlatMapIterator implements Iterator {
    public final Function mapper;
    public final Iterator source;
    public Object current;
    public Iterator inner;
    public boolean ready;

    public FlatMapIterator(Iterator source, Function mapper) {
        this.source = source;
        this.mapper = mapper;
    }

    @Override
    public boolean hasNext() {
        if (ready) {
            return true;
        }
        if (inner != null && inner.hasNext()) {
            current = inner.next();
            ready = true;
            return true;
        }
        // move on to the next source element whose mapped iterable is not empty
        while (source.hasNext()) {
            Iterable t = (Iterable) mapper.apply(source.next());
            Iterator it = t.iterator();
            if (it.hasNext()) {
                this.inner = it;
                current = it.next();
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

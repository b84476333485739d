package app.stream;

import function.Function;
import java.util.Iterator;

public final class FlatMapIterator implements Iterator {
    public final Function mapper;
    public final Iterator source;
    public Object current;
    public Iterator inner;

    public FlatMapIterator(Iterator source, Function mapper) {
        this.source = source;
        this.mapper = mapper;
    }

    @Override
    public boolean hasNext() {
        if (inner != null && inner.hasNext()) {
            current = inner.next();
            return true;
        }
        // move on to the next source element whose mapped iterable is not empty
        while (source.hasNext()) {
            Iterable t = (Iterable) mapper.apply(source.next());
            Iterator it = t.iterator();
            if (it.hasNext()) {
                this.inner = it;
                current = it.next();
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

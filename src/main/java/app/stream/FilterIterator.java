package app.stream;

import function.Predicate;
import java.util.Iterator;
import java.util.NoSuchElementException;

//hasNext找到下一个匹配值并保留，直到next取走它
public final class FilterIterator implements Iterator {
    public final Predicate predicate;
    public final Iterator source;
    public Object current;
    public boolean ready;

    public FilterIterator(Iterator source, Predicate predicate) {
        this.source = source;
        this.predicate = predicate;
    }

    @Override
    public boolean hasNext() {
        if (ready) {
            return true;
        }
        while (source.hasNext()) {
            Object value = source.next();
            if (predicate.test(value)) {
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

package app.stream;

import function.Predicate;
import java.util.Iterator;

//next指向当前值，而hasNext的逻辑从上一个next的位置开始
public final class FilterIterator implements Iterator {
    public final Predicate predicate;
    public final Iterator source;
    public Object current;

    public FilterIterator(Iterator source, Predicate predicate) {
        this.source = source;
        this.predicate = predicate;
    }

    @Override
    public boolean hasNext() {
        while (source.hasNext()) {
            Object value = source.next();
            if (predicate.test(value)) {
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

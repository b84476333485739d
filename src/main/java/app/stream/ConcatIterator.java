package app.stream;

import java.util.Iterator;

/**
 * Chains iterators in array order; index points at the iterator that next reads from.
 */
public final class ConcatIterator implements Iterator {
    public final Iterator[] iterators;
    public int index;

    public ConcatIterator(final Iterator[] iterators) {
        super();

        this.iterators = iterators;
        this.index = 0;
    }

    @Override
    public boolean hasNext() {
        // Needs at least one iterator; an empty array throws ArrayIndexOutOfBoundsException here.
        if (this.iterators[this.index].hasNext()) {
            return true;
        }

        // Advance to the next iterator that still has elements
        while (this.index + 1 < this.iterators.length) {
            this.index++;

            if (this.iterators[this.index].hasNext()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public Object next() {
        // hasNext moves index forward to the iterator that still has elements.
        hasNext();
        return this.iterators[this.index].next();
    }
}

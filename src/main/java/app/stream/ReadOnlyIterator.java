/*
 * Iterator that forwards hasNext and next to a source. It does not override remove, so Iterator's
 * default remove throws UnsupportedOperationException.
 */
package app.stream;

import java.util.Iterator;

public final class ReadOnlyIterator implements Iterator {
    public final Iterator source;

    public ReadOnlyIterator(final Iterator source) {
        super();

        this.source = source;
    }

    @Override
    public boolean hasNext() {
        return this.source.hasNext();
    }

    @Override
    public Object next() {
        return this.source.next();
    }
}

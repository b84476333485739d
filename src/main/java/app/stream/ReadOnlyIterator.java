package app.stream;

import java.util.Iterator;

/**
 * Forwards only hasNext and next, so callers get Iterator's default remove, which throws
 * UnsupportedOperationException.
 */
public final class ReadOnlyIterator implements Iterator {
    public final Iterator them;

    public ReadOnlyIterator(final Iterator it) {
        super();

        this.them = it;
    }

    @Override
    public boolean hasNext() {
        return this.them.hasNext();
    }

    @Override
    public Object next() {
        return this.them.next();
    }
}

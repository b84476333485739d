/*
 * Wraps an iterator so that a side action runs on each element as it is pulled; hasNext passes
 * straight through to the source.
 */
package app.stream;

import java.util.Iterator;

/**
 * Hands each element to the consumer as next returns it.
 */
public final class PeekIterator implements Iterator {
    public final Iterator source;
    public final function.SeqConsumer consumer;

    public PeekIterator(final Iterator source, final function.SeqConsumer consumer) {
        this.source = source;
        this.consumer = consumer;
    }

    @Override
    public boolean hasNext() {
        return this.source.hasNext();
    }

    @Override
    public Object next() {
        final Object value = this.source.next();
        // The consumer runs before the value is returned, so it sees only elements that next
        // actually hands out; if the consumer throws, that element is lost to the caller.
        this.consumer.accept(value);
        return value;
    }
}

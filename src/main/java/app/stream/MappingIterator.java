/*
 * Iterator that applies a mapper to each element of a source iterator as it is read. hasNext just
 * asks the source, so the mapper runs once per next call and never ahead of it.
 */
package app.stream;

import java.util.Iterator;

public final class MappingIterator implements Iterator {
    public final Iterator source;
    public final function.Function mapper;

    public MappingIterator(final Iterator iterator, final function.Function mapper) {
        super();

        this.source = iterator;
        this.mapper = mapper;
    }

    @Override
    public boolean hasNext() {
        return this.source.hasNext();
    }

    @Override
    public Object next() {
        return this.mapper.apply(this.source.next());
    }
}

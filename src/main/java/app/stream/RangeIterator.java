/*
 * Iterator over the ints from start up to but not including end, boxed as Integer.
 */
package app.stream;

import java.util.Iterator;

public final class RangeIterator implements Iterator<Integer> {
    public final int start;
    public final int end;
    public int current;

    public RangeIterator(final int start, final int end) {
        super();

        this.start = start;
        this.end = end;
        this.current = start;
    }

    @Override
    public boolean hasNext() {
        return this.current < this.end;
    }

    @Override
    public Integer next() {
        // Returns current, then increments it. For start 2 and end 5 the calls give 2, 3, 4, after
        // which hasNext is false.
        return this.current++;
    }
}

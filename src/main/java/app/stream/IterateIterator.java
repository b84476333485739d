/*
 * Endless iterator that yields a seed, then the step Generator applied to each previous result;
 * hasNext always returns true.
 */
package app.stream;

import java.util.Iterator;

public final class IterateIterator implements Iterator {
    public final Object seed;
    public final function.Generator step;
    public Object last;

    public IterateIterator(final Object seed, final function.Generator step) {
        this.seed = seed;
        this.step = step;
        this.last = Seq.SENTINEL;
    }

    @Override
    public Object next() {
        // The sentinel means the seed has not been returned yet
        final Object next = (this.last == Seq.SENTINEL ? this.seed : this.step.apply(this.last));
        // For seed 1 and a step that doubles, successive calls return 1, 2, 4, 8.
        return this.last = next;
    }

    @Override
    public boolean hasNext() {
        return true;
    }
}

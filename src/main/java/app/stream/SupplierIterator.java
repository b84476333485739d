/*
 * Endless iterator: hasNext always returns true, and each next calls the supplier's get again and
 * returns what it produces.
 */
package app.stream;

import java.util.Iterator;

public final class SupplierIterator implements Iterator {
    public final function.Collector supplier;

    public SupplierIterator(final function.Collector supplier) {
        super();

        this.supplier = supplier;
    }

    @Override
    public Object next() {
        return this.supplier.get();
    }

    @Override
    public boolean hasNext() {
        return true;
    }
}

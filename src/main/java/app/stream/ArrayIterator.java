package app.stream;

import java.util.Iterator;

public final class ArrayIterator implements Iterator {
    public final Object[] array;
    public int index;

    public ArrayIterator(Object[] array) {
        this.array = array;
        this.index = -1;
    }

    // advances the index; next() returns the element at it
    @Override
    public boolean hasNext() {
        return ++index < array.length;
    }

    @Override
    public Object next() {
        return array[index];
    }
}

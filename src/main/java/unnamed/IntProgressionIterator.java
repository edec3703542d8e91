/*
 * Steps through an arithmetic progression that IntProgression sets up, where last is a value the
 * steps land on exactly. pending says whether a value is still owed.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntProgressionIterator implements Iterator {
    public boolean pending;
    public int last;
    public int nextValue;
    public int step;

    @Override
    public final boolean hasNext() {
        return pending;
    }

    @Override
    public final Object next() {
        int value = nextValue;
        // The iterator only advances while value is short of last, so nextValue never steps past
        // last or overflows. Reaching last clears pending, and a further call throws.
        if (value != last) {
            nextValue = step + value;
        } else {
            if (!pending) {
                throw new NoSuchElementException();
            }
            pending = false;
        }
        return value;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}

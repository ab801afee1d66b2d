/*
 * Collection base whose final size always returns count, which each subclass must implement.
 */
package collections;

import java.util.AbstractCollection;
import java.util.Collection;

public abstract class BaseMutableCollection<E> extends AbstractCollection<E> implements Collection<E> {
    protected BaseMutableCollection() {
    }

    public abstract int count();

    @Override
    public final int size() {
        return count();
    }
}

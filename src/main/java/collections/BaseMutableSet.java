/*
 * Set base whose final size method returns count, which each subclass must supply.
 */
package collections;

import java.util.AbstractSet;
import java.util.Set;

public abstract class BaseMutableSet<E> extends AbstractSet<E> implements Set<E> {
    public abstract int count();

    @Override
    public final int size() {
        return count();
    }

    protected BaseMutableSet() {
    }
}

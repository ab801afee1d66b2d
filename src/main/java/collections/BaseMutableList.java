/*
 * List base whose final size and remove(int) delegate to count and removeAt, so subclasses
 * implement those instead.
 */
package collections;

import java.util.AbstractList;
import java.util.List;

public abstract class BaseMutableList<E> extends AbstractList<E> implements List<E> {
    public abstract int count();

    public abstract E removeAt(int i);

    protected BaseMutableList() {
    }

    @Override
    public final int size() {
        return count();
    }

    @Override
    public final E remove(int i) {
        return removeAt(i);
    }
}

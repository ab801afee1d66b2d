package app.util;

/**
 * IntKeyMap
 *
 * Maps int keys to Object values using two parallel arrays kept sorted by key.
 * Slots holding the DELETED marker are compacted lazily by gc().
 */
public class IntKeyMap implements Cloneable {

    /**
     * Private sentinel compared only by reference. A slot holding it keeps its key, so the key
     * array stays sorted, but get() reports the key as absent.
     */
    private static final Object DELETED = new Object();

    /**
     * Count of used slots, including DELETED ones until gc() runs. Slots at index size and beyond
     * are unused.
     */
    private int size;
    /**
     * While set, DELETED slots may exist. Methods that expose indices or the count run gc() first,
     * so indices match live entries only.
     */
    private boolean garbageCollectPending = false;

    /*
     * the two arrays
     */
    private int[] keys;
    private Object[] values;

    /**
     * Constructor that sets the initial size to 10
     */
    public IntKeyMap() {
        this(10);
    }

    /*
     * Do lazy deletion
     */
    private void gc() {
        // Moves live entries to the front in place, keeping their sorted order. Example: keys
        // [1,2,3] with values [a, DELETED, b] become keys [1,3], values [a,b], size 2.
        int pos = 0;
        int n = size;
        int[] keys = this.keys;
        Object[] values = this.values;

        for (int i = 0; i < n; i++) {
            Object val = values[i];

            if (val != DELETED) {
                if (i != pos) {
                    keys[pos] = keys[i];
                    values[pos] = val;
                    // Clears the vacated slot so the array holds no second reference to the moved
                    // value.
                    values[i] = null;
                }

                pos++;
            }
        }

        garbageCollectPending = false;
        size = pos;
    }

    /**
     * Method put
     *
     * adds to IntKeyMap, performance O(1) if keys added in increasing order,
     * otherwise O(n)
     *
     * @param key   the int key
     * @param value the object to be added
     */
    public void put(int key, Object value) {

        /*
         * A key that does not go after the last key is placed by insert().
         * Otherwise, if the arrays are full and deletions are pending,
         * compact first so we don't allocate more memory than we need to.
         */
        int n = size;
        // A key equal to or below the last key needs a search, either to keep order or to
        // overwrite the existing entry. Only a strictly greater key can be appended.
        if (n != 0 && key <= keys[n - 1]) {
            insert(key, value);
            return;
        }

        // Compacting only when the arrays are full may free a slot and avoid growing them.
        if (garbageCollectPending && n >= keys.length)
            gc();

        /*
         * Standard expanding array code
         */
        if (size >= keys.length) {
            int newSize = ArrayUtils.idealCapacity(size + 1);

            int[] nkeys = new int[newSize];
            Object[] nvalues = new Object[newSize];

            System.arraycopy(keys, 0, nkeys, 0, keys.length);
            System.arraycopy(values, 0, nvalues, 0, values.length);

            keys = nkeys;
            values = nvalues;
        }

        // Appending keeps the keys sorted, because key is greater than every stored key or the map
        // is empty.
        keys[size] = key;
        values[size] = value;
        size++;
    }

    /**
     * Method clear
     *
     * Empties out the entire IntKeyMap
     */
    public void clear() {
        // Nulls only the used slots so the values can be collected. Capacity is kept and stale
        // keys are left in place.
        int n = size;
        Object[] values = this.values;

        for (int i = 0; i < n; i++)
            values[i] = null;

        size = 0;
        garbageCollectPending = false;
    }

    /**
     * Method clone
     *
     * @return a clone of this IntKeyMap
     */
    @Override
    public IntKeyMap clone() {
        try {
            IntKeyMap clone = (IntKeyMap) super.clone();
            // The arrays are copied so changes to the clone do not reach this map. The value
            // objects themselves are shared.
            clone.keys = keys.clone();
            clone.values = values.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because this class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    /**
     * Method get
     *
     * gets the value for an int key
     *
     * @param key the int key
     * @return the object values of the key, null otherwise
     */
    public Object get(int key) {
        return get(key, null);
    }

    /**
     * Method get
     *
     * @param key                  the int key
     * @param valueIfKeyNotFound   the Object to return if {@code key} is not
     *                             found
     * @return the object value of the key, otherwise the valueIfKeyNotFound
     * object
     */
    public Object get(int key, Object valueIfKeyNotFound) {
        // Searches only the first size slots and does not compact, so a DELETED slot can match
        // here and is reported as missing.
        int i = ArrayUtils.binarySearch(keys, size, key);

        if (i >= 0) {
            Object values = this.values[i];
            if (values != DELETED)
                return values;
        }

        return valueIfKeyNotFound;
    }

    /**
     * Method indexOfValue
     *
     * Returns the array index where the object is located
     *
     * @param value the Object to find
     * @return the array index, or -1 if not found
     */
    public int indexOfValue(Object value) {
        // Compacts first so the returned index is valid for keyAt and valueAt. Values are compared
        // by reference, not equals, and the first match wins.
        if (garbageCollectPending)
            gc();

        for (int i = 0; i < size; i++)
            if (values[i] == value)
                return i;

        return -1;
    }

    /**
     * Given an index in the range {@code 0...size()-1}, returns
     * the key from the {@code index}th key-value mapping that this
     * map contains.
     *
     * <p>The input {@code index} must be in the range
     * {@code 0...size()-1}.
     *
     * <p>The values corresponding to indices in numerical order by key.
     *
     * @param index index of key to return (0..size()-1)
     * @return the key value at the given index
     */
    public int keyAt(int index) {
        if (garbageCollectPending) {
            gc();
        }
        return keys[index];
    }

    /**
     * Inserts a key/value mapping into this map.
     * <p>
     * If your put is in fact at the end, use put() instead; it may be
     * faster.
     *
     * @param key the int key to insert
     * @param value the Object value to insert to the map
     */
    public void insert(int key, Object value) {

        /*
         * Find the key, or the insertion point for it.
         */
        int pos = ArrayUtils.binarySearch(keys, size, key);

        // An exact match is overwritten in place and size is unchanged. This also revives a slot
        // marked DELETED.
        if (pos >= 0) {

            // don't allocate a new slot for the key, it's already there
            values[pos] = value;
        } else {
            // Decodes the insertion point from the negative search result, so -3 becomes 2.
            pos = ~pos;

            /*
             * It's not there, but it might be on the way out.
             */
            if (pos < size && values[pos] == DELETED) {
                // Reusing a DELETED slot at the insertion point keeps the keys sorted: the old key
                // there was larger than key, and the key before it is smaller.
                keys[pos] = key;
                values[pos] = value;
                return;
            }

            /*
             * Lazy delete, then re-locate insertion point so we still
             * insert in the same place.
             */
            if (garbageCollectPending && size >= keys.length) {
                // gc() shifts entries, so the insertion point found earlier is stale. The key is
                // still absent, so the new search again returns an insertion point.
                gc();

                // pos has changed
                pos = ArrayUtils.binarySearch(keys, size, key);
                pos = ~pos;
            }

            if (size >= keys.length) {
                int n = ArrayUtils.idealCapacity(size + 1);

                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            // Shifts the tail one slot right to open pos. Nothing moves when inserting at the end.
            if (size - pos != 0) {
                System.arraycopy(keys, pos, keys, pos + 1, size - pos);
                System.arraycopy(values, pos, values, pos + 1, size - pos);
            }

            keys[pos] = key;
            values[pos] = value;
            size++;
        }
    }



    /**
     * Method size
     *
     * @return the int size of the IntKeyMap
     */
    public int size() {
        // Compacting first keeps DELETED entries out of the count; the field on its own may
        // include them.
        if (garbageCollectPending)
            gc();

        return size;
    }

    /**
     * Given an index in the range {@code 0...size()-1}, returns
     * the value from the {@code index}th key-value mapping that this
     * map contains.
     *
     * <p>The input {@code index} must be in the range
     * {@code 0...size()-1}.
     *
     * <p>The values corresponding to indices in numerical order by key.
     *
     * @param index index of value to return (0..size()-1)
     * @return the the Object value at the given index
     */
    public Object valueAt(int index) {
        if (garbageCollectPending) {
            gc();
        }
        return  values[index];
    }

    /**
     * Method toString
     *
     * @return a string array version of the IntKeyMap, using StringBuilder
     */
    @Override
    public String toString() {
        // Calls size() so pending deletions are compacted before the field is used for the loop
        // bound and the buffer estimate.
        if (size() <= 0) {
            return "{}";
        }
        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');

        for (int i = 0; i < size; i++) {

            if (i > 0) {
                // Separate the items in the string buffer with comma and space
                buffer.append(", ");
            }

            // the string buffer is a Key string followed by = then
            // the Value string or this map
            buffer.append(keyAt(i));
            buffer.append('=');

            Object value = valueAt(i);

            // A map that holds itself prints a marker instead of recursing without end.
            if (value != this)
                buffer.append(value);
            else
                buffer.append("(this Map)");
        }

        buffer.append('}');
        return buffer.toString();

    }

    /**
     * Constructs a map containing no mappings.
     *
     * @param initialCapacity  the desired initial capacity for the map
     */
    public IntKeyMap(int initialCapacity) {

        // Zero capacity shares the ArrayUtils empty arrays; the first put grows them.
        if (initialCapacity == 0) {
            this.keys = ArrayUtils.EMPTY_INTS;
            this.values = ArrayUtils.EMPTY_OBJECTS;
        } else {

            int n = ArrayUtils.idealCapacity(initialCapacity);

            this.keys = new int[n];
            this.values = new Object[n];
        }
    }
}

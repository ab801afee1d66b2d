/*
 * Pairs an index with a short array, read through package-private getData.
 */
package app.ecc;

public class ShortBlock {

    private final int index;
    private final short[] data;

    ShortBlock(int index, short[] data) {
        this.data = data;
        this.index = index;
    }

    short[] getData() {
        return data;
    }

}

package app.lzh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
    LZH decompressor: reads what LzhEncoder writes (2 bytes of running code, 4-byte little-endian
    size, the coded stream) and rebuilds the data in the same 2048-byte window and adaptive tree.
 */

public class Decompressor extends AdaptiveHuffmanTree {

    /** Inverse of LzhEncoder's position prefixes: the row (position >> 6) for each leading byte. */
    private static final int[] positionRows = new int[256];
    /** Bits that leading byte's prefix uses (3..8). */
    private static final int[] prefixBits = new int[256];

    static {
        int b = 0;
        // Rows 0..63 take 32, 16 (x3), 8 (x8), 4 (x12), 2 (x24) and 1 (x16) leading byte values,
        // the same split LzhEncoder's 3..8 bit prefixes make.
        int[][] groups = {{1, 32, 3}, {3, 16, 4}, {8, 8, 5}, {12, 4, 6}, {24, 2, 7}, {16, 1, 8}};
        int row = 0;
        for (int[] group : groups) {
            for (int r = 0; r < group[0]; r++, row++) {
                for (int k = 0; k < group[1]; k++, b++) {
                    positionRows[b] = row;
                    prefixBits[b] = group[2];
                }
            }
        }
    }

    private InputStream input;
    private int bitBuffer;
    private int bitCount;

    private int readCodedByte() throws IOException {
        int value = input.read();
        if (value < 0) {
            // Past the end the stream reads as zero bits, as the encoder pads its last byte.
            return 0;
        }
        updateCode(value);
        return value;
    }

    private int getBit() throws IOException {
        if (bitCount == 0) {
            bitBuffer = readCodedByte();
            bitCount = 8;
        }
        bitCount--;
        return (bitBuffer >> bitCount) & 1;
    }

    private int getByte() throws IOException {
        int value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 1) | getBit();
        }
        return value;
    }

    /** Walks from the root, one bit per level, to a leaf; then updates the model as the encoder does. */
    private int decodeSymbol() throws IOException {
        int node = getNodeSymbol(626);
        while (node < 627) {
            node = getNodeSymbol(node + getBit());
        }
        int symbol = node - 627;
        updateFrequency(symbol);
        return symbol;
    }

    private int decodePosition() throws IOException {
        int first = getByte();
        int row = positionRows[first];
        int low = first;
        // The leading byte holds the prefix and the first 8 - prefix bits of the low 6; read the rest.
        for (int i = prefixBits[first] - 2; i > 0; i--) {
            low = (low << 1) | getBit();
        }
        return (row << 6) | (low & 0x3F);
    }

    /**
     * Decompresses in into out. Returns false when the header is short or the running code stored
     * in the first two bytes does not match the stream.
     */
    public boolean k(InputStream in, OutputStream out) {
        try {
            input = in;
            bitBuffer = 0;
            bitCount = 0;
            int codeLow = in.read();
            int codeHigh = in.read();
            if (codeLow < 0 || codeHigh < 0) {
                return false;
            }
            int storedCode = codeLow | (codeHigh << 8);
            setCurrentCode(0);
            long size = 0;
            for (int i = 0; i < 4; i++) {
                int b = in.read();
                if (b < 0) {
                    return false;
                }
                updateCode(b);
                size |= ((long) b) << (8 * i);
            }
            initTree();
            for (int i = 0; i < 2048 - 60; i++) {
                setWindowByte(i, (byte) 32);
            }
            int position = 2048 - 60;
            long count = 0;
            while (count < size) {
                int symbol = decodeSymbol();
                if (symbol < 256) {
                    out.write(symbol);
                    setWindowByte(position, (byte) symbol);
                    position = (position + 1) & 2047;
                    count++;
                } else {
                    int source = (position - decodePosition() - 1) & 2047;
                    int length = symbol - 253;
                    for (int k = 0; k < length && count < size; k++) {
                        byte c = getWindowByte((source + k) & 2047);
                        out.write(c);
                        setWindowByte(position, c);
                        position = (position + 1) & 2047;
                        count++;
                    }
                }
            }
            // Bytes the encoder wrote that the symbols did not use still belong to the code.
            while (in.available() > 0) {
                if (readCodedByte() < 0) {
                    break;
                }
            }
            out.flush();
            return getCurrentCode() == storedCode;
        } catch (IOException e) {
            return false;
        }
    }
}

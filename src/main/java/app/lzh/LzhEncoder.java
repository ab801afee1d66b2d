/*
 * Compresses up to size bytes from a stream into a byte array. The array starts with two check
 * bytes and a 4-byte little-endian length, followed by a bit stream. compress fills the window
 * with spaces, loads up to 60 lookahead bytes, then repeats three steps: emit the match that
 * insertNode found, slide the window by the coded length, and unlink and insert positions. Bits
 * collect most-significant first in a 16-bit buffer. The running check value is stored at the end.
 */
package app.lzh;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*
    LZH compressor: sliding-window match search on binary trees, with matches and literals
    coded by the adaptive Huffman tree.
 */

public class LzhEncoder extends AdaptiveHuffmanTree {

    /**
     * Bit count of the distance prefix, indexed by position >> 6. Each entry serves 64 consecutive
     * distances.
     */
    private static final byte[] lengthBits = {
            3, 4, 4, 4, 5, 5, 5, 5,
            5, 5, 5, 5, 6, 6, 6, 6,
            6, 6, 6, 6, 6, 6, 6, 6,
            7, 7, 7, 7, 7, 7, 7, 7,
            7, 7, 7, 7, 7, 7, 7, 7,
            7, 7, 7, 7, 7, 7, 7, 7,
            8, 8, 8, 8, 8, 8, 8, 8,
            8, 8, 8, 8, 8, 8, 8, 8};
    /**
     * Prefix patterns for the same rows. Each is shifted into the high byte of a 16-bit word, so
     * that putBits sends only its top lengthBits[row] bits.
     */
    private static final byte[] positionCodes = {
            0, 32, 48, 64,
            80, 88, 96, 104,
            112, 120, (byte) 128, (byte) 136,
            (byte) 144, (byte) 148, (byte) 152, (byte) 156,
            (byte) 160, (byte) 164, (byte) 168, (byte) 172,
            (byte) 176, (byte) 180, (byte) 184, (byte) 188,
            (byte) 192, (byte) 194, (byte) 196, (byte) 198,
            (byte) 200, (byte) 202, (byte) 204, (byte) 206,
            (byte) 208, (byte) 210, (byte) 212, (byte) 214,
            (byte) 216, (byte) 218, (byte) 220, (byte) 222,
            (byte) 224, (byte) 226, (byte) 228, (byte) 230,
            (byte) 232, (byte) 234, (byte) 236, (byte) 238,
            (byte) 240, (byte) 241, (byte) 242, (byte) 243,
            (byte) 244, (byte) 245, (byte) 246, (byte) 247,
            (byte) 248, (byte) 249, (byte) 250, (byte) 251,
            (byte) 252, (byte) 253, (byte) 254, (byte) 255};

    private InputStream input;
    private ByteArrayOutputStream output;
    /**
     * Tree links. Indices 0..2047 are window positions, and 2049..2304 are one root per first byte
     * (byte + 2049); 2048 is the null link. Roots use only leftChild, which is why only that array
     * reaches 2305 entries.
     */
    private int[] leftChild;
    private int[] rightChild;
    private int[] parent;
    /**
     * Longest match, at most 60, found by the latest insertNode. matchPosition holds its distance
     * minus one.
     */
    private int matchLength;
    /**
     * Pending bits, aligned to the top of 16 bits. bitCount says how many of them are valid.
     */
    private int bitBuffer;
    private byte bitCount;
    private int matchPosition;


    public LzhEncoder() {
        try {
            rightChild = new int[2049];
            leftChild = new int[2305];
            parent = new int[2049];
        } catch (OutOfMemoryError error) {
            rightChild = null;
            leftChild = null;
            parent = null;
            throw error;
        }
        bitBuffer = 0;
        bitCount = 0;
        matchLength = 0;
        matchPosition = 0;
        input = null;
        output = null;
    }

    /**
     * Positions that are already unlinked (parent 2048) are skipped. A node with two children is
     * replaced by the leftmost node of its right subtree, which is first detached from where it
     * sits. The replacement then takes over the node's parent link.
     */
    private void deleteNode(int node) {
        int q;

        if (parent[node] == 2048) {
            return;
        }
        if (leftChild[node] == 2048) {
            q = rightChild[node];
        } else if ((q = rightChild[node]) == 2048) {
            q = leftChild[node];
        } else {
            if (leftChild[q] != 2048) {
                while (leftChild[q] != 2048) {
                    q = leftChild[q];
                }
                leftChild[parent[q]] = rightChild[q];
                parent[rightChild[q]] = parent[q];
                rightChild[q] = rightChild[node];
                parent[rightChild[node]] = q;
            }
            leftChild[q] = leftChild[node];
            parent[leftChild[node]] = q;
        }
        parent[q] = parent[node];
        if (leftChild[parent[node]] == node) {
            leftChild[parent[node]] = q;
        } else {
            rightChild[parent[node]] = q;
        }
        parent[node] = 2048;
    }

    /**
     * Walks from the symbol's leaf up to root 626, taking each node's index parity as a bit.
     * Earlier bits shift down, so the bit nearest the root ends up at 0x8000. For example, an odd
     * leaf whose parent is an even child of the root gives bits=2 and code=0x4000. The tree is
     * then adapted.
     */
    private void encodeSymbol(int symbol) {
        int curr = getSymbolNode(symbol + 627);
        int code = 0;
        int bits = 0;
        do {
            code >>= 1;
            if ((curr & 1) != 0) {
                code += 0x8000;
            }
            bits++;
            curr = getSymbolNode(curr);
        } while (curr != 626);
        putBits(bits, code);
        updateFrequency(symbol);
    }

    /**
     * For example, position 200 gives row 3. The top lengthBits[3] bits of positionCodes[3] are
     * sent, followed by 200 & 63 = 8 sent as 8 << 10 in 6 bits.
     */
    private void encodePosition(int position) {
        int row = position >> 6;
        int bits = lengthBits[row];
        int code = ((int) positionCodes[row] & 0xFF) << 8;
        putBits(bits, code);
        bits = 6;
        code = (position & 0x3F) << 10;
        putBits(bits, code);
    }

    /**
     * Returns 0 without reading when available() reports no bytes.
     */
    private int readInputByte() throws IOException {
        int result;

        if (input.available() > 0) {
            result = input.read();
            return (result & 0xFF);
        } else {
            return 0;
        }
    }

    /**
     * Empties all 256 roots and marks every window position as unlinked.
     */
    private void initSearchTree() {
        int i;
        for (i = 2049; i <= 2304; i++) {
            leftChild[i] = 2048;
        }
        for (i = 0; i < 2048; i++) {
            parent[i] = 2048;
        }
    }

    /**
     * Inserts the position into the tree for its first byte and measures matches along the way.
     * Each visited node is compared on up to 59 further bytes, and the first byte difference picks
     * the branch (at least 0 goes left). Matches shorter than 3 bytes are ignored. For equal
     * lengths, the smaller distance is kept. For example, node 10 against curr 2040 gives ((10 -
     * 2040) & 0x7FF) - 1 = 17. A full 60-byte match breaks out, and the new node replaces the old
     * one in place.
     */
    private void insertNode(int node) {
        int cmp;
        int i;

        int curr = (((int) getWindowByte(node) & 0xFF) + 2049);
        rightChild[node] = 2048;
        leftChild[node] = 2048;
        matchLength = 0;
        cmp = 1;

        while (true) {
            if (cmp >= 0) {
                if (leftChild[curr] != 2048) {
                    curr = leftChild[curr];
                } else {
                    leftChild[curr] = node;
                    parent[node] = curr;
                    return;
                }
            } else {
                if (rightChild[curr] != 2048) {
                    curr = rightChild[curr];
                } else {
                    rightChild[curr] = node;
                    parent[node] = curr;
                    return;
                }
            }
            for (i = 1; i < 60; i++) {
                // Near the end of the window, node + i goes past 2047 into the copy of positions
                // 0..58 that compress keeps at 2048 onward.
                cmp = ((int) getWindowByte(node + i) & 0xFF) - ((int) getWindowByte(curr + i) & 0xFF);
                if (cmp != 0) {
                    break;
                }
            }
            if (i > 2) {
                if (i > matchLength) {
                    matchLength = i;
                    matchPosition = ((node - curr) & 0x7FF) - 1;
                    if (i >= 60) {
                        break;
                    }
                }
                if (i == matchLength) {
                    int t = ((node - curr) & 0x7FF) - 1;
                    if (t < matchPosition) {
                        matchPosition = t;
                    }
                }
            }
        }
        // Replace old node in tree
        parent[node] = parent[curr];
        // Only reached after a 60-byte match. Node takes over curr's parent and children, and curr
        // is left unlinked.
        rightChild[node] = rightChild[curr];
        leftChild[node] = leftChild[curr];
        parent[rightChild[curr]] = node;
        parent[leftChild[curr]] = node;
        if (leftChild[parent[curr]] == curr) {
            leftChild[parent[curr]] = node;
        } else {
            rightChild[parent[curr]] = node;
        }
        parent[curr] = 2048;
    }

    /**
     * Each byte written here, including the length header, is folded into the running code. The
     * two placeholder bytes are written around this method, so they are not folded in.
     */
    private void writeOutputByte(int value) {
        output.write((byte) value);
        updateCode(value);
    }

    /**
     * Appends the top bitLength bits of a code that fills the high end of 16 bits after the
     * pending bits, and writes each full byte. For example, with 3 bits pending and a 7-bit code,
     * bitCount becomes 10, the high byte goes out, and 2 bits shift to the top. If two bytes
     * complete, the code's bits that did not fit are recovered by shifting the original code left
     * by the number of bits already used.
     */
    private void putBits(int bitLength, int bitBuffer) {
        this.bitBuffer |= bitBuffer >> this.bitCount;
        this.bitBuffer = this.bitBuffer & 0xFFFF;
        this.bitCount += bitLength;
        if (this.bitCount >= 8) {
            int value = (this.bitBuffer >> 8) & 0xFF;
            writeOutputByte(value);
            this.bitCount -= 8;
            if (this.bitCount >= 8) {
                value = this.bitBuffer & 0xFF;
                writeOutputByte(value);
                this.bitCount -= 8;
                this.bitBuffer = (bitBuffer << (bitLength - this.bitCount)) & 0xFFFF;
            } else {
                this.bitBuffer = (this.bitBuffer << 8) & 0xFFFF;
            }
        }
    }

    public byte[] compress(InputStream input, int size) throws IOException {
        this.input = input;
        output = new ByteArrayOutputStream();
        setCurrentCode(0);
        initTree();
        initSearchTree();
        int i;
        // Positions before the lookahead hold spaces, so early matches can point back into them.
        for (i = 0; i < 2048 - 60; i++) {
            setWindowByte(i, (byte) 32);
        }
        i = 0;
        // i counts the lookahead bytes still to encode, at most 60 and at most size.
        for (int j = 0; j < 60; j++) {
            if (j >= size) {
                break;
            }
            setWindowByte(2048 - 60 + j, (byte) readInputByte());
            i = j + 1;
        }
        // Inserts the 60 space positions, nearest first. The final insert of the first lookahead
        // position sets the first match.
        for (int j = 1; j <= 60; j++) {
            insertNode(2048 - 60 - j);
        }
        insertNode(2048 - 60);
        // Placeholders for the check value, which is written only after all other bytes have gone
        // through writeOutputByte.
        output.write(0);
        output.write(0);
        // Size, little-endian
        writeOutputByte(size & 0xff);
        writeOutputByte((size >> 8) & 0xff);
        writeOutputByte((size >> 16) & 0xff);
        writeOutputByte((size >> 24) & 0xff);
        int curr = 2048 - 60;
        int mask = 2048 - 1;
        int deletePosition = 0;
        // Returns null when size is zero or negative.
        if (i <= 0) {
            return null;
        }
        do {
            // A match can't cover more bytes than are left to encode.
            if (matchLength > i) {
                matchLength = i;
            }
            // Short matches send the byte itself as symbol 0..255. Longer ones send 253 + length,
            // which is 256..313 for lengths 3..60, followed by the distance.
            if (matchLength <= 2) {
                matchLength = 1;
                int windowPos = (int) getWindowByte(curr) & 0xFF;
                encodeSymbol(windowPos);
            } else {
                encodeSymbol(255 - 2 + matchLength);
                encodePosition(matchPosition);
            }
            // insertNode changes matchLength, so the coded length is kept
            int lastMatchLength = matchLength;
            int t = 0;
            // Slides by one position per coded byte. The oldest position is unlinked and
            // overwritten by the new input byte, curr advances, and the insert sets matchLength
            // for the next round.
            while (t < lastMatchLength) {
                if (input.available() <= 0) {
                    break;
                }
                int c = readInputByte();
                deleteNode(deletePosition);
                setWindowByte(deletePosition, (byte) (c & 0xFF));
                // Mirrors positions 0..58 past the end for insertNode's comparisons.
                if (deletePosition < 59) {
                    setWindowByte(deletePosition + 2048, (byte) c);
                }
                t++;
                deletePosition++;
                deletePosition = deletePosition & mask;
                curr++;
                curr = curr & mask;
                insertNode(curr);
            }
            // Without more input, the lookahead only shrinks: i drops by one per coded byte, and
            // inserts stop once nothing is left.
            while (t < lastMatchLength) {
                deleteNode(deletePosition);
                t++;
                deletePosition++;
                deletePosition = deletePosition & mask;
                curr++;
                curr = curr & mask;
                i--;
                if (i > 0) {
                    insertNode(curr);
                }
            }
        } while (i > 0);
        // Any partial byte sits at the top of bitBuffer, so its high byte is written.
        if (bitCount != 0) {
            writeOutputByte(bitBuffer >> 8);
        }
        output.flush();

        // Store the running code in the two reserved header bytes, low byte first
        byte[] byteArray = output.toByteArray();
        byteArray[0] = (byte) (getCurrentCode() & 0xff);
        byteArray[1] = (byte) ((getCurrentCode() >> 8) & 0xff);
        return byteArray;
    }
}

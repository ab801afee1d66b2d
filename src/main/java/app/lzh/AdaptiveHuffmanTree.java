/*
 * Keeps an adaptive Huffman code for 314 symbols in flat arrays, along with the sliding-window
 * bytes and a running check value for a subclass to use. Nodes 0..626 stay in ascending weight
 * order, and node 626 is the root. initTree must run before any coding. After each coded symbol,
 * updateFrequency raises the weights on the leaf-to-root path and swaps nodes so the order still
 * holds. Once the root weight reaches 0x8000, the tree is rebuilt from halved leaf weights.
 */
package app.lzh;

import app.crc.CrcCalculator;

abstract class AdaptiveHuffmanTree {

    private byte[] window;
    /**
     * Weight of each node. Index 627 holds 0xffff as a sentinel, so the rightward scans in
     * updateFrequency stop before the end of the array.
     */
    private int[] frequencies;
    /**
     * Parent of each node. For a symbol, index symbol+627 gives the node that holds its leaf. The
     * root's entry is 0, which ends the upward walk.
     */
    private int[] symbolNodes;
    /**
     * For each node, either the index of its first child (the second child is at the next index)
     * or symbol+627 for a leaf.
     */
    private int[] nodeSymbols;
    private int currentCode = 0;

    AdaptiveHuffmanTree() {
        try {
            window = new byte[2107];
            frequencies = new int[628];
            symbolNodes = new int[941];
            nodeSymbols = new int[627];
        } catch (OutOfMemoryError error) {
            window = null;
            frequencies = null;
            symbolNodes = null;
            nodeSymbols = null;
            throw error;
        }
    }

    /**
     * Moves the leaves down into the low slots with their weights halved, rounding up (5 becomes
     * 3, 1 stays 1). It then builds nodes 314..626 from consecutive pairs, inserts each sum after
     * the last node of equal or lower weight, shifts the tail right, and finally rewrites the
     * parent links from the child table.
     */
    private void rebuildTree() {
        int i;
        int j;
        int k;
        j = 0;
        for (i = 0; i < 627; i++) {
            if (nodeSymbols[i] >= 627) {
                frequencies[j] = (frequencies[i] + 1) / 2;
                nodeSymbols[j] = nodeSymbols[i];
                j++;
            }
        }
        i = 0;
        for (j = 314; j < 627; j++) {
            int f;
            frequencies[j] = f = frequencies[i] + frequencies[i + 1];
            k = j - 1;
            while (f < frequencies[k]) {
                k--;
            }
            k++;
            int l = j - k;
            System.arraycopy(frequencies, k, frequencies, k + 1, l);
            frequencies[k] = f;
            System.arraycopy(nodeSymbols, k, nodeSymbols, k + 1, l);
            nodeSymbols[k] = i;
            i += 2;
        }
        for (i = 0; i < 627; i++) {
            if ((k = nodeSymbols[i]) >= 627) {
                symbolNodes[k] = i;
            } else {
                symbolNodes[k + 1] = i;
                symbolNodes[k] = i;
            }
        }
    }

    /**
     * Folds one value into the running code through CrcCalculator.update.
     */
    void updateCode(int bitCode) {
        setCurrentCode(CrcCalculator.update(getCurrentCode(), bitCode));
    }

    int getCurrentCode() {
        return currentCode;
    }

    int getSymbolNode(int symbol) {
        return symbolNodes[symbol];
    }

    int getNodeSymbol(int node) {
        return nodeSymbols[node];
    }

    byte getWindowByte(int position) {
        return window[position];
    }

    void setCurrentCode(int value) {
        currentCode = value;
    }

    void setWindowByte(int position, byte value) {
        window[position] = value;
    }

    /**
     * Gives every symbol weight 1 in leaves 0..313, then puts nodes i and i+1 under node 314 +
     * i/2. As a result, node 626 becomes the root with weight 314.
     */
    void initTree() {
        int i;
        for (i = 0; i < 314; i++) {
            frequencies[i] = 1;
            nodeSymbols[i] = i + 627;
            symbolNodes[i + 627] = i;
        }
        i = 0;
        for (int j = 314; j <= 626; j++) {
            frequencies[j] = frequencies[i] + frequencies[i + 1];
            nodeSymbols[j] = i;
            symbolNodes[i + 1] = j;
            symbolNodes[i] = j;
            i += 2;
        }
        frequencies[627] = 0xffff;
        // Sets the root's parent to 0, the value that the upward walk in updateFrequency stops on.
        symbolNodes[626] = 0;
    }

    void updateFrequency(int symbol) {
        int i;
        int j;
        int k;
        int l;
        int other;
        // Rescales once the root weight has reached 0x8000, before this update's increment.
        if (frequencies[626] == 0x8000) {
            rebuildTree();
        }
        k = symbolNodes[symbol + 627];
        do {
            l = ++frequencies[k];
            // If the new weight l now exceeds the next node's weight, the scan moves right to the
            // last node still lighter than l and swaps the two nodes' weights and subtrees. For
            // example, weights 3,3,3,4 with the first one raised to 4 swap with the third. Both
            // children of an internal node get their parent link fixed, while a leaf gets only its
            // symbol entry fixed.
            if (l > frequencies[k + 1]) {
                j = k + 1;
                while (l > frequencies[j + 1]) {
                    j++;
                }
                frequencies[k] = frequencies[j];
                frequencies[j] = l;
                i = nodeSymbols[k];
                symbolNodes[i] = j;
                if (i < 627) {
                    symbolNodes[i + 1] = j;
                }
                other = nodeSymbols[j];
                nodeSymbols[j] = i;
                symbolNodes[other] = k;
                if (other < 627) {
                    symbolNodes[other + 1] = k;
                }
                nodeSymbols[k] = other;
                k = j;
            }
            k = symbolNodes[k];
        } while (k != 0);
    }
}

/*
 * Keeps the last 17 bits in a ring indexed by head. Both methods XOR the new bit with the bits
 * written 17 and 12 steps earlier, so shiftIn descrambles a stream and shiftInWithFeedback, which
 * stores its own output, scrambles it.
 */
package dsp.eye;

// 17-stage register with a tap five stages on; shiftIn keeps the input, shiftInWithFeedback keeps the output.
class BooleanShiftRegister {

    private final boolean[] bits = new boolean[17];
    private int head = 0;

    BooleanShiftRegister() {
    }

    boolean shiftIn(boolean sample) {
        boolean[] register = this.bits;
        int position = this.head;
        boolean out = (sample ^ register[position]) != register[(position + 5) % 17];
        register[position] = sample;
        int next = position + 1;
        this.head = next;
        if (next >= 17) {
            this.head = 0;
        }
        return out;
    }

    boolean shiftInWithFeedback(boolean sample) {
        boolean[] register = this.bits;
        int position = this.head;
        boolean out = (sample ^ register[position]) ^ register[(position + 5) % 17];
        register[position] = out;
        int next = position + 1;
        this.head = next;
        if (next >= 17) {
            this.head = 0;
        }
        return out;
    }
}

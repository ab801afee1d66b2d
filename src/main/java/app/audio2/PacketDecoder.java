package app.audio2;

import ax25.Ax25Frame;

import hdlc.HdlcDecoder;

/**
 * One instance per threshold. It finds sign changes in the signal from getSignal, turns the
 * distance between two changes into a run of one bits, and feeds each run both to an HdlcDecoder
 * and to its own frame assembler.
 */
public class PacketDecoder {
    private static final int MAX_BITS = 2320;

    private final SpectralFilter owner;
    private final HdlcDecoder hdlc; // Decode the HDLC frame, one run at a time
    private byte[] frame;      // Packet data for the current frame
    private boolean inFrame;   // Sets to true when we receive the start flag
    private int bitCount;      // Number of bits in the shift register
    private int frameLength;   // Number of bytes in the current frame
    private int nextSample;    // Next sample to decode
    private byte shiftReg;     // Decoder register
    private float lastValue;   // Last sample value, for edge detection

    private final float threshold;         // Threshold value
    private final float thresholdSquared;   // Squared threshold value
    private int packetCount;   // Number of packets decoded

    private int lastEdge;      // Most recent edge, or Integer.MIN_VALUE if nothing found yet
    private int edge;           // Position of an edge -- either lastEdge + lookahead, or a fixed position from getDelay

    private PacketDecoder(SpectralFilter owner, float threshold){
        this.owner = owner;
        this.hdlc = new HdlcDecoder();
        this.frame = null;
        this.inFrame = false;
        this.bitCount = 0;
        this.frameLength = 0;
        this.nextSample = 0;
        this.shiftReg = 0;
        this.lastValue = 0.0f;
        this.threshold = threshold;
        thresholdSquared = threshold * threshold;
        this.packetCount = 0;
        this.lastEdge = Integer.MIN_VALUE;
        this.edge = Integer.MIN_VALUE;
    }

    private void pushBit(){
        if (bitCount == 8){
            // 290 bytes is MAX_BITS / 8. Bytes past this limit discard the frame.
            if (frameLength < 290){
                frame[frameLength++] = shiftReg;
                bitCount = 0;
            } else {
                // Frame too long: discard it.
                reset();
                // Bits are ignored until the next flag restarts a frame.
                inFrame = false;
            }
        }
    }

    // Handle a run of bits between two tone transitions.
    private void decodeRun(int run){
        byte[] result;
        if (hdlc != null){
            if (hdlc.addRun(run)){
                result = hdlc.getFrame();
                if (result != null){
                    owner.processBuffer(result, result.length);
                    ++packetCount;
                }
            }
        }
        // A run of six ones is the flag, and a longer run aborts the frame. A run of five drops
        // the zero that follows it, which removes the stuffed bit.
        if (run > 6){
            inFrame = false;
            reset();
        } else if (run == 6){
            if (inFrame){
                checkFrame();
            }
            inFrame = true;
            reset();
        } else if (inFrame){
            // Push 1 bits (if run > 0) and a 0 bit (if run < 5).
            for (int i = 0; i < run; ++i) {
                // Bits arrive least significant first, so each enters at bit 7. After eight bits,
                // the first one received sits in bit 0.
                shiftReg = (byte)((shiftReg >> 1) | 0x80);
                ++bitCount;
                pushBit();
            }
            if (run < 5){
                shiftReg = (byte)((shiftReg >> 1) & 0x7f);
                ++bitCount;
                pushBit();
            }
        }
    }

    // This method is called upon receiving a flag sequence.
    private void checkFrame(){
        // 17 bytes is the smallest AX.25 frame: two 7-byte addresses, a control byte and a 2-byte
        // CRC. The call-sign checks at offsets 0 and 7 test those addresses before a repair is
        // attempted.
        if (frameLength >= 17){
            // Accept a frame with a valid CRC, else try to repair it.
            if (Ax25Frame.checkCrc(frame, frameLength)) {
                owner.processBuffer(frame, frameLength);
            } else if (Ax25Frame.isValidCallSign(frame, 0)
                    && Ax25Frame.isValidCallSign(frame, 7)
                    && Ax25Frame.repairSingleBitError(frame, frameLength)){
                owner.processBuffer(frame, frameLength);
            }
        }
    }

    static PacketDecoder create(SpectralFilter owner, float threshold){
        final PacketDecoder result = new PacketDecoder(owner, threshold);
        try{
            result.frame = new byte[MAX_BITS];
            return result;
        } catch (OutOfMemoryError error){
            result.frame = null;
            throw error;
        }
    }

    private void reset(){
        frameLength = 0;
        shiftReg = 0;
        bitCount = 0;
    }

    // Process the next sample if it has been reached, looking for sign changes of the signal.
    void processSample(int pendingSamples){
        // After an edge, nextSample jumps ahead by the lookahead, so no second edge is accepted
        // within that many samples.
        if (pendingSamples >= nextSample){
            final float value = getSignal(nextSample);
            if ((lastValue < 0.0f) != (value < 0.0f)) {
                if (lastEdge != Integer.MIN_VALUE){
                    // Example: with gain 40, edges 160 samples apart give round(4.0) - 1 = 3,
                    // meaning three ones followed by a zero.
                    decodeRun(Math.round((float)(nextSample - lastEdge) / owner.getGain()) - 1);
                }
                lastEdge = nextSample;
                nextSample += owner.getLookahead();
            } else {
                ++nextSample;
            }
            lastValue = value;
        }
    }

    // Prepare this decoder instance to process a new batch of samples.
    // Return the first sample to process, which is not necessarily 0.
    int beginBlock(){
        edge = lastEdge;
        // With no edge found yet, decoding starts past the tapered head of the block.
        if (edge == Integer.MIN_VALUE){
            edge = owner.getDelay();
        } else if (edge < 0){
            edge = owner.getHoldCount() - owner.getDelay() - ((int)(owner.getGain()) / 2);
        } else {
            edge += owner.getLookahead();
        }
        // Needs edge >= 1 so that the previous sample exists.
        lastValue = getSignal(edge - 1);
        nextSample = edge;
        return edge;
    }

    // Get the low tone power minus the weighted high tone power for the given sample.
    float getSignal(int sample){
        // The sign changes where low-tone power equals threshold² times high-tone power.
        return owner.getWindows()[1][0][0][0][sample] -
                thresholdSquared * owner.getWindows()[1][1][0][0][sample];
    }

    // Called at the end of each decoding block, to move the last edge
    // into the coordinates of the next block.
    void advance(){
        if (lastEdge != Integer.MIN_VALUE){
            // The next block starts with this block's last holdCount samples. Example:
            // pendingFrames 256 and holdCount 48 move an edge at 240 to 32.
            lastEdge -= owner.getPendingFrames();
            lastEdge += owner.getHoldCount();
        }
    }

    // Reset the frame state and the HDLC decoder.
    void release(){
        reset();
        if (hdlc != null){
            hdlc.reset();
        }
    }
}

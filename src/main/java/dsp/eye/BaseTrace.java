/*
 * Turns the run lengths reported by a trace into HDLC frames. Each run is expanded to bits and
 * descrambled through a shift register, and the result is regrouped into runs of ones and
 * assembled into bytes between flags. Two decoders work on the same runs side by side: the
 * HdlcDecoder, whose frames go straight to the owner, and the local byte assembler, which checks
 * the CRC or tries a one-bit repair before passing its buffer on. Subclasses call findStart,
 * scanSample and finish once per block, and the edge and phase they keep are shifted into the next
 * block's indices.
 */
package dsp.eye;

import ax25.Ax25Frame;

import hdlc.HdlcDecoder;

public abstract class BaseTrace {
    /**
     * Set between an opening flag and the next flag or abort, and bits are stored only while it is
     * set.
     */
    private boolean inFrame;
    final PeakDetector owner;
    private final HdlcDecoder frameDecoder;
    private int bitCount;

    private int byteCount;

    private byte[] frameBytes;

    private byte currentByte;

    private float lastValue;
    private final float symbolPeriod;

    private int frameCount;

    /**
     * Index of the last crossing, or Integer.MIN_VALUE before any crossing has been seen.
     */
    private int edgeIndex;

    private int sampleIndex;

    private int startIndex;

    private final BooleanShiftRegister history;

    private int pendingRun;

    /**
     * Stays NaN until the second crossing, so the first interval gives Math.round(NaN) = 0 and a
     * run of -1, which processRunLength ignores.
     */
    private float phase;

    protected BaseTrace(PeakDetector owner, float symbolPeriod) {
        this.owner = owner;
        this.frameDecoder = new HdlcDecoder();
        this.inFrame = false;
        this.bitCount = 0;
        this.byteCount = 0;
        this.sampleIndex = 0;
        this.currentByte = (byte) 0;
        this.lastValue = 0.0f;
        this.symbolPeriod = symbolPeriod;
        this.frameCount = 0;
        this.edgeIndex = Integer.MIN_VALUE;
        this.startIndex = Integer.MIN_VALUE;
        this.history = new BooleanShiftRegister();
        this.pendingRun = 0;
        this.phase = Float.NaN;
        try {
            this.frameBytes = new byte[2320];
        } catch (OutOfMemoryError e) {
            this.frameBytes = null;
            throw e;
        }
    }

    private void appendBit() {
        // When eight bits are in, the byte is stored; a frame that would grow past 290 bytes is
        // dropped, and the trace waits for the next flag.
        if (this.bitCount == 8) {
            int count = this.byteCount;
            if (count < 290) {
                byte[] bytes = this.frameBytes;
                this.byteCount = count + 1;
                bytes[count] = this.currentByte;
                this.bitCount = 0;
                return;
            }
            resetFrame();
            this.inFrame = false;
        }
    }

    // A run of six ones is a flag, a longer run aborts the frame; after five ones the stuffed zero is dropped.
    private void processRun(int run) {
        HdlcDecoder ax25 = this.frameDecoder;
        // The HdlcDecoder sees every run, inside a frame or not; when addRun returns true, its
        // frame, if any, goes to the owner and is counted.
        if (ax25 != null && ax25.addRun(run)) {
            byte[] frame = this.frameDecoder.getFrame();
            if (frame != null) {
                this.owner.processBuffer(frame, frame.length);
                this.frameCount++;
            }
        }
        if (run > 6) {
            this.inFrame = false;
            resetFrame();
            return;
        }
        if (run == 6) {
            if (this.inFrame) {
                checkFrame();
            }
            this.inFrame = true;
            resetFrame();
            return;
        }
        if (this.inFrame) {
            for (int i = 0; i < run; i++) {
                // Bits enter at bit 7 and move down, so after eight bits the first bit received
                // sits in bit 0.
                this.currentByte = (byte) (this.currentByte >> 1);
                this.currentByte = (byte) (this.currentByte | Byte.MIN_VALUE);
                this.bitCount++;
                appendBit();
            }
            // A run shorter than five ends with the zero that stopped it, but after exactly five
            // ones that zero is a stuffed bit and is skipped: run 3 appends 1,1,1,0 and run 5
            // appends only five ones.
            if (run < 5) {
                this.currentByte = (byte) (this.currentByte >> 1);
                this.currentByte = (byte) (this.currentByte & Byte.MAX_VALUE);
                this.bitCount++;
                appendBit();
            }
        }
    }

    private void checkFrame() {
        int count = this.byteCount;
        // Frames under 17 bytes are ignored. A passing CRC delivers the buffer, and a failing one
        // is delivered only if both call signs, at offsets 0 and 7, are valid and
        // repairSingleBitError returns true.
        if (count >= 17) {
            boolean handled = false;
            if (Ax25Frame.checkCrc(this.frameBytes, count)) {
                handled = true;
                setFrameValid(true);
                this.owner.processBuffer(this.frameBytes, this.byteCount);
            } else if (Ax25Frame.isValidCallSign(this.frameBytes, 0) && Ax25Frame.isValidCallSign(this.frameBytes, 7) && Ax25Frame.repairSingleBitError(this.frameBytes, this.byteCount)) {
                this.owner.processBuffer(this.frameBytes, this.byteCount);
                handled = true;
            }
            if (handled) {
                return;
            }
            setFrameValid(handled);
        }
    }

    private void pushBit(boolean level) {
        // shiftIn returns the descrambled bit; ones lengthen pendingRun and a zero closes the run,
        // so the bits 1,1,0 give processRun(2).
        if (this.history.shiftIn(level)) {
            this.pendingRun++;
        } else {
            processRun(this.pendingRun);
            this.pendingRun = 0;
        }
    }

    private void setFrameValid(boolean is_frame_valid) {
    }

    private void resetFrame() {
        this.byteCount = 0;
        this.currentByte = (byte) 0;
        this.bitCount = 0;
    }

    void addOffset(int offset) {
        this.sampleIndex += offset;
    }

    /**
     * A run length n becomes n ones followed by one zero, and a negative value adds nothing.
     */
    void processRunLength(int run_length) {
        if (run_length < 0) {
            return;
        }
        for (int i = 0; i < run_length; i++) {
            pushBit(true);
        }
        pushBit(false);
    }

    /**
     * With no edge the scan starts at traceOffset, and with a non-negative carried edge it starts
     * eyeSamples past it. Otherwise it starts at holdCount - traceOffset - gain/2, so holdCount
     * 120, traceOffset 40 and gain 5 give 78.
     */
    int findStart(float[] eye_buffer) {
        int edge = this.edgeIndex;
        this.startIndex = edge;
        if (edge == Integer.MIN_VALUE) {
            this.startIndex = this.owner.getTraceOffset();
        } else if (edge < 0) {
            this.startIndex = (this.owner.getHoldCount() - this.owner.getTraceOffset()) - (((int) this.owner.getGain()) / 2);
        } else {
            this.startIndex = edge + this.owner.getEyeSamples();
        }
        try {
            // The level is taken from the sample before the start, or set to -1 when that index is
            // out of range.
            setLevel(eye_buffer[this.startIndex - 1]);
        } catch (IndexOutOfBoundsException e) {
            setLevel(-1.0f);
        }
        this.sampleIndex = this.startIndex;
        return this.sampleIndex;
    }

    int getPosition() {
        return this.sampleIndex;
    }

    int getEdge() {
        return this.edgeIndex;
    }

    float getPhase() {
        return this.phase;
    }

    void advance(int offset) {
        this.sampleIndex += offset;
    }

    /**
     * The last holdCount samples of a block reappear at its front, so an index i becomes i -
     * pendingFrames + holdCount; with 8192 and 120, 8150 becomes 78.
     */
    float toAbsolute(float offset) {
        return (offset - this.owner.getPendingFrames()) + this.owner.getHoldCount();
    }

    int toAbsoluteIndex(int index) {
        return (index - this.owner.getPendingFrames()) + this.owner.getHoldCount();
    }

    protected void reset() {
        resetFrame();
        HdlcDecoder ax25 = this.frameDecoder;
        if (ax25 != null) {
            ax25.reset();
        }
    }

    void setEdge(int edge) {
        this.edgeIndex = edge;
    }

    void setPhase(float phase) {
        this.phase = phase;
    }

    void setLevel(float level) {
        this.lastValue = level;
    }

    abstract void scanSample(float[] arr, int index);

    abstract void finish();
}

/*
 * Runs the bit-level receive path for one timing slot. onSymbol turns the step between two symbol
 * phases into a code, and processBits expands that code into NRZI bits. processBit counts runs of
 * ones to find flags, drop stuffed bits and pack data bytes into frameBuffer. Instances must come
 * from create, so that the buffer exists before the first symbol arrives.
 */
package modem.modes;

import ax25.Ax25Frame;
import hdlc.HdlcDecoder;

/**
 * Turns one slot's symbol phases into bits. It finds HDLC flags, drops stuffed bits and passes on
 * frames whose CRC checks or whose single bit error can be repaired. Bits are also fed separately
 * to an HdlcDecoder.
 */
public class FrameBitDecoder {
    private final PhaseAudioDecoder decoder;
    private final HdlcDecoder bitDecoder;
    private byte[] frameBuffer;
    private boolean inFrame;
    private byte shiftByte;
    private int bitCount;
    private int byteCount;
    /**
     * Phase of the previous symbol; it is null until the first symbol, which therefore yields no
     * bits.
     */
    private Float lastPhase;
    private boolean lastBit;
    /**
     * Count of consecutive ones. An abort does not clear it, so further ones keep it above six
     * until a zero arrives.
     */
    private int onesRun;

    private FrameBitDecoder(PhaseAudioDecoder decoder, int channels) {
        this.decoder = decoder;
        this.bitDecoder = new HdlcDecoder();
        this.frameBuffer = null;
        this.inFrame = false;
        this.shiftByte = 0;
        this.bitCount = 0;
        this.byteCount = 0;
        this.lastPhase = null;
        this.lastBit = false;
        this.onesRun = 0;
    }

    private void processBit(boolean bit, int sample) {
        // Frames completed by the HdlcDecoder are passed on regardless of the flag state below.
        if (this.bitDecoder != null && this.bitDecoder.addBit(bit)) {
            byte[] buffer = this.bitDecoder.getFrame();
            if (buffer != null) {
                this.decoder.processBuffer(buffer, buffer.length);
            }
        }

        if (bit) {
            ++this.onesRun;
            // Seven or more ones abort the current frame, and nothing is kept until the next flag.
            if (this.onesRun > 6) {
                this.inFrame = false;
                this.reset();
                return;
            }

            if (this.inFrame) {
                // Bits enter at the top and move down, so after eight bits the first bit received
                // sits in bit 0.
                this.shiftByte = (byte) (this.shiftByte >>> 1 | 128);
                ++this.bitCount;
                this.storeByte(sample);
            }
        } else {
            // Six ones then a zero is a flag; five ones then a zero is a stuffed bit.
            if (this.onesRun == 6) {
                // The flag's leading zero and six ones were already shifted in. For a byte-aligned
                // frame that is only seven bits, so checkFrame sees whole data bytes only.
                if (this.inFrame) {
                    this.checkFrame();
                }

                this.inFrame = true;
                this.reset();
            } else if (this.inFrame && this.onesRun < 5) {
                this.shiftByte = (byte) (this.shiftByte >> 1 & 127);
                ++this.bitCount;
                this.storeByte(sample);
            }

            this.onesRun = 0;
        }
    }

    private void storeByte(int sample) {
        if (this.bitCount == 8) {
            // Frames are capped at 290 bytes. A longer run drops the partial frame and waits for
            // the next flag.
            if (this.byteCount < 290) {
                this.frameBuffer[this.byteCount++] = this.shiftByte;
                this.bitCount = 0;
            } else {
                this.reset();
                this.inFrame = false;
            }
        }
    }

    // An unchanged bit decodes as one, a change as zero.
    private void processBits(byte value, int sample) {
        for (int i = 0; i < this.decoder.getChannels(); ++i) {
            // Bits are read from the highest of the getChannels() low bits downward.
            boolean bit = (value >>> this.decoder.getChannels() - i - 1 & 1) != 0;
            this.processBit(bit == this.lastBit, sample);
            this.lastBit = bit;
        }
    }

    private void checkFrame() {
        // Frames under 17 bytes are dropped. After a CRC failure, a repair is tried only when both
        // address fields, at offsets 0 and 7, pass the call-sign check.
        if (this.byteCount >= 17) {
            if (Ax25Frame.checkCrc(this.frameBuffer, this.byteCount)) {
                this.decoder.processBuffer(this.frameBuffer, this.byteCount);
            } else if (Ax25Frame.isValidCallSign(this.frameBuffer, 0) && Ax25Frame.isValidCallSign(this.frameBuffer, 7) && Ax25Frame.repairSingleBitError(this.frameBuffer, this.byteCount)) {
                this.decoder.processBuffer(this.frameBuffer, this.byteCount);
            }
        }
    }

    public static FrameBitDecoder create(PhaseAudioDecoder decoder, int channels) {
        FrameBitDecoder instance = new FrameBitDecoder(decoder, channels);

        try {
            instance.frameBuffer = new byte[2320];
            return instance;
        } catch (OutOfMemoryError error) {
            instance.frameBuffer = null;
            throw error;
        }
    }

    private void reset() {
        this.byteCount = 0;
        this.shiftByte = 0;
        this.bitCount = 0;
    }

    void onSymbol(Float phase, int sampleIndex) {
        if (this.lastPhase != null) {
            // Example with start offset π/4, step π/2 and four codes: a difference of 5π/4 gives
            // round(2) = 2, so codeAt(2) is used. A difference of −π/4 gives −1, which the next
            // step lifts to 3.
            int decoded = Math.round((phase - this.lastPhase - this.decoder.getStartOffset()) / this.decoder.getEndOffset()) % this.decoder.getCodeLength();
            if (decoded < 0) {
                decoded += this.decoder.getCodeLength();
            }

            this.processBits(this.decoder.codeAt(decoded), sampleIndex);
        }

        this.lastPhase = phase;
    }

    void flush() {
        // Clears only byte assembly and the HdlcDecoder; inFrame, onesRun, lastBit and lastPhase
        // carry over into the next block.
        this.reset();
        if (this.bitDecoder != null) {
            this.bitDecoder.reset();
        }
    }
}

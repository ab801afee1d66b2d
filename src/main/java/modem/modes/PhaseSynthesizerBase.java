/*
 * Synthesizes differential phase-shift audio. writeBit folds toggle levels into symbols of
 * getBitsPerSymbol() bits, and emitSymbol looks up the shift a subclass set with setPhases.
 * advancePhase adds that shift to a running phase and writes sine samples until the symbol's span
 * is covered. When the encoder is dual channel, each sample also carries a steady second tone.
 */
package modem.modes;

import app.audio.SignalEncoder;
import com.prisavia.woad.SessionConfig;

import java.io.IOException;
import java.util.List;

public abstract class PhaseSynthesizerBase extends SignalEncoder {
    private final double symbolSpacing;
    private final double sampleSpacing;
    private final double phaseIncrement;
    private double phaseAccumulator;
    private double phaseLimit;
    private double carrierPhase;
    private boolean toggleState;
    private double[] phaseTable;
    private int bitCount;
    private byte currentByte;

    PhaseSynthesizerBase(int sampleRate, int channels, int control, int last, boolean hold, float cycles, float rate, int repeat, double phase, SessionConfig config) {
        super(sampleRate, 3, 3, channels, control, last, hold, cycles, rate, repeat, config);
        // The ratio symbolSpacing / sampleSpacing is getCodecStatus() / phase samples per symbol;
        // if getCodecStatus() returned 48000 and phase were 1200, that would be 40.
        this.symbolSpacing = 11309.733552923255D / phase;
        double penalty = this.getCodecStatus();
        this.sampleSpacing = 11309.733552923255D / penalty;
        penalty = cycles;
        penalty *= 6.283185307179586D;
        penalty /= this.getCodecStatus();
        // Per-sample phase step of the second tone: cycles full turns every getCodecStatus()
        // samples.
        this.phaseIncrement = penalty;
        this.phaseAccumulator = 0.0D;
        this.phaseLimit = 0.0D;
        this.carrierPhase = 0.0D;
        this.currentByte = 0;
        this.bitCount = 0;
        this.toggleState = false;
        this.phaseTable = null;
    }

    private void advancePhase(double phase) {
        this.phaseAccumulator += phase;
        // Accumulator and limit both move by the shift, so the shift changes the carrier phase
        // without changing the symbol's length; any overshoot past the limit carries into the next
        // symbol.
        this.phaseLimit += phase + this.symbolSpacing;

        while (this.phaseAccumulator < this.phaseLimit) {
            this.emitSample((float) Math.sin(this.phaseAccumulator));
            this.phaseAccumulator += this.sampleSpacing;
        }

    }

    private void emitSymbol(byte data) {
        // Symbols are ignored until setPhases has been called, and also when the value is past the
        // end of the table.
        if (this.phaseTable != null && data < this.phaseTable.length) {
            this.advancePhase(this.phaseTable[data]);
        }

    }

    private void emitSample(float primaryTone) {
        float dualTone = 0.0F;
        if (this.isDualChannel()) {
            this.carrierPhase += this.phaseIncrement;
            dualTone = (float) Math.sin(this.carrierPhase);
        }

        // A failed write drops that one sample, and synthesis goes on.
        try {
            this.writeFrame(primaryTone, dualTone);
        } catch (IOException ignored) {
        }

    }

    // A zero bit toggles the current level; each symbol collects getBitsPerSymbol() levels.
    @Override
    protected void writeBit(boolean value) {
        ++this.bitCount;
        this.currentByte <<= 1;
        if (!value) {
            this.toggleState = !this.toggleState;
        }

        if (this.toggleState) {
            this.currentByte = (byte) (this.currentByte | 1);
        }

        // Example with two bits per symbol, starting with toggleState false: bits 0 then 1 give
        // levels 1 and 1, so symbol 3 is emitted.
        if (this.bitCount == this.getBitsPerSymbol()) {
            this.emitSymbol(this.currentByte);
            this.bitCount = 0;
            this.currentByte = 0;
        }

    }

    @Override
    public void encodePackets(List packets) {
        // An empty list produces no output and no flush. Otherwise all phase and bit state is
        // reset, so each batch starts at phase 0.
        if (!packets.isEmpty()) {
            this.phaseAccumulator = 0.0D;
            this.phaseLimit = 0.0D;
            this.carrierPhase = 0.0D;
            this.toggleState = false;
            this.bitCount = 0;
            this.currentByte = 0;
            super.encodePackets(packets);
            this.flushOutput();
        }

    }

    void setPhases(double[] phases) {
        this.phaseTable = phases.clone();
    }

    abstract int getBitsPerSymbol();
}

/*
 * Encodes a batch of frames into a waveform. Each bit passed to writeBit is NRZI coded, sent
 * through the scrambling shift register and added to realPart as a run of +1 or -1 samples. After
 * the batch the samples are zero-padded to a power of two, shaped in the frequency domain by
 * FrequencyResponse through FloatListFft, and written out through writeFrame. realPart and
 * imagPart hold one batch only, so encodePackets clears them and the coder state each time.
 */
package dsp.eye;

import com.prisavia.common.FloatListFft;
import com.prisavia.woad.SessionConfig;

import app.audio.SignalEncoder;

import filters.FrequencyResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FskDemodulator extends SignalEncoder {
    static final float SQRT_HALF = ((float) Math.sqrt(2.0d)) / 2.0f;

    private final BooleanShiftRegister delayLine;

    private final FrequencyResponse window;
    private boolean lastBit;
    private double fraction;

    private final ArrayList realPart;

    private final ArrayList imagPart;

    private final int samplesPerSymbol;

    private final double fractionalSymbols;
    private boolean baseLevel;

    public FskDemodulator(int channelIndex, int inputFormat, int outputFormat, boolean muted, float attenuation, float gain, int timeControl, SessionConfig decoderProperties) {
        super(9600, 3, 3, channelIndex, inputFormat, outputFormat, muted, attenuation, gain, timeControl, decoderProperties);
        this.delayLine = new BooleanShiftRegister();
        this.window = new FrequencyResponse(0.3125F, 0.00010416667F);
        this.realPart = new ArrayList(0);
        this.imagPart = new ArrayList(0);
        // Whole samples per symbol and the remaining fraction: a getCodecStatus() of 44100 gives 4
        // and 0.59375.
        this.samplesPerSymbol = getCodecStatus() / 9600;
        this.fractionalSymbols = getCodecStatus() % 9600 != 0 ? (getCodecStatus() % 9600) / 9600.0d : 0.0d;
        this.lastBit = false;
        this.baseLevel = false;
        this.fraction = 0.0d;
    }

    // Pads the samples to a power of two and shapes them in the frequency domain.
    private void applyFftFilter() {
        int size = this.realPart.size();
        // Next power of two at or above size, so 3000 becomes 4096 and 4096 stays 4096.
        int paddedSize = (int) Math.round(Math.pow(2.0d, Math.ceil(Math.log(size) / Math.log(2.0d))));
        if (paddedSize > size) {
            this.realPart.addAll(Collections.nCopies(paddedSize - size, Float.valueOf(0.0f)));
        }
        this.imagPart.addAll(Collections.nCopies(paddedSize, Float.valueOf(0.0f)));
        FloatListFft fft = new FloatListFft(paddedSize);
        fft.transform(this.realPart, this.imagPart, false);
        float codecStatus = (float) getCodecStatus() / paddedSize;
        this.window.setScale(SQRT_HALF / paddedSize);
        for (int i = 0; i < paddedSize; i++) {
            // Bins above half the length use the mirrored frequency, so both halves get the same
            // gain; here the gain is applied as is, not as a square root as in PeakDetector.
            float binGain = i > paddedSize / 2 ? this.window.gainAt((paddedSize - i) * codecStatus) : this.window.gainAt(i * codecStatus);
            this.realPart.set(i, Float.valueOf(((Float) this.realPart.get(i)).floatValue() * binGain));
            this.imagPart.set(i, Float.valueOf(((Float) this.imagPart.get(i)).floatValue() * binGain));
        }
        fft.inverse(this.realPart, this.imagPart);
    }

    private void emitSample() {
        if (this.baseLevel) {
            this.realPart.add(Float.valueOf(1.0f));
        } else {
            this.realPart.add(Float.valueOf(-1.0f));
        }
    }

    private void computeSamples(int count) {
        float carrier = 0.0f;
        try {
            for (int i = 0; i < count; i++) {
                float sample = ((Float) this.realPart.get(i)).floatValue();
                if (isDualChannel()) {
                    // The second value is a sine at getBaseLevel() cycles per getCodecStatus()
                    // samples when isDualChannel() is true, and 0 otherwise.
                    carrier = (float) Math.sin(((i * getBaseLevel()) * 6.283185307179586d) / getCodecStatus());
                }
                writeFrame(SQRT_HALF * sample, carrier);
            }
        } catch (IOException e) {
            // stop writing once the output fails
        }
    }

    private void advanceSymbol() {
        for (int i = 0; i < this.samplesPerSymbol; i++) {
            emitSample();
        }
        if (this.fractionalSymbols != 0.0d) {
            // The fraction adds one extra sample each time it passes 1. With 0.59375 the second
            // symbol gets 5 samples and the fraction drops to 0.1875.
            this.fraction += this.fractionalSymbols;
            if (this.fraction >= 1.0d) {
                this.fraction %= 1.0d;
                emitSample();
            }
        }
    }

    @Override
    protected void writeBit(boolean is_one_bit) {
        // A zero flips the level and a one keeps it.
        if (!is_one_bit) {
            this.lastBit = !this.lastBit;
        }
        this.baseLevel = this.delayLine.shiftInWithFeedback(this.lastBit);
        advanceSymbol();
    }

    @Override
    public void encodePackets(List frames) {
        if (frames.isEmpty()) {
            return;
        }
        this.lastBit = false;
        this.baseLevel = false;
        this.fraction = 0.0d;
        this.realPart.clear();
        this.imagPart.clear();
        super.encodePackets(frames);
        // The size is taken before padding, so computeSamples writes only the encoded samples and
        // drops the zeros added by the filter.
        int size = this.realPart.size();
        applyFftFilter();
        computeSamples(size);
        flushOutput();
    }
}

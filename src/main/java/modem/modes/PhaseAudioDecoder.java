/*
 * Recovers symbol phases from received audio for the differential phase modes. processFrame keeps
 * an overlap tail, fades the frame edges and calls processBlock. processBlock transforms the
 * block, judges whether a signal is present, keeps only the windowed band, transforms back and
 * takes each sample's angle less a running reference ramp. The unwrapped angles are averaged over
 * symbolPeriod samples, and each average goes to the next FrameBitDecoder slot in turn, so each
 * slot samples the stream at its own timing offset. onStatus must run before the first frame,
 * since it sizes the buffers, the window and the slots.
 */
package modem.modes;

import android.view.View;

import app.audio.AudioLevelMeter;
import com.prisavia.common.FloatFft;
import com.prisavia.service.WoADService;
import com.prisavia.woad.DebugView;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;
import link.TncEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class PhaseAudioDecoder extends AudioLevelMeter {
    /**
     * Indexed by the rounded number of phase steps between two symbols; each entry holds the bits
     * that processBits reads.
     */
    private final byte[] codeTable;
    /**
     * startOffset is removed from each phase difference, and endOffset is the phase size of one
     * code step.
     */
    private final float startOffset;
    private final float endOffset;
    /**
     * The pass band is highFrequency ± lowFrequency, as the bin bounds computed in onStatus show.
     */
    private final float highFrequency;
    private final float lowFrequency;
    /**
     * Both spans are scaled by the sample ratio in onStatus: spanHigh sets the faded edge, and the
     * sum of the two sets the tail kept for the next frame.
     */
    private final float spanLow;
    private final float spanHigh;
    private final int filterOrder;
    private int skipSamples = 0;
    private int symbolCount = 0;
    private int lowBin = 0;
    private int highBin = 0;
    private float[] spectrumMagnitude = null;
    /**
     * Per-sample step of the reference ramp that is removed from each angle; phaseOffset carries
     * the ramp from one block to the next.
     */
    private double phaseStep = 0D;
    private double phaseOffset = 0D;
    private double lastPhase = 0D;
    private float[] sampleBuffer = null;
    private FloatFft fftEngine = null;
    private float[] window = null;
    private double symbolPeriod = 0D;
    /**
     * One decoder per timing slot; symbolIndex picks the slot that receives the next average.
     */
    private List<FrameBitDecoder> symbolSlots;
    private int symbolIndex;
    /**
     * Running sum and count for the current average. previousTimeMod and timeRemainder keep the
     * symbol clock continuous across blocks.
     */
    private double accumulatedPhase;
    private double previousTimeMod;
    private double timeRemainder;
    private int symbolSampleCount;

    PhaseAudioDecoder(int sampleRate, int channels, TncEventListener listener, byte[] codeTable, float startOffset, float endOffset, float highFrequency, float lowFrequency, float spanLow, float spanHigh, int filterOrder) {
        super(sampleRate, channels, listener);
        this.codeTable = codeTable.clone();
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.highFrequency = highFrequency;
        this.lowFrequency = lowFrequency;
        this.spanLow = spanLow;
        this.spanHigh = spanHigh;
        this.filterOrder = filterOrder;
        this.symbolSlots = null;
        this.symbolIndex = 0;
        this.accumulatedPhase = 0D;
        this.previousTimeMod = 0D;
        this.timeRemainder = 0D;
        this.symbolSampleCount = 0;
        if (WoADService.getInstance() != null) {
            WoADService.getInstance().onStatus(0, "RAW AUDIO");
            WoADService.getInstance().onStatus(1, "PHASE");
        }
    }

    // Marks the channel active when in-band energy clearly exceeds out-of-band energy.
    private void detectSignal(float[] realValues, float[] imaginarySpectrum) {
        // Only bins below 2 × highBin are examined. If the pass band covers all of them, the
        // out-of-band divisor is zero, the average is NaN and the channel reads as inactive.
        int fftSize = this.highBin * 2;
        float signalStrength = 0.0F;
        float noiseEstimate = 0.0F;
        for (int i = 0; i < fftSize; i++) {
            float real = realValues[i];
            float imaginary = imaginarySpectrum[i];
            float magnitudeSquared = real * real + imaginary * imaginary;
            if (i >= this.lowBin && i <= this.highBin) {
                signalStrength += magnitudeSquared;
                continue;
            }
            noiseEstimate += magnitudeSquared;
        }

        int signalBandSize = this.highBin - this.lowBin + 1;
        float signalAverage = signalStrength / (float) signalBandSize;
        float noiseAverage = noiseEstimate / (float) (fftSize - signalBandSize);
        setActive(signalAverage > noiseAverage * 15.0F);
    }

    private static DebugView getDebugView() {
        DebugView debugView = null;

        // Returns null unless both the content root and the debug view are visible; a null
        // reference met on the way also yields null.
        try {
            androidx.appcompat.app.AppCompatActivity appCompatActivity = MainActivity.getInstance();
            if (appCompatActivity != null) {
                View root = appCompatActivity.findViewById(android.R.id.content);
                if (root != null && root.getVisibility() == View.VISIBLE) {
                    debugView = root.findViewById(R.id.debug_main_view);
                    if (debugView != null && debugView.getVisibility() != View.VISIBLE) {
                        debugView = null;
                    }
                    return debugView;
                }
            }
        } catch (NullPointerException ignored) {
        }

        return debugView;
    }

    @Override
    public void onStatus(int samplesPerChannel) {
        float sampleRatio = (float) samplesPerChannel / (float) this.getSamplesPerChannel();
        this.setFrameIndex(samplesPerChannel);
        this.setGain(sampleRatio);
        // With a ratio of 20 and a value of at least 44100, symbolCount is 10 and symbolPeriod is
        // 2.0. An average is then cut every 2 samples, and because the slots take turns, each of
        // the 10 slots gets one average every 20 samples.
        this.symbolCount = (int) Math.floor(this.getGain());
        if (samplesPerChannel >= 44100) {
            this.symbolCount /= 2;
        }

        this.symbolPeriod = this.getGain() / this.symbolCount;
        this.skipSamples = Math.round(this.spanHigh * sampleRatio);
        this.phaseStep = 11309.733552923255D / (double) samplesPerChannel;
        this.setHoldCount(Math.round((this.spanHigh + this.spanLow) * sampleRatio));
        this.symbolSlots = new ArrayList<>(this.symbolCount);
        // windowSize is twice a power of two. For example, getOffset() of 1000 gives 50, then 32,
        // then 64. It becomes the pending-frame count that processFrame and processBlock use as
        // the block length.
        int windowSize = Integer.highestOneBit(this.getOffset() / 20);
        windowSize *= 2;
        this.setPendingFrames(windowSize);
        this.sampleBuffer = new float[this.getHoldCount()];
        this.spectrumMagnitude = new float[windowSize];
        this.fftEngine = new FloatFft(windowSize);
        this.window = new float[windowSize];

        int i;
        // windowSize is even, so this branch is the one taken. Bin 0 and the middle bin get half
        // weight, and entries above the middle stay zero from allocation, so only one half of the
        // spectrum reaches the inverse transform.
        if (windowSize % 2 == 0) {
            this.window[0] = 0.5F;

            for (i = 1; i < windowSize / 2; i++) {
                this.window[i] = 1.0F;
            }

            this.window[windowSize / 2] = 0.5F;
        } else {
            this.window[0] = 0.5F;

            for (i = 1; i < (windowSize + 1) / 2; i++) {
                this.window[i] = 1.0F;
            }
        }

        // Example: highFrequency 1800, lowFrequency 1100, windowSize 64 and a value of 48000 give
        // lowBin floor(0.93) = 0 and highBin ceil(3.87) = 4.
        this.lowBin = (int) Math.floor((this.highFrequency - this.lowFrequency) * (float) windowSize / (float) samplesPerChannel);
        this.lowBin = Math.max(this.lowBin, 0);
        this.highBin = (int) Math.ceil((this.lowFrequency + this.highFrequency) * (float) windowSize / (float) samplesPerChannel);
        this.highBin = Math.min(this.highBin, windowSize / 2);

        int bin;
        for (bin = 0; bin < this.lowBin; ++bin) {
            this.window[bin] = 0.0F;
        }

        // Taper both edges of the pass band with a quarter sine.
        if (this.filterOrder > 1) {
            // With filterOrder 2, one bin at each edge is scaled by sin(π/4), about 0.71.
            for (bin = this.lowBin; bin < this.lowBin + this.filterOrder - 1; ++bin) {
                this.window[bin] *= (float) Math.sin(1.5707963267948966D * (double) (bin + 1 - this.lowBin) / (double) this.filterOrder);
            }

            for (bin = this.highBin - (this.filterOrder - 1); bin < this.highBin; ++bin) {
                this.window[bin] *= (float) Math.sin(1.5707963267948966D * (double) (this.highBin - bin) / (double) this.filterOrder);
            }
        }

        // The stop band above the pass band starts at highBin.
        for (bin = this.highBin; bin < windowSize / 2; ++bin) {
            this.window[bin] = 0.0F;
        }

        for (bin = 0; bin < this.symbolCount; ++bin) {
            this.symbolSlots.add(FrameBitDecoder.create(this, bin));
        }
    }

    @Override
    public boolean processFrame(float[] audioFrame) {
        boolean saved = false;

        try {
            // processBlock overwrites the frame, so the last holdCount samples are saved first and
            // written back to its start afterwards. A failed copy is swallowed and makes the
            // result false.
            System.arraycopy(audioFrame, this.getPendingFrames() - this.getHoldCount(), this.sampleBuffer, 0, this.getHoldCount());
            saved = true;
        } catch (IndexOutOfBoundsException ignored) {
        }

        // Both ends are faded with a quarter sine; processBlock later leaves these edge samples
        // out of the phase analysis.
        for (int i = 0; i < this.skipSamples; ++i) {
            float fadeIn = (float) Math.sin(1.5707963267948966D * (double) i / (double) this.skipSamples);
            audioFrame[i] *= fadeIn;
            audioFrame[this.getPendingFrames() - i - 1] *= fadeIn;
        }

        this.processBlock(audioFrame);
        boolean restored = false;

        try {
            System.arraycopy(this.sampleBuffer, 0, audioFrame, 0, this.getHoldCount());
            restored = saved;
        } catch (IndexOutOfBoundsException ignored) {
        }

        return restored;
    }

    @Override
    protected void flushBlock() {
        // Slots exist only after onStatus; before that, flushing does nothing.
        if (symbolSlots != null) {
            for (FrameBitDecoder decoder : symbolSlots) {
                decoder.flush();
            }
        }
    }

    public void processBlock(float[] audioFrame) {
        int frameLength = audioFrame.length;
        int start = this.skipSamples;
        int end = this.getPendingFrames() - this.skipSamples;
        // The second array is zeroed before each forward transform, and levels are measured on the
        // samples before they are transformed.
        Arrays.fill(this.spectrumMagnitude, 0.0F);
        this.measureLevels(audioFrame);
        this.fftEngine.transform(audioFrame, this.spectrumMagnitude, false);
        this.detectSignal(audioFrame, this.spectrumMagnitude);

        for (int i = 0; i < frameLength; ++i) {
            audioFrame[i] *= this.window[i];
            this.spectrumMagnitude[i] *= this.window[i];
        }

        this.fftEngine.inverse(audioFrame, this.spectrumMagnitude);
        this.lastPhase = 0D;

        for (int j = start; j < end; ++j) {
            double realPart = audioFrame[j];
            double imaginaryPart = this.spectrumMagnitude[j];
            // atan2 of the two inverse-transform outputs gives the sample's angle, taken relative
            // to the rotating reference phaseStep·j + phaseOffset.
            double currentPhase = Math.atan2(imaginaryPart, realPart) - (this.phaseStep * (double) j + this.phaseOffset);
            // Unwrap relative to the previous sample's phase.
            currentPhase -= Math.round((currentPhase - this.lastPhase) / 6.283185307179586D) * 6.283185307179586D;
            this.spectrumMagnitude[j] = (float) currentPhase;
            this.lastPhase = currentPhase;
            this.accumulatedPhase += currentPhase;
            this.symbolSampleCount++;
            // A symbol boundary is where (j + timeRemainder) mod symbolPeriod wraps below its
            // previous value.
            double timeMod = ((double) j + this.timeRemainder) % this.symbolPeriod;
            if (timeMod < this.previousTimeMod) {
                this.symbolSlots.get(this.symbolIndex).onSymbol((float) (this.accumulatedPhase / (double) this.symbolSampleCount), j);
                ++this.symbolIndex;
                if (this.symbolIndex == this.symbolCount) {
                    this.symbolIndex = 0;
                }

                this.accumulatedPhase = 0D;
                this.symbolSampleCount = 0;
            }

            this.previousTimeMod = timeMod;
        }

        // Both clocks advance only by end − start, the samples actually analysed, since the faded
        // edges are not counted.
        this.phaseOffset = (this.phaseOffset + this.phaseStep * (double) (end - start)) % 6.283185307179586D;
        this.timeRemainder = (this.timeRemainder + (double) (end - start)) % this.symbolPeriod;

        // Fills the skipped edges of the phase array with the nearest analysed values, for the
        // debug display.
        for (int i = 0; i < this.skipSamples; ++i) {
            this.spectrumMagnitude[i] = this.spectrumMagnitude[this.skipSamples];
            this.spectrumMagnitude[audioFrame.length - 1 - i] = (float) this.lastPhase;
        }

        DebugView debugView = getDebugView();
        if (debugView != null) {
            WoADService.getInstance().onBandTable(0, audioFrame);
            WoADService.getInstance().onBandTable(1, this.spectrumMagnitude);
            debugView.postInvalidate();
        }
    }

    /**
     * Indices beyond the table yield 0.
     */
    byte codeAt(int index) {
        return index < this.codeTable.length ? this.codeTable[index] : 0;
    }

    int getCodeLength() {
        return this.codeTable.length;
    }

    float getStartOffset() {
        return this.startOffset;
    }

    float getEndOffset() {
        return this.endOffset;
    }
}

package app.audio2;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.audio.AudioLevelMeter;

import com.prisavia.common.FloatFft;
import com.prisavia.service.WoADService;
import com.prisavia.woad.DebugView;
import com.prisavia.woad.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import link.TncEventListener;
import com.prisavia.woad.R;

/**
 * Detects a two-tone signal in the frequency domain. Each block is transformed, correlated with
 * sine kernels at the low and high frequency for every phase in phases, and transformed back. The
 * squared real parts are summed into one power series per tone, which the decoders compare.
 */
public abstract class SpectralFilter extends AudioLevelMeter {
    /**
     * In-band mean power must exceed 15 times the out-of-band mean power before setActive(true) is
     * reported.
     */
    private static final float THRESHOLD = 15.0f;

    private final int sizeFactor;
    private final float delayTime;
    private final float extraDelay;
    private final float ratio;
    private final float lookaheadRatio;
    private final float[] phases;
    private final float lowFreq;
    private final float highFreq;

    private FloatFft fft; // Calculate forward and reverse fast Fourier Transforms
    private int lookahead; // Lookahead time in samples
    private int delay;     // Delay time in samples
    private int windowSize; // Width of the frequency window, in bins
    private int lowBin;    // Lowest FFT bin of the signal band
    private int highBin;   // Highest FFT bin of the signal band

    private float[] history;   // Samples saved from the end of the current block
    private float[] spectrum;  // Store the FFT output while processing an audio block
    private final List decoders;  // List of HDLC decoders, one for each threshold

    // Kernels and filtered spectra.
    // Dimensions are as follows: {
    //      kernel or filtered spectrum
    //      low & high tone
    //      phase alignment
    //      real/imaginary components of complex FFT data
    //      FFT bin }
    private float[][][][][] windows;

    private final static int BINS_DEBUG = 0;
    private final static int LOW_DEBUG = 1;
    private final static int HIGH_DEBUG = 2;
    private final static int DECODED_DEBUG = 3;

    protected SpectralFilter(float lowFreq, float highFreq,
                             int frameLength, int sizeFactor,
                             float delayTime, float extraDelay,
                             float ratio, float lookaheadRatio,
                             float[] phases,
                             TncEventListener listener) {
        super(frameLength, 1, listener);
        this.sizeFactor = sizeFactor;
        this.delayTime = delayTime;
        this.extraDelay = extraDelay;
        this.ratio = ratio;
        this.lookaheadRatio = lookaheadRatio;
        // Cloned so that later writes to the caller's array cannot change the kernels built in
        // onStatus.
        this.phases = phases.clone();
        this.fft = null;
        this.lookahead = 0;
        this.windowSize = 0;
        this.delay = 0;
        this.spectrum = null;
        this.decoders = new ArrayList(1);
        this.windows = null;
        this.lowBin = 0;
        this.highBin = 0;
        // Ordering the two frequencies here lets every later step assume lowFreq <= highFreq.
        if (lowFreq < highFreq) {
            this.lowFreq = lowFreq;
            this.highFreq = highFreq;
        } else {
            this.lowFreq = highFreq;
            this.highFreq = lowFreq;
        }
        WoADService.getInstance().onStatus(BINS_DEBUG, "RAW AUDIO");
        WoADService.getInstance().onStatus(LOW_DEBUG, "FFT");
        WoADService.getInstance().onStatus(HIGH_DEBUG, "PROCESSED");
        this.history = null;
    }

    private static DebugView findDebugView(){
        try {
            AppCompatActivity activity = MainActivity.getInstance();
            if (activity != null){
                View view = activity.findViewById(android.R.id.content);
                if (view != null && view.getVisibility() == View.VISIBLE){
                    DebugView debug = view.findViewById(R.id.debug_main_view);
                    if (debug == null || debug.getVisibility() == View.VISIBLE){
                        return debug;
                    }
                }
            }
        } catch (NullPointerException error){
            // No debug view available.
        }
        return null;
    }

    // Number of kernel samples for the given frequency and phase.
    private int frequencyToBin(float frequency, float phase){
        float phaseCycles = phase / (2.0f * (float)Math.PI);
        // Rounds the frequency and phase up to whole half cycles, then converts to samples.
        // Example: with phase 0 and frequency equal to the frame length, ceil(1.0) / 2 = 0.5,
        // giving half a cycle, or 0.5 / frequency * getOffset() samples.
        return (int)Math.floor(((float)Math.ceil(0.5f * frequency / getFrameLength() * 2.0f + phaseCycles) / 2.0f - phaseCycles) / frequency * getOffset());
    }

    // Fill the kernel arrays with a sine wave of the given frequency and phase, then transform them.
    private void fillKernel(float[] real, float[] imag, float frequency, float phase){
        final float kernelScale = 2.0f * frequency * (float)Math.PI / getOffset();
        int cycleSamples = frequencyToBin(frequency, phase);
        // Each tap is weighted by 1 / cycleSamples, so a longer kernel does not raise the filter
        // gain.
        float kernelScale2 = 1.0f / cycleSamples;
        real[0] = kernelScale2 * (float) Math.sin(phase);
        // Taps are written at i and at the wrap-around index pendingFrames - i. The kernel is then
        // centred on sample 0 and filtering adds no time shift. This needs cycleSamples <=
        // pendingFrames.
        for (int i = 1; i < cycleSamples; ++i) {
            float kernelAngle = i * kernelScale;
            real[i] = kernelScale2 * (float) Math.sin(phase + kernelAngle);
            real[getPendingFrames() - i] = kernelScale2 * (float) Math.sin(phase - kernelAngle);
        }
        fft.transform(real, imag, true);
    }

    // Apply window functions to the signal in the frequency domain.
    // Results are stored in this.windows for further processing.
    private void applyWindows(float[] real, float[] imag){
        final int tones = phases.length;
        for (int channel = 0; channel < 2; ++channel){
            for (int tone = 0; tone < tones; ++tone) {
                // The passband rises over windowSize bins centred on lowBin, stays flat, then
                // falls over windowSize bins centred on highBin. lowBin - windowSize / 2 must not
                // be negative, and highBin + windowSize / 2 must stay within the arrays.
                int lowStart = lowBin - windowSize / 2;
                int lowEnd = lowBin + windowSize / 2;
                int highStart = highBin - windowSize / 2;
                int highEnd = highBin + windowSize / 2;

                // Clear the output spectra.
                Arrays.fill(windows[1][channel][tone][0], 0.0f);
                Arrays.fill(windows[1][channel][tone][1], 0.0f);

                int i;
                for (i = lowStart; i < lowEnd; ++i) {
                    float windowWeight = 0.5f * (1.0f - (float) Math.cos(Math.PI * (i - lowStart) / (lowEnd - lowStart)));
                    float filterReal = windows[0][channel][tone][0][i] * windowWeight;
                    float filterImag = windows[0][channel][tone][1][i] * windowWeight;
                    // This multiplies by the complex conjugate of the kernel, (fr - i·fi)(re +
                    // i·im), so the result is a correlation rather than a convolution.
                    windows[1][channel][tone][0][i] = filterReal * real[i] + filterImag * imag[i];
                    windows[1][channel][tone][1][i] = filterReal * imag[i] - filterImag * real[i];
                }
                // When the two ramps overlap, this flat section is empty and the falling ramp
                // starts where the rising one stopped.
                for (; i < highStart; ++i) {
                    float filterReal = windows[0][channel][tone][0][i];
                    float filterImag = windows[0][channel][tone][1][i];
                    windows[1][channel][tone][0][i] = filterReal * real[i] + filterImag * imag[i];
                    windows[1][channel][tone][1][i] = filterReal * imag[i] - filterImag * real[i];
                }
                for (; i < highEnd; ++i) {
                    float windowWeight = 0.5f * (1.0f + (float) Math.cos(Math.PI * (i - highStart) / (highEnd - highStart)));
                    float filterReal = windows[0][channel][tone][0][i] * windowWeight;
                    float filterImag = windows[0][channel][tone][1][i] * windowWeight;
                    windows[1][channel][tone][0][i] = filterReal * real[i] + filterImag * imag[i];
                    windows[1][channel][tone][1][i] = filterReal * imag[i] - filterImag * real[i];
                }
            }
        }
    }

    // Compare the mean power inside the signal band with the mean power outside it.
    private void detectSignal(float[] real, float[] imag){
        float signal = 0.0f;
        float threshold = 0.0f;
        // Only bins 0 to 2·highBin - 1 are measured. Example: lowBin 10 and highBin 20 give 40
        // bins, 11 of them in band and 29 counted as noise.
        final int N = 2 * highBin;
        DebugView debug = findDebugView();
        for (int i = 0; i < N; ++i){
            float value = real[i] * real[i] + imag[i] * imag[i];
            if (i >= lowBin && i <= highBin){
                signal += value;
            } else {
                threshold += value;
            }
        }
        float mean = signal / (float)(highBin - lowBin + 1);
        float meanNoise = threshold / (float)(N - (highBin - lowBin + 1));
        setActive(mean > THRESHOLD * meanNoise);
        if (debug != null){
            // These are the FFT arrays themselves, so the debug view shows the spectrum of the
            // current block.
            WoADService.getInstance().onBandTable(LOW_DEBUG, real);
            WoADService.getInstance().onBandTable(HIGH_DEBUG, imag);
        }
    }

    protected float getHighFreq(){
        return highFreq;
    }

    protected float getLowFreq(){
        return lowFreq;
    }

    // Get the total delay time for this filter, in samples.
    // Returns 0 if onStatus(...) has not been called.
    int getDelay(){
        return delay;
    }

    // Get the audio lookahead time for this filter, in samples.
    // Returns 0 if onStatus(...) has not been called.
    int getLookahead(){
        return lookahead;
    }

    protected void setHighBin(int bin){
        highBin = bin;
        // Clamped to the FFT size, which is set only in onStatus.
        if (highBin > getPendingFrames()){
            highBin = getPendingFrames();
        }
    }

    protected void setLowBin(int bin){
        lowBin = bin;
        if (lowBin < 0){
            lowBin = 0;
        }
    }

    @Override
    public void onStatus(int rate){
        int size;

        // This is integer division. Example: rate 48000 and frame length 1200 give 40, and a
        // delayTime of 0.1 gives a delay of 4 samples.
        final int decimation = rate / getFrameLength();

        setFrameIndex(rate);
        delay = Math.round(delayTime * decimation);
        setHoldCount(Math.round((delayTime + extraDelay) * decimation));
        // history must be no longer than the block, or the copies in processFrame fail.
        history = new float[getHoldCount()];
        // This is always a power of two and always greater than decimation * sizeFactor. Example:
        // 40 * 4 = 160, highestOneBit gives 128, and doubling gives 256.
        size = Integer.highestOneBit(decimation * sizeFactor) * 2;
        setPendingFrames(size);
        fft = new FloatFft(size);

        // gain is the number of samples per bit, for example 40.0. The decoders divide edge
        // distances by it, and it also sets the lookahead and the window width in bins.
        setGain((float)rate / getFrameLength());
        lookahead = (int)Math.ceil(getGain() * lookaheadRatio);
        windowSize = (int)getGain();
        spectrum = new float[size];

        // Indices are as follows:
        //  kernel or filtered spectrum
        //  low & high tone
        //  phase alignment
        //  real/imag components of the FFT
        //  FFT bin
        windows = new float[2][2][phases.length][2][size];

        // windows[0] holds the kernels, built once per rate. windows[1] receives the filtered
        // spectra for each block.
        for (int tone = 0; tone < phases.length; ++tone) {
            fillKernel(windows[0][0][tone][0], windows[0][0][tone][1], lowFreq, phases[tone]);
            fillKernel(windows[0][1][tone][0], windows[0][1][tone][1], highFreq, phases[tone]);
        }

        // All required objects have been instantiated.
        onConfigured();
    }

    @Override
    public boolean processFrame(float[] data){
        boolean ok = false;
        boolean saved = false;

        // Save the end of this block.
        try {
            // Saves the tail before tapering, because processSpectrum overwrites data in place. If
            // data is too short, saved stays false and the frame reports failure.
            System.arraycopy(data, getPendingFrames() - getHoldCount(), history, 0, getHoldCount());
            saved = true;
        } catch (IndexOutOfBoundsException error){
        }

        // Apply the Tukey window to eliminate FFT edge effects.
        for (int i = 0; i < delay; ++i){
            float halfCosine = (float)Math.sin(i * Math.PI / 2.0 / delay);
            data[i] *= halfCosine;
            data[getPendingFrames() - i - 1] *= halfCosine;
        }
        processSpectrum(data);
        try {
            // The untapered tail becomes the head of the caller's next block. This overlap is what
            // advance() accounts for.
            System.arraycopy(history, 0, data, 0, getHoldCount());
            ok = saved;
        } catch (IndexOutOfBoundsException error){
        }
        return ok;
    }

    @Override
    protected void flushBlock(){
        if (decoders != null){
            // Reset the HDLC decoders.
            for (Object listener: decoders){
                ((PacketDecoder)listener).release();
            }
        }
    }

    // Add one decoder for each of the given thresholds.
    protected void addDecoders(float[] thresholds){
        if (thresholds != null && decoders != null){
            for (float threshold : thresholds){
                decoders.add(PacketDecoder.create(this, threshold));
            }
        }
    }

    // Filter one block of audio in the frequency domain and pass the result to the decoders.
    public void processSpectrum(float[] data){
        final int length = data.length;
        // spectrum acts as the imaginary input of the forward transform, so it must start at zero
        // for real audio.
        Arrays.fill(spectrum, 0.0f);

        final DebugView debug = findDebugView();
        if (debug != null){
            WoADService.getInstance().onBandTable(BINS_DEBUG, data);
        }
        measureLevels(data);
        // This runs in place, so data holds the real part of the spectrum from here on, not audio.
        fft.transform(data, spectrum, false);
        detectSignal(data, spectrum);

        final int tones = phases.length;
        applyWindows(data, spectrum);

        for (int channel = 0; channel < 2; ++channel){
            for (int tone = 0; tone < tones; ++tone){
                // Generate time-series data for the signal strength of this channel.
                fft.inverse(windows[1][channel][tone][0], windows[1][channel][tone][1]);
            }
            // Sum the squared real parts over all phase alignments.
            for (int i = 0; i < length; ++i){
                // Power is accumulated in the tone-0 slot, overwriting its own samples. getSignal
                // reads only that slot, and this must run after every inverse transform for the
                // channel.
                windows[1][channel][0][0][i] = windows[1][channel][0][0][i] *
                        windows[1][channel][0][0][i];
                for (int tone = 1; tone < tones; ++tone){
                    windows[1][channel][0][0][i] +=
                            windows[1][channel][tone][0][i] *
                                    windows[1][channel][tone][0][i];
                }
            }
        }
        // Overwrites data with the first decoder's signal, so at least one decoder must exist
        // while debugging.
        if (findDebugView() != null){
            for (int i = 0; i < length; ++i){
                data[i] = ((PacketDecoder)decoders.get(0)).getSignal(i);
            }
            WoADService.getInstance().onBandTable(DECODED_DEBUG, data);
            findDebugView().postInvalidate();
        }

        // Decode the target signal once per input sample.
        int startSample = Integer.MAX_VALUE;
        for (Object listener: decoders){
            int sample = ((PacketDecoder)listener).beginBlock();
            if (sample < startSample){
                startSample = sample;
            }
        }
        // The last delay samples are tapered, so they are left for the next block, which begins
        // with the carried-over tail.
        for (int i = startSample; i < getPendingFrames() - delay; ++i){
            for (Object listener: decoders){
                ((PacketDecoder)listener).processSample(i);
            }
        }
        for (Object listener: decoders){
            ((PacketDecoder)listener).advance();
        }
    }

    protected float getRatio(){
        return ratio;
    }

    float[][][][][] getWindows(){
        return windows;
    }

    // Called when this object has been configured and is ready for operation.
    // At this point the FFT and window arrays are properly initialized.
    protected abstract void onConfigured();
}

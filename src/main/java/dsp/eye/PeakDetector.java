/*
 * Takes audio in blocks, decides whether a signal is present and recovers bit timing. processFrame
 * saves the block's tail and tapers both ends. processBlock then runs a forward FloatFft, compares
 * in-band with out-of-band power, weights the bins by the square root of the FrequencyResponse
 * gain, transforms back and lets each BaseTrace scan for zero crossings. onStatus must run first,
 * because it sizes the FFT, holdCount and traceOffset and allocates the buffers. The saved tail
 * goes back to the front of the array, so consecutive blocks overlap by holdCount samples.
 */
package dsp.eye;

import android.view.View;

import com.prisavia.common.FloatFft;
import com.prisavia.service.WoADService;
import com.prisavia.woad.DebugView;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.audio.AudioLevelMeter;

import filters.FrequencyResponse;

import link.TncEventListener;

public class PeakDetector extends AudioLevelMeter {

    /**
     * Multiples of the onStatus frame length tapered and left unscanned at each end of a block.
     */
    private final float minScale;

    /**
     * Added to minScale to give holdCount in the same multiples.
     */
    private final float maxScale;

    /**
     * Multiplied by getGain() to give eyeSamples, the samples skipped after each crossing.
     */
    private final float decay;

    private float[] windowBuffer = null;

    private float[] fftBuffer = null;
    /**
     * FFT bin that divides in-band from out-of-band power.
     */
    private int peakIndex = 0;
    private int eyeSamples = 0;

    private final FrequencyResponse window = new FrequencyResponse(0.3125F, 0.00010416667F);

    private final List<BaseTrace> traces = new ArrayList<>(1);

    private int traceOffset = 0;

    private FloatFft fft = null;

    PeakDetector(int sampleRate, TncEventListener tncEventListener, float minScale, float maxScale, float decay) {
        super(sampleRate, 1, tncEventListener);
        this.minScale = minScale;
        this.maxScale = maxScale;
        this.decay = decay;
        // Names debug channels 0 to 2 for the onBandTable calls below.
        WoADService.getInstance().onStatus(0, "RAW AUDIO");
        WoADService.getInstance().onStatus(1, "FFT");
        WoADService.getInstance().onStatus(2, "EYE DIAGRAM");
    }

    private void updatePeakBin() {
        // getOffset() / getPendingFrames() is the per-bin step also used for gainAt, so this picks
        // the bin at 6300 on that scale, with negative results clamped to 0.
        setPeakIndex((int) Math.floor(6300.0f / ((float) getOffset() / getPendingFrames())));
    }

    public static PeakDetector create(int sampleRate, TncEventListener tncEventListener) {
        PeakDetector peakDetector = new PeakDetector(sampleRate, tncEventListener, 8.0f, 16.0f, 0.4f);
        peakDetector.addTracePoints(new float[]{0.0f});
        return peakDetector;
    }

    private void addTracePoints(float[] trace_point_indices) {
        if (trace_point_indices == null || this.traces == null) {
            return;
        }
        for (float point : trace_point_indices) {
            this.traces.add(ZeroCrossingTrace.create(this, point));
        }
    }

    // Compares the power up to the peak bin with the power above it to decide whether a signal is present.
    private void updateDecision(float[] eye_buffer, float[] frequency_buffer, DebugView graphView) {
        float inBandPower = 0.0f;
        float outOfBandPower = 0.0f;
        boolean active = false;
        // Bins 0 to peakIndex count as in band and those up to 2*peakIndex-1 as out of band, so
        // peakIndex 100 compares 101 bins with 99. The signal is active when the mean in-band
        // power is over 15 times the mean out-of-band power.
        int binCount = this.peakIndex * 2;
        for (int i = 0; i < binCount; i++) {
            float real = eye_buffer[i];
            float imag = frequency_buffer[i];
            float power = (real * real) + (imag * imag);
            if (i > this.peakIndex) {
                outOfBandPower += power;
            } else {
                inBandPower += power;
            }
        }
        int peak = this.peakIndex;
        if ((inBandPower / (peak + 1)) > (outOfBandPower / (binCount - (peak + 1))) * 15.0f) {
            active = true;
        }
        setActive(active);
        if (graphView != null) {
            WoADService.getInstance().onBandTable(1, eye_buffer);
            WoADService.getInstance().onBandTable(2, frequency_buffer);
        }
    }

    private void applyWindowedFft(float[] eye_buffer, DebugView graphView) {
        int length = eye_buffer.length;
        // Only power-of-two lengths are transformed; any other length leaves the block unfiltered
        // and the active state unchanged.
        if (Integer.bitCount(length) == 1) {
            this.fft.transform(eye_buffer, this.fftBuffer, false);
            updateDecision(eye_buffer, this.fftBuffer, graphView);
            float offset = (float) getOffset() / length;
            this.window.setScale(FskDemodulator.SQRT_HALF / length);
            for (int i = 0; i < length; i++) {
                // Bins above half the length use the mirrored frequency, and both real and
                // imaginary parts get the square root of the window gain.
                float gain = (float) (i > (eye_buffer.length / 2) ? Math.sqrt(this.window.gainAt((length - i) * offset)) : Math.sqrt(this.window.gainAt(i * offset)));
                eye_buffer[i] = eye_buffer[i] * gain;
                float[] imag = this.fftBuffer;
                imag[i] = imag[i] * gain;
            }
            this.fft.inverse(eye_buffer, this.fftBuffer);
            if (graphView != null) {
                WoADService.getInstance().onBandTable(3, eye_buffer);
            }
        }
    }

    /**
     * Returns the view only when the content view and the debug view are both visible (0 is
     * View.VISIBLE). Any other case, or a NullPointerException, gives null, which turns off graph
     * output for the block.
     */
    private static DebugView getDebugView() {
        DebugView graphView = null;
        try {
            androidx.appcompat.app.AppCompatActivity activity = MainActivity.getInstance();
            if (activity != null) {
                View content = activity.findViewById(android.R.id.content);
                if (content != null && content.getVisibility() == 0) {
                    graphView = (DebugView) content.findViewById(R.id.debug_main_view);
                    if (graphView != null && graphView.getVisibility() != 0) {
                        return null;
                    }
                }
            }
        } catch (NullPointerException e) {
            // no debug view available
        }
        return graphView;
    }

    int getEyeSamples() {
        return this.eyeSamples;
    }

    protected void setPeakIndex(int peak_index) {
        this.peakIndex = peak_index;
        if (peak_index < 0) {
            this.peakIndex = 0;
        }
    }

    @Override
    public void onStatus(int audio_source) {
        // If the argument divided by getFrameLength() is 5, the FFT holds highestOneBit(5120) * 2
        // = 8192 samples, traceOffset is 40 and holdCount is 120. Gain is then 5, and with decay
        // 0.4 eyeSamples is 2.
        int frameLength = audio_source / getFrameLength();
        WoADService.getInstance().onLevelA(0.0f);
        WoADService.getInstance().onLevelB(audio_source / 9600.0f);
        int fftSize = Integer.highestOneBit(frameLength * 1024) * 2;
        setFrameIndex(audio_source);
        setGain((float) audio_source / getFrameLength());
        this.eyeSamples = (int) Math.ceil(getGain() * this.decay);
        this.traceOffset = Math.round(this.minScale * frameLength);
        setHoldCount(Math.round((this.minScale + this.maxScale) * frameLength));
        setPendingFrames(fftSize);
        this.fft = new FloatFft(fftSize);
        this.windowBuffer = new float[getHoldCount()];
        this.fftBuffer = new float[fftSize];
        updatePeakBin();
    }

    @Override
    public boolean processFrame(float[] eye_buffer) {
        DebugView debugView = getDebugView();
        if (debugView != null) {
            WoADService.getInstance().onBandTable(0, eye_buffer);
        }
        boolean frameLength = true;
        try {
            // The raw tail is saved before tapering changes it, and a failed copy makes the method
            // return false while still processing the block.
            System.arraycopy(eye_buffer, getPendingFrames() - getHoldCount(), this.windowBuffer, 0, getHoldCount());
        } catch (IndexOutOfBoundsException e) {
            frameLength = false;
        }
        // Taper both ends of the frame with a quarter sine.
        for (int i = 0; i < this.traceOffset; i++) {
            // The factor rises from 0 at i = 0 toward 1 at traceOffset and is applied to the same
            // distance from both ends.
            float taper = (float) Math.sin((i * 1.5707963267948966d) / this.traceOffset);
            eye_buffer[i] = eye_buffer[i] * taper;
            int end = getPendingFrames() - i;
            int mirroredIndex = end - 1;
            eye_buffer[end - 1] = eye_buffer[mirroredIndex] * taper;
        }
        processBlock(eye_buffer);
        try {
            // Putting the tail at the front matches the holdCount - pendingFrames shift that
            // finish applies to each trace's edge and phase.
            System.arraycopy(this.windowBuffer, 0, eye_buffer, 0, getHoldCount());
        } catch (IndexOutOfBoundsException e) {
            frameLength = false;
        }
        if (debugView != null) {
            debugView.postInvalidate();
        }
        return frameLength;
    }

    @Override
    protected void flushBlock() {
        for (BaseTrace trace : this.traces) {
            trace.reset();
        }
    }

    public void processBlock(float[] eye_buffer) {
        DebugView graphView = getDebugView();
        Arrays.fill(this.fftBuffer, 0.0f);
        applyWindowedFft(eye_buffer, graphView);
        measureLevels(eye_buffer);
        // Scanning starts at the earliest start among the traces and stops traceOffset before the
        // end, so the tapered end is not scanned in this block.
        int index = Integer.MAX_VALUE;
        for (BaseTrace trace : this.traces) {
            int start = trace.findStart(eye_buffer);
            if (start < index) {
                index = start;
            }
        }
        while (index < getPendingFrames() - this.traceOffset) {
            for (BaseTrace trace2 : this.traces) {
                trace2.scanSample(eye_buffer, index);
            }
            index++;
        }
        for (BaseTrace trace3 : this.traces) {
            trace3.finish();
        }
    }

    int getTraceOffset() {
        return this.traceOffset;
    }
}

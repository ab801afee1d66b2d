package app.audio;

import android.content.Intent;

import com.prisavia.service.WoADService;
import com.prisavia.woad.WoADBroadcastReceiver;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;

import link.TncEventListener;

/**
 * Base of the demodulators. AudioReaderTask calls onStatus with the sample rate, then processFrame
 * for every block of getPendingFrames() samples, whose first getHoldCount() samples repeat the
 * end of the block before. It keeps the block geometry the subclass sets and the carrier state
 * (reporting its changes), reports the audio level and passes each received frame on once.
 */
public abstract class AudioLevelMeter {
    /** Frames equal to one passed on within this many bit times are repeats from another decoder. */
    private static final int REPEAT_BITS = 4096;
    private static final int RECENT_FRAMES = 4;

    private final int baudRate;
    private final int bitsPerSymbol;
    private final TncEventListener listener;
    private final ArrayDeque<Object[]> recent;

    private int sampleRate;
    private float gain;
    private int holdCount;
    private int pendingFrames;
    private boolean active;
    private long samplesSeen;

    /**
     * @param baudRate      bits per second
     * @param bitsPerSymbol bits each symbol carries
     * @param listener      receives the frames
     */
    protected AudioLevelMeter(int baudRate, int bitsPerSymbol, TncEventListener listener) {
        this.baudRate = baudRate;
        this.bitsPerSymbol = bitsPerSymbol;
        this.listener = listener;
        this.recent = new ArrayDeque<>(RECENT_FRAMES);
    }

    /** Sets up the filters for the sample rate; sets the block geometry. */
    public abstract void onStatus(int sampleRate);

    /**
     * Demodulates one block. On return the first getHoldCount() entries hold the raw end of this
     * block, for the next one. False when the block did not fit the geometry.
     */
    public abstract boolean processFrame(float[] block);

    /** Drops any partly received frames. */
    protected abstract void flushBlock();

    public int getFrameLength() {
        return baudRate;
    }

    public int getChannels() {
        return bitsPerSymbol;
    }

    /** Symbols per second. */
    public int getSamplesPerChannel() {
        return baudRate / bitsPerSymbol;
    }

    /** The sample rate. */
    public int getOffset() {
        return sampleRate;
    }

    protected void setFrameIndex(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /** Samples per symbol. */
    public float getGain() {
        return gain;
    }

    protected void setGain(float gain) {
        this.gain = gain;
    }

    public int getHoldCount() {
        return holdCount;
    }

    protected void setHoldCount(int holdCount) {
        this.holdCount = holdCount;
    }

    /** Samples in a block. */
    public int getPendingFrames() {
        return pendingFrames;
    }

    protected void setPendingFrames(int pendingFrames) {
        this.pendingFrames = pendingFrames;
    }

    /**
     * Carrier detect, set by the demodulator for each block before its frames are passed on; a
     * change is reported to the listener (signal acquired or lost).
     */
    protected void setActive(boolean active) {
        if (listener != null && active != this.active) {
            if (active) {
                listener.onConnected();
            } else {
                listener.onDisconnected();
            }
        }
        this.active = active;
    }

    /** True while the last block held a signal in the modem's band. */
    public boolean isActive() {
        return active;
    }

    /**
     * Shows the level of the new samples of a block (RMS and peak, 0 to 1 of full scale) on the
     * audio level meter, through the app's receiver, and counts them.
     */
    protected void measureLevels(float[] block) {
        float peak = 0.0f;
        double sum = 0.0;
        int start = Math.min(holdCount, block.length);
        for (int i = start; i < block.length; i++) {
            peak = Math.max(peak, Math.abs(block[i]));
            sum += (double) block[i] * block[i];
        }
        int count = block.length - start;
        samplesSeen += count;
        WoADService service = WoADService.getInstance();
        if (service != null && count > 0) {
            Intent intent = new Intent(service, WoADBroadcastReceiver.class).setAction("com.prisavia.woad.WoADActionIndicateAudioLevel");
            intent.putExtra("level", (float) Math.sqrt(sum / count));
            intent.putExtra("peak", peak);
            service.sendBroadcast(intent);
        }
    }

    /**
     * Passes the first length bytes on as a frame, unless the same frame was passed on a moment
     * before: every decoder working on the signal may find it.
     */
    public void processBuffer(byte[] buffer, int length) {
        byte[] frame = Arrays.copyOf(buffer, length);
        long window = sampleRate > 0 ? (long) sampleRate * REPEAT_BITS / baudRate : 0L;
        for (Iterator<Object[]> it = recent.iterator(); it.hasNext(); ) {
            Object[] entry = it.next();
            if (samplesSeen - (Long) entry[1] > window) {
                it.remove();
            } else if (Arrays.equals((byte[]) entry[0], frame)) {
                return;
            }
        }
        if (recent.size() == RECENT_FRAMES) {
            recent.removeFirst();
        }
        recent.addLast(new Object[]{frame, samplesSeen});
        if (listener != null) {
            listener.onData(frame);
        }
    }
}

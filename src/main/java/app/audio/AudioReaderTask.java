package app.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import com.prisavia.service.WoADService;
import com.prisavia.woad.SessionConfig;

import java.io.IOException;

import link.TncEventListener;

/**
 * The receive thread of an audio modem: records mono 16-bit audio from the chosen device and
 * feeds it to the demodulator block by block, each block starting with the tail of the one
 * before, until the thread is interrupted.
 */
public class AudioReaderTask implements Runnable {
    private static final int[] SAMPLE_RATES = {48000, 44100};

    private final AudioLevelMeter demodulator;
    private final TncEventListener layer;
    private final SessionConfig config;

    public AudioReaderTask(AudioLevelMeter demodulator, TncEventListener layer, SessionConfig config) {
        this.demodulator = demodulator;
        this.layer = layer;
        this.config = config;
    }

    @Override
    public void run() {
        int sampleRate = 0;
        int minBuffer = 0;
        for (int rate : SAMPLE_RATES) {
            minBuffer = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minBuffer > 0) {
                sampleRate = rate;
                break;
            }
        }
        if (sampleRate == 0) {
            layer.onError(new IOException("no audio input sample rate"));
            return;
        }

        demodulator.onStatus(sampleRate);
        demodulator.flushBlock();
        float[] block = new float[demodulator.getPendingFrames()];
        int hold = demodulator.getHoldCount();
        short[] pcm = new short[block.length - hold];

        AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, pcm.length * 2 * 2));
        } catch (IllegalArgumentException | SecurityException e) {
            layer.onError(e);
            return;
        }
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            layer.onError(new IOException("audio input not available"));
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            AudioRouteHelper.setPreferredDevice(record, false, WoADService.getInstance(), AudioRouteHelper.getPacketAudioDevice(config));
        }

        try {
            record.startRecording();
            while (!Thread.currentThread().isInterrupted()) {
                int filled = 0;
                while (filled < pcm.length && !Thread.currentThread().isInterrupted()) {
                    int read = record.read(pcm, filled, pcm.length - filled);
                    if (read < 0) {
                        layer.onError(new IOException("audio input read failed: " + read));
                        return;
                    }
                    filled += read;
                }
                if (filled < pcm.length) {
                    break;
                }
                for (int i = 0; i < pcm.length; i++) {
                    block[hold + i] = pcm[i] / 32768.0f;
                }
                demodulator.processFrame(block);
            }
        } catch (IllegalStateException e) {
            layer.onError(e);
        } finally {
            try {
                record.stop();
            } catch (IllegalStateException ignored) {
            }
            record.release();
            demodulator.flushBlock();
        }
    }
}

package afsk300;

import app.audio2.ToneGenerator;

import com.prisavia.woad.SessionConfig;

/**
 * Sends AFSK at 300 baud: the low tone 1600 Hz, the high tone 1800 Hz.
 */
public class Afsk300Receiver extends ToneGenerator {
    public Afsk300Receiver(int baudRate, int txDelay, int txTail, int channelMode, boolean pttTone, float pttFrequency, float pttRelativeVolume, float lowToneRelativeVolume, int fx25CheckBytes, SessionConfig config) {
        super(baudRate, 1600, 1800, txDelay, txTail, channelMode, pttTone, pttFrequency, pttRelativeVolume, lowToneRelativeVolume, fx25CheckBytes, config);
    }
}

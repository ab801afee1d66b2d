package afsk1200;

import app.audio2.ToneGenerator;

import com.prisavia.woad.SessionConfig;

/**
 * Sends AFSK at 1200 baud: the low tone 1200 Hz, the high tone 2200 Hz.
 */
public class Afsk1200Receiver extends ToneGenerator {
    public Afsk1200Receiver(int baudRate, int txDelay, int txTail, int channelMode, boolean pttTone, float pttFrequency, float pttRelativeVolume, float lowToneRelativeVolume, int fx25CheckBytes, SessionConfig config) {
        super(baudRate, 1200, 2200, txDelay, txTail, channelMode, pttTone, pttFrequency, pttRelativeVolume, lowToneRelativeVolume, fx25CheckBytes, config);
    }
}

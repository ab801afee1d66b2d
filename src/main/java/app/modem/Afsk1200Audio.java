/*
 * Provides a packet audio modem layer. On start it runs the shared setup in PacketAudioBase,
 * builds an Afsk1200Demodulator and an Afsk1200Receiver, and starts a named thread that runs an
 * AudioReaderTask over the demodulator. The receiver is passed to attachDecoder only after
 * super.start, so it gets the PTT outputs the base class has just read; outgoing frames and
 * release then go through the base class. The package-private no-argument instance acts as a
 * factory: create builds a configured instance through the private constructor.
 */
package app.modem;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.service.WoADService;
import com.prisavia.woad.SessionConfig;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;

import java.util.ArrayList;
import java.util.List;

import afsk1200.Afsk1200Demodulator;
import afsk1200.Afsk1200Receiver;
import app.audio.AudioReaderTask;
import ax25.Ax25Config;

public class Afsk1200Audio extends PacketAudioBase {

    Afsk1200Audio() {
    }

    @Override
    public boolean start(final WoADService service, final SessionConfig audioSettings) {

        // Must run first, because it refills the PTT, channel and FX.25 fields that the getters
        // below and attachDecoder read.
        super.start(service, audioSettings);

        // Falls back to 1.0 when the stored value is missing or is not a float; for example,
        // "loud" leaves 1.0 in place.
        float invertedLowTone = 1.0f;
        final String newInvertedLowTone = getProps().getString("packet_audio_low_tone_relative_volume", Float.toString(invertedLowTone));
        if (newInvertedLowTone != null) {
            try {
                invertedLowTone = Float.parseFloat(newInvertedLowTone);
            } catch (final NumberFormatException e) {
                // ignore the change
            }
        }

        final Afsk1200Demodulator demodulator = Afsk1200Demodulator.create(1200.0f, 2200.0f, 1200, this);

        // The receiver is attached before the reader thread starts, so release and sendFrames find
        // it set once start returns.
        attachDecoder(new Afsk1200Receiver(1200, getConfig().getTxDelay(), getConfig().getTxTail(), getChannelMode(), isPttTone(), getPttFrequency(), getPttRelativeVolume(), invertedLowTone, getFx25CheckBytes(), audioSettings));

        final AudioReaderTask reader = new AudioReaderTask(demodulator, this, audioSettings);
        setThread(new Thread(reader));
        getThread().setName("WoAD_AUDIO_READER_AFSK_1200");
        getThread().start();

        return true;

    }

    @Override
    public void saveSettings(final SharedPreferences.Editor editor, final SharedPreferences sharedPreferences, final PreferenceMap preferenceMap, final Context context) {
        super.saveSettings(editor, sharedPreferences, preferenceMap, context);
        // Writes the default "1.0" for the low-tone setting, the same fallback that start and
        // setDefaults use.
        preferenceMap.putString(editor, "packet_audio_low_tone_relative_volume", "1.0");
    }

    @Override
    public PhysicalLayer create(final String key, final PreferenceMap layer, final Ax25Config ax25Config, final WoADService woadService) {
        return new Afsk1200Audio(ax25Config, woadService, layer);
    }

    @Override
    public boolean matchesConfig(final PreferenceMap preferenceMap) {
        return true;
    }

    @Override
    public String getProtocol() {
        return "AFSK";
    }

    @Override
    public SettingsPreferenceFragment getPreferenceScreen() {
        return null;
    }

    @Override
    public void setDefaults(final SharedPreferences sharedPreferences, final PreferenceMap preferenceMap, final Context context) {
        super.setDefaults(sharedPreferences, preferenceMap, context);
        preferenceMap.put("AFSK_VERSION", "1");
        preferenceMap.loadString(sharedPreferences, "packet_audio_low_tone_relative_volume", "1.0");
    }

    @Override
    public String getLabel(final Context context) {
        return context.getString(R.string.layer_afsk_1200);
    }

    @Override
    public String getKey() {
        return "AFSK_1200";
    }

    @Override
    public List getVersions(final SharedPreferences sharedPreferences, final Context context) {
        // Builds a new list on each call, holding the single version 0.
        final List versions = new ArrayList(1);
        versions.add(0);
        return versions;
    }

    private Afsk1200Audio(final Ax25Config ax25Config, final WoADService woadService, final PreferenceMap preferenceMap) {
        super(ax25Config, woadService, preferenceMap);
    }

}

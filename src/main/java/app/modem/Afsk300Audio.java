/*
 * Provides the AFSK_300 packet audio modem layer. start runs the PacketAudioBase setup, reads the
 * low-tone relative volume, builds an Afsk300Demodulator and an Afsk300Receiver, and runs an
 * AudioReaderTask over the demodulator on its own thread. The receiver goes to attachDecoder only
 * after super.start has loaded the PTT settings, so the base class can forward them to it. The
 * no-argument instance acts as a factory whose create returns a layer bound to the given config,
 * service and preference map.
 */
package app.modem;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.service.WoADService;
import com.prisavia.woad.SessionConfig;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;

import java.util.List;

import afsk300.Afsk300Demodulator;
import afsk300.Afsk300Receiver;
import app.audio.AudioReaderTask;
import ax25.Ax25Config;

public class Afsk300Audio extends PacketAudioBase {

    Afsk300Audio() {
    }

    @Override
    public boolean start(final WoADService service, final SessionConfig audioSettings) {

        // Loads the settings that the getters and attachDecoder depend on; calling it later would
        // leave them at their previous or initial values.
        super.start(service, audioSettings);

        // A stored value that fails Float.parseFloat, such as "0,5", leaves the 1.0 default.
        float invertedLowTone = 1.0f;
        final String newInvertedLowTone = getProps().getString("packet_audio_low_tone_relative_volume", Float.toString(invertedLowTone));
        if (newInvertedLowTone != null) {
            try {
                invertedLowTone = Float.parseFloat(newInvertedLowTone);
            } catch (final NumberFormatException e) {
                // ignore the change
            }
        }

        final Afsk300Demodulator demodulator = Afsk300Demodulator.create(1600.0f, 1800.0f, 300, this);

        // Attached before the thread starts, so the base class's send and release paths have an
        // object once start returns true.
        attachDecoder(new Afsk300Receiver(300, getConfig().getTxDelay(), getConfig().getTxTail(), getChannelMode(), isPttTone(), getPttFrequency(), getPttRelativeVolume(), invertedLowTone, getFx25CheckBytes(), audioSettings));

        final AudioReaderTask reader = new AudioReaderTask(demodulator, this, audioSettings);
        setThread(new Thread(reader));
        getThread().setName("WoAD_AUDIO_READER_AFSK_300");
        getThread().start();

        return true;

    }

    @Override
    public void saveSettings(final SharedPreferences.Editor editor, final SharedPreferences sharedPreferences, final PreferenceMap preferenceMap, final Context context) {
        super.saveSettings(editor, sharedPreferences, preferenceMap, context);
        preferenceMap.putString(editor, "packet_audio_low_tone_relative_volume", "1.0");
    }

    @Override
    public PhysicalLayer create(final String key, final PreferenceMap layer, final Ax25Config ax25Config, final WoADService woadService) {
        return new Afsk300Audio(ax25Config, woadService, layer);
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
        // Records a version marker under a key of its own, next to the shared AUDIO_VERSION that
        // the base writes.
        preferenceMap.put("AFSK_300_VERSION", "1");
        preferenceMap.loadString(sharedPreferences, "packet_audio_low_tone_relative_volume", "1.0");
    }

    @Override
    public String getLabel(final Context context) {
        return context.getString(R.string.layer_afsk_300);
    }

    @Override
    public String getKey() {
        return "AFSK_300";
    }

    @Override
    public List getVersions(final SharedPreferences sharedPreferences, final Context context) {
        return null;
    }

    private Afsk300Audio(final Ax25Config ax25Config, final WoADService woadService, final PreferenceMap preferenceMap) {
        super(ax25Config, woadService, preferenceMap);
    }

}

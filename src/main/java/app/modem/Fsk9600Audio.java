/*
 * Provides the FSK packet audio layer stored under the key "FSK". start runs the PacketAudioBase
 * setup, creates a PeakDetector that feeds an AudioReaderTask on a named thread, and attaches an
 * FskDemodulator. That attached object receives the PTT settings, the outgoing frames from
 * sendFrames and the release call. Unlike the AFSK layers it reads no low-tone volume, so
 * saveSettings adds nothing to the base keys and setDefaults adds only a version marker.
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

import app.audio.AudioReaderTask;
import ax25.Ax25Config;
import dsp.eye.FskDemodulator;
import dsp.eye.PeakDetector;

public class Fsk9600Audio extends PacketAudioBase {

    Fsk9600Audio() {
    }

    @Override
    public boolean start(final WoADService service, final SessionConfig audioSettings) {

        // Fills the PTT, channel and FX.25 fields before the FskDemodulator is built from the
        // getters.
        super.start(service, audioSettings);

        final PeakDetector peakDetector = PeakDetector.create(9600, this);

        // Attached after super.start so the base class forwards the PTT ports it has just read.
        attachDecoder(new FskDemodulator(getConfig().getTxDelay(), getConfig().getTxTail(), getChannelMode(), isPttTone(), getPttFrequency(), getPttRelativeVolume(), getFx25CheckBytes(), audioSettings));

        final AudioReaderTask reader = new AudioReaderTask(peakDetector, this, audioSettings);
        setThread(new Thread(reader));
        getThread().setName("WoAD_AUDIO_READER_FSK_9600");
        getThread().start();

        return true;

    }

    @Override
    public void saveSettings(final SharedPreferences.Editor editor, final SharedPreferences sharedPreferences, final PreferenceMap preferenceMap, final Context context) {
        // Only the base keys are written; this layer stores no extra setting.
        super.saveSettings(editor, sharedPreferences, preferenceMap, context);
    }

    @Override
    public PhysicalLayer create(final String key, final PreferenceMap layer, final Ax25Config ax25Config, final WoADService woadService) {
        return new Fsk9600Audio(ax25Config, woadService, layer);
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
        preferenceMap.put("FSK_9600_VERSION", "1");
    }

    @Override
    public String getLabel(final Context context) {
        return context.getString(R.string.layer_fsk_9600);
    }

    @Override
    public String getKey() {
        return "FSK";
    }

    @Override
    public List getVersions(final SharedPreferences sharedPreferences, final Context context) {
        final List versions = new ArrayList(1);
        // Reports a single version, 3, in a new list on each call.
        versions.add(3);
        return versions;
    }

    private Fsk9600Audio(final Ax25Config ax25Config, final WoADService woadService, final PreferenceMap preferenceMap) {
        super(ax25Config, woadService, preferenceMap);
    }

}

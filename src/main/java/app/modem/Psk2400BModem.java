/*
 * A sound-card modem. On start it pairs a PhaseModeNarrow demodulator with a DualToneModeB
 * modulator, built from the config's TX delay and tail and from the base class's channel mode, PTT
 * tone, PTT frequency and volume, and FX.25 check bytes. An AudioReaderTask then runs on its own
 * thread. The no-argument instance acts as a factory: create ignores the key and builds a
 * configured instance through the private constructor.
 */
package app.modem;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.service.WoADService;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionConfig;

import java.util.ArrayList;
import java.util.List;

import app.audio.AudioReaderTask;
import ax25.Ax25Config;
import modem.modes.DualToneModeB;
import modem.modes.PhaseModeNarrow;

/**
 *
 * A 2400 baud PSK modem, variant B
 */
public class Psk2400BModem extends PacketAudioBase {

    Psk2400BModem() {
        super();
    }

    @Override
    public boolean start(WoADService service, SessionConfig session) {
        super.start(service, session);

        PhaseModeNarrow demodulator = PhaseModeNarrow.create(this);

        DualToneModeB modulator = new DualToneModeB(
            this.getConfig().getTxDelay(),
            this.getConfig().getTxTail(),
            this.getChannelMode(),
            this.isPttTone(),
            this.getPttFrequency(),
            getPttRelativeVolume(),
            getFx25CheckBytes(), session);

        // The modulator is attached before the reader thread starts.
        this.attachDecoder(modulator);

        AudioReaderTask reader = new AudioReaderTask(demodulator, this, session);

        // The thread is stored through setThread before it starts, so getThread reaches it
        // afterwards; start returns true once it has been launched.
        this.setThread(new Thread(reader));
        this.getThread().setName("WoAD_AUDIO_READER_PSK_2400_B");

        this.getThread().start();

        return true;
    }

    @Override
    public void saveSettings(SharedPreferences.Editor fedit, SharedPreferences fprefs, PreferenceMap km, Context ctx) {


        super.saveSettings(fedit, fprefs, km, ctx);
    }

    @Override
    public PhysicalLayer create(String key, PreferenceMap prefs, Ax25Config text5Config, WoADService service) {
        return new Psk2400BModem(text5Config, service, prefs);
    }

    @Override
    public boolean matchesConfig(PreferenceMap props) {
        // Accepts any props, so with protocol AFSK, findActiveModem returns the first active layer
        // of that protocol.
        return true; // fixed types are always unique by definition
    }

    @Override
    public String getProtocol() {
        return "AFSK";
    }

    @Override
    public String getKey() {
        return "PSK_2400_B";
    }

    @Override
    public String getLabel(Context ctx) {
        return ctx.getString(R.string.packet_modem_psk_2400_b);
    }

    @Override
    public List<Integer> getVersions(SharedPreferences fprefs, Context ctx) {
        // Lists a single supported version, 1.
        List<Integer> result = new ArrayList<Integer>(1);
        result.add(1);
        return result;
    }

    @Override
    public SettingsPreferenceFragment getPreferenceScreen() {
        return null;
    }

    @Override
    public void setDefaults(SharedPreferences fprefs, PreferenceMap km, Context ctx) {
        super.setDefaults(fprefs, km, ctx);

        // Adds this modem's version key as the string "1", after the base defaults.
        km.put("PSK_2400_B_VERSION", "1");

    }

    private Psk2400BModem(Ax25Config cfg, WoADService service, PreferenceMap prefs) {
        super(cfg, service, prefs);
    }
}

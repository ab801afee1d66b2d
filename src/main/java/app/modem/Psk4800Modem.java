/*
 * A sound-card modem. On start it pairs a ThreeBitPhaseMode demodulator with an EightPhaseMode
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
import modem.modes.EightPhaseMode;
import modem.modes.ThreeBitPhaseMode;

public class Psk4800Modem extends PacketAudioBase {

    Psk4800Modem() {
        super();
    }

    @Override
    public boolean start(WoADService service, SessionConfig session) {
        super.start(service, session);

        ThreeBitPhaseMode demodulator = ThreeBitPhaseMode.create(this);

        EightPhaseMode modulator = new EightPhaseMode(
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
        this.getThread().setName("WoAD_AUDIO_READER_PSK_4800");

        this.getThread().start();

        return true;
    }

    @Override
    public void saveSettings(SharedPreferences.Editor fedit, SharedPreferences fprefs, PreferenceMap km, Context ctx) {

        super.saveSettings(fedit, fprefs, km, ctx);
    }

    @Override
    public PhysicalLayer create(String key, PreferenceMap prefs, Ax25Config text5Config, WoADService service) {
        return new Psk4800Modem(text5Config, service, prefs);
    }

    @Override
    public boolean matchesConfig(PreferenceMap km) {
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
        return "PSK_4800";
    }

    @Override
    public String getLabel(Context ctx) {
        return ctx.getString(R.string.packet_modem_psk_4800);
    }

    @Override
    public List<Integer> getVersions(SharedPreferences fprefs, Context ctx) {
        // Lists a single supported version, 2.
        final List<Integer> result = new ArrayList<Integer>(1);
        result.add(2);
        return result;
    }

    @Override
    public SettingsPreferenceFragment getPreferenceScreen() {
        return null;
    }

    @Override
    public void setDefaults(SharedPreferences fprefs, PreferenceMap km, Context ctx) {
        super.setDefaults(fprefs, km, ctx);

        // Stores "1" under PSK_VERSION, after the base defaults.
        km.put("PSK_VERSION", "1");
    }

    private Psk4800Modem(Ax25Config cfg, WoADService service, PreferenceMap prefs) {
        super(cfg, service, prefs);
    }
}

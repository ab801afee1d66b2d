/*
 * Holds the settings and the send path shared by the audio packet modem layers. start copies
 * preference values into fields, clamping and parsing as it goes, and attachDecoder hands the
 * enabled PTT outputs to a SignalEncoder that sendFrames and release then use. saveSettings writes
 * each key with its default, setDefaults loads the same keys into the preference map, and
 * getDescription builds display text straight from SharedPreferences rather than from the fields.
 * The expected order is start, then attachDecoder from the subclass, then sendFrames any number of
 * times, then release.
 */
package app.modem;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;

import com.prisavia.service.WoADService;
import com.prisavia.woad.SessionConfig;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;

import java.io.ByteArrayOutputStream;
import java.util.List;

import app.audio.SignalEncoder;
import ax25.Ax25Config;

/**
 * Shared base for the audio packet modems. start reads the PTT, channel, volume and FX.25
 * settings from the preference map. Each subclass then calls attachDecoder and starts its reader
 * thread. saveSettings and setDefaults cover the same keys with the same defaults.
 */
public abstract class PacketAudioBase extends PhysicalLayer {

    /**
     * Set only by attachDecoder. release and sendFrames use it without a null check, so a subclass
     * start must attach it before either of them runs.
     */
    private SignalEncoder decoder = null;

    /**
     * Each PTT port stays null unless its PTT option is enabled in start. attachDecoder forwards
     * only the ones that are not null.
     */
    private String rtsPort = null;
    private String rtsPortIdentifier = null;
    private String dtrPort = null;
    private String dtrPortIdentifier = null;
    private String catPort = null;
    private String catPortIdentifier = null;
    /**
     * start does not reset catUseDeviceSettings or the CAT line settings below; they change only
     * when CAT PTT is enabled. attachDecoder forwards them only together with catPort, which start
     * does reset.
     */
    private boolean catUseDeviceSettings = true;
    private String catBaudRate = null;
    private String catDataBits = null;
    private String catStopBits = null;
    private String catParity = null;
    private boolean catDtr = false;
    private boolean catRts = false;
    /**
     * Raw bytes from hexToBytes; each is an empty array when the stored hex is malformed.
     */
    private byte[] catPttOn = null;
    private byte[] catPttOff = null;
    private String gpioPin = null;
    private String hamlibAddress = null;
    private String hamlibPort = null;

    /**
     * start resets the tone, frequency and relative volume to these values before parsing the
     * stored strings, so a bad stored value yields the same default.
     */
    private boolean pttTone = false;
    private float pttFrequency = 1000.0f;
    private float pttRelativeVolume = 1.0f;
    private int channelMode = 1; // 1 = right, 2 = left, 3 = both

    /**
     * Parsed from a string preference; stays 0 when the stored text is not an integer.
     */
    private int fx25CheckBytes = 0;

    PacketAudioBase() {
    }

    // Returns an empty array when the length is odd or a character is not a hex digit
    private static byte[] hexToBytes (final String hex) {

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream(1);

        // A null string also skips the loop, so toByteArray returns an empty array.
        if (hex != null && ((hex.length() % 2) == 0)) {
            boolean error = false;

            // Reads two characters per byte, high nibble first; for example, "1A2B" gives 0x1A and
            // then 0x2B.
            for (int i = 0; i < hex.length(); i += 2) {
                // Character.digit with radix 16 accepts upper and lower case, so "ff" and "FF"
                // both give 0xFF.
                final int upper = Character.digit(hex.charAt(i), 16);
                final int lower = Character.digit(hex.charAt(i + 1), 16);
                if ((upper == -1) || (lower == -1)) {
                    error = true;
                    break;
                }

                // The result stays within 0 to 255; for example, upper 0xA and lower 0x5 give
                // 0xA5, and write keeps the low eight bits.
                final int b = (upper << 4) + lower;
                bytes.write((byte)b);
            }

            if (error) {
                // Drops the bytes already written, so a bad digit late in the string, as in
                // "1A2G", still yields an empty array rather than a partial one.
                bytes.reset();
            }

        }

        return bytes.toByteArray();

    }

    @Override
    public boolean isDuplex() {
        return true;
    }

    @Override
    public boolean start(final WoADService service, final SessionConfig settings) {

        // Clears the output targets left by a previous start, so a PTT option turned off since
        // then is not forwarded again by attachDecoder.
        this.rtsPort = null;
        this.rtsPortIdentifier = null;
        this.dtrPort = null;
        this.dtrPortIdentifier = null;
        this.catPort = null;
        this.gpioPin = null;
        this.hamlibAddress = null;
        this.hamlibPort = null;

        pttTone = getProps().getBoolean("packet_audio_ptt_tone", false);

        // Resetting these before parsing makes the Float.toString defaults below "1000.0" and
        // "1.0", and makes a parse failure leave these values.
        pttFrequency = 1000.0f;
        pttRelativeVolume = 1.0f;

        channelMode = 1;

        fx25CheckBytes = 0;

        if (getProps().getBoolean("packet_audio_set_volume", false)) {

            // Clamped to 0..100 before scaling, so a stored 150 acts as 100 and -5 acts as 0.
            int newVolume = getProps().getInt("packet_audio_volume", 50);
            if (newVolume > 100) {
                newVolume = 100;
            } else if (newVolume < 0) {
                newVolume = 0;
            }

            // If the service returns no AudioManager, the volume step is skipped. A
            // SecurityException from setStreamVolume is swallowed so start still succeeds.
            final AudioManager audio = (AudioManager) getService().getSystemService(Context.AUDIO_SERVICE);
            if (audio != null) {
                try {
                    // The SDK check short-circuits, so isVolumeFixed, which exists from API 21, is
                    // called only where it is available; on a fixed-volume device no change is
                    // attempted.
                    if (Build.VERSION.SDK_INT < 21 || !audio.isVolumeFixed()) {
                        // Scales the percentage to the stream's range with integer division: 50
                        // percent of a maximum of 15 gives 750 / 100 = 7.
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, 0);
                    }
                } catch (SecurityException se) {
                    // ignore this problem
                }
            }

        }

        // Any value other than the left and both constants keeps channelMode at 1.
        String channel = getProps().getString("packet_audio_afsk_channel", "PACKET_AUDIO_CHANNEL_RIGHT");
        if (channel.equals("PACKET_AUDIO_CHANNEL_LEFT")) {
            channelMode = 2;
        } else if (channel.equals("PACKET_AUDIO_CHANNEL_BOTH")) {
            channelMode = 3;
        }

        String newFrequency = getProps().getString("packet_audio_ptt_frequency", Float.toString(pttFrequency));
        if (newFrequency != null) {
            try {
                // A value such as "abc" throws NumberFormatException and leaves 1000.0 from the
                // reset above.
                pttFrequency = Float.parseFloat(newFrequency);
            } catch (NumberFormatException e) {
                // ignore the change
            }
        }

        // Same pattern as the frequency: a parse failure keeps the 1.0 set by the reset above.
        String newRelativeVolume = getProps().getString("packet_audio_ptt_relative_volume", Float.toString(pttRelativeVolume));
        if (newRelativeVolume != null) {
            try {
                pttRelativeVolume = Float.parseFloat(newRelativeVolume);
            } catch (NumberFormatException e) {
                // ignore the change
            }
        }

        // The default "0" parses to 0, so an unset key leaves fx25CheckBytes at 0.
        String newFx25CheckBytes = getProps().getString("packet_audio_fx_25_check_bytes", Integer.toString(fx25CheckBytes));
        if (newFx25CheckBytes != null) {
            try {
                fx25CheckBytes = Integer.parseInt(newFx25CheckBytes);
            } catch (NumberFormatException e) {
                // ignore the change
            }
        }

        // An enabled option stores "" when its port key is missing. Because "" is not null,
        // attachDecoder still forwards it.
        if (getProps().getBoolean("packet_audio_ptt_usb_rts", false)) {
            rtsPort = getProps().getString("packet_audio_ptt_usb_rts_port", "");
            rtsPortIdentifier = getProps().getString("packet_audio_ptt_usb_rts_port_identifier", "");
        }
        if (getProps().getBoolean("packet_audio_ptt_usb_dtr", false)) {
            dtrPort = getProps().getString("packet_audio_ptt_usb_dtr_port", "");
            dtrPortIdentifier = getProps().getString("packet_audio_ptt_usb_dtr_port_identifier", "");
        }

        // CAT needs its serial line settings as well as the port. The fallbacks here match the
        // ones saveSettings writes, such as "9600" and "PARITY_NONE".
        if (getProps().getBoolean("packet_audio_ptt_usb_cat", false)) {
            catPort = getProps().getString("packet_audio_ptt_usb_cat_port", "");
            catPortIdentifier = getProps().getString("packet_audio_ptt_usb_cat_port_identifier", "");
            catUseDeviceSettings = getProps().getBoolean("packet_audio_usb_cat_ptt_use_device_settings", true);
            catBaudRate = getProps().getString("packet_audio_usb_cat_ptt_baud_rate", "9600");
            catDataBits = getProps().getString("packet_audio_usb_cat_ptt_data_bits", "8");
            catStopBits = getProps().getString("packet_audio_usb_cat_ptt_stop_bits", "1");
            catParity = getProps().getString("packet_audio_usb_cat_ptt_parity", "PARITY_NONE");
            catDtr = getProps().getBoolean("packet_audio_usb_cat_ptt_dtr", true);
            catRts = getProps().getBoolean("packet_audio_usb_cat_ptt_rts", false);
            // Malformed or odd-length hex for either PTT command becomes an empty array rather
            // than an exception.
            catPttOn = PacketAudioBase.hexToBytes(getProps().getString("packet_audio_ptt_usb_cat_ptt_on", ""));
            catPttOff = PacketAudioBase.hexToBytes(getProps().getString("packet_audio_ptt_usb_cat_ptt_off", ""));
        }

        if (getProps().getBoolean("packet_audio_ptt_gpio", false)) {
            gpioPin = getProps().getString("packet_audio_ptt_gpio_pin", "");
        }

        if (getProps().getBoolean("packet_audio_ptt_hamlib", false)) {
            hamlibAddress = getProps().getString("packet_audio_ptt_hamlib_ip_address", "");
            // The port falls back to the string "4532". attachDecoder forwards the Hamlib pair
            // only when the address and the port are both non-null.
            hamlibPort = getProps().getString("packet_audio_ptt_hamlib_ip_port", String.valueOf(4532));
        }

        // Always reports success, because volume and parse problems are absorbed above.
        return true;

    }

    @Override
    public void saveSettings(final SharedPreferences.Editor editor, final SharedPreferences sharedPreferences, final PreferenceMap preferenceMap, final Context context) {
        // Writes each base key with its default value, the same defaults setDefaults falls back
        // to. Subclasses call this first and then add their own keys.
        preferenceMap.putString(editor, "packet_audio_afsk_mode", "PACKET_AUDIO_MODE_SIMPLEX");
        preferenceMap.putString(editor, "packet_audio_afsk_channel", "PACKET_AUDIO_CHANNEL_RIGHT");
        preferenceMap.putBoolean(editor, "packet_audio_set_volume", false);
        preferenceMap.putInt(editor, "packet_audio_volume", 50);
        preferenceMap.putBoolean(editor, "packet_audio_ptt_tone", false);
        preferenceMap.putString(editor, "packet_audio_ptt_frequency", "1000.0");
        preferenceMap.putString(editor, "packet_audio_ptt_relative_volume", "1.0");
        preferenceMap.putString(editor, "packet_audio_fx_25_check_bytes", "0");

        preferenceMap.putBoolean(editor, "packet_audio_ptt_usb_rts", false);
        preferenceMap.putString(editor, "packet_audio_ptt_usb_rts_port", "");
        // The description keys are stored here, but start never reads them.
        preferenceMap.putString(editor, "packet_audio_ptt_usb_rts_port_description", "");
        preferenceMap.putString(editor, "packet_audio_ptt_usb_rts_port_identifier", "");
        preferenceMap.putBoolean(editor, "packet_audio_ptt_usb_dtr", false);
        preferenceMap.putString(editor, "packet_audio_ptt_usb_dtr_port", "");
        preferenceMap.putString(editor, "packet_audio_ptt_usb_dtr_port_description", "");
        preferenceMap.putString(editor, "packet_audio_ptt_usb_dtr_port_identifier", "");
        preferenceMap.putBoolean(editor, "packet_audio_ptt_usb_cat", false);
        preferenceMap.putString(editor, "packet_audio_ptt_usb_cat_port", "");
        preferenceMap.putString(editor, "packet_audio_ptt_usb_cat_port_description", "");
        preferenceMap.putString(editor, "packet_audio_ptt_usb_cat_port_identifier", "");
        preferenceMap.putString(editor, "packet_audio_ptt_usb_cat_ptt_on", "");
        preferenceMap.putString(editor, "packet_audio_ptt_usb_cat_ptt_off", "");
        preferenceMap.putBoolean(editor, "packet_audio_usb_cat_ptt_use_device_settings", true);
        preferenceMap.putString(editor, "packet_audio_usb_cat_ptt_baud_rate", "9600");
        preferenceMap.putString(editor, "packet_audio_usb_cat_ptt_data_bits", "8");
        preferenceMap.putString(editor, "packet_audio_usb_cat_ptt_stop_bits", "1");
        preferenceMap.putString(editor, "packet_audio_usb_cat_ptt_parity", "PARITY_NONE");
        preferenceMap.putBoolean(editor, "packet_audio_usb_cat_ptt_dtr", true);
        preferenceMap.putBoolean(editor, "packet_audio_usb_cat_ptt_rts", false);
        preferenceMap.putBoolean(editor, "packet_audio_ptt_gpio", false);
        preferenceMap.putString(editor, "packet_audio_ptt_gpio_pin", "");
        preferenceMap.putBoolean(editor, "packet_audio_ptt_hamlib", false);
        preferenceMap.putString(editor, "packet_audio_ptt_hamlib_ip_address", "");
        preferenceMap.putString(editor, "packet_audio_ptt_hamlib_ip_port", String.valueOf(4532));

        // The audio device key is written only on API 23 (M) and later, matching the same guard in
        // setDefaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            preferenceMap.putString(editor, "packet_audio_device", String.valueOf(0));
        }
    }

    protected PacketAudioBase(final Ax25Config ax25Config, final WoADService woadService, final PreferenceMap preferenceMap) {
        super(ax25Config, woadService, preferenceMap);
    }

    @Override
    public void release(final WoADService service) {

        // The reader thread is interrupted before the attached object is finished. The check is
        // there because a layer that never started has no thread.
        if (getThread() != null) {
            getThread().interrupt();
        }

        decoder.finish();

    }

    @Override
    public void sendFrames(final List outgoing) {
        // Passes the whole list in one call to encodePackets; nothing here splits or filters it.
        decoder.encodePackets(outgoing);
    }

    /**
     * Package-private accessors that subclasses use to build their receivers after start has
     * filled the fields.
     */
    int getChannelMode() {
        return channelMode;
    }

    int getFx25CheckBytes() {
        return fx25CheckBytes;
    }

    float getPttRelativeVolume() {
        return pttRelativeVolume;
    }

    boolean isPttTone() {
        return pttTone;
    }

    float getPttFrequency() {
        return pttFrequency;
    }


    /**
     * Must run after start, because it forwards only the PTT settings that start filled in. Each
     * one is passed on only when it is non-null. A second call replaces the attached object and
     * adds the entries to the new one.
     */
    void attachDecoder(final SignalEncoder signalEncoder) {

        this.decoder = signalEncoder;

        // Each PTT kind goes to its own method on the attached object: RTS to addEntry, DTR to
        // addComment, CAT to addMetadata, GPIO to addTitle and Hamlib to addHeaderField.
        if (rtsPort != null) {
            decoder.addEntry(rtsPort, rtsPortIdentifier);
        }
        if (dtrPort != null) {
            decoder.addComment(dtrPort, dtrPortIdentifier);
        }

        if (catPort != null) {
            decoder.addMetadata(catPort, catPortIdentifier, catUseDeviceSettings, catBaudRate, catDataBits, catStopBits, catParity, catDtr, catRts, catPttOn, catPttOff);
        }

        if (gpioPin != null) {
            decoder.addTitle(gpioPin);
        }

        // start sets both fields together, so the pair is forwarded only when Hamlib PTT was
        // enabled.
        if (hamlibAddress != null && hamlibPort != null) {
            decoder.addHeaderField(hamlibAddress, hamlibPort);
        }

    }

    @Override
    public PhysicalLayerType getLayerType() {
        PhysicalLayerType plt = PhysicalLayerType.PHYSICAL_LAYER_SIMPLEX;
        // Without a preference map the layer reports simplex. With one, only the exact duplex
        // constant switches it, so any other stored mode stays simplex.
        if (getProps() != null && getProps().getString("packet_audio_afsk_mode", "PACKET_AUDIO_MODE_SIMPLEX").equals("PACKET_AUDIO_MODE_DUPLEX")) {
            plt = PhysicalLayerType.PHYSICAL_LAYER_DUPLEX;
        }
        return plt;
    }

    @Override
    public String getDescription(final SharedPreferences sharedPreferences, final Context context) {

        // Reads stored preferences directly rather than the fields start fills, so the text
        // reflects the saved settings even for a layer that is not running.
        final StringBuilder description = new StringBuilder(16);

        // channelText and modeText start as the right-channel and simplex texts and are replaced
        // only for the left, both or duplex constants.
        String channelText = context.getString(R.string.layer_right_channel);
        final String rightChannel = sharedPreferences.getString("packet_audio_afsk_channel", "PACKET_AUDIO_CHANNEL_RIGHT");

        String modeText = context.getString(R.string.layer_simplex_mode);
        final String simplexMode = sharedPreferences.getString("packet_audio_afsk_mode", "PACKET_AUDIO_MODE_SIMPLEX");

        // When the key is missing, the fallback is the no-FX.25 resource text, which the check at
        // the end treats as meaning no FX.25 line.
        final String fx25CheckBytes = sharedPreferences.getString("packet_audio_fx_25_check_bytes", context.getString(R.string.ax25_no_fx_25));

        // The first line is the audio modem text with the duplex or simplex mode; any value but
        // the duplex constant reads as simplex.
        description.append(context.getString(R.string.layer_description_audio_modem, ("PACKET_AUDIO_MODE_DUPLEX".equals(simplexMode) ? context.getString(R.string.layer_duplex_mode) : modeText)));

        if ("PACKET_AUDIO_CHANNEL_LEFT".equals(rightChannel)) {
            channelText = context.getString(R.string.layer_left_channel);
        } else if ("PACKET_AUDIO_CHANNEL_BOTH".equals(rightChannel)) {
            channelText = context.getString(R.string.layer_both_channels);
        }

        description.append("\n");
        description.append(context.getString(R.string.layer_description_audio_channel, channelText));

        description.append("\n");
        description.append(context.getString(R.string.audio_volume)); description.append(" ");
        // Shows the stored number only when setting the volume is enabled; otherwise it shows the
        // default-volume text.
        if (sharedPreferences.getBoolean("packet_audio_set_volume", false)) {
            description.append(sharedPreferences.getInt("packet_audio_volume", 50));
        } else {
            description.append(context.getString(R.string.audio_default_volume));
        }

        // The PTT tone line is left out when both channels are used, even if the tone is enabled.
        if (!rightChannel.equals("PACKET_AUDIO_CHANNEL_BOTH") && sharedPreferences.getBoolean("packet_audio_ptt_tone", false)) {
            final String frequency = sharedPreferences.getString("packet_audio_ptt_frequency", context.getString(R.string.layer_description_default_ptt_frequency));
            description.append("\n");
            description.append(context.getString(R.string.layer_description_ptt_tone, frequency));
        }

        // The PTT line appears only when RTS, DTR, GPIO or CAT is enabled. The names are joined
        // with ", " in that order; for example, RTS and CAT give the RTS text, a comma, then the
        // CAT text.
        if (sharedPreferences.getBoolean("packet_audio_ptt_usb_rts", false) || sharedPreferences.getBoolean("packet_audio_ptt_usb_dtr", false) || sharedPreferences.getBoolean("packet_audio_ptt_gpio", false) || sharedPreferences.getBoolean("packet_audio_ptt_usb_cat", false)) {
            description.append("\n");
            description.append(context.getString(R.string.settings_serial_user_interface_general_ptt));
            description.append(": ");

            boolean started = false;
            if (sharedPreferences.getBoolean("packet_audio_ptt_usb_rts", false)) {
                description.append(context.getString(R.string.settings_rak_ble_uart_ptt_rts));
                started = true;
            }
            if (sharedPreferences.getBoolean("packet_audio_ptt_usb_dtr", false)) {
                if (started) {
                    description.append(", ");
                } else {
                    started = true;
                }
                description.append(context.getString(R.string.settings_rak_ble_uart_ptt_dtr));
            }

            if (sharedPreferences.getBoolean("packet_audio_ptt_gpio", false)) {
                if (started) {
                    description.append(", ");
                } else {
                    started = true;
                }
                description.append(context.getString(R.string.settings_general_settings_general_ptt_gpio));
            }
            if (sharedPreferences.getBoolean("packet_audio_ptt_usb_cat", false)) {
                if (started) {
                    description.append(", ");
                } else {
                    started = true;
                }
                description.append(context.getString(R.string.settings_rak_ble_uart_ptt_cat));
            }
            // Last in the list, so it only adds a separator and needs no update of started.
            if (sharedPreferences.getBoolean("packet_audio_ptt_hamlib", false)) {
                if (started) {
                    description.append(", ");
                }
                description.append(context.getString(R.string.settings_fldigi_xmlrpc_port_ptt_hamlib));
            }
        }

        // An empty value or the no-FX.25 text adds no line; any other stored value is shown as the
        // check-byte count.
        if (!fx25CheckBytes.isEmpty() && !fx25CheckBytes.equals(context.getString(R.string.ax25_no_fx_25))) {
            description.append("\n");
            description.append(context.getString(R.string.layer_fx_25_check_bytes, fx25CheckBytes));
        }
        return description.toString();
    }

    @Override
    public void setDefaults(final SharedPreferences sharedPreferences, final PreferenceMap preferenceMap, final Context context) {

        // Records the base version marker, then loads every base key with the same fallbacks
        // saveSettings writes. Subclass setDefaults methods call this before adding their own
        // keys.
        preferenceMap.put("AUDIO_VERSION", "1");
        preferenceMap.loadString(sharedPreferences, "packet_audio_afsk_mode", "PACKET_AUDIO_MODE_SIMPLEX");
        preferenceMap.loadString(sharedPreferences, "packet_audio_afsk_channel", "PACKET_AUDIO_CHANNEL_RIGHT");
        preferenceMap.loadBoolean(sharedPreferences, "packet_audio_set_volume", false);
        preferenceMap.loadInt(sharedPreferences, "packet_audio_volume", 50);
        preferenceMap.loadBoolean(sharedPreferences, "packet_audio_ptt_tone", false);
        preferenceMap.loadString(sharedPreferences, "packet_audio_ptt_frequency", "1000.0");
        preferenceMap.loadString(sharedPreferences, "packet_audio_ptt_relative_volume", "1.0");
        preferenceMap.loadString(sharedPreferences, "packet_audio_fx_25_check_bytes", "0");

        preferenceMap.loadBoolean(sharedPreferences, "packet_audio_ptt_usb_rts", false);
        preferenceMap.loadString(sharedPreferences, "packet_audio_ptt_usb_rts_port", "");
        preferenceMap.loadString(sharedPreferences, "packet_audio_ptt_usb_rts_port_description", "");
        preferenceMap.loadString(sharedPreferences, "packet_audio_ptt_usb_rts_port_identifier", "");
        preferenceMap.loadBoolean(sharedPreferences, "packet_audio_ptt_usb_dtr", false);
        preferenceMap.loadString(sharedPreferences, "packet_audio_ptt_usb_dtr_port", "");
        preferenceMap.loadString(sharedPreferences, "packet_audio_ptt_usb_dtr_port_description", "");
        preferenceMap.loadString(sharedPreferences, "packet_audio_ptt_usb_dtr_port_identifier", "");
        preferenceMap.loadBoolean(sharedPreferences, "packet_audio_ptt_usb_cat", false);
        preferenceMap.loadString(sharedPreferences, "packet_audio_ptt_usb_cat_port", "");
        preferenceMap.loadString(sharedPreferences, "packet_audio_ptt_usb_cat_port_description", "");
        preferenceMap.loadString(sharedPreferences, "packet_audio_ptt_usb_cat_port_identifier", "");
        preferenceMap.loadString(sharedPreferences, "packet_audio_ptt_usb_cat_ptt_on", "");
        preferenceMap.loadString(sharedPreferences, "packet_audio_ptt_usb_cat_ptt_off", "");
        preferenceMap.loadBoolean(sharedPreferences, "packet_audio_usb_cat_ptt_use_device_settings", true);
        preferenceMap.loadString(sharedPreferences, "packet_audio_usb_cat_ptt_baud_rate", "9600");
        preferenceMap.loadString(sharedPreferences, "packet_audio_usb_cat_ptt_data_bits", "8");
        preferenceMap.loadString(sharedPreferences, "packet_audio_usb_cat_ptt_stop_bits", "1");
        preferenceMap.loadString(sharedPreferences, "packet_audio_usb_cat_ptt_parity", "PARITY_NONE");
        preferenceMap.loadBoolean(sharedPreferences, "packet_audio_usb_cat_ptt_dtr", true);
        preferenceMap.loadBoolean(sharedPreferences, "packet_audio_usb_cat_ptt_rts", false);
        preferenceMap.loadBoolean(sharedPreferences, "packet_audio_ptt_gpio", false);
        preferenceMap.loadString(sharedPreferences, "packet_audio_ptt_gpio_pin", "");
        preferenceMap.loadBoolean(sharedPreferences, "packet_audio_ptt_hamlib", false);
        preferenceMap.loadString(sharedPreferences, "packet_audio_ptt_hamlib_ip_address", "");
        preferenceMap.loadString(sharedPreferences, "packet_audio_ptt_hamlib_ip_port", String.valueOf(4532));

        // Guarded as in saveSettings, so on older releases the device key is neither written nor
        // loaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            preferenceMap.loadString(sharedPreferences, "packet_audio_device", String.valueOf(0));
        }

    }

}

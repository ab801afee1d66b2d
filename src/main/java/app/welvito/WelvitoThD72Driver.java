package app.welvito;

import android.content.Context;
import android.content.SharedPreferences;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import app.modem.KissLayer;

/**
 * Driver for model WELVITO_TH_D72. It opens the port at 9600 8N1, builds the status text, and runs
 * the command-mode handshake that sets channels, power, band and rate before KISS is turned on.
 */
public class WelvitoThD72Driver extends WelvitoDriver {

    @Override
    public boolean applySettings(UsbSerialPort usbSerialPort) {
        try {
            // Line settings are applied first, and any failure here fails the open.
            usbSerialPort.setRTS(true);
            usbSerialPort.setDTR(false);
            usbSerialPort.setParameters(9600, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
        } catch (IOException e) {
            return false;
        }
        // Purge errors, including runtime exceptions, are ignored and the port still counts as
        // open.
        try {
            // Flush hardware buffers
            usbSerialPort.purgeHwBuffers(true, true);
        } catch (IOException | RuntimeException e) {
            // Do nothing
        }
        return true;
    }

    @Override
    public String getSummaryText(Context context) {
        if (context != null )
            return context.getString(R.string.packet_radio_welvito_summary);
        else return null;
    }

    @Override
    public String getModelId() {
        return "WELVITO_TH_D72";
    }

    @Override
    public SettingsPreferenceFragment createPreferences() {
        return new PacketChannelFragment();
    }

    @Override
    public Integer getDetailsResId() {
        return R.xml.preferences_packet_channel;
    }

    /**
     * The status text is [band] [transfer rate] [power level]
     *
     * @param sharedPreferences current shared preferences
     * @param context used to resolve the display strings
     * @return the status text for showing on the packet connect button
     */
    @Override
    public String buildStatusText(SharedPreferences sharedPreferences, Context context) {
        // Context is used unconditionally below, so unlike getSummaryText this method needs a
        // non-null context.
        StringBuilder statusText = new StringBuilder(8);
        String usbTncBand = sharedPreferences.getString("packet_usb_tnc_band_d72", "");
        // The empty default leaves an unset rate out of the text instead of showing 1200.
        String transferRate = sharedPreferences.getString("packet_transfer_rate", "");
        String powerLevel = sharedPreferences.getString("packet_power_level", "USB_TNC_POWER_DEFAULT");
        String band = null;
        String rate = null;

        // Unknown or empty band values fall through to band A, the same default the handshake
        // uses.
        switch (usbTncBand) {
            case "USB_TNC_BAND_A_TX_B_RX":
                band = context.getString(R.string.packet_usb_tnc_band_scan_a);
                break;

            // USB_TNC_BAND_A is the default
            case "USB_TNC_BAND_A":
            default:
                band = context.getString(R.string.packet_usb_tnc_band_a);
                break;
            case "USB_TNC_BAND_B":
                band = context.getString(R.string.packet_usb_tnc_band_b);
                break;
            case "USB_TNC_BAND_A_RX_B_TX":
                band = context.getString(R.string.packet_usb_tnc_band_scan_b);
                break;
        }

        // Every branch assigns rate, which holds the power level text despite its name.
        switch (powerLevel) {
            // Power level default is used for a generic string
            case "USB_TNC_POWER_LOW":
                rate = context.getString(R.string.packet_power_level_very_low);
                break;
            case "USB_TNC_POWER_HIGH":
                rate = context.getString(R.string.packet_power_level_high);
                break;
            case "USB_TNC_POWER_EXTRA_LOW":
                rate = context.getString(R.string.packet_power_level_extra_low);
                break;
            case "USB_TNC_POWER_DEFAULT":
            default:
            rate = context.getString(R.string.packet_power_level_default);
                break;
        }

        // Band is a String descriptor
        if (band != null && !band.isEmpty()) {
            statusText.append("[");
            statusText.append(band);
            statusText.append("]");
        }

        // Transfer rate is usually just a number
        if (!transferRate.isEmpty()) {
            // A space is added only when something precedes it. For example, an empty band gives
            // "[1200] [power]" with no leading space.
            if (statusText.length() > 0) statusText.append(" ");
            statusText.append("[");
            statusText.append(transferRate);
            statusText.append("]");
        }
        if (rate != null && !rate.isEmpty()) {
            if (statusText.length() > 0) statusText.append(" ");
            statusText.append("[");
            statusText.append(rate);
            statusText.append("]");
        }
        return statusText.toString();
    }

    @Override
    public void setDefaults(SharedPreferences sharedPreferences, PreferenceMap preferenceMap, Context context) {
        // These keys must match the ones read by buildStatusText, getVersions and
        // performHandshake.
        preferenceMap.loadString(sharedPreferences, "packet_usb_tnc_band_d72", "USB_TNC_BAND_A");
        preferenceMap.loadString(sharedPreferences, "packet_transfer_rate", "1200");
        preferenceMap.loadString(sharedPreferences, "packet_power_level", "USB_TNC_POWER_DEFAULT");
        // The "a"/"b" argument becomes the key suffix that the command builders read as their
        // band.
        setChannelDefaults(sharedPreferences, preferenceMap, context, "a");
        setChannelDefaults(sharedPreferences, preferenceMap, context, "b");
    }

    @Override
    public void writeDefaults(SharedPreferences.Editor sharedPreferencesEditor, SharedPreferences sharedPreferences, PreferenceMap preferenceMap, Context context) {
        preferenceMap.putString(sharedPreferencesEditor, "packet_usb_tnc_band_d72", "USB_TNC_BAND_A");
        preferenceMap.putString(sharedPreferencesEditor, "packet_transfer_rate", "1200");
        preferenceMap.putString(sharedPreferencesEditor, "packet_power_level", "USB_TNC_POWER_DEFAULT");
        writeChannelDefaults(sharedPreferencesEditor, preferenceMap, context, "a");
        writeChannelDefaults(sharedPreferencesEditor, preferenceMap, context, "b");
    }

    /**
     * Build a "VFO/MR" command for a channel.
     *
     * @param preferenceMap    Handling for getting preferences strings
     * @param context          Used to resolve some preferences
     * @param band             "a" or "b"
     * @param channel          "0" or "1"
     * @param enable           true = one of the VFO MR options is set to be used for the channel
     * @return Byte array containing command string or null of no command necessary
     */
    private static byte[] buildVfoMrCommand(PreferenceMap preferenceMap, Context context, String band, String channel, boolean enable) {
        // Returns null when the band is disabled or its VFO/MR preference still equals the
        // default. The handshake then skips both this band's VFO/MR step and its configuration
        // step.
        byte[] command = null;
        if (enable)
            // If a value has been specified, we need to build the command, otherwise null string
            if (!preferenceMap.getString("packet_vfo_mr_band_" + band, context.getString(R.string.pref_packet_vfo_mr_band_default)).equals(context.getString(R.string.pref_packet_vfo_mr_band_default))) {
                // For example, channel "0" with MR selected gives "VM 0,1\r"; any other
                // non-default value gives "VM 0,0\r".
                String vfoMrCommand = "VM " + channel;

                // If it is set to MR, otherwise it is set to VFO
                if (preferenceMap.getString("packet_vfo_mr_band_" + band, context.getString(R.string.pref_packet_vfo_mr_band_default)).equals(context.getString(R.string.pref_packet_vfo_mr_band_mr))) {
                    // Set channel to MR, non-scan
                    vfoMrCommand = vfoMrCommand + ",1\r";
                } else {
                    // Set channel to VFO, non-scan
                    vfoMrCommand = vfoMrCommand + ",0\r";
                }
                // Conversion to bytes
                command = vfoMrCommand.getBytes();
            }
        return command;
    }

    /**
     * Build a "MR" command for a channel.
     *
     * The radio must be in "MR" mode for the existing channel.
     *
     * @param preferenceMap    Handling for getting preferences strings
     * @param context          Used to resolve some preferences
     * @param band             "a" or "b"
     * @param channel          "0" or "1"
     * @return String containing command string
     */
    private static String buildMrCommand(PreferenceMap preferenceMap, Context context, String band, String channel ) {

        // Falls back to memory 1 when the preference is not a number
        int channelBand = 1;
        try {
            channelBand = Integer.parseInt(preferenceMap.getString("packet_channel_band_" + band, context.getString(R.string.pref_packet_channel_band_default)));
        } catch (NumberFormatException e) {
        }

        // Locale.US keeps ASCII digits whatever the device locale. %03d pads to three digits, so
        // memory 7 gives "MR 0,007\r", which matches the MR reply pattern; values above 999 print
        // four digits.
        return String.format(Locale.US, "MR %1$s,%2$03d\r", channel, channelBand);
    }

    /**
     * Build a "FO" command for a channel.
     *
     * The radio must be in "VFO" mode for the existing channel.
     *
     * @param preferenceMap    Handling for getting preferences strings
     * @param context          Used to resolve some preferences
     * @param band             "a" or "b"
     * @param channel          "0" or "1"
     * @return String containing command string
     */
    private static String buildFoCommand(PreferenceMap preferenceMap, Context context, String band, String channel) {
        // Any numeric preference that fails to parse is sent as 0 instead of aborting the command.
        long frequency = 0;
        long channelFrequency = 0;
        int tone = 0;
        int toneFrequency = 0;
        int ctcssFrequency = 0;
        int dcs = 0;

            String toneMode = preferenceMap.getString("packet_channel_tone_mode_band_" + band, context.getString(R.string.pref_packet_channel_tone_mode_default));
            try {
                channelFrequency = Long.parseLong(preferenceMap.getString("packet_channel_frequency_band_" + band, context.getString(R.string.pref_packet_channel_frequency_default)));
            } catch (NumberFormatException e) {
                // Do nothing
            }
            try {
                frequency = Long.parseLong(preferenceMap.getString("packet_channel_offset_frequency_band_" + band, context.getString(R.string.pref_packet_channel_offset_frequency_default)));
            } catch (NumberFormatException e) {
                // Do nothing
            }
            try {
                dcs = Integer.parseInt(preferenceMap.getString("packet_channel_dcs_code_band_" + band, context.getString(R.string.pref_packet_channel_dcs_code_default)));
            } catch (NumberFormatException e) {
                // Do nothing
            }
            try {
                toneFrequency = Integer.parseInt(preferenceMap.getString("packet_channel_tone_frequency_band_" + band, context.getString(R.string.pref_packet_channel_tone_frequency_default)));
            } catch (NumberFormatException e) {
                // Do nothing
            }
            try {
                ctcssFrequency = Integer.parseInt(preferenceMap.getString("packet_channel_ctcss_frequency_band_" + band, context.getString(R.string.pref_packet_channel_ctcss_frequency_default)));
            } catch (NumberFormatException e) {
                // Do nothing
            }
            // Set maps the "FO" parameters
            int toneTx = 0;
            int toneRx = 0;
            int toneCtcssTx = 0;
            int toneCtcssRx = 0;
            int toneMode1 = 0;
            // Each recognised tone mode sets one flag, and the last three also set toneMode1 to 1,
            // 2 or 3. Any other value sends all of these as 0.
            if (toneMode.equals(context.getString(R.string.pref_packet_channel_tone_mode_t_tx))) {
                toneTx = 1;
            } else if (toneMode.equals(context.getString(R.string.pref_packet_channel_tone_mode_t_t_rx))) {
                toneRx = 1;
            } else if (toneMode.equals(context.getString(R.string.pref_packet_channel_tone_mode_t_sql))) {
                toneCtcssTx = 1;
            } else if (toneMode.equals(context.getString(R.string.pref_packet_channel_tone_mode_ctcss))) {
                toneCtcssRx = 1;
            } else if (toneMode.equals(context.getString(R.string.pref_packet_channel_tone_mode_tx))) {
                toneCtcssRx = 1;
                toneMode1 = 1;
            } else if (toneMode.equals(context.getString(R.string.pref_packet_channel_tone_mode_ctcss_t_t_rx))) {
                toneCtcssRx = 1;
                toneMode1 = 2;
            } else if (toneMode.equals(context.getString(R.string.pref_packet_channel_tone_mode_ctcss_ctcss))) {
                toneCtcssRx = 1;
                toneMode1 = 3;
            }

            // Field widths are fixed: the frequency has 10 digits (144390000 gives 0144390000),
            // the tone and CTCSS fields 2, DCS 3 and the offset 8. tone is always 0. The reply
            // check accepts only digits and commas, so the string fields should hold digits.
            return String.format(Locale.US, "FO %1$s,%2$010d,%3$s,%4$s,%5$d,%6$d,%7$d,%8$d,%9$d,%10$02d,%11$02d,%12$03d,%13$d,%14$08d,%15$s\r",
                    channel,
                    channelFrequency,
                    preferenceMap.getString("packet_channel_step_size_band_" + band, context.getString(R.string.pref_packet_channel_step_size_default)),
                    preferenceMap.getString("packet_channel_offset_direction_band_" + band, context.getString(R.string.pref_packet_channel_offset_direction_default)),
                    tone,
                    toneTx,
                    toneRx,
                    toneCtcssTx,
                    toneCtcssRx,
                    toneFrequency,
                    ctcssFrequency,
                    dcs,
                    toneMode1,
                    frequency,
                    preferenceMap.getString("packet_channel_fm_mode_band_" + band, context.getString(R.string.pref_packet_channel_fm_mode_default)));
    }

    /**
     * Loads the channel preferences of one band, using their defaults
     */
    private static void setChannelDefaults(SharedPreferences sharedPreferences, PreferenceMap preferenceMap, Context context, String channel) {
        // Loads into the map only; writeChannelDefaults is the matching path that stores values
        // through an editor.
        preferenceMap.loadString(sharedPreferences, "packet_vfo_mr_band_" + channel, context.getString(R.string.pref_packet_vfo_mr_band_default));
        preferenceMap.loadString(sharedPreferences, "packet_channel_band_" + channel, context.getString(R.string.pref_packet_channel_band_default));
        preferenceMap.loadString(sharedPreferences, "packet_channel_frequency_band_" + channel, context.getString(R.string.pref_packet_channel_frequency_default));
        preferenceMap.loadString(sharedPreferences, "packet_channel_offset_direction_band_" + channel, context.getString(R.string.pref_packet_channel_offset_direction_default));
        preferenceMap.loadString(sharedPreferences, "packet_channel_offset_frequency_band_" + channel, context.getString(R.string.pref_packet_channel_offset_frequency_default));
        preferenceMap.loadString(sharedPreferences, "packet_channel_step_size_band_" + channel, context.getString(R.string.pref_packet_channel_step_size_default));
        preferenceMap.loadString(sharedPreferences, "packet_channel_tone_mode_band_" + channel, context.getString(R.string.pref_packet_channel_tone_mode_default));
        preferenceMap.loadString(sharedPreferences, "packet_channel_tone_frequency_band_" + channel, context.getString(R.string.pref_packet_channel_tone_frequency_default));
        preferenceMap.loadString(sharedPreferences, "packet_channel_ctcss_frequency_band_" + channel, context.getString(R.string.pref_packet_channel_ctcss_frequency_default));
        preferenceMap.loadString(sharedPreferences, "packet_channel_dcs_code_band_" + channel, context.getString(R.string.pref_packet_channel_dcs_code_default));
        preferenceMap.loadString(sharedPreferences, "packet_channel_fm_mode_band_" + channel, context.getString(R.string.pref_packet_channel_fm_mode_default));
    }

    /**
     * Writes the default channel preferences of one band
     */
    private static void writeChannelDefaults(SharedPreferences.Editor sharedPreferencesEditor, PreferenceMap preferenceMap, Context context, String channel) {
        preferenceMap.putString(sharedPreferencesEditor, "packet_vfo_mr_band_" + channel, context.getString(R.string.pref_packet_vfo_mr_band_default));
        preferenceMap.putString(sharedPreferencesEditor, "packet_channel_band_" + channel, context.getString(R.string.pref_packet_channel_band_default));
        preferenceMap.putString(sharedPreferencesEditor, "packet_channel_frequency_band_" + channel, context.getString(R.string.pref_packet_channel_frequency_default));
        preferenceMap.putString(sharedPreferencesEditor, "packet_channel_offset_direction_band_" + channel, context.getString(R.string.pref_packet_channel_offset_direction_default_d72));
        preferenceMap.putString(sharedPreferencesEditor, "packet_channel_offset_frequency_band_" + channel, context.getString(R.string.pref_packet_channel_offset_frequency_default));
        preferenceMap.putString(sharedPreferencesEditor, "packet_channel_step_size_band_" + channel, context.getString(R.string.pref_packet_channel_step_size_default));
        preferenceMap.putString(sharedPreferencesEditor, "packet_channel_tone_mode_band_" + channel, context.getString(R.string.pref_packet_channel_tone_mode_default));
        preferenceMap.putString(sharedPreferencesEditor, "packet_channel_tone_frequency_band_" + channel, context.getString(R.string.pref_packet_channel_tone_frequency_default));
        preferenceMap.putString(sharedPreferencesEditor, "packet_channel_ctcss_frequency_band_" + channel, context.getString(R.string.pref_packet_channel_ctcss_frequency_default));
        preferenceMap.putString(sharedPreferencesEditor, "packet_channel_dcs_code_band_" + channel, context.getString(R.string.pref_packet_channel_dcs_code_default));
        preferenceMap.putString(sharedPreferencesEditor, "packet_channel_fm_mode_band_" + channel, context.getString(R.string.pref_packet_channel_fm_mode_default));
    }

    /**
     * Get a list of all supported packet modes
     *
     * This is mainly used for populating UI elements
     *
     * @param sharedPreferences the shared preferences to use when determining the mode(s)
     * @param context the current context
     * @return a List of packet mode codes
     */
    @Override
    public List getVersions(SharedPreferences sharedPreferences, Context context) {
        List<Integer> modes = new ArrayList<>(1);
        String transferRate = sharedPreferences.getString("packet_transfer_rate",  "1200");

        // 9600 baud transfer rate gives mode 3, anything else mode 0
        if (transferRate.compareTo( "9600" ) == 0 ) {
            modes.add(3);
        } else {
            modes.add(0);
        }
        return modes;
    }

    /**
     * Sends a command and checks the reply; without a pattern any reply is accepted
     */
    private static boolean sendAndMatch(KissLayer kissLayer, Pattern expectedResponse, byte[] sendBytes, int timeout, int pause, boolean needReceive) {
        // A null reply fails even when there is no pattern. find() accepts the pattern anywhere in
        // the reply, so echoed text before it is tolerated.
        String response = kissLayer.awaitResponse(sendBytes, expectedResponse, timeout, pause, true);
        if (response != null) {
            if (expectedResponse == null) {
                return true;
            }
            if (expectedResponse.matcher(response).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Perform the actual handshake that will put a KISS TNC into KISS mode
     *
     * @param kissLayer    The KISS front end that will send the messages and receives the replies
     * @param preferenceMap The type safe preference map
     * @param context      A context to access resources, used for type safety and resource names
     */

    @Override
    public boolean performHandshake(KissLayer kissLayer, PreferenceMap preferenceMap, Context context) {
        // currentStep advances only when a step succeeds or sends nothing; nextStep is the
        // candidate the switch sets.
        HandshakeDriver.HandshakeStep currentStep = HandshakeDriver.HandshakeStep.HANDSHAKE_EXIT_KISS_MODE;
        HandshakeDriver.HandshakeStep nextStep = HandshakeDriver.HandshakeStep.HANDSHAKE_EXIT_KISS_MODE;
        boolean doHandshake = true;
        boolean handshakeResult = false;
        byte[] sendBytes = null;
        // Default wait and pause for each exchange. HANDSHAKE_SET_BAND raises them and
        // HANDSHAKE_MONITOR_OFF restores them, so those two steps must stay adjacent.
        int timeout = 1500;
        int pause = 500;
        int retries = 0;
        Pattern expectedResponse = null;
        boolean needReceive = true;
        Pattern commandPrompt = Pattern.compile("cmd:");
        // These fallbacks match the values written by setDefaults, so an unset preference behaves
        // like the stored default.
        String usbTncBand = preferenceMap.getString("packet_usb_tnc_band_d72", "USB_TNC_BAND_A");
        String transferRate = preferenceMap.getString("packet_transfer_rate", "1200");
        String powerLevel = preferenceMap.getString("packet_power_level", "USB_TNC_POWER_DEFAULT");
        int radioBand = 0;
        int enableA = 0;
        int enableB = 0;
        int powerBand = 0;

        // radioBand goes into the TN command. powerBand selects the band in the PC command: 0 for
        // A and A_TX_B_RX, 1 for B and A_RX_B_TX. enableA and enableB decide whether each band's
        // VFO/MR step runs.
        switch (usbTncBand) {
            case "USB_TNC_BAND_A_TX_B_RX":
                enableA = 1;
                enableB = 1;
                radioBand = 2; // The Welvito Band code for A TX and B RX
                powerBand = 0;
                break;

            // USB_TNC_BAND_A is the default
            case "USB_TNC_BAND_A":
            default:
                enableA = 1;
                enableB = 0;
                powerBand = 0;
                radioBand = 0; // The Welvito code for Band A is 0
                break;
            case "USB_TNC_BAND_B":
                enableA = 0;
                enableB = 1;
                radioBand = 1; // The Welvito code for Band B is 1
                powerBand = 1;
                break;
            case "USB_TNC_BAND_A_RX_B_TX":
                enableA = 1;
                enableB = 1;
                radioBand = 3;
                powerBand = 1;
                break;
        }
        while (doHandshake) {
            switch (currentStep) {
                case HANDSHAKE_EXIT_KISS_MODE:
                    sendBytes = exitKissBytes;
                    // Either a cmd: prompt or a ? reply counts as success.
                    expectedResponse = Pattern.compile("(cmd:)|\\?");
                    nextStep = HandshakeDriver.HandshakeStep.HANDSHAKE_ENTER_COMMAND_MODE;
                    break;
                case HANDSHAKE_ENTER_COMMAND_MODE:
                    sendBytes = enterCommandBytes;
                    // With no pattern, any non-null reply lets the step advance.
                    expectedResponse = null;
                    nextStep = HandshakeDriver.HandshakeStep.HANDSHAKE_TNC_CONTROL_ON;
                    break;
                case HANDSHAKE_TNC_CONTROL_ON:
                    sendBytes = "TC 1\r".getBytes();
                    expectedResponse = Pattern.compile("(TTS 1)|(TS 1)");
                    nextStep = HandshakeDriver.HandshakeStep.HANDSHAKE_SET_BAND_A_VFO_MR;
                    break;
                case HANDSHAKE_SET_BAND_A_VFO_MR:
                    // Buid the byte array for the command, or null if the command set in empty
                    sendBytes = buildVfoMrCommand(preferenceMap, context, "a", "0", (enableA > 0));
                    // A null command sends nothing, and the loop moves straight to band B,
                    // skipping band A's configuration.
                    if (sendBytes != null) {
                        expectedResponse = Pattern.compile("VM 0,[0-1]\r");
                        nextStep = HandshakeDriver.HandshakeStep.HANDSHAKE_SET_BAND_A_CONFIGURATION;
                    } else {
                        nextStep = HandshakeDriver.HandshakeStep.HANDSHAKE_SET_BAND_B_VFO_MR;
                    }
                    break;
                case HANDSHAKE_SET_BAND_A_CONFIGURATION:
                    // Buid the byte array for the command, otherwise blank
                    if (preferenceMap.getString("packet_vfo_mr_band_a", context.getString(R.string.pref_packet_vfo_mr_band_default)).equals(context.getString(R.string.pref_packet_vfo_mr_band_mr))) {
                        sendBytes = buildMrCommand(preferenceMap, context, "a", "0").getBytes();
                        // Reply to just the channel and MR number
                        expectedResponse = Pattern.compile("MR 0,[0-9]{3}\r");
                    } else {
                        sendBytes = buildFoCommand(preferenceMap, context, "a", "0").getBytes();
                        expectedResponse = Pattern.compile("FO 0,[,0-9]+\r");
                    }
                    nextStep = HandshakeDriver.HandshakeStep.HANDSHAKE_SET_BAND_B_VFO_MR;
                    break;
                case HANDSHAKE_SET_BAND_B_VFO_MR:
                    // Buid the byte array for the command, or null if the command set in empty
                    sendBytes = buildVfoMrCommand(preferenceMap, context, "b", "1", (enableB > 0));
                    if (sendBytes != null) {
                        expectedResponse = Pattern.compile("VM 1,[0-1]\r");
                        nextStep = HandshakeDriver.HandshakeStep.HANDSHAKE_SET_BAND_B_CONFIGURATION;
                    } else {
                        nextStep = HandshakeDriver.HandshakeStep.HANDSHAKE_POWER_LEVEL;
                    }
                    break;
                case HANDSHAKE_SET_BAND_B_CONFIGURATION:
                    // Build the byte array for the command, otherwise blank
                    if (preferenceMap.getString("packet_vfo_mr_band_b", context.getString(R.string.pref_packet_vfo_mr_band_default)).equals(context.getString(R.string.pref_packet_vfo_mr_band_mr))) {
                        sendBytes = buildMrCommand(preferenceMap, context, "b", "1").getBytes();
                        // Reply to just the channel and MR number
                        expectedResponse = Pattern.compile("MR 1,[0-9]{3}\r");
                    } else {
                        sendBytes = buildFoCommand(preferenceMap, context, "b", "1").getBytes();
                        expectedResponse = Pattern.compile("FO 1,[,0-9]+\r");
                    }
                    nextStep = HandshakeDriver.HandshakeStep.HANDSHAKE_POWER_LEVEL;
                    break;
                case HANDSHAKE_POWER_LEVEL:
                    // Sets the power on one band; the default power level sends no command
                    switch (powerLevel) {
                        // The sent text is compiled below as the expected reply, so the radio must
                        // echo it and the text must stay free of regex metacharacters.
                        case "USB_TNC_POWER_LOW":
                            sendBytes = String.format(Locale.US, "PC %1$d,1\r", powerBand).getBytes();
                            break;
                        case "USB_TNC_POWER_HIGH":
                            sendBytes = String.format(Locale.US, "PC %1$d,0\r", powerBand).getBytes();
                            break;
                        case "USB_TNC_POWER_EXTRA_LOW":
                            sendBytes = String.format(Locale.US, "PC %1$d,2\r", powerBand).getBytes();
                            break;
                        default:
                            sendBytes = null;
                            break;
                    }
                    // Now we load the expected patterns
                    if (sendBytes != null)
                        expectedResponse = Pattern.compile(new String(sendBytes));
                    else
                        expectedResponse = null;
                    nextStep = HandshakeDriver.HandshakeStep.HANDSHAKE_SET_BAND;
                    break;
                case HANDSHAKE_SET_BAND:
                    // TN gets a longer wait and pause than the other steps; the next step restores
                    // them.
                    sendBytes = String.format(Locale.US, "TN 2,%1$d\r", radioBand).getBytes();
                    expectedResponse = null;
                    nextStep = HandshakeDriver.HandshakeStep.HANDSHAKE_MONITOR_OFF;
                    timeout = 5000;
                    pause = 1500;
                    break;
                case HANDSHAKE_MONITOR_OFF:
                    sendBytes = "MONITOR OFF\r".getBytes();
                    expectedResponse = commandPrompt;
                    nextStep = HandshakeDriver.HandshakeStep.HANDSHAKE_BAUD_RATE;
                    timeout = 1500;
                    pause = 500;
                    break;
                case HANDSHAKE_BAUD_RATE:
                    // Only the exact text 9600 selects HBAUD 9600, and anything else sends 1200,
                    // consistent with getVersions.
                    if (transferRate.equals("9600")) sendBytes = "HBAUD 9600\r".getBytes();
                    else sendBytes = "HBAUD 1200\r".getBytes();
                    expectedResponse = commandPrompt;
                    nextStep = HandshakeDriver.HandshakeStep.HANDSHAKE_KISS_ON;
                    break;
                case HANDSHAKE_KISS_ON:
                    sendBytes = "KISS ON\r".getBytes();
                    expectedResponse = commandPrompt;
                    nextStep = HandshakeDriver.HandshakeStep.HANDSHAKE_RESTART;
                    break;
                case HANDSHAKE_RESTART:
                    // Any reply counts; if none arrives, the restart is retried like any other
                    // step.
                    sendBytes = "RESTART\r".getBytes();
                    expectedResponse = null;
                    nextStep = HandshakeDriver.HandshakeStep.HANDSHAKE_RESTARTED;
                    break;
                case HANDSHAKE_RESTARTED:
                    // Sends nothing: an EXIT next step skips the send block, and the loop ends
                    // with success.
                    nextStep = HandshakeDriver.HandshakeStep.HANDSHAKE_EXIT;
                    doHandshake = false;
                    handshakeResult = true;
                    break;
                case HANDSHAKE_EXIT:
                    break;
                default:
                    break;
            }
            // A step that leads to EXIT is never sent.
            if (nextStep != HandshakeDriver.HandshakeStep.HANDSHAKE_EXIT) {
                // Check if we are doing a "null" step and if so, process without sending or
                // receiving data
                if (sendBytes != null) {
                    if (sendAndMatch(kissLayer, expectedResponse, sendBytes, timeout, pause, needReceive)) {
                        retries = 0;
                        currentStep = nextStep;
                    } else {
                        // A failed step is rebuilt and resent on the next pass. Three consecutive
                        // failures of the same step return false, leaving the TNC in whatever mode
                        // it had reached.
                        retries++;
                        if (retries == 3) {
                            return false;
                        }
                    }
                } else currentStep = nextStep;
            }
        }
        return handshakeResult;
    }
}

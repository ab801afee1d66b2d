/*
 * Adapts a USB serial TNC connection for this model. It reports the model, builds the status text
 * and versions list from stored settings, and fills in defaults. It also configures the serial
 * line and runs a command-mode handshake that ends with KISS ON and RESTART. The keys
 * packet_usb_tnc_band_d710 and packet_transfer_rate drive both the status text and the handshake,
 * and two per-slot key sets with the suffixes _a and _b hold channel settings. applySettings sets
 * up the serial port, and performHandshake steps through a fixed command sequence over the
 * KissLayer, advancing only when sendAndMatch accepts the reply.
 */
package app.welvito;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import app.modem.KissLayer;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * USB TNC driver for the Welvito TM-D710.
 */
public class WelvitoTmD710Driver extends WelvitoDriver {
    @Override
    public String getModelId() {
        return "WELVITO_TM_D710";
    }

    @Override
    public String getSummaryText(Context context) {
        // A null context yields null rather than a name.
        if (context != null) {
            return context.getString(R.string.welvitoModelTmD710);
        }

        return null;
    }

    @Override
    public Integer getDetailsResId() {
        return R.xml.welvito_d710_prefs2;
    }

    @Override
    public SettingsPreferenceFragment createPreferences() {
        return new WelvitoTmD710SettingsFragment();
    }

    @Override
    public String buildStatusText(@NonNull SharedPreferences sharedPreferences, Context context) {
        StringBuilder description = new StringBuilder(8);

        String band = sharedPreferences.getString("packet_usb_tnc_band_d710", "");
        String transferRate = sharedPreferences.getString("packet_transfer_rate", "");
        // Band and rate default to empty when missing, but power defaults to
        // USB_TNC_POWER_DEFAULT, so an unset power level takes the default branch below.
        String powerLevel = sharedPreferences.getString("packet_power_level", "USB_TNC_POWER_DEFAULT");

        String bandLabel;

        // Unrecognized or empty band values show the band A label, the same one that
        // USB_TNC_BAND_A uses.
        switch (band) {
            case "USB_TNC_BAND_A": {
                bandLabel = context.getString(R.string.usbTncBandLabelsMainBandA);
                break;
            }

            case "USB_TNC_BAND_A_TX_B_RX": {
                bandLabel = context.getString(R.string.usbTncBandLabelsMainBandATxBRx);
                break;
            }

            case "USB_TNC_BAND_B": {
                bandLabel = context.getString(R.string.usbTncBandLabelsMainBandB);
                break;
            }

            case "USB_TNC_BAND_A_RX_B_TX": {
                bandLabel = context.getString(R.string.usbTncBandLabelsMainBandARxBTx);
                break;
            }

            default: {
                bandLabel = context.getString(R.string.usbTncBandLabelsMainBandA);
                break;
            }
        }

        String powerLabel;

        switch (powerLevel) {
            case "USB_TNC_POWER_LOW": {
                powerLabel = context.getString(R.string.usbTncPowerLabelsMainLow);
                break;
            }

            case "USB_TNC_POWER_HIGH": {
                powerLabel = context.getString(R.string.usbTncPowerLabelsMainHigh);
                break;
            }

            case "USB_TNC_POWER_EXTRA_LOW": {
                powerLabel = context.getString(R.string.usbTncPowerLabelsMainExtraLow);
                break;
            }

            case "USB_TNC_POWER_DEFAULT":
            default: {
                powerLabel = context.getString(R.string.usbTncPowerLabelsMainDefault);
                break;
            }
        }

        // The parts are joined as bracketed items separated by single spaces, and an empty part is
        // skipped together with its separator. For example, band B, rate "9600" and high power
        // give "[band B label] [9600] [high label]". With no rate stored, the result becomes
        // "[band B label] [high label]".
        if (!bandLabel.isEmpty()) {
            description.append("[").append(bandLabel).append("]");
        }

        if (!transferRate.isEmpty()) {
            if (description.length() > 0) {
                description.append(" ");
            }

            description.append("[").append(transferRate).append("]");
        }

        if (!powerLabel.isEmpty()) {
            if (description.length() > 0) {
                description.append(" ");
            }

            description.append("[").append(powerLabel).append("]");
        }

        return description.toString();
    }

    @Override
    public List getVersions(@NonNull SharedPreferences sharedPreferences, Context context) {
        // The list holds exactly one entry: 3 when the stored rate is "9600", and 0 otherwise,
        // including when the key is missing and "1200" is used.
        List<Integer> versions = new ArrayList<>(1);
        String transferRate = sharedPreferences.getString("packet_transfer_rate", "1200");

        // compareTo returns 0 only for an identical string, so this is an exact-match test;
        // "09600" would add 0 to the list.
        int transferRateValue = transferRate.compareTo("9600");

        if (transferRateValue == 0) {
            versions.add(3);
        } else {
            versions.add(0);
        }

        return versions;
    }

    @Override
    public void setDefaults(SharedPreferences sharedPreferences, PreferenceMap sp, Context context) {
        // Each call passes a key and its fallback to PreferenceMap.loadString. The band and rate
        // fallbacks here match the ones performHandshake uses.
        sp.loadString(sharedPreferences, "packet_usb_tnc_band_d710", "USB_TNC_BAND_A");
        sp.loadString(sharedPreferences, "packet_transfer_rate", "1200");
        sp.loadString(sharedPreferences, "packet_power_level", "USB_TNC_POWER_DEFAULT");

        // The two slots, a and b, each get the same eleven channel keys.
        WelvitoTmD710Driver.putSlotDefaults(sharedPreferences, sp, context, "a");
        WelvitoTmD710Driver.putSlotDefaults(sharedPreferences, sp, context, "b");
    }

    @Override
    public void writeDefaults(SharedPreferences.Editor editor, SharedPreferences sharedPreferences, PreferenceMap sp, Context context) {
        // Mirrors setDefaults key for key, but calls putString with the editor instead of
        // loadString with the stored preferences.
        sp.putString(editor, "packet_usb_tnc_band_d710", "USB_TNC_BAND_A");
        sp.putString(editor, "packet_transfer_rate", "1200");
        sp.putString(editor, "packet_power_level", "USB_TNC_POWER_DEFAULT");

        putSlotEditorDefaults(editor, sp, context, "a");
        putSlotEditorDefaults(editor, sp, context, "b");
    }

    @Override
    public boolean applySettings(UsbSerialPort serial) {
        try {
            // Raises RTS and DTR and sets 9600 baud, 8 data bits, 1 stop bit and no parity. An
            // IOException from any of these calls fails the whole setup.
            serial.setRTS(true);
            serial.setDTR(true);
            serial.setParameters(9600, 8, 1, UsbSerialPort.PARITY_NONE);
        } catch (IOException ignored) {
            return false;
        }

        try {
            // Clearing both hardware buffers is best-effort. An IOException or RuntimeException
            // here is ignored, and setup still returns true.
            serial.purgeHwBuffers(true, true);
        } catch (IOException | RuntimeException ignored) {
            // non-fatal
        }

        return true;
    }

    @Override
    public boolean performHandshake(@NonNull KissLayer kissLayer, @NonNull PreferenceMap sp, @NonNull Context context) {
        // The steps run in a fixed order: exit KISS, enter command mode, TC 1, TN 2 with the band,
        // MONITOR OFF, HBAUD, KISS ON, RESTART, and then finish.
        HandshakeDriver.HandshakeStep state = HandshakeDriver.HandshakeStep.HANDSHAKE_EXIT_KISS_MODE;
        Pattern cmdPrompt = Pattern.compile("cmd:");
        String band = sp.getString("packet_usb_tnc_band_d710", "USB_TNC_BAND_A");
        String transferRate = sp.getString("packet_transfer_rate", "1200");

        // Band argument of the "TN 2,<band>" command.
        String bandCode = "0";
        // Band A, a null band and any unrecognized band keep code 0. For example, USB_TNC_BAND_B
        // sends TN 2,1 followed by a carriage return.
        if (band != null) {
            switch (band) {
                case "USB_TNC_BAND_A_RX_B_TX":
                    bandCode = "3";
                    break;
                case "USB_TNC_BAND_A_TX_B_RX":
                    bandCode = "2";
                    break;
                case "USB_TNC_BAND_B":
                    bandCode = "1";
                    break;
                default:
                    break;
            }
        }

        HandshakeDriver.HandshakeStep nextState = state;
        boolean running = true;
        Pattern expected = null;
        byte[] command = null;
        // timeout and delay carry over between steps. HANDSHAKE_SET_BAND raises them to 5000 and
        // 1500, and HANDSHAKE_MONITOR_OFF restores 1500 and 500 for every later step.
        int timeout = 1500;
        int delay = 500;
        // Counts consecutive failed attempts at the current step; a successful step resets it to
        // zero.
        int failures = 0;
        boolean success = false;
        while (running) {
            switch (state) {
                case HANDSHAKE_EXIT_KISS_MODE:
                    command = WelvitoDriver.exitKissBytes;
                    // When leaving KISS mode, a reply containing either a cmd: prompt or a
                    // question mark is accepted.
                    expected = Pattern.compile("(cmd:)|\\?");
                    nextState = HandshakeDriver.HandshakeStep.HANDSHAKE_ENTER_COMMAND_MODE;
                    break;
                case HANDSHAKE_ENTER_COMMAND_MODE:
                    command = WelvitoDriver.enterCommandBytes;
                    nextState = HandshakeDriver.HandshakeStep.HANDSHAKE_TNC_CONTROL_ON;
                    // A null pattern means any non-null reply advances the handshake.
                    expected = null;
                    break;
                case HANDSHAKE_TNC_CONTROL_ON:
                    command = "TC 1\r".getBytes();
                    expected = Pattern.compile("(TTS 1)|(TS 1)");
                    nextState = HandshakeDriver.HandshakeStep.HANDSHAKE_SET_BAND;
                    break;
                case HANDSHAKE_SET_BAND:
                    command = String.format("TN 2,%1$s\r", bandCode).getBytes();
                    nextState = HandshakeDriver.HandshakeStep.HANDSHAKE_MONITOR_OFF;
                    timeout = 5000;
                    expected = null;
                    delay = 1500;
                    break;
                case HANDSHAKE_MONITOR_OFF:
                    command = "MONITOR OFF\r".getBytes();
                    nextState = HandshakeDriver.HandshakeStep.HANDSHAKE_BAUD_RATE;
                    expected = cmdPrompt;
                    timeout = 1500;
                    delay = 500;
                    break;
                case HANDSHAKE_BAUD_RATE:
                    // Any stored rate other than exactly "9600" sends HBAUD 1200.
                    command = transferRate.equals("9600") ? "HBAUD 9600\r".getBytes() : "HBAUD 1200\r".getBytes();
                    nextState = HandshakeDriver.HandshakeStep.HANDSHAKE_KISS_ON;
                    expected = cmdPrompt;
                    break;
                case HANDSHAKE_KISS_ON:
                    command = "KISS ON\r".getBytes();
                    nextState = HandshakeDriver.HandshakeStep.HANDSHAKE_RESTART;
                    expected = cmdPrompt;
                    break;
                case HANDSHAKE_RESTART:
                    command = "RESTART\r".getBytes();
                    nextState = HandshakeDriver.HandshakeStep.HANDSHAKE_RESTARTED;
                    expected = null;
                    break;
                case HANDSHAKE_RESTARTED:
                    // This step is reached only after RESTART got a reply. The HANDSHAKE_EXIT next
                    // state skips the send below, and the loop ends with success set to true.
                    nextState = HandshakeDriver.HandshakeStep.HANDSHAKE_EXIT;
                    running = false;
                    success = true;
                    break;
                default:
                    break;
            }
            // After a failed send the state stays the same, so the same command is sent again on
            // the next pass with the same pattern, timeout and delay.
            if (nextState != HandshakeDriver.HandshakeStep.HANDSHAKE_EXIT) {
                if (command == null) {
                    state = nextState;
                    continue;
                }
                if (sendAndMatch(kissLayer, expected, command, timeout, delay)) {
                    state = nextState;
                    failures = 0;
                    continue;
                }
                // Give up after three failed attempts at the same step.
                failures++;
                // success is still false at this point, so the handshake reports failure. A
                // success between two failures resets the count, so only three failures in a row
                // end it.
                if (failures == 3) {
                    return success;
                }
            }
        }
        return success;
    }

    /**
     * Loads the eleven channel keys for one slot, each formed by appending an underscore and the
     * suffix (for example packet_channel_band_a), with its resource default.
     */
    private static void putSlotDefaults(SharedPreferences sharedPreferences, @NonNull PreferenceMap sp, Context context, @NonNull String slotSuffix) {
        sp.loadString(sharedPreferences, "packet_vfo_mr_band_" + slotSuffix, context.getString(R.string.packetVfoMrBandDefault));
        sp.loadString(sharedPreferences, "packet_channel_band_" + slotSuffix, context.getString(R.string.packetChannelBandDefault));
        sp.loadString(sharedPreferences, "packet_channel_frequency_band_" + slotSuffix, context.getString(R.string.packetChannelFreqDefault));
        sp.loadString(sharedPreferences, "packet_channel_offset_direction_band_" + slotSuffix, context.getString(R.string.packetChannelOffsetDirectionDefault));
        sp.loadString(sharedPreferences, "packet_channel_offset_frequency_band_" + slotSuffix, context.getString(R.string.packetChannelFreqOffsetDefault));
        sp.loadString(sharedPreferences, "packet_channel_step_size_band_" + slotSuffix, context.getString(R.string.packetChannelStepSizeDefaultValue));
        sp.loadString(sharedPreferences, "packet_channel_tone_mode_band_" + slotSuffix, context.getString(R.string.packetChannelToneModeDefault));
        sp.loadString(sharedPreferences, "packet_channel_tone_frequency_band_" + slotSuffix, context.getString(R.string.packetChannelFreqToneDefault));
        sp.loadString(sharedPreferences, "packet_channel_ctcss_frequency_band_" + slotSuffix, context.getString(R.string.packetChannelFreqCtcssDefault));
        sp.loadString(sharedPreferences, "packet_channel_dcs_code_band_" + slotSuffix, context.getString(R.string.packetChannelCodeDcsDefault));
        sp.loadString(sharedPreferences, "packet_channel_fm_mode_band_" + slotSuffix, context.getString(R.string.packetChannelModeDefault));
    }

    /**
     * Editor counterpart of putSlotDefaults, with the same keys and defaults in the same order.
     */
    private static void putSlotEditorDefaults(SharedPreferences.Editor editor, @NonNull PreferenceMap sp, Context context, @NonNull String slotSuffix) {
        sp.putString(editor, "packet_vfo_mr_band_" + slotSuffix, context.getString(R.string.packetVfoMrBandDefault));
        sp.putString(editor, "packet_channel_band_" + slotSuffix, context.getString(R.string.packetChannelBandDefault));
        sp.putString(editor, "packet_channel_frequency_band_" + slotSuffix, context.getString(R.string.packetChannelFreqDefault));
        sp.putString(editor, "packet_channel_offset_direction_band_" + slotSuffix, context.getString(R.string.packetChannelOffsetDirectionDefault));
        sp.putString(editor, "packet_channel_offset_frequency_band_" + slotSuffix, context.getString(R.string.packetChannelFreqOffsetDefault));
        sp.putString(editor, "packet_channel_step_size_band_" + slotSuffix, context.getString(R.string.packetChannelStepSizeDefaultValue));
        sp.putString(editor, "packet_channel_tone_mode_band_" + slotSuffix, context.getString(R.string.packetChannelToneModeDefault));
        sp.putString(editor, "packet_channel_tone_frequency_band_" + slotSuffix, context.getString(R.string.packetChannelFreqToneDefault));
        sp.putString(editor, "packet_channel_ctcss_frequency_band_" + slotSuffix, context.getString(R.string.packetChannelFreqCtcssDefault));
        sp.putString(editor, "packet_channel_dcs_code_band_" + slotSuffix, context.getString(R.string.packetChannelCodeDcsDefault));
        sp.putString(editor, "packet_channel_fm_mode_band_" + slotSuffix, context.getString(R.string.packetChannelModeDefault));
    }

    /**
     * Sends a command and reports whether a reply came back that matches
     * the pattern; with no pattern any reply counts.
     */
    private static boolean sendAndMatch(KissLayer kissLayer, Pattern pattern, byte[] command, int timeout, int delay) {
        String response = kissLayer.awaitResponse(command, pattern, timeout, delay, true);
        // A null response counts as a failure whatever the pattern.
        if (response != null) {
            if (pattern == null) {
                return true;
            }
            // find matches anywhere in the reply, so "TS 1" is accepted even inside a longer line.
            if (pattern.matcher(response).find()) {
                return true;
            }
        }
        return false;
    }

}

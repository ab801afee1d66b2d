/*
 * Describes and configures the tracker model. It reports its ids and labels, seeds and writes the
 * default operating mode and three transmit levels, and maps the stored mode to a bracketed status
 * label and a version code. performHandshake reads the mode and its matching level from
 * extraPrefs, which setDefaults fills, then walks a fixed series of steps, sending one command per
 * step over the KISS layer and moving on only after a reply ending in CR. applySettings sets the
 * USB serial line to 9600 baud, 8 data bits, no parity and 1 stop bit, raises RTS but lowers DTR,
 * and then flushes the line's buffers. Throughout, the packet mode is the fallback.
 */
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
import java.util.regex.Pattern;

import app.modem.KissLayer;

public class ScsTrackerProtocol extends ScsProtocolBase {

    @Override
    public String getModelId() {
        return "SCS_TRACKER";
    }

    @Override
    public SettingsPreferenceFragment createPreferences() {
        return new ScsTrackerPreferences();
    }

    @Override
    public Integer getDetailsResId() {
        return R.xml.pref_packet_scs_tracker;
    }

    @Override
    public String getSummaryText(final Context context) {
        if (context != null) {
            return context.getString(R.string.modem_scs_tracker_description);
        } else {
            return null;
        }
    }

    /**
     * Finds the display label for the stored mode by position. The entries array and the values
     * array are read side by side, and the entry at the index whose value equals the stored mode
     * is wrapped in brackets. For example, a match at index 1 yields "[" + entries[1] + "]".
     */
    @Override
    public String buildStatusText(final SharedPreferences prefs, final Context context) {

        final StringBuilder s = new StringBuilder(8);
        final int[] ids = {R.array.packet_scs_tracker_operating_mode_entries,
                           R.array.packet_scs_tracker_operating_mode_values};
        String[][] val = new String[2][];
        String pref;

        pref = prefs.getString("packet_scs_tracker_operating_mode",
                               context.getString(R.string.pref_operating_mode_packet_value));

        for (int i = 0; i < ids.length; i++)
            val[i] = context.getResources().getStringArray(ids[i]);

        // The two arrays are paired by index, so if their lengths differ no lookup is made. A
        // length mismatch, or no match at all, returns an empty string.
        if (val[1].length == val[0].length)
            for (int i = 0; i != val[1].length; i++)
                if (pref.compareTo(val[1][i]) == 0) {
                    s.append("[");
                    s.append(val[0][i]);
                    s.append("]");
                    break;
                }

        return s.toString();
    }

    /**
     * Loads the operating mode and the XA, XF and XR levels from prefs into extraPrefs. Each key
     * is passed its resource default as the fallback: the packet mode, or the default level for
     * that mode. performHandshake later reads these same keys from extraPrefs.
     */
    @Override
    public void setDefaults(final SharedPreferences prefs,
                              final PreferenceMap extraPrefs,
                              final Context context) {

        extraPrefs.loadString(prefs, "packet_scs_tracker_operating_mode",
                     context.getString(R.string.pref_operating_mode_packet_value));
        extraPrefs.loadString(prefs, "packet_scs_tracker_transmit_level_xa",
                     context.getString
                     (R.string.packet_scs_transmit_level_xa_default));
        extraPrefs.loadString(prefs, "packet_scs_tracker_transmit_level_xf",
                     context.getString
                     (R.string.packet_scs_transmit_level_xf_default));
        extraPrefs.loadString(prefs, "packet_scs_tracker_transmit_level_xr",
                     context.getString
                     (R.string.packet_scs_transmit_level_xr_default));
    }

    /**
     * Returns a one-element list holding the code for the stored mode: packet gives 0, mark gives
     * 3 and FSK9 gives 30. Any other mode returns an empty list.
     */
    @Override
    public List<Integer> getVersions(final SharedPreferences prefs, final Context context) {

        final List<Integer> codes = new ArrayList<>(1);
        String pref = prefs.getString("packet_scs_tracker_operating_mode",
                                      context.getString(R.string.pref_operating_mode_packet_value));

        if (pref.compareTo
            (context.getString(R.string.pref_operating_mode_packet_value)) == 0)
            codes.add(0);
        else if (pref.compareTo
                 (context.getString(R.string.pref_operating_mode_mark_value)) == 0)
            codes.add(3);
        else if (pref.compareTo
                 (context.getString(R.string.pref_operating_mode_fsk9_value)) == 0)
            codes.add(30);
        else
            pref.compareTo(context.getString(R.string.pref_operating_mode_afsk_value));

        return codes;
    }

    /**
     * Each pass of the loop builds the command for the current step and sends it, then advances to
     * nextStep only on success. A step that fails three sends in a row ends the method and returns
     * false. The steps run in this order: set the mode, send the AF setting, set the transmit
     * level, restart, then finish.
     */
    @Override
    public boolean performHandshake(final KissLayer kissLayer, final PreferenceMap extraPrefs,
                                final Context context) {

        final byte[] restartCommand = ScsProtocolBase.RESTART_COMMAND;

        int retries = 0;
        boolean stop = false;
        boolean success = false;
        HandshakeStep step = HandshakeStep.HANDSHAKE_SET_OPERATING_MODE;
        HandshakeStep nextStep = step;
        // This value carries over between passes, but every step that sends a command overwrites
        // it first.
        byte[] handshakeCommand = null;
        // These starting values match the packet branch below and are always replaced in the first
        // step, before any use.
        String transmitLevelCommand = "1200";
        String command = "\u001b%XA";
        String transmitLevel = context.getString(R.string.packet_scs_transmit_level_xa_default);
        // Cleared only by the restart step, so only the restart's reply is not required in order
        // to move on.
        boolean needResponse = true;

        Pattern generalResponsePattern = null;

        while (!stop) {

            switch (step) {

                case HANDSHAKE_SET_OPERATING_MODE: {

                    String pref = extraPrefs.getString("packet_scs_tracker_operating_mode",
                                               context.getString(R.string.pref_operating_mode_packet_value));


                    // Accepts any reply, even one spanning line breaks, that ends in CR optionally
                    // followed by LF. It is set here before any send, so matchesResponse never
                    // gets a null pattern in this method.
                    generalResponsePattern = Pattern.compile("^.*\\r[\\n]?$", Pattern.DOTALL);

                    // The mode picks both the %B argument and the level command and stored level
                    // sent two steps later. AFSK gives 300 with XA, FSK9 gives R300 with XR, mark
                    // gives 9600 with XF, and packet or any unknown mode gives 1200 with XA. For
                    // example, FSK9 mode with a stored XR level L sends ESC %B R300 CR here, and
                    // later ESC %XR L CR.
                    if (pref.compareTo
                        (context.getString(R.string.pref_operating_mode_afsk_value)) == 0) {
                        transmitLevel =
                            extraPrefs.getString("packet_scs_tracker_transmit_level_xa",
                                         context.getString(R.string.packet_scs_transmit_level_xa_default));
                        transmitLevelCommand = "300";
                        command = "\u001b%XA";
                    } else if (pref.compareTo
                               (context.getString(R.string.pref_operating_mode_fsk9_value)) == 0) {
                        transmitLevel =
                            extraPrefs.getString("packet_scs_tracker_transmit_level_xr",
                                         context.getString(R.string.packet_scs_transmit_level_xr_default));
                        transmitLevelCommand = "R300";
                        command = "\u001b%XR";
                    } else if (pref.compareTo
                               (context.getString(R.string.pref_operating_mode_mark_value)) == 0) {
                        transmitLevel =
                            extraPrefs.getString("packet_scs_tracker_transmit_level_xf",
                                         context.getString(R.string.packet_scs_transmit_level_xf_default));
                        transmitLevelCommand = "9600";
                        command = "\u001b%XF";
                    } else {
                        transmitLevel =
                            extraPrefs.getString("packet_scs_tracker_transmit_level_xa",
                                         context.getString(R.string.packet_scs_transmit_level_xa_default));
                        transmitLevelCommand = "1200";
                        command = "\u001b%XA";
                    }

                    handshakeCommand = ("\u001b%B " + transmitLevelCommand + "\r").getBytes();

                    nextStep = HandshakeStep.HANDSHAKE_SET_APRS_FREQUENCY_BEACON;
                    break;
                }

                // Sends ESC %AF 0 CR. This step sits between the mode and level commands and does
                // not depend on the chosen mode.
                case HANDSHAKE_SET_APRS_FREQUENCY_BEACON: {
                    handshakeCommand = ("\u001b%AF" + " 0" + "\r").getBytes();
                    nextStep = HandshakeStep.HANDSHAKE_SET_TRANSMISSION_LEVEL;
                    break;
                }

                case HANDSHAKE_SET_TRANSMISSION_LEVEL: {
                    // The stored level string is sent exactly as it is, with no range check in
                    // this method.
                    handshakeCommand = (command + " " + transmitLevel + "\r").getBytes();
                    nextStep = HandshakeStep.HANDSHAKE_RESTART;
                    break;
                }

                case HANDSHAKE_RESTART: {
                    // The restart bytes come from ScsProtocolBase: ESC, '@', 'K' and CR.
                    handshakeCommand = restartCommand;
                    nextStep = HandshakeStep.HANDSHAKE_RESTARTED;
                    needResponse = false;
                    break;
                }

                // Nothing is sent here; the step records success and sets stop so that the loop
                // ends.
                case HANDSHAKE_RESTARTED: {
                    success = true;
                    nextStep = HandshakeStep.HANDSHAKE_EXIT;
                    stop = true;
                    break;
                }

                default:
                    break;
            }

            // If skip to the end, just pop out of the loop...

            if (nextStep == HandshakeStep.HANDSHAKE_EXIT) {
                // stop is already true here, so continue goes straight to the while test and the
                // loop ends without sending the last command again.
                continue;
            }

            if (handshakeCommand == null) {
                step = nextStep;
            } else {

                // matchesResponse is evaluated first, so the restart command is still sent and its
                // wait still happens. needResponse being false then lets the step advance whatever
                // the unit replies.
                if (matchesResponse(kissLayer, generalResponsePattern, handshakeCommand, 500, 500) ||
                    needResponse == false) {
                    step = nextStep;
                    retries = 0;
                } else {
                    // retries is reset after every successful step, so the limit applies to each
                    // step: one first send plus two resends. On the third failure, break leaves
                    // the loop with success still false.
                    if (++retries == 3) {
                        break; }
                }
            }
        }
        return success;
    }

    /**
     * Writes the same four keys and defaults that setDefaults uses into editor, through
     * extraPrefs. Nothing here calls apply or commit on the editor.
     */
    @Override
    public void writeDefaults(final SharedPreferences.Editor editor,
                                      final SharedPreferences prefs,
                                      final PreferenceMap extraPrefs,
                                      final Context context) {

        extraPrefs.putString(editor, "packet_scs_tracker_operating_mode",
                     context.getString(R.string.pref_operating_mode_packet_value));
        extraPrefs.putString(editor, "packet_scs_tracker_transmit_level_xa",
                     context.getString(R.string.packet_scs_transmit_level_xa_default));
        extraPrefs.putString(editor, "packet_scs_tracker_transmit_level_xf",
                     context.getString(R.string.packet_scs_transmit_level_xf_default));
        extraPrefs.putString(editor, "packet_scs_tracker_transmit_level_xr",
                     context.getString(R.string.packet_scs_transmit_level_xr_default));
    }

    /**
     * If setting RTS, DTR or the line parameters throws an IOException, the method returns false
     * straight away and skips the buffer flush.
     */
    @Override
    public boolean applySettings(final UsbSerialPort serialHwPort) {

        try {
            serialHwPort.setRTS(true);
            // DTR is driven low here, whereas RTS is driven high.
            serialHwPort.setDTR(false);
            serialHwPort.setParameters(9600, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
        } catch (final IOException e) {
            return false;
        }

        try {
            // A failed flush is ignored, so the port counts as ready once its line parameters are
            // set.
            serialHwPort.purgeHwBuffers(true, true);
        } catch (IOException | RuntimeException e) { ; }

        return true;
    }
}

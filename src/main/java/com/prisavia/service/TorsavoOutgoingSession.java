/*
 * Provides the outgoing Torsavo client. It loads, saves and summarizes the target station settings
 * (address, SSID, TNC type, channel frequency and mode), and it checks the address before a start.
 * It can also restore these settings from a bundle holding a combined "CALL-SSID" string.
 * startSession runs the base start, sends a connect request through the TNC with the channel
 * settings, then reads lines until input ends. getChannels and formatChannelInfo use the same four
 * channel mode values, and supportsRetry lets SessionBase.onSessionEnd schedule automatic
 * reconnects.
 */
package com.prisavia.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import protocol.SessionProtocol;
import app.torsavo.TorsavoMainSettingsFragment;
import app.alravex.HardwareLayer;
import app.alravex.TransportRegistry;
import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.SeverityLevel;
import com.prisavia.woad.ChannelEntry;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.MessageRepository;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.SessionChannelPair;
import com.prisavia.woad.SessionConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import com.prisavia.woad.R;

/**
 * Outgoing Torsavo client session. createSession builds an instance bound to a service, repository
 * and channel state. The no-argument constructor leaves those unset, because the base constructor
 * sets them to null.
 */
public final class TorsavoOutgoingSession extends TorsavoSession implements SessionProtocol {

    public TorsavoOutgoingSession() {
    }

    private TorsavoOutgoingSession(WoADService service, MessageRepository serviceContext, SessionConfig channelState) {
        super(service, serviceContext, channelState);
        setSessionMode(SessionMode.SESSION_MODE_P2P_PACKET_CLIENT);
    }

    public static String formatChannelInfo(final ChannelEntry channelEntry, final Context context) {
        // Text is produced only for a non-null entry with a positive frequency and a mode from 40
        // to 43, the values getChannels can offer; anything else yields null, which describePeer
        // passes on.
        if ((channelEntry != null) && (channelEntry.frequency > 0) && (
                (channelEntry.mode == 40) ||
                        (channelEntry.mode == 41) ||
                        (channelEntry.mode == 42) ||
                        (channelEntry.mode == 43))) {
            // Builds three lines, for frequency, bearing and distance, joined by newlines; the
            // frequency goes through CoordinateUtils.formatKilometers before it is placed in its
            // string resource.
            return String.format(
                    "%1$s\n%2$s\n%3$s",
                    context.getString(R.string.torsavo_channel_frequency, CoordinateUtils.formatKilometers(channelEntry.frequency)),
                    context.getString(R.string.torsavo_channel_bearing, channelEntry.bearing),
                    context.getString(R.string.torsavo_channel_distance, channelEntry.distance)
            );
        } else {
            return null;
        }
    }

    private static String formatAddress(Context context, String callsign, String ssid, String hardwareType) {
        // A null or blank SSID is shown as "0", so address "ABC" with SSID "" reads "ABC-0".
        if (ssid == null || ssid.trim().isEmpty()) {
            ssid = "0";
        }
        String callsignSsid;
        if (callsign != null && !callsign.trim().isEmpty()) {
            callsignSsid = String.format("%1$s-%2$s", callsign, ssid);
        } else {
            // With no usable callsign the label is a bare "-", and the SSID is dropped.
            callsignSsid = "-";
        }
        // Formatting with "%1$s" returns the same string unchanged.
        callsignSsid = String.format("%1$s", callsignSsid);
        // Any non-null type, the empty string included, adds the registry title in brackets;
        // formatStationSummary passes null to leave it out.
        if (hardwareType != null) {
            callsignSsid += String.format(Locale.US,
                    " [%1$s]",
                    TransportRegistry.getTitle(context, hardwareType)
            );
        }
        return callsignSsid;
    }

    @Override
    public boolean checkTncReady(MainActivity activity, final SessionConfig client) {
        // As in the listener, an unregistered transport type skips the hardware probe and the
        // check passes.
        final String hardwareType = client.settings.get("torsavo1_tnc_type");
        if (TransportRegistry.find(hardwareType) == null) {
            return true; // no registered transport to check
        }
        return HardwareLayer.isAvailable(activity, client);
    }

    @Override
    public TorsavoOutgoingSession createSession(WoADService service, MessageRepository serviceContext, SessionConfig client) {
        return new TorsavoOutgoingSession(service, serviceContext, client);
    }

    @Override
    public androidx.preference.PreferenceFragmentCompat createSettingsFragment() {
        return new TorsavoMainSettingsFragment();
    }

    @Override
    public String getValue() {
        // Appends "_OUTGOING" to the protocol name to form this session type's value.
        return getProtocolName() + "_OUTGOING";
    }

    @Override
    public boolean startSession(final Context context) {
        // The connect request (ARQCALL) goes out only after super.startSession. readIncomingLines keeps reading
        // until the input ends, so the return value reflects only the base start.
        final boolean state = super.startSession(context);
        getTnc().sendConnectRequest(getChannelState().settings);
        readIncomingLines();
        return state;
    }

    @Override
    public boolean isConfigured() {
        return true;
    }

    @Override
    public boolean supportsDirection() {
        return true;
    }

    @Override
    public boolean isOutgoing() {
        return true;
    }

    @Override
    public String getDisplayName(Context context) {
        return context.getString(R.string.session_torsavo_outgoing);
    }

    @Override
    public String describeSettings(PreferenceMap preferences, Context context) {
        return formatAddress(context,
                preferences.get("torsavo1_rms_address"),
                preferences.get("torsavo1_rms_ssid"),
                preferences.get("torsavo1_tnc_type"));
    }

    @Override
    public void loadSettings(SharedPreferences sharedPreferences, PreferenceMap preferences, Context context) {
        super.loadSettings(sharedPreferences, preferences, context);
        // Records version "1" under TORSAVO1_CLIENT_VERSION. The values below default to empty
        // strings and zero.
        preferences.put("TORSAVO1_CLIENT_VERSION", "1");
        // Parameters for TORSAVO client operation
        preferences.loadString(sharedPreferences, "torsavo1_rms_address", "");
        preferences.loadString(sharedPreferences, "torsavo1_rms_ssid", "");
        preferences.loadString(sharedPreferences, "torsavo1_tnc_type", "");
        preferences.loadString(sharedPreferences, "torsavo1_notes", "");
        preferences.loadString(sharedPreferences, "torsavo1_rms_channel_callsign", "");
        preferences.loadLong(sharedPreferences, "torsavo1_rms_channel_frequency", 0L);
        preferences.loadInt(sharedPreferences, "torsavo1_rms_channel_mode", 0);
    }

    @Override
    public void saveSettings(final SharedPreferences.Editor editor, final SharedPreferences sharedPreferences, final PreferenceMap preferences, final Context context) {
        // Writes the shared defaults first, then blank station fields; the SSID default here is
        // "0" while loadSettings falls back to "", and formatAddress shows both as "0".
        TorsavoSession.putDefaults(editor, sharedPreferences, preferences, context);
        preferences.putString(editor, "torsavo1_rms_address", "");
        preferences.putString(editor, "torsavo1_rms_ssid", "0");
        preferences.putString(editor, "torsavo1_tnc_type", "");
        preferences.putString(editor, "torsavo1_notes", "");
        preferences.putString(editor, "torsavo1_rms_channel_callsign", "");
        preferences.putLong(editor, "torsavo1_rms_channel_frequency", 0L);
        preferences.putInt(editor, "torsavo1_rms_channel_mode", 0);
    }

    @Override
    public boolean canStart(final MainActivity activity, final SessionConfig client) {
        // Terminal sessions skip the callsign check; otherwise an address that fails
        // CoordinateUtils.isValidCallsign shows an error and blocks the start.
        final String callsign = client.settings.getString("torsavo1_rms_address", "");
        if (!client.terminal && !CoordinateUtils.isValidCallsign(callsign, false)) {
            MainActivity.showMessage(
                    SeverityLevel.SEVERITY_LEVEL_ERROR,
                    activity.getString(R.string.torsavo_callsign_invalid),
                    true,
                    true);
            return false;
        }
        return true;
    }

    @Override
    public String getSummary(SharedPreferences sharedPreferences, Context context) {
        // Uses the same defaults as saveSettings and passes the TNC type, which is never null
        // here, so the summary always ends with a bracketed transport title.
        return formatAddress(context,
                sharedPreferences.getString("torsavo1_rms_address", ""),
                sharedPreferences.getString("torsavo1_rms_ssid", "0"),
                sharedPreferences.getString("torsavo1_tnc_type", ""));
    }

    public String formatStationSummary(SharedPreferences sharedPreferences, Context context) {
        return formatAddress(context,
                sharedPreferences.getString("torsavo1_rms_address", ""),
                sharedPreferences.getString("torsavo1_rms_ssid", "0"),
                null);
    }

    @Override
    public void restoreFromBundle(SharedPreferences.Editor editor, Bundle extras) {
        // The bundle needs a non-null "callsign" string, since indexOf is called on it; frequency
        // and mode default to zero when absent.
        String callsign = extras.getString("callsign");
        long frequency = extras.getLong("frequency", 0L);
        int mode = extras.getInt("mode", 0);
        // split "CALL-SSID" into callsign and SSID
        final int index = callsign.indexOf('-');
        String ssid = "";
        // Splits at the first dash: "ABC-7" stores "ABC" and "7", "A-B-1" stores "A" and "B-1",
        // and a value with no dash keeps the whole callsign with an empty SSID.
        if (index != -1) {
            ssid = callsign.substring(index + 1);
            callsign = callsign.substring(0, index);
        }
        editor.putString("torsavo1_rms_address", callsign);
        editor.putString("torsavo1_rms_ssid", ssid);
        editor.putLong("torsavo1_rms_channel_frequency", frequency);
        editor.putInt("torsavo1_rms_channel_mode", mode);
    }

    @Override
    public MainActivity.PermissionResult getPermissionState(final MainActivity activity, SessionConfig client, final int source) {
        return MainActivity.PermissionResult.CHECK_PERMISSION_COMPLETE;
    }

    @Override
    public boolean supportsRetry() {
        // Returning true lets SessionBase.onSessionEnd schedule a reconnect and set WAITING when
        // auto-connect is on with a period of zero or more; with a period of 5, the connect time
        // is now plus 300000 ms.
        return true;
    }

    @Override
    public List getChannels(SharedPreferences sharedPreferences, Context context) {
        // Channel modes accepted for the configured ARQ bandwidth
        final Integer mode200 = 40;
        final Integer mode500 = 41;
        final Integer mode1000 = 42;
        final Integer mode2000 = 43;
        final List<Integer> instance = new ArrayList<>(2);
        // The ARQ bandwidth defaults to "2000", and each value lists its own mode plus every wider
        // one: "500" gives 41, 42 and 43.
        final String bandwidth = sharedPreferences.getString("torsavo1_arq_bandwidth", "2000");
        switch (bandwidth) {
            case "200":
                instance.add(mode200);
                instance.add(mode500);
                instance.add(mode1000);
                instance.add(mode2000);
                break;
            case "500":
                instance.add(mode500);
                instance.add(mode1000);
                instance.add(mode2000);
                break;
            case "1000":
                instance.add(mode1000);
                instance.add(mode2000);
                break;
            case "2000":
                instance.add(mode2000);
                break;
            // An unrecognized bandwidth falls through to an empty list, not null.
            default:
        }
        return instance;
    }

    @Override
    public String describePeer(SessionChannelPair sessionPair, Context context) {
        // Returns null whenever formatChannelInfo rejects the pair's channel.
        return formatChannelInfo(sessionPair.channel, context);
    }
}

package com.prisavia.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.vara.HardwareLayer;
import app.vara.HardwareLayerRegistry;
import protocol.SessionProtocol;
import settings.VaraHfOutgoingSettingsFragment;
import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.SeverityLevel;
import com.prisavia.woad.ChannelEntry;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.MessageRepository;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionChannelPair;
import com.prisavia.woad.SessionConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class VaraHfOutgoingSession extends VaraBaseSession implements SessionProtocol {

    /**
     * This instance is bound to no service or config; createSession builds the working session.
     */
    public VaraHfOutgoingSession() { }

    private VaraHfOutgoingSession(WoADService service, MessageRepository repository,
                               SessionConfig config) {
        super(service, repository, config);
        // As a packet client, startSession sends a connect request to the RMS address in the
        // settings.
        setSessionMode(SessionBase.SessionMode.SESSION_MODE_P2P_PACKET_CLIENT);
    }

    /**
     * Formats and returns a call sign with SSID and TNC type. A missing SSID
     * is shown as 0; a missing call sign is shown as "-". The TNC type, if
     * given, is enclosed in brackets.
     *
     * @param context    context for accessing resources
     * @param callsign   the callsign to format
     * @param ssid       the SSID to format
     * @param tncType    the TNC type to include in the output, or null
     */
    private static String formatCallsignLabel(Context context, String callsign,
                                              String ssid, String tncType) {
        // A blank or all-space SSID becomes "0": ("ABC", " ", null) gives "ABC-0", and ("ABC",
        // "7", type) gives "ABC-7 [layer name]". A blank callsign gives "-" whatever the SSID, but
        // the bracketed layer name is still appended.
        String ssidValue = (ssid == null || ssid.trim().isEmpty()) ? "0" : ssid;
        String callValue = (callsign == null || callsign.trim().isEmpty()) ? "-"
                : String.format("%1$s-%2$s", callsign, ssidValue);
        return tncType == null ? callValue
                : callValue + String.format(Locale.US, " [%1$s]",
                        HardwareLayerRegistry.getLayerName(context, tncType));
    }

    public static String getRmsAddressLabel(SharedPreferences sharedPreferences,
                                            Context context) {
        // The "0" default applies only when the key is absent; a stored "" is also shown as 0 by
        // the formatter.
        String callsign = sharedPreferences.getString("vara_rms_address", "");
        String ssid = sharedPreferences.getString("vara_rms_ssid", "0");
        return formatCallsignLabel(context, callsign, ssid, null);
    }

    /**
     * Checks that the RMS address is a valid call sign unless the session is a
     * terminal session; shows an error message otherwise.
     *
     * @param mainActivity      context for accessing resources and error messages
     * @param config            the configuration to validate
     *
     * @return                  returns true if the config is valid; false if invalid
     */
    @Override public boolean canStart(MainActivity mainActivity, SessionConfig config) {
        String callSign = config.settings.getString("vara_rms_address", "");
        // Terminal sessions skip the callsign check, so any address, even an empty one, passes.
        if (!config.terminal && !CoordinateUtils.isValidCallsign(callSign, false)) {
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                    mainActivity.getString(R.string.messages_callsignInvalid),true,
                    true);
            return false;
        }
        return true;
    }

    /**
     * Stores the call sign, SSID, frequency and mode from the bundle in the
     * preferences.
     *
     * @param editor            receives the persisted values
     * @param bundle            contains the call sign fields
     */
    @Override public void restoreFromBundle(
            SharedPreferences.Editor editor, Bundle bundle) {
        // Split the call sign (callsign-SSID)
        String callsign = bundle.getString("callsign");
        // A missing frequency or mode is stored as 0.
        long frequency = bundle.getLong("frequency", 0);
        int mode = bundle.getInt("mode", 0);
        String ssid = "";
        // Splits at the first dash only: "ABC-10" gives "ABC" and "10", and "ABC-1-2" gives "ABC"
        // and "1-2". Without a dash the SSID is stored as "", which labels show as 0.
        int dashPosition = callsign.indexOf('-');
        if (dashPosition != -1) {
            ssid = callsign.substring(dashPosition + 1);
            callsign = callsign.substring(0, dashPosition);
        }

        editor.putString("vara_rms_address", callsign);
        editor.putString("vara_rms_ssid", ssid);
        editor.putLong("vara_rms_channel_frequency", frequency);
        editor.putInt("vara_rms_channel_mode", mode);
    }

    /**
     * Returns a details-panel label for the given channel, built
     * from the frequency, the bearing and the distance.
     *
     * @param channel  the channel whose numeric fields will be formatted
     * @param context  the context for retrieving resources used to format the text
     * @return         the formatted text to display, or null if there is no
     *                 frequency or the mode is not supported
     */
    public static String channelDetailText(ChannelEntry channel, Context context) {
        // A null channel or a frequency of 0 or less returns null before the mode is looked at.
        if (channel != null && channel.frequency > 0) {
            // These cases must match the modes in getChannelOptions; a listed mode missing here
            // shows no details text.
            switch (channel.mode) {
                case 53:
                case 50:
                case 54:
                    return String.format("%1$s\n%2$s\n%3$s",
                            context.getString(R.string.common_channelFrequency_label,
                                    CoordinateUtils.formatKilometers(channel.frequency)),
                            context.getString(R.string.common_channelBearing_label,
                                    channel.bearing),
                            context.getString(R.string.common_channelDistance_label,
                                    channel.distance));
            }
        }
        return null;
    }

    @Override public androidx.preference.PreferenceFragmentCompat createSettingsFragment() {
        return new VaraHfOutgoingSettingsFragment();
    }

    @Override public String getProtocolName() {
        return "VARA_HF";
    }

    @Override public String getValue() {
        return getProtocolName() + "_OUTGOING";
    }

    @Override public boolean isConnectable() {
        return true;
    }

    /**
     * Checks the configuration to ensure that the TNC setup is valid.
     * @param mainActivity the MainActivity to use for this check
     * @param config the configuration to check
     * @return true if the configuration is valid; false if the configuration is invalid
     */
    @Override public boolean checkTncReady(MainActivity mainActivity, SessionConfig config) {
        return HardwareLayerRegistry.findLayer(config.settings.get("vara_tnc_type")) == null
                || HardwareLayer.isSupported(mainActivity, config);
    }

    @Override public boolean isConfigured() {
        return true;
    }

    @Override public boolean supportsDirection() {
        return true;
    }

    @Override
    public MainActivity.PermissionResult getPermissionState(MainActivity activity,
                                                      SessionConfig config,
                                                      int requestedPermission) {
        return MainActivity.PermissionResult.CHECK_PERMISSION_COMPLETE;
    }

    @Override
    public void saveSettings(SharedPreferences.Editor editor,
                           SharedPreferences sharedPreferences,
                           PreferenceMap defaults, Context context) {
        resetTncSettings(editor, sharedPreferences, defaults, context);
        // The value types here must match applyBundle and loadSettings: frequency as long, mode as
        // int, the rest as strings. SharedPreferences getters throw ClassCastException on a type
        // mismatch.
        defaults.putString(editor, "vara_rms_address", "");
        defaults.putString(editor, "vara_rms_ssid", "0");
        defaults.putString(editor, "vara_tnc_type", "");
        defaults.putString(editor, "vara_notes", "");
        defaults.putString(editor, "vara_hf_bandwidth", "500");
        defaults.putString(editor, "vara_rms_channel_callsign", "");
        defaults.putLong(editor, "vara_rms_channel_frequency", 0L);
        defaults.putInt(editor, "vara_rms_channel_mode", 0);
    }

    @Override public String getSummary(
            SharedPreferences sharedPreferences, Context context) {
        String callsign = sharedPreferences.getString("vara_rms_address", "");
        String ssid = sharedPreferences.getString("vara_rms_ssid", "0");
        String tncType = sharedPreferences.getString("vara_tnc_type", "");
        return formatCallsignLabel(context, callsign, ssid, tncType);
    }

    @Override
    public boolean startSession(Context context) {
        boolean result = super.startSession(context);
        // The connect request is sent whatever super.startSession returned, and before incoming
        // lines are read.
        getHardwareLayer().sendConnect(this, getChannelState().settings);
        readIncomingLines();
        return result;
    }

    @Override public VaraHfOutgoingSession createSession(
            WoADService service, MessageRepository messageRepository, SessionConfig config) {
        return new VaraHfOutgoingSession(service, messageRepository, config);
    }

    @Override public void loadSettings(SharedPreferences sharedPreferences,
                            PreferenceMap defaults, Context context) {
        super.loadSettings(sharedPreferences, defaults, context);
        defaults.put("VARA_CLIENT_VERSION", "1");
        // The SSID loads as "" when unset, while saveConfig writes "0"; the formatter shows both
        // as 0.
        defaults.loadString(sharedPreferences, "vara_rms_address", "");
        defaults.loadString(sharedPreferences, "vara_rms_ssid", "");
        defaults.loadString(sharedPreferences, "vara_tnc_type", "");
        defaults.loadString(sharedPreferences, "vara_notes", "");
        defaults.loadString(sharedPreferences, "vara_hf_bandwidth", "500");
        defaults.loadString(sharedPreferences, "vara_rms_channel_callsign", "");
        defaults.loadLong(sharedPreferences, "vara_rms_channel_frequency", 0L);
        defaults.loadInt(sharedPreferences, "vara_rms_channel_mode", 0);
    }

    @Override public String getDisplayName(Context context) {
        return context.getString(R.string.session_vara_hf_outgoing);
    }

    public String getDescription(Context context) {
        return context.getString(R.string.session_vara_hf_description);
    }

    @Override public String describeSettings(PreferenceMap settings, Context context) {
        return formatCallsignLabel(context, settings.get("vara_rms_address"),
                settings.get("vara_rms_ssid"), settings.get("vara_tnc_type"));
    }

    @Override public List getChannels(SharedPreferences sharedPreferences,
                                            Context context) {
        // The order and values must stay in step with the cases in channelDetailText.
        List<Integer> options =  new ArrayList<>(3);
        options.add(53);
        options.add(50);
        options.add(54);
        return options;
    }

    @Override public String describePeer(SessionChannelPair sessionChannel, Context context) {
        // A null channel inside the pair yields null text.
        return channelDetailText(sessionChannel.channel, context);
    }
}

package com.prisavia.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.SeverityLevel;
import com.prisavia.woad.ChannelEntry;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.MessageRepository;
import com.prisavia.woad.SessionConfig;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionChannelPair;
import app.solnovex.MultiplexerRegistry;
import tnc.TncRegistry;
import app.ble.TransportBase;
import app.settings2.PacketPreferenceFragment;
import ax25.Ax25Frame;
import script.ScriptParser;
import script.ScriptRunner;
import protocol.SessionProtocol;

import java.util.List;

/**
 * Outgoing peer-to-peer packet session. It reaches the TNC through the multiplexer obtained in
 * startSession, not through its own transport.
 */
public class SolnovexOutgoingSession extends SolnovexSession implements SessionProtocol {
    public SolnovexOutgoingSession() {}

    @Override
    public void restoreFromBundle(SharedPreferences.Editor prefsEditor, Bundle argBundle) {
        // Splits at the first '-' only: "CALL-7" gives address "CALL" and SSID "7", and "A-1-2"
        // gives "A" and "1-2". With no dash the SSID is stored empty, which formatStationAddress
        // shows the same as "0".
        String str = argBundle.getString("callsign", "");
        int splIndex = str.indexOf('-');
        String rmsAddr, rmsAddrSSID;
        if (splIndex != -1) {
            rmsAddr = str.substring(0, splIndex);
            rmsAddrSSID = str.substring(splIndex + 1);
        } else {
            rmsAddr = str;
            rmsAddrSSID = "";
        }
        prefsEditor.putString("packet_rms_address", rmsAddr);
        prefsEditor.putString("packet_rms_ssid", rmsAddrSSID);
        // Importing a callsign also clears any via path and turns the script off, so the
        // connection goes straight to the imported address.
        prefsEditor.putString("packet_via_addresses", "");
        prefsEditor.putBoolean("packet_script_enabled", false);
    }

    @Override
    public String getValue() {
        // The "_OUTGOING" suffix keeps this value distinct from the listener's "_INCOMING" under
        // the same protocol name.
        return getProtocolName() + "_OUTGOING";
    }

    @Override
    public void loadSettings(SharedPreferences sharedPrefs, PreferenceMap prefMap, Context context) {
        super.configure(sharedPrefs, prefMap, context);

        // PACKET_VERSION is fixed here and never loaded from or saved to preferences.
        prefMap.put("PACKET_VERSION", "1");
        prefMap.loadString(sharedPrefs, "packet_rms_address", "");
        prefMap.loadString(sharedPrefs, "packet_rms_ssid", "");
        prefMap.loadString(sharedPrefs, "packet_via_addresses", "");
        prefMap.loadBoolean(sharedPrefs, "packet_script_enabled", Boolean.FALSE);
        prefMap.loadString(sharedPrefs, "packet_script", "");
        prefMap.loadString(sharedPrefs, "packet_notes", "");
    }

    @Override
    public String getDisplayName(Context argContext) {
        return argContext.getString(R.string.pref_outpost_mode_packet_p2p);
    }

    @Override
    public boolean isConnectable() {
        return true;
    }

    @Override
    public boolean isConfigured() {
        return true;
    }

    @Override
    public boolean isOutgoing() {
        return true;
    }

    @Override
    public boolean supportsDirection() {
        return true;
    }

    @Override
    public boolean startSession(Context appContext) {
        boolean result = super.startSession(appContext);
        // The sender must be in place before getTncPort is read on the next line.
        setSender(MultiplexerRegistry.getOrCreate(getResources(), getListener()));
        Byte tncPort = getSender().nextFreeId();
        // With no TNC port, no port is registered, no session is attached and no lines are read.
        // The result still reflects only super.startSession.
        if (tncPort != null) {
            getListener().sendInitFrames(appContext, getCallsignWithSsid(), tncPort, getSessionName());
            if (getSender().connect(this, tncPort)) {
                // Incoming lines are read only when the attach succeeded and the script, if any,
                // ran successfully.
                if (isScriptValid()) {
                    // Start reading any incoming lines.
                    readIncomingLines();
                }
            }
        }
        return result;
    }

    @Override
    public boolean checkTncReady(MainActivity argActivity, SessionConfig argSettings) {
        TransportBase activeTransport =
                TncRegistry.findTransport(argSettings.settings.get("solnovex_tnc_connection_type"));
        if (activeTransport != null) {
            return activeTransport.requestPermissions(argActivity, argSettings);
        }
        return true;
    }

    /**
     * Returns true when there is no script, when it is blank, or when it has no steps. Otherwise
     * the script is run here, and its result is returned.
     */
    private boolean isScriptValid() {
        boolean result = true;
        String scriptContent = getResources().getScript();
        if (scriptContent != null) {
            if (!scriptContent.trim().isEmpty()) {
                ScriptRunner scriptRunner = new ScriptRunner(this, scriptContent);
                if (scriptRunner.hasSteps()) {
                    result = scriptRunner.run();
                }
            }
        }
        return result;
    }

    @Override
    public MainActivity.PermissionResult getPermissionState(MainActivity argActivity,
                                                                SessionConfig argSettings,
                                                                int argRequestCode) {
        TransportBase activeTransport =
                TncRegistry.findTransport(argSettings.settings.get("solnovex_tnc_connection_type"));
        if (activeTransport != null) {
            return activeTransport.getPermissionState(argActivity, argSettings, argRequestCode);
        }
        return MainActivity.PermissionResult.CHECK_PERMISSION_COMPLETE;
    }

    @Override
    public boolean canStart(MainActivity argActivity, SessionConfig argSettings) {
        boolean result = true;
        String callSign = argSettings.settings.getString("packet_rms_address", "");
        // The address must be a valid callsign only when the session is neither in terminal mode
        // nor using a script. Either of those modes skips the check.
        if (!argSettings.terminal
                && !argSettings.settings.getBoolean("packet_script_enabled", Boolean.FALSE)
        && !Ax25Frame.isValidCallSignText(callSign)) {
            MainActivity.showMessage(
                    SeverityLevel.SEVERITY_LEVEL_ERROR,
                    argActivity.getString(R.string.generic_app_function),
                    true,true);
            result = false;
        }
        return result;
    }

    @Override
    public String getSummary(SharedPreferences argSettings, Context argContext) {
        StringBuilder result = new StringBuilder(12);
        result.append(formatStationAddress(
                argContext,
                argSettings.getString("packet_rms_address", ""),
                argSettings.getString("packet_rms_ssid", "0"),
                argSettings.getString("packet_via_addresses", ""),
                argSettings.getBoolean("packet_script_enabled", false),
                argSettings.getString("packet_script", ""),
                argSettings.getString("packet_tnc_type", "")));
        // A TNC description is added on its own line only when it is non-empty.
        if (!TncRegistry.describe(argSettings, argContext).isEmpty()) {
            result.append("\n").append(TncRegistry.describe(argSettings, argContext));
        }
        return result.toString();
    }

    @Override
    public void openTransport() {
        // In packet mode, we use multiplexers instead.
        return;
    }

    @Override
    public void saveSettings(SharedPreferences.Editor editPrefs,
                           SharedPreferences sharedPrefs,
                           PreferenceMap prefMap,
                           Context argContext) {
        super.saveConfig(editPrefs, sharedPrefs, prefMap, argContext);
        // Writes the same keys that configure loads, apart from PACKET_VERSION.
        prefMap.putString(editPrefs, "packet_rms_address", "");
        prefMap.putString(editPrefs, "packet_rms_ssid", "0");
        prefMap.putString(editPrefs, "packet_via_addresses", "");
        prefMap.putBoolean(editPrefs, "packet_script_enabled", Boolean.FALSE);
        prefMap.putString(editPrefs, "packet_script", "");
        prefMap.putString(editPrefs, "packet_notes", "");
    }

    @Override
    public String describeSettings(PreferenceMap argPrefs,
                                        Context argContext) {
        return formatStationAddress(
                argContext,
                argPrefs.get("packet_rms_address"),
                argPrefs.get("packet_rms_ssid"),
                argPrefs.get("packet_via_addresses"),
                argPrefs.getBoolean("packet_script_enabled", Boolean.FALSE),
                argPrefs.get("packet_script"),
                argPrefs.get("packet_tnc_type"));
    }

    @Override
    public androidx.preference.PreferenceFragmentCompat createSettingsFragment() {
        return new PacketPreferenceFragment();
    }

    @Override
    public SolnovexOutgoingSession createSession(WoADService argService,
                                              MessageRepository argChannel,
                                              SessionConfig argSettings) {
        return new SolnovexOutgoingSession(argService, argChannel, argSettings);
    }

    private SolnovexOutgoingSession(WoADService argService,
                                 MessageRepository argChannel,
                                 SessionConfig argSettings) {
        super(argService, argChannel, argSettings);
        setSessionMode(SessionBase.SessionMode.SESSION_MODE_P2P_PACKET_CLIENT);
    }

    public String buildSummary(SharedPreferences argSettings,
                               Context argContext) {
        // Same as buildStatusText, but without the TNC description line.
        return formatStationAddress(
                argContext,
                argSettings.getString("packet_rms_address", ""),
                argSettings.getString("packet_rms_ssid", "0"),
                argSettings.getString("packet_via_addresses", ""),
                argSettings.getBoolean("packet_script_enabled", false),
                argSettings.getString("packet_script", ""),
                null);
    }

    /**
     * argRmsAddr must not be null; the other strings may be null. Example: address "CALL", SSID
     * "7", via "RELAY" and script keyword "X" give "CALL-7 [via RELAY] last X", using the
     * localized via and last-command labels. A blank address shows "-".
     */
    private static String formatStationAddress(Context argContext,
                                               String argRmsAddr,
                                               String argRmsSSID,
                                               String argViaString,
                                               boolean useScript,
                                               String argScript,
                                               String argTncType) {
        StringBuilder result = new StringBuilder(12);
        String addressString = "-";
        String rmsSSID = "0";
        String destString = null;
        String lastCommandWord = null;

        // A null or blank SSID is treated as "0".
        if (argRmsSSID != null) {
            if (!argRmsSSID.trim().isEmpty()) {
                rmsSSID = argRmsSSID;
            }
        }
        if (argViaString != null) {
            if (!argViaString.trim().isEmpty()) {
                destString = argViaString.trim();
            }
        }
        if (useScript) {
            // The script keyword is looked up only when the script is enabled. A null keyword
            // leaves that part out.
            lastCommandWord = ScriptParser.lastKeyword(argScript);
        }
        if (!argRmsAddr.trim().isEmpty()) {
            addressString = argRmsAddr;
            // SSID "0" adds no suffix, so "CALL" with SSID "0" stays "CALL".
            if (!rmsSSID.trim().equals("0")) {
                addressString = String.format("%1$s-%2$s", addressString, rmsSSID);
            }
        }
        if (destString != null && lastCommandWord != null) {
            result.append(String.format("%1$s [%2$s %3$s] %4$s %5$s",
                    addressString, argContext.getString(R.string.solnovex_settings_via), destString,
                    argContext.getString(R.string.solnovex_settings_last_command), lastCommandWord));
        } else if (destString != null) {
            result.append(String.format("%1$s [%2$s %3$s]",
                    addressString, argContext.getString(R.string.solnovex_settings_via), destString));
        } else if (lastCommandWord != null) {
            result.append(String.format("%1$s %2$s %3$s",
                    addressString, argContext.getString(R.string.solnovex_settings_last_command), lastCommandWord));
        } else {
            result.append(String.format("%1$s", addressString));
        }

        return result.toString();
    }

    @Override
    public List getChannels(SharedPreferences sharedPrefs, Context argContext) {
        return TncRegistry.getChannelOptions(sharedPrefs, argContext);
    }

    @Override
    public String describePeer(SessionChannelPair argSession, Context argContext) {
        return describeLastHeard(argSession.channel, argContext);
    }

    /**
     * Returns "-" for a null channel, a frequency of zero or less, or any mode other than 0.
     */
    public static String describeLastHeard(ChannelEntry argChannel, Context argContext) {
        // In Packet mode, the channel field is the frequency.
        if (argChannel != null) {
            if (argChannel.frequency > 0L) {
                if (argChannel.mode == 0) {
                    String strFreq = CoordinateUtils.formatMicroScaled(argChannel.frequency);
                    return argContext.getString(R.string.pref_solnovex_packet_frequency, strFreq);
                }
            }
        }
        return "-";
    }
}

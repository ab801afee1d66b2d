/*
 * Outgoing VARA FM client that targets an RMS station, optionally through up to two repeaters. Its
 * settings keys hold the RMS callsign and SSID, both repeaters, the TNC type and a saved channel.
 * The static formatters turn those values into the text for summaries, settings descriptions and
 * channel info. restoreFromBundle stores a chosen station into the same keys that startSession
 * later uses, through the hardware layer, to connect.
 */
package com.prisavia.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.vara.HardwareLayer;
import app.vara.HardwareLayerRegistry;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.SeverityLevel;
import com.prisavia.woad.SessionConfig;
import com.prisavia.woad.ChannelEntry;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.MessageRepository;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionChannelPair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import protocol.SessionProtocol;
import varasettings.VaraFmSettings;

public final class VaraFmClientSession extends VaraBaseSession implements SessionProtocol {

	public VaraFmClientSession() {
	}

	private VaraFmClientSession(WoADService serviceReference,
	                            MessageRepository messageRepository,
	                            SessionConfig config) {
		super(serviceReference, messageRepository, config);
		setSessionMode(SessionMode.SESSION_MODE_P2P_PACKET_CLIENT);
	}

	/**
	 * Returns null when the entry is disabled or its callsign is blank. The callsign is trimmed,
	 * and the SSID is appended untrimmed unless it is blank or "0". For example, ("CALL", "2")
	 * gives "CALL-2", and ("CALL", "0") gives "CALL".
	 */
	private static String formatCallsign(boolean enabled, String callsign, String ssid) {
		if (enabled && (callsign != null) && !callsign.trim().isEmpty()) {
			String fullCallsign = callsign.trim();
			if ((ssid != null) && !ssid.trim().isEmpty() &&
					!ssid.trim().equals("0")) {
                fullCallsign = fullCallsign + "-" + ssid;
            }
			return fullCallsign;
		}
		return null;
	}

	private static String formatRepeaters(boolean oneEnabled,
	                                      String oneCallsign,
	                                      String oneSsid,
	                                      boolean twoEnabled,
	                                      String twoCallsign,
	                                      String twoSsid) {
		String one = formatCallsign(oneEnabled, oneCallsign, oneSsid);
		if (one != null) {
			// The second repeater is shown only when the first one yields a callsign; a lone
			// second repeater gives null.
			String two = formatCallsign(twoEnabled, twoCallsign, twoSsid);
			if (two != null) {
				return String.format(Locale.US, "%1$s, %2$s", one, two);
			}
			return one;
		}
		return null;
	}

	private static String formatRmsDisplay(final Context context,
	                                       final String rmsCallsign,
	                                       final String rmsSsid,
	                                       final boolean repeaterOneEnabled,
	                                       final String repeaterOneCallsign,
	                                       final String repeaterOneSsid,
	                                       final boolean repeaterTwoEnabled,
	                                       final String repeaterTwoCallsign,
	                                       final String repeaterTwoSsid,
	                                       final String hardwareLayerType) {
		String display;

		// A blank RMS SSID is shown as "0", so the RMS part always has a suffix. For example,
		// "CALL" with "" gives "CALL-0". A blank RMS callsign gives "-".
		String ssid = rmsSsid;
		if ((ssid == null) || ssid.trim().isEmpty()) {
			ssid = "0";
		}
		String repeaters = formatRepeaters(repeaterOneEnabled,
				repeaterOneCallsign,
				repeaterOneSsid,
				repeaterTwoEnabled,
				repeaterTwoCallsign,
				repeaterTwoSsid);
		String remote;
		if ((rmsCallsign == null) || rmsCallsign.trim().isEmpty()) {
			remote = "-";
		} else {
			remote = String.format("%1$s-%2$s", rmsCallsign, ssid);
		}

		if (repeaters != null) {
			display = String.format("%1$s [%2$s %3$s]", remote, context.getString(R.string.repeaters_in_use), repeaters);
		} else {
			display = String.format("%1$s", remote);
		}

		// A null type skips the layer tag, as in describeFromPrefs. getSummary passes the stored
		// string, which is "" when unset, so it always gets a tag.
		if (hardwareLayerType != null) {
			String hardwareLayerTitle = HardwareLayerRegistry.getLayerName(context, hardwareLayerType);
			display = display + String.format(Locale.US, " [%1$s]", hardwareLayerTitle);
		}

		return display;
	}

	public static String formatChannelInfo(final ChannelEntry channel, final Context context) {
		// Only a positive frequency on channel mode 51 or 52, the two modes listed by getChannels,
		// gives text. Everything else, including a null channel, gives null.
		if ((channel != null) && (channel.frequency > 0) && ((channel.mode == 51) || (channel.mode == 52))) {
			return String.format("%1$s", context.getString(R.string.frequency_format_string, CoordinateUtils.formatMicroScaled(channel.frequency)));
		} else {
			return null;
		}
	}

	/**
	 * Returns "-" when no repeater is enabled with a callsign.
	 */
	public static String getRepeaterLabel(final SharedPreferences prefs) {
		final String repeaterOneCallsign = prefs.getString("vara_repeater_one_callsign", "");
		final String repeaterOneSsid = prefs.getString("vara_repeater_one_ssid", "0");
		final boolean repeaterOneEnabled = prefs.getBoolean("vara_repeater_one_enabled", false);
		final String repeaterTwoCallsign = prefs.getString("vara_repeater_two_callsign", "");
		final String repeaterTwoSsid = prefs.getString("vara_repeater_two_ssid", "0");
		final boolean repeaterTwoEnabled = prefs.getBoolean("vara_repeater_two_enabled", false);

		String repeaterLabel =
				VaraFmClientSession.formatRepeaters(
						repeaterOneEnabled,
						repeaterOneCallsign,
						repeaterOneSsid,
						repeaterTwoEnabled,
						repeaterTwoCallsign,
						repeaterTwoSsid);
		if (repeaterLabel == null) {
			repeaterLabel = "-";
		}

		return repeaterLabel;
	}

	/**
	 * Same text as getSummary but without the TNC type tag.
	 */
	public static String describeFromPrefs(final SharedPreferences prefs, final Context context) {
		final String rmsCallsign = prefs.getString("vara_rms_address", "");
		final String rmsSsid = prefs.getString("vara_rms_ssid", "0");
		final String repeaterOneCallsign = prefs.getString("vara_repeater_one_callsign", "");
		final String repeaterOneSsid = prefs.getString("vara_repeater_one_ssid", "0");
		final boolean repeaterOneEnabled = prefs.getBoolean("vara_repeater_one_enabled", false);
		final String repeaterTwoCallsign = prefs.getString("vara_repeater_two_callsign", "");
		final String repeaterTwoSsid = prefs.getString("vara_repeater_two_ssid", "0");
		final boolean repeaterTwoEnabled = prefs.getBoolean("vara_repeater_two_enabled", false);

		return VaraFmClientSession.formatRmsDisplay(context,
				rmsCallsign,
				rmsSsid,
				repeaterOneEnabled,
				repeaterOneCallsign,
				repeaterOneSsid,
				repeaterTwoEnabled,
				repeaterTwoCallsign,
				repeaterTwoSsid,
				null);
	}

	@Override
	public String getProtocolName() {
		return "VARA_FM";
	}

	@Override
	public String getValue() {
		// Gives "VARA_FM_OUTGOING".
		return getProtocolName() + "_OUTGOING";
	}

	@Override
	public String getDisplayName(final Context context) {
		return context.getString(R.string.title_vara_fm_outgoing);
	}

	public String getSummary(final Context context) {
		return context.getString(R.string.summary_vara_outgoing);
	}

	@Override
	public String getSummary(final SharedPreferences prefs, final Context context) {
		final String rmsCallsign = prefs.getString("vara_rms_address", "");
		final String rmsSsid = prefs.getString("vara_rms_ssid", "0");
		final String hardwareLayerType = prefs.getString("vara_tnc_type", "");
		final String repeaterOneCallsign = prefs.getString("vara_repeater_one_callsign", "");
		final String repeaterOneSsid = prefs.getString("vara_repeater_one_ssid", "0");
		final boolean repeaterOneEnabled = prefs.getBoolean("vara_repeater_one_enabled", false);
		final String repeaterTwoCallsign = prefs.getString("vara_repeater_two_callsign", "");
		final String repeaterTwoSsid = prefs.getString("vara_repeater_two_ssid", "0");
		final boolean repeaterTwoEnabled = prefs.getBoolean("vara_repeater_two_enabled", false);

		return VaraFmClientSession.formatRmsDisplay(context,
				rmsCallsign,
				rmsSsid,
				repeaterOneEnabled,
				repeaterOneCallsign,
				repeaterOneSsid,
				repeaterTwoEnabled,
				repeaterTwoCallsign,
				repeaterTwoSsid,
				hardwareLayerType);
	}

	@Override
	public String describeSettings(final PreferenceMap prefs, final Context context) {
        // PreferenceMap values may be null here. The formatters treat a null callsign or SSID as
        // blank, and a null TNC type skips the tag.
        final String rmsCallsign = prefs.get("vara_rms_address");
        final String rmsSsid = prefs.get("vara_rms_ssid");
        final String hardwareLayerType = prefs.get("vara_tnc_type");
        final String repeaterOneCallsign = prefs.get("vara_repeater_one_callsign");
        final String repeaterOneSsid = prefs.get("vara_repeater_one_ssid");
        final boolean repeaterOneEnabled = prefs.getBoolean("vara_repeater_one_enabled", false);
        final String repeaterTwoCallsign = prefs.get("vara_repeater_two_callsign");
        final String repeaterTwoSsid = prefs.get("vara_repeater_two_ssid");
        final boolean repeaterTwoEnabled = prefs.getBoolean("vara_repeater_two_enabled", false);
        return VaraFmClientSession.formatRmsDisplay(context,
                rmsCallsign,
                rmsSsid,
                repeaterOneEnabled,
                repeaterOneCallsign,
                repeaterOneSsid,
                repeaterTwoEnabled,
                repeaterTwoCallsign,
                repeaterTwoSsid,
                hardwareLayerType);
	}

	@Override
	public VaraFmClientSession createSession(final WoADService serviceReference,
	                                         final MessageRepository messageRepository,
	                                         final SessionConfig config) {
		return new VaraFmClientSession(serviceReference, messageRepository, config);
	}

	@Override
	public androidx.preference.PreferenceFragmentCompat createSettingsFragment() { return new VaraFmSettings(); }

	@Override
	public boolean isConfigured() {
		return true;
	}

	@Override
	public boolean supportsDirection() {
		return true;
	}

	@Override
	public boolean canStart(MainActivity mainActivity, SessionConfig config) {
		// A known TNC type defers to HardwareLayer.isSupported. An unknown or missing type still
		// returns true, which leaves the failure to createPreflightCheck.
		final String hardwareLayerType = config.settings.get("vara_tnc_type");
		if (HardwareLayerRegistry.findLayer(hardwareLayerType) != null) {
			return HardwareLayer.isSupported(mainActivity, config);
		} else {
			return true;
		}
	}

	@Override
	public MainActivity.PermissionResult getPermissionState(MainActivity mainActivity, SessionConfig config, int nextPermissionStep) {
		return MainActivity.PermissionResult.CHECK_PERMISSION_COMPLETE;
	}

	@Override
	public boolean checkTncReady(MainActivity mainActivity, SessionConfig config) {
		boolean ok = true;

		final String callsign = config.settings.getString("vara_rms_address", "");
		// The RMS callsign is checked only for non-terminal configs; an invalid one shows an error
		// and blocks the start.
		if (!config.terminal && !CoordinateUtils.isValidCallsign(callsign, false)) {
			final String message = mainActivity.getString(R.string.warning_msg_invalid_callsign);
			MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, message, true, true);
			ok = false;
		}

		return ok;
	}

	@Override
	public String describePeer(final SessionChannelPair sessionWithChannel, final Context context) {
		return VaraFmClientSession.formatChannelInfo(sessionWithChannel.channel, context);
	}

	@Override
	public List getChannels(SharedPreferences prefs, Context context) {
		// The two channel modes that formatChannelInfo accepts.
		ArrayList<Integer> result = new ArrayList<>(2);
		result.add(51);
		result.add(52);
		return result;
	}

	@Override
	public void loadSettings(final SharedPreferences prefs, final PreferenceMap defaultprefs, final Context context) {
		// The base call must run first; it loads the TNC type and migrates that layer's
		// preferences before the client keys are copied.
		super.loadSettings(prefs, defaultprefs, context);
		defaultprefs.put("VARA_CLIENT_VERSION", "1");
		defaultprefs.loadString(prefs, "vara_rms_address", "");
		// SSIDs default to "" here but to "0" in saveSettings. Both mean no SSID for repeaters,
		// and both display as "-0" for the RMS.
		defaultprefs.loadString(prefs, "vara_rms_ssid", "");
		defaultprefs.loadBoolean(prefs, "vara_repeater_one_enabled", false);
		defaultprefs.loadString(prefs, "vara_repeater_one_callsign", "");
		defaultprefs.loadString(prefs, "vara_repeater_one_ssid", "");
		defaultprefs.loadBoolean(prefs, "vara_repeater_two_enabled", false);
		defaultprefs.loadString(prefs, "vara_repeater_two_callsign", "");
		defaultprefs.loadString(prefs, "vara_repeater_two_ssid", "");

		defaultprefs.loadString(prefs, "vara_tnc_type", "");
		defaultprefs.loadString(prefs, "vara_notes", "");

		defaultprefs.loadString(prefs, "vara_rms_channel_callsign", "");
		defaultprefs.loadLong(prefs, "vara_rms_channel_frequency", 0L);
		defaultprefs.loadInt(prefs, "vara_rms_channel_mode", 0);
	}

	@Override
	public void saveSettings(SharedPreferences.Editor ed, final SharedPreferences prefs,
	                          final PreferenceMap defaultprefs, final Context context) {
		// Lets the default TNC layer remove its own preferences before this class writes its
		// defaults.
		resetTncSettings(ed, prefs, defaultprefs, context);
		defaultprefs.putString(ed, "vara_rms_address", "");
		defaultprefs.putString(ed, "vara_rms_ssid", "0");
		defaultprefs.putBoolean(ed, "vara_repeater_one_enabled", false);
		defaultprefs.putString(ed, "vara_repeater_one_callsign", "");
		defaultprefs.putString(ed, "vara_repeater_one_ssid", "0");
		defaultprefs.putBoolean(ed, "vara_repeater_two_enabled", false);
		defaultprefs.putString(ed, "vara_repeater_two_callsign", "");
		defaultprefs.putString(ed, "vara_repeater_two_ssid", "0");
		defaultprefs.putString(ed, "vara_tnc_type", "");
		defaultprefs.putString(ed, "vara_notes", "");

		defaultprefs.putString(ed, "vara_rms_channel_callsign", "");
		defaultprefs.putLong(ed, "vara_rms_channel_frequency", 0L);
		defaultprefs.putInt(ed, "vara_rms_channel_mode", 0);
	}

	@Override
	public boolean startSession(Context context) {
		// The base call prepares the Looper. sendConnect then needs the layer bound by
		// createPreflightCheck, so that check must succeed before this runs.
		boolean result = super.startSession(context);
		getHardwareLayer().sendConnect(this, getChannelState().settings);
		readIncomingLines();
		return result;
	}

	@Override
	public void restoreFromBundle(SharedPreferences.Editor prefs, Bundle data) {
		// The bundle must carry "callsign"; frequency and mode default to 0 when missing.
		String callsign = data.getString("callsign");
		long frequency = data.getLong("frequency", 0);
		int mode = data.getInt("mode", 0);

		// Splits at the first '-'. For example, "CALL-10" stores "CALL" with SSID "10", and "CALL"
		// stores an empty SSID.
		int ssidEmplacement = callsign.indexOf('-');
		String address, ssid;
		if (ssidEmplacement != -1) {
			address = callsign.substring(0, ssidEmplacement);
			ssid = callsign.substring(ssidEmplacement + 1);
		} else {
			address = callsign;
			ssid = "";
		}
		prefs.putString("vara_rms_address", address);
		prefs.putString("vara_rms_ssid", ssid);

		prefs.putLong("vara_rms_channel_frequency", frequency);
		prefs.putInt("vara_rms_channel_mode", mode);
	}

}

/*
 * Sets up a radio's built-in TNC over a USB serial link and manages the preferences that drive
 * that setup. applySettings opens the line at 9600 baud, 8 data bits, 1 stop bit, no parity, with
 * RTS and DTR raised. performHandshake then runs a step machine that sends text commands for band,
 * baud, VFO/MR, channel, power and TNC restart through the KissLayer, checking each reply with
 * isExpectedResponse. The private command builders read per-band channel values from the
 * PreferenceMap. setDefaults and writeDefaults fill the keys that the handshake, buildStatusText
 * and getVersions read.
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
import java.util.Locale;
import java.util.regex.Pattern;

import app.welvito.HandshakeDriver.HandshakeStep;
import app.welvito.HandshakeDriver.ResponseType;
import app.modem.KissLayer;

/**
 * Every command the handshake sends is ASCII text ending in a carriage return, and the band is
 * always passed as the code "0" or "1" that performHandshake derives.
 */
public class WelvitoThD74Driver extends WelvitoDriver {
	/**
	 * Returns null when the VFO/MR preference is still at its default; performHandshake treats
	 * null as "skip this step and the channel configuration".
	 */
	private static byte[] buildVfoMrCommand(PreferenceMap preferenceMap, Context context, String band) {
		final String packetVfoMrBand = preferenceMap.getString("packet_vfo_mr_band", context.getString(R.string.packet_vfo_mr_band_default));
		byte[] result = null;
		
		if (!packetVfoMrBand.equals(context.getString(R.string.packet_vfo_mr_band_default))) {
			StringBuilder sb = new StringBuilder("VM ");
			sb.append(band);
			// The MR choice gives mode 1 and any other non-default choice gives mode 0, so band
			// "1" with MR yields "VM 1,1\r".
			if (packetVfoMrBand.equals(context.getString(R.string.packet_vfo_mr_band_mr))) {
				sb.append(",1\r");
			} else {
				sb.append(",0\r");
			}
			result = sb.toString().getBytes();
		}
		return result;
	}
	/**
	 * Builds the memory recall command from the stored channel number, zero-padded to three
	 * digits.
	 */
	private static byte[] buildMemoryRecallCommand(PreferenceMap preferenceMap, Context context, String band) {
		// Channel
		int mrChannelNumber = 1;
		try {
			// A channel that is not an integer falls back to 1, so band "0" with channel text
			// "abc" yields "MR 0,001\r", while "7" yields "MR 0,007\r".
			mrChannelNumber = Integer.parseInt(preferenceMap.getString("packet_channel_band", context.getString(R.string.packet_channel_band_default)));
		} catch(NumberFormatException e) {
			mrChannelNumber = 1;
		}
		return String.format(Locale.US, "MR %1$s,%2$03d\r", band, mrChannelNumber).getBytes();
	}
	
	/**
	 * Builds the full frequency command for VFO mode from eight per-band preferences; every
	 * numeric field that fails to parse becomes 0 instead of aborting the handshake.
	 */
	private static byte[] buildFrequencyCommand(PreferenceMap preferenceMap, Context context, String band) {
		final String packetChannelToneModeBand = preferenceMap.getString("packet_channel_tone_mode_band", context.getString(R.string.packet_channel_tone_mode_band_default));
		// Receive Frequency
		long receiveFrequency = 0;
		try {
			receiveFrequency = Long.parseLong(preferenceMap.getString("packet_channel_frequency_band", context.getString(R.string.packet_channel_frequency_band_default)));
		} catch(NumberFormatException e) {
			receiveFrequency = 0;
		}

		// Offset
		long offsetFrequency = 0;
		try {
			offsetFrequency = Long.parseLong(preferenceMap.getString("packet_channel_offset_frequency_band", context.getString(R.string.packet_channel_offset_frequency_band_default)));
		} catch(NumberFormatException e) {
			offsetFrequency = 0;
		}
		// DCS code
		int dcsCode = 0;
		try {
			dcsCode = Integer.parseInt(preferenceMap.getString("packet_channel_dcs_code_band", context.getString(R.string.packet_channel_dcs_code_band_default)));
		} catch(NumberFormatException e) {
			dcsCode = 0;
		}
		// Tone frequency
		int toneFrequency = 0;
		try {
			toneFrequency = Integer.parseInt(preferenceMap.getString("packet_channel_tone_frequency_band", context.getString(R.string.packet_channel_tone_frequency_band_default)));
		} catch(NumberFormatException e) {
			toneFrequency = 0;
		}
		// CTCSS frequency
		int ctcssFrequency = 0;
		try {
			ctcssFrequency = Integer.parseInt(preferenceMap.getString("packet_channel_ctcss_frequency_band", context.getString(R.string.packet_channel_ctcss_frequency_band_default)));
		} catch(NumberFormatException e) {
			ctcssFrequency = 0;
		}
		
		// Flags for the selected tone mode; all stay zero when no tone mode matches
		int tone = 0;
		int ctcssMode = 0;
		int dcsMode = 0;
		int crossTone = 0;
		int crossToneType = 0;

		// The tone-mode string is compared against the resource strings, so at most one branch
		// runs. A cross mode sets crossTone to 1 and carries its variant 0 to 3 into the
		// eighteenth format field.
		if (packetChannelToneModeBand.equals(context.getString(R.string.packet_channel_tone_mode_band_tone_d74))) {
			tone = 1;
		} else if (packetChannelToneModeBand.equals(context.getString(R.string.packet_channel_tone_mode_band_ctcss_d74))) {
			ctcssMode = 1;
		} else if (packetChannelToneModeBand.equals(context.getString(R.string.packet_channel_tone_mode_band_dcs_d74))) {
			dcsMode = 1;
		} else if (packetChannelToneModeBand.equals(context.getString(R.string.packet_channel_tone_mode_band_cross_0_d74))) {
			crossTone = 1;
			crossToneType = 0;
		} else if (packetChannelToneModeBand.equals(context.getString(R.string.packet_channel_tone_mode_band_cross_1_d74))) {
			crossTone = 1;
			crossToneType = 1;
		} else if (packetChannelToneModeBand.equals(context.getString(R.string.packet_channel_tone_mode_band_cross_2_d74))) {
			crossTone = 1;
			crossToneType = 2;
		} else if (packetChannelToneModeBand.equals(context.getString(R.string.packet_channel_tone_mode_band_cross_3_d74))) {
			crossTone = 1;
			crossToneType = 3;
		}
		
		// Frequencies are zero-padded to ten digits (12345 becomes "0000012345"), tone and CTCSS
		// values to two, and the DCS code to three. Fields four and five both take the step-size
		// preference, and the step size, FM mode and offset direction go in as stored strings.
		return String.format(Locale.US,
		"FO %1$s,%2$010d,%3$010d,%4$s,%5$s,%6$s,%7$d,%8$d,%9$d,%10$d,%11$d,%12$d,%13$d,%14$s,%15$02d,%16$02d,%17$03d,%18$d,%19$s,%20$d,%21$02d\r",
		band, 
		receiveFrequency,
		offsetFrequency,
		preferenceMap.getString("packet_channel_step_size_band", context.getString(R.string.packet_channel_step_size_band_default)),
		preferenceMap.getString("packet_channel_step_size_band", context.getString(R.string.packet_channel_step_size_band_default)),
		preferenceMap.getString("packet_channel_fm_mode_band", context.getString(R.string.packet_channel_fm_mode_band_default)),
		0,
		1,
		tone,
		ctcssMode,
		dcsMode,
		crossTone,
		0,
		preferenceMap.getString("packet_channel_offset_direction_band", context.getString(R.string.packet_channel_offset_direction_band_default)),
		toneFrequency,
		ctcssFrequency,
		dcsCode,
		crossToneType,
		"CQCQCQ",
		0,
		0
		).getBytes();
	}
	/**
	 * Loads each per-band channel key from SharedPreferences into the map, with the resource
	 * default as the fallback.
	 */
	private static void writeDefaults(SharedPreferences sharedPreferences, PreferenceMap preferenceMap, Context context) {
		preferenceMap.loadString(sharedPreferences, "packet_vfo_mr_band", context.getString(R.string.packet_vfo_mr_band_default));
		preferenceMap.loadString(sharedPreferences, "packet_channel_band", context.getString(R.string.packet_channel_band_default));
		preferenceMap.loadString(sharedPreferences, "packet_channel_frequency_band", context.getString(R.string.packet_channel_frequency_band_default));
		// The offset direction fallback here comes from the _initial resource, whereas
		// writeDefaultsToEditor writes the _default resource for the same key.
		preferenceMap.loadString(sharedPreferences, "packet_channel_offset_direction_band", context.getString(R.string.packet_channel_offset_direction_band_initial));
		preferenceMap.loadString(sharedPreferences, "packet_channel_offset_frequency_band", context.getString(R.string.packet_channel_offset_frequency_band_default));
		preferenceMap.loadString(sharedPreferences, "packet_channel_step_size_band", context.getString(R.string.packet_channel_step_size_band_default));
		preferenceMap.loadString(sharedPreferences, "packet_channel_tone_mode_band", context.getString(R.string.packet_channel_tone_mode_band_default));
		preferenceMap.loadString(sharedPreferences, "packet_channel_tone_frequency_band", context.getString(R.string.packet_channel_tone_frequency_band_default));
		preferenceMap.loadString(sharedPreferences, "packet_channel_ctcss_frequency_band", context.getString(R.string.packet_channel_ctcss_frequency_band_default));
		preferenceMap.loadString(sharedPreferences, "packet_channel_dcs_code_band", context.getString(R.string.packet_channel_dcs_code_band_default));
		preferenceMap.loadString(sharedPreferences, "packet_channel_fm_mode_band", context.getString(R.string.packet_channel_fm_mode_band_default));
	}
	
	/**
	 * Writes the resource defaults for the same eleven per-band keys into an editor; committing or
	 * applying it is left to the caller.
	 */
	private static void writeDefaultsToEditor(SharedPreferences.Editor editor, PreferenceMap preferenceMap, Context context) {
		preferenceMap.putString(editor, "packet_vfo_mr_band", context.getString(R.string.packet_vfo_mr_band_default));
		preferenceMap.putString(editor, "packet_channel_band", context.getString(R.string.packet_channel_band_default));
		preferenceMap.putString(editor, "packet_channel_frequency_band", context.getString(R.string.packet_channel_frequency_band_default));
		preferenceMap.putString(editor, "packet_channel_offset_direction_band", context.getString(R.string.packet_channel_offset_direction_band_default));
		preferenceMap.putString(editor, "packet_channel_offset_frequency_band", context.getString(R.string.packet_channel_offset_frequency_band_default));
		preferenceMap.putString(editor, "packet_channel_step_size_band", context.getString(R.string.packet_channel_step_size_band_default));
		preferenceMap.putString(editor, "packet_channel_tone_mode_band", context.getString(R.string.packet_channel_tone_mode_band_default));
		preferenceMap.putString(editor, "packet_channel_tone_frequency_band", context.getString(R.string.packet_channel_tone_frequency_band_default));
		preferenceMap.putString(editor, "packet_channel_ctcss_frequency_band", context.getString(R.string.packet_channel_ctcss_frequency_band_default));
		preferenceMap.putString(editor, "packet_channel_dcs_code_band", context.getString(R.string.packet_channel_dcs_code_band_default));
		preferenceMap.putString(editor, "packet_channel_fm_mode_band", context.getString(R.string.packet_channel_fm_mode_band_default));
	}

	/**
	 * Waits for a reply to the command in buffer, with a carriage return as the end pattern, and
	 * judges it by the step's response type. A null reply is always false.
	 */
	private static boolean isExpectedResponse(KissLayer kissLayer, HandshakeDriver.ResponseType responseType, byte[] buffer) {
		boolean result = false;
		String response = kissLayer.awaitResponse(buffer, Pattern.compile("\r"), 2000, 500, true);
		
		if (response != null) {
			switch (responseType) {
			case RESPONSE_NONE:
				// Any reply that contains no "?" is accepted.
				if (!response.contains("?")) {
					result = true;
				}
				break;
			case RESPONSE_COMMAND_PROMPT:
				if (response.contains("cmd:")) {
					result = true;
				}
				break;
			case RESPONSE_COMMAND_PROMPT_WITHOUT_ERROR:
				if (response.contains("cmd:")) {
					if (!response.contains("?")) {
						result = true;
					}
				}
				break;
			case RESPONSE_RETURN_WITHOUT_ERROR:
				// The reply must contain a carriage return and no "?".
				if (response.contains("\r")) {
					if (!response.contains("?")) {
						result = true;
					}
				}
				break;
			case RESPONSE_QUERY:
				// Only an error reply or an empty reply counts
				if (response.contains("?") || response.trim().isEmpty()) {
					result = true;
				}
				break;
			case RESPONSE_ECHO:
				// The reply must match the sent command exactly, trailing carriage return
				// included, so "BC 1\r" is accepted only if the reply is "BC 1\r".
				if (response.equals(new String(buffer))) {
					result = true;
				}
				break;
			default:
				break;
			}
		}
		return result;
	}

	/**
	 * Model identifier returned by getModelId.
	 */
	public static final String NAME = "WELVITO_TH_D74";

	public WelvitoThD74Driver() {
	}


	@Override
	public SettingsPreferenceFragment createPreferences() {
		return new PacketChannelConfigFragment();
	}
	
	@Override
	public Integer getTitleResId() {
		return R.string.title_activity_kiss_tnc_config_thd74;
	}

	@Override
	public int getPortCount() {
		return 2;
	}

	@Override
	public String getSummaryText(Context context) {
		String result = null;
		if (context != null) {
			result = context.getString(R.string.packet_usb_tnc_thd74_label);
		}
		return result;
	}

	@Override
	public String getModelId() {
		return NAME;
	}

	@Override
	public String buildStatusText(SharedPreferences sharedPreferences, Context context) {
		final StringBuilder sb = new StringBuilder(16);
		// Reads SharedPreferences directly, not the PreferenceMap, using the same fallbacks as
		// setDefaults and performHandshake.
		final String packetBand = sharedPreferences.getString("packet_usb_tnc_band_d74", "USB_TNC_BAND_A");
		final String packetTransferRate = sharedPreferences.getString("packet_transfer_rate", "1200");
		final String packetPowerLevel = sharedPreferences.getString("packet_power_level", "USB_TNC_POWER_DEFAULT");
		String band;
		String powerLevel;
		
		// Get the string value for packet_usb_tnc_band
		switch(packetBand) {
		case "USB_TNC_BAND_A":
			band = context.getString(R.string.packet_usb_tnc_band_a);
			break;
		case "USB_TNC_BAND_B":
			band = context.getString(R.string.packet_usb_tnc_band_b);
			break;
		default:
			// Any unrecognised band value is shown as band A, which matches performHandshake
			// mapping every value except band B to code "0".
			band = context.getString(R.string.packet_usb_tnc_band_a);
		}
		
		// Get the string value for packet power level
		switch(packetPowerLevel) {
		case "USB_TNC_POWER_HIGH":
			powerLevel = context.getString(R.string.packet_power_level_high);
			break;
		case "USB_TNC_POWER_MEDIUM":
			powerLevel = context.getString(R.string.packet_power_level_medium);
			break;
		case "USB_TNC_POWER_LOW":
			powerLevel = context.getString(R.string.packet_power_level_low);
			break;
		case "USB_TNC_POWER_EXTRA_LOW":
			powerLevel = context.getString(R.string.packet_power_level_extra_low);
			break;
		case "USB_TNC_POWER_DEFAULT":
		default:
			powerLevel = context.getString(R.string.packet_power_level_default);
		}
		
		
		// Each part is bracketed and separated by one space, so band A at 1200 with default power
		// yields "[<band A label>] [1200] [<default power label>]". An empty part is omitted along
		// with its separator.
		if ((band != null) && (!band.isEmpty())) {
			sb.append("[");
			sb.append(band);
			sb.append("]");
		}
		
		if (!packetTransferRate.isEmpty()) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append("[");
			sb.append(packetTransferRate);
			sb.append("]");
		}
		
		if ((powerLevel != null) && (!powerLevel.isEmpty())) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append("[");
			sb.append(powerLevel);
			sb.append("]");
		}

		return sb.toString();
	}

	@Override
	public void setDefaults(SharedPreferences sharedPreferences, PreferenceMap preferenceMap, Context context) {
		// Loads the three top-level TNC keys into the map before the per-band channel keys.
		preferenceMap.loadString(sharedPreferences, "packet_usb_tnc_band_d74", "USB_TNC_BAND_A");
		preferenceMap.loadString(sharedPreferences, "packet_transfer_rate", "1200");
		preferenceMap.loadString(sharedPreferences, "packet_power_level", "USB_TNC_POWER_DEFAULT");
		
		writeDefaults(sharedPreferences, preferenceMap, context);
	}

	@Override
	public boolean applySettings(UsbSerialPort port) {
		boolean result = true;
		try {
			// Raises RTS and DTR before setting the line parameters; the first IOException skips
			// the remaining calls and returns false.
			port.setRTS(true);
			port.setDTR(true);
			port.setParameters(9600, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
		} catch (IOException e) {
			result = false;
		}

		return result;
	}

	@Override
	public boolean performHandshake(KissLayer kissLayer, PreferenceMap preferenceMap, Context context) {
		// The result becomes true only on reaching HANDSHAKE_RESTARTED, so running out of retries
		// returns false.
		boolean result = false;
		
		HandshakeStep handshakeStep = HandshakeStep.HANDSHAKE_EXIT_KISS_MODE;
		HandshakeStep nextHandshakeStep = HandshakeStep.HANDSHAKE_BAUD_RATE;
		// These starting values are overwritten by the first pass through the switch; each step
		// sets its own command, expected reply and successor.
		ResponseType responseType = ResponseType.RESPONSE_COMMAND_PROMPT;

		final String packetBand = preferenceMap.getString("packet_usb_tnc_band_d74", "USB_TNC_BAND_A");
		final String packetTransferRate = preferenceMap.getString("packet_transfer_rate", "1200");
		final String packetPowerLevel = preferenceMap.getString("packet_power_level", "USB_TNC_POWER_DEFAULT");

		
		// The exit-KISS bytes come from the shared WelvitoDriver field.
		final byte[] exitKissTnC_thd74Command = WelvitoDriver.exitKissBytes;
		
		final String packetBandCode;
		byte[] buffer = null;
		int retries = 0;
		boolean shouldContinue = true;
		
		// Type of band selected
		switch(packetBand) {
		// Band B maps to code "1" and every other value, including unknown ones, to "0"; this code
		// is inserted into the BC, VM, MR, FO, PC and TN commands.
		case "USB_TNC_BAND_B":
			packetBandCode = "1";
			break;
		case "USB_TNC_BAND_A":
		default:
			packetBandCode = "0";
		}
		
		// The steps run in the order exit KISS, set band, baud rate, VFO/MR, band configuration,
		// power level, restart, restarted. Band configuration runs only when a VFO/MR command was
		// built.
		while(shouldContinue) {
			switch(handshakeStep) {
			case HANDSHAKE_EXIT_KISS_MODE:
				buffer = exitKissTnC_thd74Command;
				nextHandshakeStep = HandshakeStep.HANDSHAKE_SET_BAND;
				// The exit step accepts only an error reply or an empty reply, but the advance
				// check below moves on regardless of the answer.
				responseType = ResponseType.RESPONSE_QUERY;
				break;
			case HANDSHAKE_SET_BAND:
				// Select band A or B
				buffer = String.format("BC %1$s\r", packetBandCode).getBytes();
				nextHandshakeStep = HandshakeStep.HANDSHAKE_BAUD_RATE;
				responseType = ResponseType.RESPONSE_ECHO;
				break;
			case HANDSHAKE_BAUD_RATE:
				// Only the exact string "9600" selects "AS 1\r"; every other rate, including
				// "1200", sends "AS 0\r".
				if (packetTransferRate.equals("9600")) {
					// we have requested 9600 baud
					buffer = "AS 1\r".getBytes();
				} else {
					buffer = "AS 0\r".getBytes();
				}
				responseType = ResponseType.RESPONSE_ECHO;
				nextHandshakeStep = HandshakeStep.HANDSHAKE_SET_BAND_VFO_MR;
				break;
			case HANDSHAKE_SET_BAND_VFO_MR:
				// No command when the VFO/MR setting is left at its default
				buffer = buildVfoMrCommand(preferenceMap, context, packetBandCode);
				// Both branches expect an echo; only the next step differs.
				if (buffer != null) {
					responseType = ResponseType.RESPONSE_ECHO;
					nextHandshakeStep = HandshakeStep.HANDSHAKE_SET_BAND_CONFIGURATION;
				} else {
					responseType = ResponseType.RESPONSE_ECHO;
					nextHandshakeStep = HandshakeStep.HANDSHAKE_POWER_LEVEL;
				}
				break;
			case HANDSHAKE_SET_BAND_CONFIGURATION:
				// Sets frequency or memory channel, depending on the VFO/MR setting
				if (preferenceMap.getString("packet_vfo_mr_band", context.getString(R.string.packet_vfo_mr_band_default)).equals(context.getString(R.string.packet_vfo_mr_band_mr))) {
					buffer = buildMemoryRecallCommand(preferenceMap, context, packetBandCode);
				} else {
					buffer = buildFrequencyCommand(preferenceMap, context, packetBandCode);
				}
				responseType = ResponseType.RESPONSE_ECHO;
				nextHandshakeStep = HandshakeStep.HANDSHAKE_POWER_LEVEL;
				break;
			case HANDSHAKE_POWER_LEVEL:
				// Set power level; the default level sends nothing
				switch(packetPowerLevel) {
				case "USB_TNC_POWER_HIGH":
					buffer = String.format("PC %1$s,0\r", packetBandCode).getBytes();
					break;
				case "USB_TNC_POWER_MEDIUM":
					buffer = String.format("PC %1$s,1\r", packetBandCode).getBytes();
					break;
				case "USB_TNC_POWER_LOW":
					buffer = String.format("PC %1$s,2\r", packetBandCode).getBytes();
					break;
				case "USB_TNC_POWER_EXTRA_LOW":
					buffer = String.format("PC %1$s,3\r", packetBandCode).getBytes();
					break;
				case "USB_TNC_POWER_DEFAULT":
				default:
					buffer = null;
				}
				// With default power the buffer is null, so the advance check skips this step
				// without waiting for a reply. Medium power on band B, for example, sends "PC
				// 1,1\r".
				nextHandshakeStep = HandshakeStep.HANDSHAKE_RESTART;
				responseType = ResponseType.RESPONSE_ECHO;
				break;
			case HANDSHAKE_RESTART:
				// Restart the TNC on the selected band
				buffer = String.format("TN 2,%1$s\r", packetBandCode).getBytes();
				nextHandshakeStep = HandshakeStep.HANDSHAKE_RESTARTED;
				responseType = ResponseType.RESPONSE_ECHO;
				break;
			// No command is sent here; setting the next step to HANDSHAKE_EXIT makes the advance
			// check below skip its work, and the loop ends with success.
			case HANDSHAKE_RESTARTED:
				nextHandshakeStep = HandshakeStep.HANDSHAKE_EXIT;
				shouldContinue = false;
				result = true;
				break;
			default:
				break;
			}

			// Advance on the expected response; the exit KISS mode step always advances.
			// Give up after three failed attempts at the same step.
			if (nextHandshakeStep != HandshakeStep.HANDSHAKE_EXIT) {
				// A null buffer advances without talking to the radio, and the retry count is left
				// as it is.
				if (buffer == null) {
					// skip this step if nothing is needed
					handshakeStep = nextHandshakeStep;
				} else if (isExpectedResponse(kissLayer, responseType, buffer) ||
					handshakeStep == HandshakeStep.HANDSHAKE_EXIT_KISS_MODE) {
					handshakeStep = nextHandshakeStep;
					retries = 0;
				} else {
					// A failed check leaves the step unchanged, so the next pass rebuilds and
					// resends the same command. The count resets on each advance, so a step gets
					// three tries in a row.
					retries++;
					if (retries == 3) {
						// This break leaves the while loop rather than the switch, so three
						// consecutive failures end the handshake with result still false.
						break;
					}
				}
			}
		}
		return result;
	}

	@Override
	public List getVersions(SharedPreferences sharedPreferences, Context context) {				
		// Always returns one element: 3 when the transfer rate is exactly "9600", otherwise 0.
		final ArrayList<Integer> result = new ArrayList<Integer>(1);

		if (sharedPreferences.getString("packet_transfer_rate", "1200").compareTo("9600") == 0) {
			result.add(3);
		} else {
			result.add(0);
		}

		return result;
	}

	@Override
	public void writeDefaults(SharedPreferences.Editor editor, SharedPreferences sharedPreferences, PreferenceMap preferenceMap, Context context) {
		// Puts fixed values for the three top-level keys; the sharedPreferences argument is not
		// read here.
		preferenceMap.putString(editor, "packet_usb_tnc_band_d74", "USB_TNC_BAND_A");
		preferenceMap.putString(editor, "packet_transfer_rate", "1200");
		preferenceMap.putString(editor, "packet_power_level", "USB_TNC_POWER_DEFAULT");
		
		// Then writes the per-band channel defaults, so these keys stay in step with those that
		// setDefaults loads.
		writeDefaultsToEditor(editor, preferenceMap, context);
	}
}

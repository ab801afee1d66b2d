package app.welvito;

import android.content.Context;
import android.content.SharedPreferences;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.PreferenceMap;

import java.util.ArrayList;
import java.util.List;

import app.ble.ConnectionProfile;
import app.modem.KissLayer;

/**
 * A KISS device (radio or TNC) of one manufacturer and model: how its serial port is set up, the
 * command-mode handshake that puts it into KISS mode before a packet session, how it leaves KISS
 * mode afterwards, and its settings. KissLayer runs open, configure and close; KissDeviceHelper
 * finds the driver for the manufacturer (getTypeId) and model (getModelId) in the settings.
 */
public abstract class HandshakeDriver implements ConnectionProfile {

    /** The steps of a handshake, in the order the drivers run them. */
    public enum HandshakeStep {
        HANDSHAKE_EXIT_KISS_MODE,
        HANDSHAKE_ENTER_COMMAND_MODE,
        HANDSHAKE_TNC_CONTROL_ON,
        HANDSHAKE_SET_OPERATING_MODE,
        HANDSHAKE_SET_BAND_VFO_MR,
        HANDSHAKE_SET_BAND_CONFIGURATION,
        HANDSHAKE_SET_BAND_A_VFO_MR,
        HANDSHAKE_SET_BAND_A_CONFIGURATION,
        HANDSHAKE_SET_BAND_B_VFO_MR,
        HANDSHAKE_SET_BAND_B_CONFIGURATION,
        HANDSHAKE_SET_APRS_FREQUENCY_BEACON,
        HANDSHAKE_SET_TRANSMISSION_LEVEL,
        HANDSHAKE_POWER_LEVEL,
        HANDSHAKE_SET_BAND,
        HANDSHAKE_MONITOR_OFF,
        HANDSHAKE_BAUD_RATE,
        HANDSHAKE_KISS_ON,
        HANDSHAKE_RESTART,
        HANDSHAKE_RESTARTED,
        HANDSHAKE_EXIT
    }

    /** What a device's reply to a handshake command must look like. */
    public enum ResponseType {
        RESPONSE_NONE,
        RESPONSE_COMMAND_PROMPT,
        RESPONSE_COMMAND_PROMPT_WITHOUT_ERROR,
        RESPONSE_RETURN_WITHOUT_ERROR,
        RESPONSE_QUERY,
        RESPONSE_ECHO
    }

    /** Manufacturer identifier, as stored in packet_kiss_device_manufacturer. */
    public abstract String getTypeId();

    /** Manufacturer name for the user. */
    public abstract String getDisplayName(Context context);

    /** Model identifier, as stored in packet_kiss_device_model. */
    public abstract String getModelId();

    /** Model name for the user. */
    public abstract String getSummaryText(Context context);

    /** The device's settings screen, or null. */
    public abstract SettingsPreferenceFragment createPreferences();

    /** The device's preference XML, or null. */
    public Integer getDetailsResId() {
        return null;
    }

    public Integer getTitleResId() {
        return null;
    }

    public int getPortCount() {
        return 1;
    }

    /** Further start attempts KissLayer makes when the handshake fails. */
    public int getRetryCount() {
        return 1;
    }

    /** Short text of the device settings, for the connect button; empty when there is none. */
    public String buildStatusText(SharedPreferences sharedPreferences, Context context) {
        return "";
    }

    /** Packet modes (versions) the device runs with the given settings. */
    public List getVersions(SharedPreferences sharedPreferences, Context context) {
        List<Integer> versions = new ArrayList<>(1);
        versions.add(0);
        return versions;
    }

    public abstract void setDefaults(SharedPreferences sharedPreferences, PreferenceMap preferenceMap, Context context);

    public abstract void writeDefaults(SharedPreferences.Editor editor, SharedPreferences sharedPreferences, PreferenceMap preferenceMap, Context context);

    /** Whether the device on the layer answers as this kind of device. */
    public boolean isCompatible(KissLayer kissLayer) {
        return true;
    }

    /** Takes the device out of KISS mode. */
    public boolean configurePort(KissLayer kissLayer) {
        return true;
    }

    /** Puts the device into KISS mode with the settings; true when nothing needs doing. */
    public boolean performHandshake(KissLayer kissLayer, PreferenceMap preferenceMap, Context context) {
        return true;
    }

    /** Line settings of a USB serial port for this device; true when the port is usable. */
    @Override
    public boolean applySettings(UsbSerialPort port) {
        return true;
    }

    public boolean open(KissLayer kissLayer) {
        return isCompatible(kissLayer);
    }

    public boolean configure(KissLayer kissLayer, PreferenceMap preferenceMap, Context context) {
        return performHandshake(kissLayer, preferenceMap, context);
    }

    public boolean close(KissLayer kissLayer) {
        return configurePort(kissLayer);
    }
}

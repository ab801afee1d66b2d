package app.audio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRouting;

import androidx.preference.ListPreference;

import com.prisavia.woad.R;
import com.prisavia.woad.SessionConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio device chosen for the packet modem (setting packet_audio_device, 0 for the system
 * default) and routing a track or a recorder to it.
 */
public final class AudioRouteHelper {

    private AudioRouteHelper() {
    }

    /** The chosen device id, or 0 when none is set. */
    public static int getPacketAudioDevice(SessionConfig sessionConfig) {
        return sessionConfig.settings.getInt("packet_audio_device", 0);
    }

    /**
     * Routes the track (output true) or recorder (output false) to the device with the given id,
     * when such a device is attached. Device 0 leaves the system's choice.
     */
    public static void setPreferredDevice(AudioRouting routing, boolean output, Context context, int deviceId) {
        if (deviceId == 0 || context == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        for (AudioDeviceInfo device : audioManager.getDevices(output ? AudioManager.GET_DEVICES_OUTPUTS : AudioManager.GET_DEVICES_INPUTS)) {
            if (device.getId() == deviceId) {
                routing.setPreferredDevice(device);
                return;
            }
        }
    }

    /**
     * Fills the device list with the attached input devices (value: the device id), after the
     * system default (value 0).
     */
    public static void populateDevicePreference(Context context, ListPreference preference) {
        if (context == null || preference == null) {
            return;
        }
        List<CharSequence> names = new ArrayList<>();
        List<CharSequence> values = new ArrayList<>();
        names.add(context.getString(R.string.packet_audio_device_default));
        values.add("0");
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                names.add(device.getProductName() + " (" + device.getType() + ")");
                values.add(Integer.toString(device.getId()));
            }
        }
        preference.setEntries(names.toArray(new CharSequence[0]));
        preference.setEntryValues(values.toArray(new CharSequence[0]));
    }
}

package app.audio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRouting;

import com.prisavia.woad.SessionConfig;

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
}

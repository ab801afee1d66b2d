/*
 * Supplies the UDP broadcast GPS source, which needs no runtime permission but requires a
 * connected network. startReader keeps the activity, builds an UdpBroadcastGpsReader and runs it
 * on a named thread. stopReader closes that reader, which ends its receive loop and frees its
 * multicast lock.
 */
package app.gps;

import app.settings.UdpSettingsFragment;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prisavia.common.NetworkUtils;
import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;

public class UdpBroadcastGpsSource extends NmeaGpsSource {

    private GpsStreamReader reader = null;

    @NonNull
    @Override
    GpsStatus requestPermissions(@NonNull MainActivity activity, @Nullable GpsManager gps, boolean singleUpdate) {
        return GpsStatus.GPS_STATUS_OK;
    }

    @NonNull
    @Override
    GpsStatus checkHardware(@NonNull MainActivity activity, @Nullable GpsManager gps, boolean singleUpdate) {
        // Fails with an error message when no network is connected, so no reader is started.
        if(NetworkUtils.isNetworkConnected(activity)) {
            return GpsStatus.GPS_STATUS_OK;
        } else {
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, activity.getString(R.string.error_network_not_connected_udp), true, true);
            return GpsStatus.GPS_STATUS_FAIL;
        }
    }

    @NonNull
    @Override
    public GpsStatus startReader(final MainActivity activity) {
        this.activity = activity;
        try {
            reader = new UdpBroadcastGpsReader(this, activity);
            setReaderThread(new Thread(reader));
            getReaderThread().setName("WoAD_GPS_READER_UDP_BROADCAST");
            getReaderThread().start();
        } catch(RuntimeException e) {
            return GpsStatus.GPS_STATUS_FAIL;
        }
        return GpsStatus.GPS_STATUS_OK;
    }

    @Override
    public void stopReader(MainActivity activity) {
        // A source that was never started has no reader, so this does nothing.
        if(reader != null) {
            reader.close();
        }
    }

    @NonNull
    @Override
    public String getSourceName(SharedPreferences preferences, Context context) {
        // Only the port identifies this source, shown as "-" when unset.
        return String.format("%1$s", preferences.getString("gps_udp_broadcast_port", "-"));
    }

    @NonNull
    @Override
    public SettingsPreferenceFragment getSettings() {
        return new UdpSettingsFragment();
    }

    @NonNull
    @Override
    public String getLabel(Context context) {
        if (context != null) {
            return context.getString(R.string.preference_value_gps_udp_broadcast);
        } else {
            return "";
        }
    }

    @NonNull
    @Override
    public String getTypeName() {
        // Each source returns its own fixed type name; this one differs from the TCPIP, USB and
        // WEBSOCKET names.
        return "UDP";
    }
}

/*
 * Supplies the TCP/IP GPS source. It needs no runtime permission but requires a connected network,
 * and reading runs in a TcpIpGpsReader on its own named thread. startReader keeps the activity and
 * the reader so that stopReader can later close the reader's socket. The remaining methods
 * describe the source for the settings screen.
 */
package app.gps;

import app.settings.GpsTcpipSettingsFragment;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prisavia.common.NetworkUtils;
import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;

public class TcpIpGpsSource extends NmeaGpsSource {

    private GpsStreamReader reader = null;

    @NonNull
    @Override
    GpsStatus requestPermissions(@NonNull final MainActivity activity, @Nullable final GpsManager gps, final boolean singleUpdate) {
        return GpsStatus.GPS_STATUS_OK;
    }

    @NonNull
    @Override
    GpsStatus checkHardware(@NonNull final MainActivity activity, @Nullable final GpsManager gps, final boolean singleUpdate) {
        // Without a network the user sees an error, and the source fails before any reader is
        // created.
        if(NetworkUtils.isNetworkConnected(activity)) {
            return GpsStatus.GPS_STATUS_OK;
        } else {
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, activity.getString(R.string.error_network_not_connected), true, true);
            return GpsStatus.GPS_STATUS_FAIL;
        }
    }

    @NonNull
    @Override
    public GpsStatus startReader(final MainActivity activity) {
        this.activity = activity;
        try {
            reader = new TcpIpGpsReader(this, activity);
            setReaderThread(new Thread(reader));
            getReaderThread().setName("WoAD_GPS_READER_TCPIP");
            getReaderThread().start();
        } catch(RuntimeException e) {
            return GpsStatus.GPS_STATUS_FAIL;
        }
        return GpsStatus.GPS_STATUS_OK;
    }

    @Override
    public void stopReader(final MainActivity activity) {
        // Only the reader's socket is closed; the reader thread is not joined here.
        if(reader != null) {
            reader.close();
        }
    }

    @NonNull
    @Override
    public String getSourceName(SharedPreferences preferences, Context context) {
        // Shows the saved host and port as "host:port", with "-" for either value that is unset.
        return String.format("%1$s:%2$s", preferences.getString("gps_tcpip_address", "-"), preferences.getString("gps_tcpip_port", "-"));
    }

    @NonNull
    @Override
    public SettingsPreferenceFragment getSettings() {
        return new GpsTcpipSettingsFragment();
    }

    @NonNull
    @Override
    public String getLabel(Context context) {
        if (context != null) {
            return context.getString(R.string.preference_value_gps_tcpip);
        } else {
            return "";
        }
    }

    @NonNull
    @Override
    public String getTypeName() {
        return "TCPIP";
    }
}

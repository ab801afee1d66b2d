/*
 * Streams NMEA data from a WebSocket server whose host and port come from preferences. startReader
 * builds a client whose callbacks pass text and binary messages to onBytesReceived, report errors,
 * and reset the GPS state when the connection closes. stopReader closes the client and drops it.
 * Connecting happens in the background, so startReader returns OK before the connection is known
 * to work.
 */
package app.gps;

import app.settings.WebsocketSettingsFragment;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.prisavia.common.NetworkUtils;
import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.GpsSettingsFragment;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

/**
 * GPS source that reads NMEA data from a WebSocket server through a Java-WebSocket client.
 */
public class WebSocketGpsSource extends NmeaGpsSource {

    /**
     * Null until startReader runs, and null again after stopReader or an error.
     */
    private WebSocketClient client = null;

    @NonNull
    @Override
    GpsStatus requestPermissions(@NonNull final MainActivity activity, @Nullable final GpsManager gps, final boolean singleUpdate) {
        return GpsStatus.GPS_STATUS_OK;
    }

    @NonNull
    @Override
    GpsStatus checkHardware(@NonNull final MainActivity activity, @Nullable final GpsManager gps, final boolean singleUpdate) {
        if(NetworkUtils.isNetworkConnected(activity)) {
            return GpsStatus.GPS_STATUS_OK;
        } else {
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, activity.getString(R.string.error_network_not_connected), true, true);
            return GpsStatus.GPS_STATUS_FAIL;
        }
    }

    @Override
    @NonNull
    public GpsStatus startReader(MainActivity activity) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        final GpsStatus result = GpsStatus.GPS_STATUS_OK;
        // With neither preference set, the default host and port 2947 are used; the values are
        // inserted as-is, so text that is not valid in a URI raises URISyntaxException below.
        final String serverUrl = String.format("ws://%1$s:%2$s", preferences.getString("gps_websocket_address", "127.0.0.1"), preferences.getString("gps_websocket_port", String.valueOf(2947)));
        this.activity = activity;
        try {
            client = new WebSocketClient(new URI(serverUrl)) {
                @Override
                public void onError(final Exception e) {
                    // Runs on the client's thread; after the message it closes and clears the
                    // client through stopReader.
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, activity.getString(R.string.websocket_on_error, e.getMessage()), true, true);
                    WebSocketGpsSource.this.stopReader(WebSocketGpsSource.this.activity);
                }

                @Override
                public void onMessage(String message) {
                    // Text frames are turned into bytes with the platform default charset.
                    WebSocketGpsSource.this.onBytesReceived(message.getBytes());
                }

                @Override
                public void onOpen(ServerHandshake handshake) {
                    // Ignore
                }

                @Override
                public void onMessage(ByteBuffer message) {
                    WebSocketGpsSource.this.onBytesReceived(message.array());
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // Runs whether the server or this side ended the connection, since the remote
                    // flag is not checked.
                    GpsSettingsFragment.resetGpsState(WebSocketGpsSource.this.activity);
                }
            };
            // connect returns at once while the handshake runs on the client's own thread;
            // failures surface in onError.
            client.connect();
        } catch (URISyntaxException e) {
            // A malformed URL is reported with the generic network error and returns FAIL.
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, activity.getString(R.string.error_network_not_connected), true, true);
            return GpsStatus.GPS_STATUS_FAIL;
        }
        return result;
    }

    @Override
    public void stopReader(MainActivity activity) {
        if (client != null) {
            // Clearing the field makes further stopReader calls, such as one from onError after a
            // manual stop, do nothing.
            client.close();
            client = null;
        }
    }

    @NonNull
    @Override
    public String getSourceName(SharedPreferences preferences, Context context) {
        return String.format("%1$s:%2$s", preferences.getString("gps_websocket_address", "-"), preferences.getString("gps_websocket_port", "-"));
    }

    @NonNull
    @Override
    public SettingsPreferenceFragment getSettings() {
        return new WebsocketSettingsFragment();
    }

    @NonNull
    @Override
    public String getLabel(Context context) {
        if (context != null) {
            return context.getString(R.string.preference_value_gps_websocket);
        } else {
            return "";
        }
    }

    @NonNull
    @Override
    public String getTypeName() {
        return "WEBSOCKET";
    }
}

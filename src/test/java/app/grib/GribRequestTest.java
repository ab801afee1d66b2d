package app.grib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import android.os.Looper;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.prisavia.woad.MainActivity;
import com.prisavia.woad.Message;
import com.prisavia.woad.MessageWithAttachments;
import com.prisavia.woad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * Request strings of a GRIB area (grid) model and a point (spot) model, and the request sent from
 * its screen to the outbox.
 */
@RunWith(RobolectricTestRunner.class)
public class GribRequestTest {

    @Test
    public void areaAndPointRequests() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong("grib_request_latitude", Double.doubleToRawLongBits(89.5))
                .putLong("grib_request_longitude", Double.doubleToRawLongBits(-10.25))
                .putString("grib_grid_extent", "2").putString("grib_grid_spacing", "0.5")
                .putString("grib_interval_hours", "12").putString("grib_duration_hours", "48")
                .putBoolean("grib_information_wind", true).putBoolean("grib_information_rain", true).commit();
        // the area is clamped at the pole, the times run from 0 to the duration
        assertEquals("send GFS:88.5000N,90.0000N,11.2500W,9.2500W|0.5,0.5|0,12,24,36,48|WIND,RAIN",
                GribRequestUtil.buildRequestString(prefs, context));

        prefs.edit().putString("grib_request_type", context.getString(R.string.grib_request_spot_item)).commit();
        assertEquals("send spot:89.5000N,10.2500W|2,12|WIND,RAIN", GribRequestUtil.buildRequestString(prefs, context));
    }

    @Test
    public void requestFromTheScreenIsQueued() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("callsign", "N0CALL")
                .putBoolean("grib_location_use_position_report", true)
                .putLong("position_report_latitude", Double.doubleToRawLongBits(10))
                .putLong("position_report_longitude", Double.doubleToRawLongBits(20)).commit();
        assertTrue(activity.onDrawerItemSelected(R.id.drawer_grib));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Toolbar toolbar = screen.getView().findViewById(R.id.tb_grib_download);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_grib_download, 0));
        Message request = null;
        for (int i = 0; i < 500 && request == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            for (Object queued : activity.getMessageRepository().getOutboxMessages()) {
                if (((MessageWithAttachments) queued).message.body.startsWith("send ")) {
                    request = ((MessageWithAttachments) queued).message;
                }
            }
        }
        assertTrue(request.body, request.body.startsWith("send GFS:9.0000N,11.0000N,19.0000E,21.0000E|"));
    }
}

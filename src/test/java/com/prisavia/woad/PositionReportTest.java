package com.prisavia.woad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The position report, set by hand with the marine weather, is sent to the outbox from its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PositionReportTest {

    @Test
    public void reportSubmittedLandsInTheOutbox() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putString("callsign", "N0CALL")
                .putLong("position_report_date", 1_700_006_400_000L).putLong("position_report_time", 45_000_000L)
                .putLong("position_report_latitude", Double.doubleToRawLongBits(-33.8568))
                .putLong("position_report_longitude", Double.doubleToRawLongBits(151.2153))
                .putString("position_report_speed", "6.5").putString("position_report_course", "270")
                .putString("position_report_comment", "at anchor")
                .putBoolean("position_report_marine_weather_include", true)
                .putString("position_report_barometer_current", "1012").putString("position_report_wind_from", "SE")
                .putString("position_report_visibility", "far").commit();
        assertTrue(activity.onDrawerItemSelected(R.id.drawer_position_report));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // the settings of the report are shown inside the screen
        assertTrue(screen.getChildFragmentManager().findFragmentById(R.id.label_frame_container)
                instanceof com.prisavia.preferences.GpsSettingsFragment);
        Toolbar toolbar = screen.getView().findViewById(R.id.position_report_toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_submit, 0));
        shadowOf(Looper.getMainLooper()).idle();

        Message report = ((MessageWithAttachments) ScreenDriver.eventually(() -> {
            for (Object queued : activity.getMessageRepository().getOutboxMessages()) {
                if ("QTH".equals(((MessageWithAttachments) queued).message.to)) {
                    return queued;
                }
            }
            return null;
        })).message;
        assertEquals("N0CALL", report.from);
        assertEquals(activity.getString(R.string.position_report_text), report.subject);
        String body = report.body;
        assertEquals("Date: 2023/11/15 12:30\nLatitude: 33-51.41S\nLongitude: 151-12.92E\nSpeed: 6.5\nCourse: 270T\n"
                + "Comment: at anchor\nMarine: Yes\n\nWind_Dir: SE\nBarometer: 1012", body);
    }
}

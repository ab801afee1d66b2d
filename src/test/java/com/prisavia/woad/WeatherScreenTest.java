package com.prisavia.woad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.weather.ForecastClient;

import com.prisavia.service.WoADService;

import forecast.ForecastStandIn;

/**
 * The weather screen downloads the forecast for the report's position and shows it by day, with
 * its symbols, and by hour; or it asks for the forecast by message and shows the reply.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherScreenTest {

    private static Fragment shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void forecastDownloadedShowsByDayAndByHour() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        File forecast = new File(activity.getFilesDir(), "weather_forecast.txt");
        try (ForecastStandIn standIn = new ForecastStandIn(0)) {
            prefs.edit().putString("weather_forecast_url", standIn.getUrl())
                    .putLong("position_report_latitude", Double.doubleToRawLongBits(59.91))
                    .putLong("position_report_longitude", Double.doubleToRawLongBits(10.75)).commit();
            assertTrue(activity.onDrawerItemSelected(R.id.drawer_weather));
            Fragment daily = shown(activity);
            Toolbar toolbar = daily.getView().findViewById(R.id.mail_inventory_toolbar);
            assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_weather_acquire, 0));
            long end = System.currentTimeMillis() + 10000;
            while (!forecast.exists() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        }
        // the screen reads the file when it is shown
        activity.onDrawerItemSelected(R.id.drawer_weather);
        Fragment daily = shown(activity);
        RecyclerView days = daily.getView().findViewById(R.id.recycler_weather);
        days.measure(0, 0);
        days.layout(0, 0, 2000, 4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(days.getAdapter().getItemCount() >= 5);
        TableRow firstDay = (TableRow) days.getLayoutManager().findViewByPosition(0);
        LinearLayout symbols = (LinearLayout) firstDay.getChildAt(1);
        int symbol = shadowOf(((ImageView) symbols.getChildAt(3)).getDrawable()).getCreatedFromResId();
        assertTrue(activity.getResources().getResourceEntryName(symbol).startsWith("ic_met_"));

        // a day opens its hours
        firstDay.performClick();
        Fragment hourly = shown(activity);
        assertTrue(hourly instanceof WeatherFragmentHourly);
        RecyclerView hours = hourly.getView().findViewById(R.id.data_table);
        assertTrue(hours.getAdapter().getItemCount() >= 47);
    }

    @Test
    public void forecastArrivingAsAMessageShowsByDay() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildService(WoADService.class).create();
        String records;
        try (ForecastStandIn standIn = new ForecastStandIn(0)) {
            ForecastClient client = new ForecastClient(-33.86, 151.21, null, 0);
            client.serviceUrl = standIn.getUrl();
            client.fetch();
            records = client.result;
        }
        byte[] body = records.getBytes(StandardCharsets.US_ASCII);
        String headers = "MID: WX0000000001\r\nDate: 2026/12/15 01:00\r\nFrom: WoAD-Weather\r\nTo: N0CALL\r\n"
                + "Subject: WoAD Weather Report...\r\nBody: " + body.length + "\r\n\r\n";
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(headers.getBytes(StandardCharsets.US_ASCII));
        message.write(body);
        message.write(new byte[]{'\r', '\n'});
        Message.processIncoming(new ByteArrayInputStream(message.toByteArray()), activity, "1", new SessionConfig());

        activity.onDrawerItemSelected(R.id.drawer_weather);
        RecyclerView days = shown(activity).getView().findViewById(R.id.recycler_weather);
        assertTrue(days.getAdapter().getItemCount() >= 5);
    }

    @Test
    public void forecastRequestedByMessageIsQueued() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("callsign", "N0CALL")
                .putLong("position_report_latitude", Double.doubleToRawLongBits(59.91))
                .putLong("position_report_longitude", Double.doubleToRawLongBits(10.75)).commit();
        activity.onDrawerItemSelected(R.id.drawer_weather);
        Fragment daily = shown(activity);
        Toolbar toolbar = daily.getView().findViewById(R.id.mail_inventory_toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_weather_send, 0));
        Message request = ((MessageWithAttachments) ScreenDriver.eventually(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object queued : activity.getMessageRepository().getOutboxMessages()) {
                if (((MessageWithAttachments) queued).message.body.contains("latitude")) {
                    return queued;
                }
            }
            return null;
        })).message;
        assertEquals("WoAD-Weather", request.to);
        assertTrue(request.body.contains("\"latitude\":59.91"));
        assertTrue(request.body.contains("\"longitude\":10.75"));
    }
}

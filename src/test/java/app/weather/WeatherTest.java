package app.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import forecast.ForecastStandIn;

/**
 * The forecast for a position, downloaded from the stand-in of the forecast web API, and the rules
 * of saving it.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    static String readForecastFile(Context context) throws Exception {
        try (FileInputStream in = context.openFileInput("weather_forecast.txt")) {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    /** Downloads the forecast for 59.91 N 10.75 E from the stand-in into weather_forecast.txt. */
    static void download(Context context) throws Exception {
        try (ForecastStandIn standIn = new ForecastStandIn(0)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("weather_forecast_url", standIn.getUrl()).commit();
            new ForecastRefreshTask(context, 59.91, 10.75, 12, 0).run();
        }
    }

    @Test
    public void forecastDownloadedFromTheServiceIsSaved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        download(context);
        String[] records = readForecastFile(context).split("\r");
        String[] header = records[0].split(",");
        assertEquals("59.9100", header[2]);
        assertEquals("10.7500", header[3]);
        assertTrue(Long.parseLong(header[6]) > System.currentTimeMillis());
        // 48 hourly steps, then six-hourly ones to 120 hours
        assertEquals(1 + 48 + 13, records.length);
        String[] first = records[1].split(",", -1);
        assertEquals("0", first[0]);
        assertEquals(first[1], first[2]);
        assertEquals("120", records[records.length - 1].split(",")[0]);
    }

    @Test
    public void forecastNotNewerThanTheSavedOneIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ForecastRefreshTask.saveForecast("0,2026-01-02T00:00:00Z,1,2,3,x,99,0\r0,1\r", context);
        ForecastRefreshTask.saveForecast("0,2026-01-01T00:00:00Z,1,2,3,x,99,0\r0,2\r", context);
        assertEquals("0,2026-01-02T00:00:00Z,1,2,3,x,99,0\r0,1\r", readForecastFile(context));
        // without an expiration time nothing is saved either
        ForecastRefreshTask.saveForecast("0,2026-01-03T00:00:00Z,1,2,3,x,0,0\r0,3\r", context);
        assertEquals("0,2026-01-02T00:00:00Z,1,2,3,x,99,0\r0,1\r", readForecastFile(context));
    }
}

package app.weather;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The rules of saving a downloaded forecast.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    static String readForecastFile(Context context) throws Exception {
        try (FileInputStream in = context.openFileInput("weather_forecast.txt")) {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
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

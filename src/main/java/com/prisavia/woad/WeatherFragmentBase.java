/*
 * Base for forecast screens that read a forecast from the app-private file weather_forecast.txt
 * and redraw when that file is rewritten. The first line is a header, parsed here into
 * current-condition fields and forecastTime. The remaining comma-split rows go to the subclass's
 * parseRows and then refreshDisplay, with clearForecast called before any of it. A FileObserver on
 * the files directory is created in onViewCreated and watches between onStart and onStop; when the
 * file is closed after writing, it posts a reload, an adapter refresh and a header redraw. The
 * menu either starts a forecast download on a background thread or sends a weather request
 * message, and both are gated by a stored expiration time.
 */
package com.prisavia.woad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.SimpleSettingsFragment;
import app.weather.ForecastRefreshTask;
import app.weather.SymbolIconMap;

import com.prisavia.common.LiveDataUtils;
import com.prisavia.common.SeverityLevel;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class WeatherFragmentBase extends TitleRowDragFragment implements Toolbar.OnMenuItemClickListener {

    /**
     * Maps a symbol code through the one shared SymbolIconMap. WeatherFragmentDaily compares the
     * result with baseline_not_interested_24 to detect an unknown code.
     */
    static int resolveIcon(String spcCode) {
        return iconResolver.getIconId(spcCode);
    }

    // Starts a weather request in its own thread.
    public static void requestWeather(Context context, double lat, double lng, Integer alt, long lastModified) {
        // The task runs on a plain named thread, and nothing here waits for or joins it.
        ForecastRefreshTask task = new ForecastRefreshTask(context, lat, lng, alt, lastModified);
        Thread thread = new Thread(task);

        thread.setName("WoAD_WEATHER_REQUEST");
        thread.start();
    }

    // Returns the adapter of the forecast list.
    protected abstract RecyclerView.Adapter createAdapter();

    private void refreshAdapterOnResume() {
        // Every refresh calls notifyDataSetChanged on whatever createAdapter returns, so a
        // subclass must return the adapter it already attached, not a new one.
        createAdapter().notifyDataSetChanged();
    }

    private void refreshAdapterOnShow() {
        createAdapter().notifyDataSetChanged();
    }

    private final static SymbolIconMap iconResolver = new SymbolIconMap();

    public WeatherFragmentBase() {
        super(false, true);
    }

    @Override
    protected int getSelectedId() {
        return 0; // No selection
    }

    @Override
    protected void applyHeaderStyle(TextView view) {
        // DO NOTHING
    }
    @Override
    protected void refreshTitleRow() {
        createAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onColumnSelected(int columnIndex) {
        // DO NOTHING
    }

    @Override
    protected void onSelectedClicked() {
        // DO NOTHING
    }

    @Override
    protected boolean isAscending() {
        return false;
    }

    // Implemented by the concrete forecast fragments.
    protected abstract void clearForecast();
    protected abstract void parseRows(ArrayList parsedData, Calendar expirationTime);
    protected abstract void refreshDisplay();

    /**
     * Null until a header with exactly eight fields has been parsed. Subclasses clone it as the
     * base time for their row offsets.
     */
    Calendar getForecastTime() {
        return forecastTime;
    }

    /**
     * Empty or non-numeric text gives null rather than zero, so callers can tell a missing value
     * from 0. The argument must not be null, because isEmpty is called on it first.
     */
    static Double parseDoubleOrNull(String data) {
        if (!data.isEmpty()) {
            try {
                return Double.parseDouble(data);
            } catch (NumberFormatException exc) {
                // Ignore
            }
        }
        return null;
    }

    private Calendar forecastTime = null;

    // Reads the forecast file: a header line followed by comma separated rows. The rows
    // are only parsed if the header is valid. I/O errors are ignored.
    private void loadForecastFile() {
        // Without an attached context there is no files directory to read, so the forecast already
        // shown is left as it is.
        if (getContext() == null)
            return;
        try (FileInputStream inputStream = getContext().openFileInput("weather_forecast.txt");
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.US_ASCII))) {
            // Holds the time at which reading starts; WeatherFragmentDaily stops parsing any row
            // whose time is before it.
            Calendar expirationTime = Calendar.getInstance();
            String line;

            // The forecast is cleared before the header is checked. A file with an invalid header
            // or no rows therefore leaves an empty forecast, and refreshDisplay is not called.
            clearForecast();
            line = reader.readLine();
            if (line != null && parseHeader(line)) {
                ArrayList parsedData = new ArrayList(24);
                while ((line = reader.readLine()) != null) {
                    // Rows are kept as raw string arrays. String.split drops trailing empty
                    // fields, so a row ending in commas yields fewer parts.
                    String[] parts = line.split(",");

                    parsedData.add(parts);
                }
                if (!parsedData.isEmpty()) {
                    parseRows(parsedData, expirationTime);
                    refreshDisplay();
                }
            }
        } catch (IOException exc) {
            // ignore and fall through
        }
    }

    /**
     * Current-condition values from the header. Each valid header overwrites them, and
     * updateHeaderViews replaces any that are still null with a dash.
     */
    private int weatherCode = 0;
    private String temperature = null;
    private String cloudCover = null;
    private String windDirection = null;
    private String precipitation = null;
    /**
     * Accepts only lines with exactly eight comma-separated fields, and fields 6 and 7 are never
     * read. forecastTime is reset to now before parsing, so an unparsable timestamp leaves it at
     * the current time while the method still returns true.
     */
    protected boolean parseHeader(String headerRow) {
        String[] parts = headerRow.split(",");

        if (8 == parts.length) {
            forecastTime = Calendar.getInstance();

            for (int idx = 0; idx < 8; ++idx) {
                switch (idx) {
                    case 0:
                        try {
                            // A non-numeric code keeps the previous weatherCode.
                            weatherCode = Integer.parseInt(parts[idx]);
                        } catch (NumberFormatException exc) {
                            // ignore
                        }
                        break;
                    case 1:
                        temperature = parts[idx];
                        break;
                    case 2:
                        cloudCover = parts[idx];
                        break;
                    case 3:
                        windDirection = parts[idx];
                        break;
                    case 4:
                        precipitation = parts[idx];
                        break;
                    case 5:
                        String weatherTime = parts[idx];
                        // The pattern expects year-month-day, a literal T, hour:minute:second and
                        // a literal Z. Parsing in UTC keeps the instant exactly as written.
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

                        try {
                            df.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date forecastDate = df.parse(weatherTime);
                            if (forecastDate != null) {
                                // With the calendar's zone set to UTC, field reads such as
                                // HOUR_OF_DAY give UTC values until a caller changes the zone, as
                                // WeatherFragmentDaily does after adding each row's offset.
                                forecastTime.setTimeZone(TimeZone.getTimeZone("UTC"));
                                forecastTime.setTime(forecastDate);
                            }
                        } catch (ParseException exc) {
                            // Ignore the issue
                        }
                        break;
                }
            }
            return true;
        }
        return false;
    }

    private FileObserver fileObserver = null;
    /**
     * The observer watches the whole files directory and reports paths relative to it, so only a
     * CLOSE_WRITE on this exact file name triggers work. The posts move the reload and both UI
     * updates from the observer's thread onto the UI thread, where they run in the order they were
     * posted.
     */
    private void onFileChanged(View view, int event, String path) {
        if (FileObserver.CLOSE_WRITE == event) {
            if (path.equals("weather_forecast.txt")) {
                // The forecast file has been rewritten. Read it back in, in order to
                // redraw the view.
                view.post(() -> loadForecastFile());
                // Then cause the system to refresh the display.
                // 1) We tell the adapter to tell the recycler to refresh the view
                view.post(() ->
                        refreshAdapterOnShow()
                );
                // 2) We refresh the header information
                view.post(() -> updateHeaderViews());
            }
        }
    }

    @Override
    public void onStart() {
        // The observer watches only between onStart and onStop. It is created in onViewCreated, so it can still be
        // null here.
        super.onStart();
        // Start listening for file changes
        if (null != fileObserver)
            fileObserver.startWatching();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stop listening for file changes
        if (null != fileObserver)
            fileObserver.stopWatching();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Load the forecast file and set up an observer for updates of it.
        loadForecastFile();
        // Posted rather than called directly, so the refresh runs once the view is attached and
        // the subclass adapter made in onCreateView is in place; loadForecastFile itself has
        // already run synchronously.
        view.post(() ->
                refreshAdapterOnResume() // Tell the adapter to tell the recycler to refresh the view
        );
        view.post(() -> updateHeaderViews());

        // The following file observer is used to update the view when the forecast file
        // get updated.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // The FileObserver constructor that takes a File exists only from API 29, so older
            // versions pass the directory path as a string. The observer is not started here;
            // onStart starts it.
            fileObserver = new FileObserver(view.getContext().getFilesDir().getPath()) {
                @Override
                public void onEvent(int event, String path) {
                    onFileChanged(view, event, path);
                }
            };
        } else {
            fileObserver = new FileObserver(view.getContext().getFilesDir()) {
                @Override
                public void onEvent(int event, String path) {
                    onFileChanged(view, event, path);
                }
            };
        }
    }

    // Shows the header values of the forecast.
    protected void updateHeaderViews() {
        // The temperature box shows a dash when no header value exists. The second box is filled
        // only when a temperature exists, so without one the cloud, wind and precipitation text
        // stays as it was. Nulls are replaced by the dash in the fields themselves.
        if (getView() != null) {
            View temp = getView().findViewById(R.id.text_sun_section_one);
            if (temp instanceof TextView) {
                if (null == temperature)
                    temperature = DASH_NULL;
                else {
                    View clouds = getView().findViewById(R.id.text_sun_section_two);
                    if (clouds instanceof TextView) {
                        if (null == cloudCover)
                            cloudCover = DASH_NULL;
                        if (null == windDirection)
                            windDirection = DASH_NULL;
                        if (null == precipitation)
                            precipitation = DASH_NULL;
                        ((TextView) clouds).setText(getString(R.string.format_two_part_text, cloudCover.trim(), windDirection.trim(), precipitation.trim()));
                    }
                }
                ((TextView) temp).setText(getString(R.string.format_field_label, temperature));
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Acquire and send share the expiration check. Only a started request returns true; a
        // missing context or an unexpired wait falls to the break and returns false.
        switch (item.getItemId()) {
            case R.id.menu_weather_acquire:
            case R.id.menu_weather_send: {
                Context context = getContext();

                if (null != context) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // A missing key reads as 0, which is always in the past, so the first request
                    // is allowed.
                    final long weatherExpiration = sharedPreferences.getLong("weather_expiration", 0);

                    if (weatherExpiration < System.currentTimeMillis()) {
                        // Positions are stored as raw double bits in long preferences, and a
                        // missing key decodes to the given default. Only the altitude is checked
                        // against that default: an equal value becomes a null alt, and any other
                        // is rounded to the nearest int, so 123.6 becomes 124. Latitude and
                        // longitude are passed on exactly as read.
                        final double lat = Double.longBitsToDouble(sharedPreferences.getLong("position_report_latitude", Double.doubleToRawLongBits(-1.7014117331926443E38)));
                        final double lng = Double.longBitsToDouble(sharedPreferences.getLong("position_report_longitude", Double.doubleToRawLongBits(-1.7014117331926443E38)));
                        final double aAlt = Double.longBitsToDouble(sharedPreferences.getLong("position_report_altitude", Double.doubleToRawLongBits(-1.7014117331926443E38)));
                        final long lastModified = sharedPreferences.getLong("weather_last_modified", 0);
                        final Integer alt = aAlt != -1.7014117331926443E38 ? Integer.valueOf((int) Math.round(aAlt)) : null;
                        if (item.getItemId() == R.id.menu_weather_acquire) {
                            // And then we fire off the actual request (in another thread)
                            requestWeather(context, lat, lng, alt, lastModified);
                        } else {
                            // Only send the weather request when the login state is zero.
                            LiveDataUtils.observeOnceWithOwner(MainActivity.getInstance().getMessageRepository().getMessagesLiveData(), getViewLifecycleOwner(), (given0) -> {
                                // A null value is handled like zero, so the request is also sent
                                // when no state is known.
                                Integer state = (Integer) given0;
                                if (null == state || state.intValue() == 0)
                                    MessageWithAttachments.sendWeatherRequest(sharedPreferences, context, lat, lng, alt, lastModified, weatherExpiration);
                                else {
                                    // Report to the user that we can't send a weather request right now.
                                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, context.getString(R.string.message_bulletin_info_not_logged_in), true, true);
                                }
                            });
                        }
                        return true;
                    } else {
                        // The warning shows the expiration in the device's default date-time
                        // style.
                        String dateFormat = DateFormat.getDateTimeInstance().format(weatherExpiration);

                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, context.getString(R.string.message_bulletin_info_cannot_send_weather_not_allowed_yet, dateFormat), true, true);
                    }
                }
            }
            // This break sits outside the case block and ends both the acquire and the send
            // branches.
            break;
            case R.id.menu_weather_settings: {
                // Opens a new settings fragment; the click still returns false.
                MainActivity.getInstance().pushFragment(new SimpleSettingsFragment(), null);
            }
            break;
            default:
                break;
        }
        return false;
    }

    /**
     * Shown in place of any header value that is missing.
     */
    private static final String DASH_NULL = "-";
}

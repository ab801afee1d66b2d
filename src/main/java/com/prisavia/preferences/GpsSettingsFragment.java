/*
 * Runs the GPS and position-report settings screen, backed by the default shared preferences.
 * Static helpers record the GPS lifecycle in gps_update_state. When update_lon_lat is on, they
 * also copy a fix into the position_report_* keys, splitting its time into a UTC midnight date and
 * a time-of-day offset. Coordinates are stored as raw double bits in long preferences, and
 * Long.MAX_VALUE or Float.MAX_VALUE marks a value that was never set. onCreatePreferences wires up
 * summary providers and click handlers. onSharedPreferenceChanged then refreshes dependent
 * entries, toggles which entries can be edited, or recomputes the grid square as keys change.
 */
package com.prisavia.preferences;

import com.prisavia.woad.R;
import app.gps.LocationProviders;

import app.settings.PositionReportSettingsFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import app.aprs.PositionAccuracy;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.DateFormatUtils;
import com.prisavia.common.MaidenheadGridFilter;
import com.prisavia.common.SeverityLevel;
import com.prisavia.woad.MainActivity;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class GpsSettingsFragment extends SettingsPreferenceFragment {
  /**
   * getGpsSource picks one of these from the gps_source_external flag.
   */
  public enum GpsSource { GPS_SOURCE_EXTERNAL, GPS_SOURCE_INTERNAL }

  /**
   * Does nothing unless update_lon_lat is true. Only puts values into the editor, so the caller
   * must apply or commit it.
   */
  public static void updateFromLocation(SharedPreferences.Editor editor,
                                        SharedPreferences prefs,
                                        Location location) {
    if (prefs.getBoolean("update_lon_lat", false)) {
      // Double.MAX_VALUE means the fix has no altitude, and saveLocation then leaves the stored
      // report altitude as it was.
      double altitude = Double.MAX_VALUE;
      if (location.hasAltitude()) {
        altitude = location.getAltitude();
      }
      float speedKnots = Float.MAX_VALUE;
      if (location.hasSpeed()) {
        // metres per second to knots
        speedKnots = location.getSpeed() * 1.94384F;
      }
      float bearing = Float.MAX_VALUE;
      if (location.hasBearing()) {
        bearing = location.getBearing();
      }
      // location.getTime() is epoch milliseconds in UTC, which saveLocation splits into date and
      // time of day.
      saveLocation(editor, prefs, location.getTime(),location.getLatitude(),
              location.getLongitude(), altitude, speedKnots, bearing);
    }
  }

  private void updatePositionReportGpsSettings(SharedPreferences prefs) {
    Preference pref = findPreference("position_report_gps_settings");
    if (pref != null) {
      refreshPreference(pref);
    }
  }

  /**
   * The source and GPS-settings entries can be edited only in gps_state_stopped, which is also the
   * default when nothing is stored. Every starting or started state disables both.
   */
  private void updateGpsState() {
    Preference gpsSourcePref = findPreference("gps_source");
    Preference gpsSettingsPref = findPreference("position_report_gps_settings");
    if ((gpsSourcePref != null) && (gpsSettingsPref != null)) {
      final SharedPreferences prefs = getPrefs();
      if (prefs != null) {
        final String gpsState = prefs.getString("gps_update_state",
                "gps_state_stopped");
        final boolean enabled = gpsState.equals("gps_state_stopped");

        gpsSourcePref.setEnabled(enabled);
        gpsSettingsPref.setEnabled(enabled);
      }
    }
  }

  /**
   * A null grid square from the computation leaves the stored text unchanged.
   */
  private void updateGridSquare() {
    Preference pref = findPreference("grid_square");
    if (pref != null) {
      final String gridSquare = PositionReportPreferences.computeGridSquare(getPrefs());
      if (gridSquare != null) {
        ((EditTextPreference) pref).setText(gridSquare);
      }
    }
  }

  /**
   * The manual grid square and its length are mutually exclusive. With automatic update checked,
   * grid_square is disabled and grid_square_length enabled; unchecked reverses both. Does nothing
   * if update_grid_square is not a CheckBoxPreference.
   */
  private void updateGridSquareLength() {
    Preference updateGridSquare = findPreference("update_grid_square");
    if (updateGridSquare instanceof CheckBoxPreference) {
      boolean updateGridSquareChecked = ((CheckBoxPreference) updateGridSquare).isChecked();
      Preference gridSquare = findPreference("grid_square");
      if (gridSquare != null) {
        gridSquare.setEnabled(!updateGridSquareChecked);
      }
      Preference gridSquareLength = findPreference("grid_square_length");
      if (gridSquareLength != null) {
        gridSquareLength.setEnabled(updateGridSquareChecked);
      }
    }
  }

  public static void setGpsStateStopped(final Context context) {
    saveGpsState(context, "gps_state_stopped");
  }

  /**
   * single chooses between the single and continuous variants of the started state.
   */
  public static void setGpsStateStarted(final Context context, final boolean single) {
    if (single) {
      saveGpsState(context, "gps_state_started_single");
    } else {
      saveGpsState(context, "gps_state_started_continuous");
    }
  }

  public static void setGpsStateStarting(final Context context, final boolean single) {
    if (single) {
      saveGpsState(context, "gps_state_starting_single");
    } else {
      saveGpsState(context, "gps_state_starting_continuous");
    }
  }

  public static void resetGpsState(final Context context) {
    saveGpsState(context, "gps_state_stopped");
  }

  /**
   * If either coordinate still holds the Long.MAX_VALUE marker, nothing is appended. Otherwise the
   * raw bits are turned back into degrees and appended, on a new line when text already precedes
   * them.
   */
  private static void appendCoordinates(StringBuilder sb, long latitudeBits, long longitudeBits, final Context context) {
    if ((latitudeBits != Long.MAX_VALUE) && (longitudeBits != Long.MAX_VALUE)) {
      final double latitude = Double.longBitsToDouble(latitudeBits);
      final double longitude = Double.longBitsToDouble(longitudeBits);
      final String coordinates =
              CoordinateUtils.formatCoordinates(latitude, longitude, PositionAccuracy.ACCURACY_FULL, context);
      if (sb.length() > 0) {
        sb.append("\n");
      }
      sb.append(coordinates);
    }
  }

  /**
   * The "#" pattern rounds to whole numbers, so 12.6 knots and a bearing of 269.4 show as 13 and
   * 269.
   */
  private static void appendSpeedBearing(StringBuilder sb, float speed, float bearing, final Context context) {
    String speedBearing = context.getString(R.string.position_report_speed_bearing,
            new DecimalFormat("#").format(speed),new DecimalFormat("#").format(bearing));
    if (sb.length() > 0) {
      sb.append("\n");
    }
    sb.append(speedBearing);
  }

  /**
   * Builds the gps_position summary from the last stored fix. It shows the UTC time, then the
   * coordinates, then speed and bearing, one per line. Each line is left out while its value still
   * holds the MAX_VALUE marker. Returns an empty string when there are no prefs or context.
   */
  private String buildGpsText() {
    StringBuilder sb = new StringBuilder(16);
    if (getPrefs() != null) {
      final Context context = getContext();
      if (context != null) {
        final float bearing = getPrefs().getFloat("gps_bearing", Float.MAX_VALUE);
        final float speedKnots = getPrefs().getFloat("gps_speed_knots", Float.MAX_VALUE);
        final long time = getPrefs().getLong("gps_time", Long.MAX_VALUE);
        final long latitudeBits = getPrefs().getLong("gps_latitude", Long.MAX_VALUE);
        final long longitudeBits = getPrefs().getLong("gps_longitude", Long.MAX_VALUE);
        if (time != Long.MAX_VALUE) {
          final Date date = new Date(time);
          final String dateText = DateFormatUtils.formatDate(date, DateFormatUtils.DateFormatPattern.FORMAT_UTC_DATE_TIME);
          sb.append(dateText);
        }
        appendCoordinates(sb, latitudeBits, longitudeBits, context);
        // The speed/bearing line needs both values, so a fix with speed but no bearing shows
        // neither.
        if ((speedKnots != Float.MAX_VALUE) && (bearing != Float.MAX_VALUE)) {
          appendSpeedBearing(sb, speedKnots, bearing, context);
        }
      }
    }
    return sb.toString();
  }

  /**
   * An unset flag counts as external, while a null context reports internal.
   */
  public static GpsSource getGpsSource(final Context context) {
    GpsSource source = GpsSource.GPS_SOURCE_INTERNAL;
    if (context != null) {
      if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("gps_source_external", true)) {
        source = GpsSource.GPS_SOURCE_EXTERNAL;
      }
    }
    return source;
  }

  /**
   * Returning false keeps the old value. The trimmed input is what gets checked and quoted in the
   * warning.
   */
  private boolean validateGridSquare(Preference preference, Object newValue) {
    boolean valid = CoordinateUtils.isValidGridSquare(newValue.toString().trim());
    if (!valid) {
      MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING,
              getString(R.string.validate_invalid_grid_square,
                      newValue.toString().trim()), true, false);
    }
    return valid;
  }

  private CharSequence gpsPositionSummary(Preference pref) {
    return buildGpsText();
  }

  private CharSequence positionReportSummary(Preference pref) {
    return buildPositionReportText();
  }

  private boolean openPositionReport(Preference pref) {
    showFragment(new PositionReportPreferences());
    return true;
  }

  /**
   * The internal source summarises its update interval. The external source summarises the
   * interface named in gps_interfaces, defaulting to USB. With no context the summary is "-".
   */
  private CharSequence gpsSettingsSummary(final Context context, Preference pref) {
    if (context != null) {
      switch (getGpsSource(context)) {
        case GPS_SOURCE_INTERNAL:
          return app.settings.GpsSettingsFragment.buildIntervalSummary(getPrefs(), context);
        case GPS_SOURCE_EXTERNAL:
          return LocationProviders.getSummary(getPrefs(), context,
                  getPrefs().getString("gps_interfaces", "USB"));
      }
    }
    return "-";
  }

  /**
   * Always consumes the click. For an external source whose interface has no settings fragment,
   * nothing opens.
   */
  private boolean openGpsSettings(final Context context, Preference pref) {
    switch (getGpsSource(context)) {
      case GPS_SOURCE_INTERNAL:
        showFragment(new app.settings.GpsSettingsFragment());
        break;
      case GPS_SOURCE_EXTERNAL:
        final String identity =
                getPrefs().getString("gps_interfaces", "USB");
        SettingsPreferenceFragment fragment = LocationProviders.getPreferenceFor(identity);
        if (fragment != null) {
          showFragment(fragment);
        }
        break;
    }
    return true;
  }

  /**
   * Shows Yes or No from position_report_marine_weather_include, which defaults to No.
   */
  private CharSequence marineWeatherSummary(Preference pref) {
    if (getPrefs().getBoolean("position_report_marine_weather_include", false)) {
      return getString(R.string.label_yes);
    } else {
      return getString(R.string.label_no);
    }
  }

  private boolean openMarineWeather(Preference pref) {
    showFragment(new PositionReportSettingsFragment());
    return true;
  }

  /**
   * Builds the summary for the position-report entry in the same layout as buildGpsText, but from
   * the position_report_* keys.
   */
  private String buildPositionReportText() {
    StringBuilder sb = new StringBuilder(16);
    if (getPrefs() != null) {
      final Context context = getContext();
      if (context != null) {
        final long latitudeBits = getPrefs().getLong("position_report_latitude", Long.MAX_VALUE);
        final long longitudeBits = getPrefs().getLong("position_report_longitude", Long.MAX_VALUE);
        final String speedStr = getPrefs().getString("position_report_speed", "");
        final String courseStr = getPrefs().getString("position_report_course", "");
        Date date = null;
        // With use_current_time (the default), the current instant is shown. Otherwise the stored
        // date plus the time offset is shown; for example, 86400000 plus 3600000 gives 90000000
        // ms, which is 01:00 UTC.
        if (getPrefs().getBoolean("position_report_use_current_time", true)) {
          date = new Date();
        } else {
          final long dateTime = getPrefs().getLong("position_report_date", Long.MAX_VALUE);
          final long timeOfDay = getPrefs().getLong("position_report_time", Long.MAX_VALUE);
          // Without a stored date no time line appears, even when a time of day is stored.
          if (dateTime != Long.MAX_VALUE) {
            final long timestamp;
            if (timeOfDay != Long.MAX_VALUE) {
              timestamp = dateTime + timeOfDay;
            } else {
              timestamp = dateTime;
            }
            date = new Date(timestamp);
          }
        }
        if (date != null) {
          final String dateText = DateFormatUtils.formatDate(date, DateFormatUtils.DateFormatPattern.FORMAT_UTC_DATE_TIME);
          sb.append(dateText);
        }
        appendCoordinates(sb, latitudeBits, longitudeBits, context);
        // Speed and course are stored as strings. If either is empty or not a number, the whole
        // speed/bearing line is skipped.
        try {
          final float speedKnots = Float.parseFloat(speedStr);
          final float courseDegrees = Float.parseFloat(courseStr);
          appendSpeedBearing(sb, speedKnots, courseDegrees, context);
        } catch (NumberFormatException ignored) {}
      }
    }
    return sb.toString();
  }

  /**
   * A null context falls back to MainActivity.getInstance(). If that is null too, nothing is
   * saved. apply() writes asynchronously.
   */
  public static void saveGpsState(final Context context, final String gpsState) {
    Context targetContext = context;
    if (targetContext == null) {
      targetContext = MainActivity.getInstance();
    }
    if (targetContext != null) {
      PreferenceManager.getDefaultSharedPreferences(targetContext).edit()
              .putString("gps_update_state", gpsState).apply();
    }
  }

  /**
   * Limits the grid-square editor to 8 characters that pass MaidenheadGridFilter, with keyboard
   * suggestions off.
   */
  private void setupGridSquareInput(String key) {
    EditTextPreference gridSquarePreference = (EditTextPreference) getPreferenceManager().findPreference(key);
    if (gridSquarePreference != null) {
      // clear any previous bind listener
      gridSquarePreference.setOnBindEditTextListener(null);
      gridSquarePreference.setOnBindEditTextListener(editText -> {
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(8),
                new MaidenheadGridFilter()
        });
      });
    }
  }

  /**
   * Copies the last stored GPS fix into the report keys, and runs when update_lon_lat changes.
   * saveLocation writes only when that flag is true. Missing coordinates become 0.0, 0.0, a
   * missing altitude becomes 0.0 and a missing time becomes now.
   */
  private void loadGpsPosition() {
    if (getPrefs() != null) {
      SharedPreferences.Editor editor = getPrefs().edit();
      final long latitudeBits = getPrefs().getLong("gps_latitude", Long.MAX_VALUE);
      final long longitudeBits = getPrefs().getLong("gps_longitude", Long.MAX_VALUE);
      final long altitudeBits = getPrefs().getLong("gps_altitude", Long.MAX_VALUE);
      double latitude = 0.0;
      double longitude = 0.0;
      if ((latitudeBits != Long.MAX_VALUE) && (longitudeBits != Long.MAX_VALUE)) {
        latitude = Double.longBitsToDouble(latitudeBits);
        longitude = Double.longBitsToDouble(longitudeBits);
      }
      double altitude = 0.0;
      if (altitudeBits != Long.MAX_VALUE) {
        altitude = Double.longBitsToDouble(altitudeBits);
      }
      // Speed and bearing keep their MAX_VALUE markers, so saveLocation leaves those report fields
      // untouched.
      saveLocation(editor, getPrefs(),
              getPrefs().getLong("gps_time", new Date().getTime()),
              latitude, longitude, altitude,
              getPrefs().getFloat("gps_speed_knots", Float.MAX_VALUE),
              getPrefs().getFloat("gps_bearing", Float.MAX_VALUE));
      editor.apply();
    }
  }

  /**
   * Splits the fix time so that date plus time of day equals the original time. For example,
   * 90000000 ms becomes a date of 86400000 and a time of 3600000. Also turns off use_current_time
   * so the report shows the fix's own time.
   */
  private static void saveLocation(SharedPreferences.Editor editor, SharedPreferences prefs, long time,
                                   double latitude, double longitude, double altitude,
                                   float speedKnots, float bearing) {
    // check to see if we should update lon/lat
    if (prefs.getBoolean("update_lon_lat", false)) {
      long reportTime = time;
      Calendar calendar = Calendar.getInstance();
      // Because we aren't displaying the value to the user we need to set
      // the time zone to UTC. This allows the calendar to make some fundamental
      // breakouts on the data below.
      calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
      calendar.setTimeInMillis(reportTime);
      // drop the h/m/s/ms off so we have just y/m/d
      calendar.set(Calendar.HOUR_OF_DAY,0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      // This is UTC midnight at or before the fix time, so the offset below ranges from 0 up to
      // one day minus a millisecond.
      long dateTime = calendar.getTimeInMillis();
      // h/m/s/ms only
      long timeOfDay = reportTime - dateTime;
      // Coordinates are stored as raw bits, which appendCoordinates and loadGpsPosition read back
      // with longBitsToDouble.
      editor.putLong("position_report_date", dateTime)
              .putLong("position_report_time", timeOfDay)
              .putLong("position_report_latitude", Double.doubleToRawLongBits(latitude))
              .putLong("position_report_longitude", Double.doubleToRawLongBits(longitude))
              .putBoolean("position_report_use_current_time", false);
      if (speedKnots != Float.MAX_VALUE) {
        editor.putString("position_report_speed", String.valueOf(speedKnots));
      }
      if (bearing != Float.MAX_VALUE) {
        editor.putString("position_report_course", String.valueOf(bearing));
      }
      // Altitude is skipped when it equals either the double or the float MAX_VALUE marker.
      if ((altitude != Double.MAX_VALUE) && (altitude != Float.MAX_VALUE)) {
        editor.putLong("position_report_altitude", Double.doubleToRawLongBits(altitude));
      }
    }
  }

  /**
   * Only direct children of the screen get their summaries refreshed; entries inside nested groups
   * are not visited. The enabled state is re-applied afterwards because the static state setters
   * can change gps_update_state at any time.
   */
  @Override
  public void onResume() {
    super.onResume();
    final PreferenceGroup group = getPreferenceScreen();
    if (group != null) {
      final int count = group.getPreferenceCount();
      for (int i = 0; i < count; i++) {
        Preference pref = getPreferenceScreen().getPreference(i);
        updateSummary(pref, pref.getKey());
      }
    }
    updateGpsState();
  }

  /**
   * For grid_square, both the summary and the editor text are reloaded from prefs, defaulting to
   * empty.
   */
  @Override
  protected void updateSummary(Preference pref, final String key) {
    super.updateSummary(pref, key);
    if ("grid_square".equals(key)) {
      pref.setSummary(getPrefs().getString(key, ""));
      ((EditTextPreference) pref).setText(getPrefs().getString(key, ""));
    }
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    final Context context = getContext();
    if (context != null) {
      // On a device without the location feature, the external-source box is forced on and
      // disabled, so getGpsSource reports external.
      if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
        CheckBoxPreference gpsSource = (CheckBoxPreference) findPreference("gps_source_external");
        if (gpsSource != null) {
          gpsSource.setChecked(true);
          gpsSource.setEnabled(false);
        }
      }
    }
    // Loads the screen from settings_position_report; the lookups that follow depend on it.
    initPreferences(savedInstanceState, rootKey, R.xml.settings_position_report);
    setupGridSquareInput("grid_square");
    updateGridSquareLength();
    updateGpsState();
    if (getPrefs() != null) {
      updatePositionReportGpsSettings(getPrefs());
      // The entries shown are provider status texts and the stored values are provider names. The
      // two lists are matched by position, so they must have the same order and length.
      final ListPreference interfaces = (ListPreference) findPreference("gps_interfaces");
      if ((interfaces != null) && (context != null)) {
        final List statuses = LocationProviders.getStatuses(context);
        final List names = LocationProviders.getNames();
        interfaces.setEntries((CharSequence[]) statuses.toArray(new CharSequence[0]));
        interfaces.setEntryValues((CharSequence[]) names.toArray(new CharSequence[0]));
      }
      // Validate the grid square when it changes
      final Preference gridSquare = findPreference("grid_square");
      if (gridSquare != null) {
        gridSquare.setOnPreferenceChangeListener(this::validateGridSquare);
      }
      // Set lengths for comment
      setMaxLength("position_report_comment", 148);
      // Set various summary providers
      final Preference gpsPosition = findPreference("gps_position");
      if (gpsPosition != null) {
        gpsPosition.setSummaryProvider(this::gpsPositionSummary);
      }
      final Preference positionReportPosition = findPreference("position_report_position");
      if (positionReportPosition != null) {
        positionReportPosition.setSummaryProvider(this::positionReportSummary);
        positionReportPosition.setOnPreferenceClickListener(this::openPositionReport);
      }
      final Preference positionReportGpsSettings = findPreference("position_report_gps_settings");
      if (positionReportGpsSettings != null) {
        // The captured context may be null. In that case the summary shows "-", and a click opens
        // the internal settings, since getGpsSource falls back to internal.
        positionReportGpsSettings.setSummaryProvider(pref -> gpsSettingsSummary(context, pref));
        positionReportGpsSettings.setOnPreferenceClickListener(pref -> openGpsSettings(context, pref));
      }
      final Preference positionReportMarineWeather = findPreference("position_report_marine_weather");
      if (positionReportMarineWeather != null) {
        positionReportMarineWeather.setSummaryProvider(this::marineWeatherSummary);
        positionReportMarineWeather.setOnPreferenceClickListener(this::openMarineWeather);
      }
    }
  }

  /**
   * First refreshes the changed key's summary, with EditTextPreferences showing their raw stored
   * string. Then the switch updates entries that depend on that key; keys with no case get only
   * the summary refresh.
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    final Preference pref = findPreference(key);
    updateSummary(pref, key);
    if (pref instanceof EditTextPreference) {
      ((EditTextPreference) pref).setSummary(prefs.getString(key, ""));
    }
    switch (key) {
      case "gps_time":
        refreshPreferenceByKey("gps_position");
        break;
      case "update_lon_lat":
        // Turning update_lon_lat on copies the last fix into the report fields.
        loadGpsPosition();
        break;
      case "gps_update_state":
        updateGpsState();
        break;
      case "gps_source_external":
        updatePositionReportGpsSettings(prefs);
        break;
      case "gps_interfaces":
        refreshPreferenceByKey("position_report_gps_settings");
        break;
      case "position_report_latitude":
      case "position_report_longitude":
        // A moved report position can change the derived grid square.
        updateGridSquare();
        break;
      case "position_report_date":
      case "position_report_time":
        refreshPreferenceByKey("position_report_position");
        break;
      case "grid_square":
        if (pref != null) {
          pref.setSummary(pref.getSummary());
        }
        break;
      case "update_grid_square":
        // Recomputes the grid square first so the field holds the derived value, then swaps which
        // of grid_square and grid_square_length can be edited.
        updateGridSquare();
        updateGridSquareLength();
        break;
    }
  }
}

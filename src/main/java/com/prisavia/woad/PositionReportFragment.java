/*
 * Builds a plain-text position report from values saved in the default shared preferences and
 * queues it as an outgoing message addressed to QTH. onCreateView shows a GPS settings child
 * fragment and sets up the toolbar, whose items submit the report, start or stop GPS, take a
 * single fix, or blank the marine weather fields. While resumed, the fragment listens for changes
 * to gps_update_state and enables the GPS items to match. That relies on setupToolbar having
 * stored the menu in onCreateView first. Submitting reads the preferences through
 * buildPositionReportText, stores the message asynchronously and records the posting time.
 */
package com.prisavia.woad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.prisavia.common.BaseAction;
import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.DateFormatUtils;
import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.GpsSettingsFragment;
import com.prisavia.preferences.SettingsPreferenceFragment;

import java.util.Date;

public class PositionReportFragment extends MenuFragmentBase implements Toolbar.OnMenuItemClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Adds a newline only once something is already in the builder, so entries are separated
     * without a leading blank line.
     */
    private static void appendSeparator(StringBuilder theBuilder) {
        if (theBuilder.length() > 0) {
            theBuilder.append("\n");
        }
    }

    /**
     * The stored string must parse as a double to be written, but the untrimmed original text is
     * what gets appended, followed by units when given. For example, "12.5" with units "T" gives
     * "Course: 12.5T". Blank text, or non-numeric text like "abc", adds nothing at all.
     */
    private static void appendNumericField(StringBuilder theBuilder, SharedPreferences prefs, String label, String prefKey, String units) {
        String thePrefString = prefs.getString(prefKey, "");
        if (!thePrefString.trim().isEmpty()) {
            try {
                // The parsed value is discarded; parsing only checks that the text is numeric.
                Double.parseDouble(thePrefString.trim());
                appendSeparator(theBuilder);
                theBuilder.append(label);
                theBuilder.append(": ");
                theBuilder.append(thePrefString);
                if (units != null) {
                    theBuilder.append(units);
                }
            } catch (NumberFormatException ex) {
                ;
            }
        }
    }


    /**
     * Matches only the exact three-character run of carriage return, line feed and tab, so each
     * such run becomes one space while a lone newline is kept.
     */
    private static final java.util.regex.Pattern crlfTabPattern = java.util.regex.Pattern.compile("\\r\\n\\t");

    private static void appendTextField(StringBuilder theBuilder, SharedPreferences prefs, String label, String prefKey, boolean emptyAccepted) {
        String theText = prefs.getString(prefKey, "");
        appendField(theBuilder, label, theText, emptyAccepted);
    }

    /**
     * Null text is never written. With emptyAccepted the label is written even for blank text,
     * giving a line like "Comment: "; otherwise blank text is skipped. Text is trimmed before the
     * pattern replacement.
     */
    private static void appendField(StringBuilder theBuilder, String label, String theText, boolean emptyAccepted) {
        if (theText != null) {
            if (emptyAccepted || !theText.trim().isEmpty()) {
                appendSeparator(theBuilder);
                theBuilder.append(label);
                theBuilder.append(": ");
                theBuilder.append(crlfTabPattern.matcher(theText.trim()).replaceAll(" "));
            }
        }
    }

    private String buildPositionReportText(SharedPreferences prefs) {
        // Fields are written in a fixed order: date, position, speed, course, comment, then the
        // marine block when it is enabled.
        StringBuilder theBuilder = new StringBuilder(32);
        Date theDate;

        // Long.MAX_VALUE marks an unset preference. A stored date is read as epoch milliseconds,
        // and a stored time, if any, is added to it in milliseconds. With no date the current time
        // is used and any stored time is ignored.
        long theDateLong = prefs.getLong("position_report_date", Long.MAX_VALUE);
        if (theDateLong != Long.MAX_VALUE) {
            theDate = new Date(theDateLong);
            long theTimeLong = prefs.getLong("position_report_time", Long.MAX_VALUE);
            if (theTimeLong != Long.MAX_VALUE) {
                theDate = new Date(theDateLong + theTimeLong);
            }
        } else {
            theDate = new Date();
        }
        theBuilder.append("Date: ");
        theBuilder.append(DateFormatUtils.formatDate(theDate, DateFormatUtils.DateFormatPattern.FORMAT_UTC_POSITION_REPORT));

        // Latitude and longitude are stored as the long bit pattern of a double and decoded with
        // longBitsToDouble. Both must be set and a context must be available, otherwise the
        // position lines are left out entirely.
        long theLatitudeBits = prefs.getLong("position_report_latitude", Long.MAX_VALUE);
        long theLongitudeBits = prefs.getLong("position_report_longitude", Long.MAX_VALUE);
        if ((theLatitudeBits != Long.MAX_VALUE) &&
                (theLongitudeBits != Long.MAX_VALUE)) {
            Context theContext = getContext();
            if (theContext != null) {
                appendSeparator(theBuilder);
                theBuilder.append("Latitude: ");
                CoordinateUtils.appendLatitudeDegMin(theBuilder, Double.longBitsToDouble(theLatitudeBits), theContext);
                appendSeparator(theBuilder);
                theBuilder.append("Longitude: ");
                CoordinateUtils.appendLongitudeDegMin(theBuilder, Double.longBitsToDouble(theLongitudeBits), theContext);
            }
        }

        appendNumericField(theBuilder, prefs, "Speed", "position_report_speed", null);

        appendNumericField(theBuilder, prefs, "Course", "position_report_course", "T");

        // Comment accepts blank text, so the Comment line appears even when no comment was
        // entered.
        appendTextField(theBuilder, prefs, "Comment", "position_report_comment", true);

        // The marine block is written only when the include flag is set. Each field in it is
        // skipped when blank, and numeric fields are also skipped when not numeric, so only filled
        // values appear.
        boolean marine = prefs.getBoolean("position_report_marine_weather_include", false);
        if (marine) {
            appendSeparator(theBuilder);
            theBuilder.append("Marine: Yes\n");

            appendNumericField(theBuilder, prefs, "Wind_Speed", "position_report_wind_speed", null);

            appendTextField(theBuilder, prefs, "Wind_Dir", "position_report_wind_from", false);

            appendNumericField(theBuilder, prefs, "Barometer", "position_report_barometer_current", null);

            appendNumericField(theBuilder, prefs, "Trend", "position_report_barometer_three_hour_trend", null);

            appendNumericField(theBuilder, prefs, "Clouds", "position_report_cloud_cover", "%");

            appendNumericField(theBuilder, prefs, "Visibility", "position_report_visibility", null);

            appendNumericField(theBuilder, prefs, "Air_Temp", "position_report_temperature_air", "C");

            appendNumericField(theBuilder, prefs, "Sea_Temp", "position_report_temperature_sea", "C");

            appendNumericField(theBuilder, prefs, "Wave_Ht", "position_report_wind_waves_height", "M");

            appendTextField(theBuilder, prefs, "Wave_Dir", "position_report_wind_waves_from", false);

            appendNumericField(theBuilder, prefs, "Wave_Per", "position_report_wind_waves_period", null);

            appendNumericField(theBuilder, prefs, "Swell_Ht", "position_report_primary_swell_height", "M");

            appendTextField(theBuilder, prefs, "Swell_Dir", "position_report_primary_swell_from", false);

            appendNumericField(theBuilder, prefs, "Swell_Per", "position_report_primary_swell_period", null);
        }

        return theBuilder.toString();
    }

    /**
     * Returns true once the message is handed to the repository, not when storing completes. A
     * null context gives false. An empty callsign also gives false, after an error message is
     * shown.
     */
    private boolean postPositionReport() {
        boolean returnValue = false;
        Context theContext = getContext();
        if (theContext != null) {
            final SharedPreferences thePrefs = PreferenceManager.getDefaultSharedPreferences(theContext);
            String theCallsign = thePrefs.getString("callsign", "");
            if (!theCallsign.isEmpty()) {
                String theBody = buildPositionReportText(thePrefs);
                final MessageWithAttachments theExport = MessageWithAttachments.create(getActivity());
                theExport.message.body = theBody;
                // The subject comes from a string resource and the sender from the local callsign
                // setting. The remaining header fields are set to fixed values instead of being
                // left as created.
                theExport.message.subject = getString(R.string.position_report_text);
                theExport.message.from = MainActivity.getLocalCallsign(thePrefs);
                theExport.message.to = "QTH";
                theExport.message.cc = null;
                theExport.message.bulletin = null;
                theExport.message.setAttachmentsRef(null);
                theExport.message.setHold(false);
                theExport.message.setMarkedDeleted(false);
                theExport.message.setStatus(1L);
                theExport.message.setRequestReceipt(false);
                // Insertion is asynchronous. The callback shows the message id by reading
                // messageId from the same object at the time the action runs.
                MainActivity.getInstance().getMessageRepository().insertMessageAsync(theExport, null, new BaseAction() {
                    @Override
                    public void run() {
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO, MainActivity.getInstance().getString(R.string.message_posted_text, theExport.message.messageId), true, true);
                    }
                });
                // NOW is currentTimeMillis
                SharedPreferences.Editor theEditor = thePrefs.edit();
                // The last-posted time is stored right away in local date-time format, without
                // waiting for the insert to finish.
                theEditor.putString("position_report_last_posted", DateFormatUtils.formatDate(new Date(), DateFormatUtils.DateFormatPattern.FORMAT_LOCAL_DATE_TIME));
                theEditor.apply();
                returnValue = true;
            } else {
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, getString(R.string.error_report_needs_callsign), true, true);
            }
        }
        return returnValue;
    }

    /**
     * Blanks each marine weather value so the report builder skips it. The marine include flag,
     * speed, course and comment are left unchanged. apply() writes in the background.
     */
    private void clearWeatherFields() {
        Context theContext = getContext();
        if (theContext != null) {
            SharedPreferences thePrefs = PreferenceManager.getDefaultSharedPreferences(theContext);
            SharedPreferences.Editor theEditor = thePrefs.edit();
            theEditor.putString("position_report_wind_speed", "");
            theEditor.putString("position_report_wind_from", "");
            theEditor.putString("position_report_barometer_current", "");
            theEditor.putString("position_report_barometer_three_hour_trend", "");
            theEditor.putString("position_report_cloud_cover", "");
            theEditor.putString("position_report_visibility", "");
            theEditor.putString("position_report_temperature_air", "");
            theEditor.putString("position_report_temperature_sea", "");
            theEditor.putString("position_report_wind_waves_height", "");
            theEditor.putString("position_report_wind_waves_from", "");
            theEditor.putString("position_report_wind_waves_period", "");
            theEditor.putString("position_report_primary_swell_height", "");
            theEditor.putString("position_report_primary_swell_from", "");
            theEditor.putString("position_report_primary_swell_period", "");
            theEditor.apply();
        }
    }

    private void updateGpsMenuState(SharedPreferences prefs) {
        // A missing state counts as stopped. Start and set-position are enabled only when stopped,
        // and stop is enabled in every other state, so the two sides are never usable at the same
        // time.
        String theState = prefs.getString("gps_update_state", "gps_state_stopped");
        Menu theMenu = this.getMenu();
        if (theMenu != null) {
            MenuItem theStartItem = theMenu.findItem(R.id.menu_gps_start);
            MenuItem theSetPositionItem = theMenu.findItem(R.id.menu_gps_set_position);
            MenuItem theStopItem = theMenu.findItem(R.id.menu_gps_stop);
            boolean isStopped = theState.equals("gps_state_stopped");
            if (theStartItem != null) {
                theStartItem.setEnabled(isStopped);
            }
            if (theSetPositionItem != null) {
                theSetPositionItem.setEnabled(isStopped);
            }
            if (theStopItem != null) {
                theStopItem.setEnabled(!isStopped);
            }
        }
    }

    /*
        Fragment methods...
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_position_report, container, false);

        // A null saved state means this is the first creation. On recreation the child fragment
        // manager restores the existing preference child, so adding it again would stack a second
        // one.
        if (savedInstanceState == null) {
            // create a fragment to hold the settings preference fragment - ie., the child of the frame layout
            SettingsPreferenceFragment thePreferences = new GpsSettingsFragment();
            showPreferenceFragment(R.id.label_frame_container, thePreferences, "position_child");
        }

        // Must run here, before onResume, because updateGpsMenuState reads the menu that this call
        // stores.
        setupToolbar(this, view, R.id.position_report_toolbar, R.menu.position_report_menu);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    /**
     * Undoes the registration made in onResume.
     */
    @Override
    public void onPause() {
        SharedPreferences thePrefs;
        Context theContext = getContext();
        if (theContext != null) {
            thePrefs = PreferenceManager.getDefaultSharedPreferences(theContext);
            if (thePrefs != null) {
                // Stops change callbacks while the fragment is paused; onResume registers again.
                thePrefs.unregisterOnSharedPreferenceChangeListener(this);
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Context theContext = getContext();
        if (theContext != null) {
            SharedPreferences thePrefs = PreferenceManager.getDefaultSharedPreferences(theContext);
            if (thePrefs != null) {
                // Refreshing right after registering picks up any GPS state change made while
                // paused, since those changes were not delivered.
                thePrefs.registerOnSharedPreferenceChangeListener(this);
                updateGpsMenuState(thePrefs);
            }
        }
    }

    /*
        Interface methods...
     */

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean returnValue = true;

        // Unknown ids return false so the click can be handled elsewhere. Every handled id returns
        // true, whether or not its action succeeded.
        switch (item.getItemId()) {
            case R.id.menu_submit:
                // Only a successful post hides the keyboard and leaves the screen; on failure the
                // screen stays open.
                if (postPositionReport()) {
                    MainActivity.hideKeyboard();
                    MainActivity.getInstance().onBackPressed();
                }
                break;
            case R.id.menu_gps_start:
                // Each GPS action is skipped when MainActivity has no location controller.
                if (MainActivity.getInstance().getLocationController() != null) {
                    MainActivity.getInstance().getLocationController().resumeContinuous(MainActivity.getInstance());
                }
                break;
            case R.id.menu_gps_set_position:
                if (MainActivity.getInstance().getLocationController() != null) {
                    MainActivity.getInstance().getLocationController().resumeSingle(MainActivity.getInstance());
                }
                break;
            case R.id.menu_gps_stop:
                if (MainActivity.getInstance().getLocationController() != null) {
                    MainActivity.getInstance().getLocationController().stop(MainActivity.getInstance());
                }
                break;
            case R.id.menu_clear_weather:
                clearWeatherFields();
                break;
            default:
                returnValue = false;
                break;
        }

        return returnValue;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Comparing from the literal side copes with a null key. Only the GPS state key matters
        // here.
        if ("gps_update_state".equals(key)) {
            updateGpsMenuState(sharedPreferences);
        }
    }
}

/*
 * Renders a list of hourly weather reports in a RecyclerView, one TableRow per report, with the
 * cells of each row mirroring the header row found in the layout under R.id.row_title.
 * onCreateViewHolder walks that header and creates a text or image cell for each header cell, and
 * it stores the header in a field. bindRow walks the same header index by index, copies its
 * visibility and width, and picks the content by the header cell's id. Because bindRow reads the
 * stored header, a holder must be created before any row is bound. Unit choices are read from the
 * default shared preferences while a row is bound.
 */
package com.prisavia.woad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prisavia.common.CompassDirections;
import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.StripedViewHolder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

// Shows the hourly weather entries as table rows whose cells follow the header row.
public class HourlyForecastAdapter extends StripedViewHolder {

    /**
     * Raw list of WeatherReport entries, cast on use; it stays null until setItems, and
     * getItemCount reports zero rows while it is null.
     */
    private List hours;
    private final MenuFragmentBase fragment;
    /**
     * Header row last looked up in onCreateViewHolder; cell i of every data row is matched to
     * child i of this row.
     */
    private TableRow headerRow;

    /**
     * The fragment is kept for its resources, strings and context, which are used when cells are
     * created and bound.
     */
    HourlyForecastAdapter (WeatherFragmentHourly fragment) {
        super (fragment.getContext());
        this.fragment = fragment;
        this.hours = null;
        this.headerRow = null;
    }

    void setItems (List hours) {
        // The list is copied, so later changes to the caller's list do not change the rows shown
        // through this adapter.
        this.hours = new ArrayList(hours);
    }

    @Override
    public int getItemCount() {
        if (hours != null) return hours.size();
        else return 0;
    }

    @Override
    public RowHolder onCreateViewHolder (ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        TableRow tableRow = new TableRow(context);
        // SHOW_DIVIDER_MIDDLE draws the vertical divider only between cells, not before the first
        // or after the last.
        tableRow.setDividerDrawable(AppCompatResources.getDrawable(context, R.drawable.divider_vertical));
        tableRow.setShowDividers(TableRow.SHOW_DIVIDER_MIDDLE);
        tableRow.setGravity(Gravity.CENTER_VERTICAL);
        // Add one cell for each cell in the header
        headerRow = parent.getRootView().findViewById(R.id.row_title);
        int count = headerRow.getChildCount();
        // Converts 6 dp to pixels and rounds to the nearest whole pixel. For example, density
        // 2.625 gives 15.75 + 0.5 = 16.25, which truncates to 16.
        int spacerDpf = (int) ( 6 * fragment.getResources().getDisplayMetrics().density + 0.5f);
        // Each header child produces exactly one cell in the same order, so the row and the header
        // have the same child count and the indexes line up.
        for (int i = 0; i < count; i++) {
            int cellId = headerRow.getChildAt(i).getId();
            // Only the icon and wind-direction columns get image cells; every other header id gets
            // a text cell, which matches the view types that bindRow expects for each id.
            if (cellId != R.id.weather_icon && cellId != R.id.weather_wind_dir) {
                // Text cell
                TextView textView;
                // The four-argument TextView constructor that takes a style resource exists only
                // from API 21, so older versions inflate a layout that carries the same styling.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    textView = new TextView(context, null, 0, R.style.HourlyDataItemStyle);
                } else {
                    textView = (TextView) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.hourly_data_item, null);
                }
                tableRow.addView(textView);
            } else {
                // Image cell used for the icons
                AppCompatImageView imageView;
                // On versions below API 21 the image cell is inflated from a layout instead of
                // being constructed with a style.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    imageView = new AppCompatImageView(context, null, R.style.HourlyImageStyle);
                } else {
                    imageView = (AppCompatImageView) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.hourly_image_item, null);
                }
                // Adds 6 dp of padding to the left and right of the icon only; the top and bottom
                // padding stay zero.
                imageView.setPadding(spacerDpf, 0, spacerDpf, 0);
                // Keeps the drawable's aspect ratio when the view is resized to fit the cell.
                imageView.setAdjustViewBounds(true);
                tableRow.addView(imageView);
            }
        }
        return new RowHolder(tableRow);
    }


    /**
     * Fills one row for a position. A position at or beyond the list size leaves entry null, and
     * then every cell is cleared instead of filled.
     */
    public void bindRow (RowHolder holder, int position) {

        WeatherReport entry = null;
        if (position < hours.size()) entry = (WeatherReport) hours.get(position);
        this.applyRowStripe (holder, position, false);
        // The count comes from the data row; the header must have at least this many children,
        // because each index is also read from headerRow.
        int count = holder.getTableRow().getChildCount();

        for (int i = 0; i < count; i++) {

            // To start, get the header cell that matches the current cell
            View headerCell = headerRow.getChildAt(i);
            View childCell = holder.getTableRow().getChildAt(i);

            // Make the visibility match the current header cell
            if (childCell.getVisibility() != headerCell.getVisibility())
                childCell.setVisibility(headerCell.getVisibility());

            // Check the width setting and make them match by setting each cell the same size
            TextView textView = null;
            // Text cells are given the header cell's current pixel width, so each column keeps one
            // width down the table.
            if (childCell instanceof TextView) {
                textView = (TextView) childCell;
                if (textView.getWidth() != headerCell.getWidth())
                    textView.setWidth(headerCell.getWidth());
            }
            ImageView imageButton = null;
            if (childCell instanceof ImageView) {
                imageButton = (ImageView) childCell;

                // Reset the layout parameters so the image cell stays the size of the header cell
                if (imageButton.getWidth() != headerCell.getWidth()) {
                    // Image cells are made square, using the header width for both width and
                    // height. For example, a 48 px header cell gives a 48 × 48 px image cell.
                    imageButton.setLayoutParams(
                            new TableRow.LayoutParams(headerCell.getWidth(), headerCell.getWidth()));
                    imageButton.setAdjustViewBounds(true);
                }

            }

            // Now set the data
            if (entry != null) {
                // Note that we are actually going by the ID of the header cell, not the current cell.
                Context context = holder.itemView.getContext();
                // A header id that matches none of the branches below leaves that cell's previous
                // content in place.
                int id = headerCell.getId();
                SharedPreferences prefs = null;
                // prefs stays null when the view has no context; each unit lookup below is then
                // skipped.
                if (context != null) prefs = PreferenceManager.getDefaultSharedPreferences(context);

                if (id == R.id.weather_day_title) {
                    if (textView != null) {
                        // Date followed by the hour, with the last two characters in bold italic
                        DateFormat df = DateFormat.getDateInstance();
                        // A medium date in the default locale, formatted in the device's current
                        // time zone, is passed with the hour into the hour_summary string.
                        df.setTimeZone(TimeZone.getDefault());
                        String summary = fragment.getString(R.string.hour_summary, df.format(entry.getDate()), entry.getHour());
                        SpannableString spString = new SpannableString(summary);
                        StyleSpan span = new StyleSpan(Typeface.BOLD_ITALIC);
                        // The span covers the final two characters of the formatted summary, from
                        // length - 2 to length, and a summary shorter than two characters would
                        // give a negative start.
                        spString.setSpan(span, spString.length() - 2, spString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textView.setText(spString);
                    }
                } else if (id == R.id.weather_icon) {
                    if (imageButton != null) {
                        // getCode() is used directly as a drawable resource id.
                        imageButton.setImageDrawable(fragment.getResources().getDrawable(entry.getCode()));
                    }
                } else if (id == R.id.weather_temperature) {
                    if (textView != null) {
                        String units = "";
                        // When the key is unset, the Celsius label is the default; only a stored
                        // value equal to the Fahrenheit label converts the average, and any other
                        // value shows Celsius.
                        if (prefs != null) units =
                                prefs.getString("weather_units_temperature", fragment.getString(R.string.label_for_celsius));
                        if (units.equals(fragment.getString(R.string.label_for_fahrenheit)))
                            textView.setText(fragment.getString(R.string.hour_temp_fahrenheit,
                                    CoordinateUtils.celsiusToFahrenheit(entry.getAverage())));
                        else
                            textView.setText(fragment.getString(R.string.hour_temp_celsius, entry.getAverage()));
                    }
                } else if (id == R.id.weather_rain) {
                    if (textView != null) {
                        String summary = "";
                        // A null or zero initial low leaves summary empty, so the cell is cleared
                        // rather than showing a zero.
                        if ((entry.getInitialLow() != null) && (entry.getInitialLow() != 0)) {
                            String units = "";
                            if (prefs != null) units =
                                    prefs.getString("weather_units_precipitation", fragment.getString(R.string.label_for_rain_mm));
                            // With a high value present, a range string is produced. The low is
                            // scaled from the default millimetre unit by 0.1 for centimetres or by
                            // 0.0393701 for inches, so a low of 5 shows as 0.5 or about 0.197.
                            if (entry.getInitialHigh() != null) {
                                if (units.equals(fragment.getString(R.string.label_for_rain_cm)))
                                    summary = fragment.getString(R.string.hour_rain_cm_per_hr,
                                            entry.getInitialLow() * 0.1, entry.getInitialHigh());
                                else if (units.equals(fragment.getString(R.string.label_for_rain_inches)))
                                    summary = fragment.getString(R.string.hour_rain_in_per_hr,
                                            entry.getInitialLow() * 0.0393701, entry.getInitialHigh());
                                else
                                    summary = fragment.getString(R.string.hour_rain_mm_per_hr, entry.getInitialLow(), entry.getInitialHigh());
                            } else {
                                // Without a high value, only the scaled low is shown, using the
                                // same factors as the range case.
                                if (units.equals(fragment.getString(R.string.label_for_rain_cm)))
                                    summary = fragment.getString(R.string.hour_rain_cm_hr, entry.getInitialLow() * 0.1);
                                else if (units.equals(fragment.getString(R.string.label_for_rain_inches)))
                                    summary = fragment.getString(R.string.hour_rain_in_hr, entry.getInitialLow() * 0.0393701);
                                else
                                    summary = fragment.getString(R.string.hour_rain_mm_hr, entry.getInitialLow());
                            }
                        }
                        // The text is set even when summary is empty, which wipes the text left by
                        // a previous binding of this recycled row.
                        textView.setText(summary);
                    }
                } else if (id == R.id.weather_wind_speed) {
                    if (textView != null) {
                        StringBuilder summary = new StringBuilder(1);
                        // Speed text is built only when getLowValue() is non-null; otherwise the
                        // empty builder clears the cell.
                        if (entry.getLowValue() != null) {
                            String units = "";
                            if (prefs != null) units =
                                    prefs.getString("weather_units_wind", fragment.getString(R.string.label_for_wind_m_per_s));

                            // The factors convert from the default metres per second: 3.28084 for
                            // feet per second, 2.23694 for mph and 3.6 for km/h. For example, 10
                            // becomes about 32.8, 22.4 or 36.
                            if (entry.getPeakValue() != null) {
                                // Range of values
                                if (units.equals(fragment.getString(R.string.label_for_wind_fps)))
                                    summary.append(fragment.getString(R.string.hour_wind_fps_range,
                                            entry.getFinalValue() * 3.28084, entry.getPeakValue() * 3.28084));
                                else if (units.equals(fragment.getString(R.string.label_for_wind_mph)))
                                    summary.append(fragment.getString(R.string.hour_wind_mph_range,
                                            entry.getFinalValue() * 2.23694, entry.getPeakValue() * 2.23694));
                                else if (units.equals(fragment.getString(R.string.label_for_wind_kph)))
                                    summary.append(fragment.getString(R.string.hour_wind_kph_range,
                                            entry.getFinalValue() * 3.6, entry.getPeakValue() * 3.6));
                                else
                                    summary.append(fragment.getString(R.string.hour_wind_m_per_s_range,
                                            entry.getFinalValue(), entry.getPeakValue()));
                            } else {
                                // Single-value form, using the same unit choice and factors as the
                                // range form.
                                if (units.equals(fragment.getString(R.string.label_for_wind_fps)))
                                    summary.append(fragment.getString(R.string.hour_wind_fps, entry.getFinalValue() * 3.28084));
                                else if (units.equals(fragment.getString(R.string.label_for_wind_mph)))
                                    summary.append(fragment.getString(R.string.hour_wind_mph, entry.getFinalValue() * 2.23694));
                                else if (units.equals(fragment.getString(R.string.label_for_wind_kph)))
                                    summary.append(fragment.getString(R.string.hour_wind_kph, entry.getFinalValue() * 3.6));
                                else
                                    summary.append(fragment.getString(R.string.hour_wind_m_per_s, entry.getFinalValue()));
                            }
                            // Direction of wind
                            if (entry.getLowValue() != null) {
                                // The compass text for getLowValue(), taken as degrees, is
                                // appended in square brackets after the speed.
                                summary.append(" [").append(CompassDirections.getCompassDirection(fragment.getContext(), entry.getLowValue().doubleValue())).append("]");
                            }
                        }
                        textView.setText(summary);
                    }
                } else if (id == R.id.weather_wind_dir) {
                    // Rotate the arrow 180 degrees from the reported direction
                    if (imageButton != null) {
                        // The arrowhead drawable is set on every bind; when getLowValue() is null,
                        // the rotation left from an earlier binding is kept.
                        imageButton.setImageDrawable(fragment.getResources().getDrawable(R.drawable.mapbtn_arrowhead));
                        // setRotation turns the view clockwise in degrees. For example, a value of
                        // 90 gives 270, and 200 gives 380, which draws the same as 20.
                        if (entry.getLowValue() != null)
                            imageButton.setRotation((float) entry.getLowValue().doubleValue() + 180.0F);
                    }
                }
            } else {
                // clear the widget
                if (imageButton != null) {
                    // The clearing branch empties both image and text, so a recycled row past the
                    // end of the list shows nothing.
                    imageButton.setImageDrawable (null);
                }
                if (textView != null) textView.setText(null);
            }
        }
    }

    @Override
    public void onBindViewHolder (RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns RowHolder instances.
        bindRow((RowHolder) holder, position);
    }

}

/*
 * Binds daily WeatherSample items into table rows that mirror a header row found by the id
 * weather_title_row. onCreateViewHolder builds one cell per header child and remembers that header
 * row. The child tagged column_weather_all gets a LinearLayout of four image views, and every
 * other child gets a TextView. bindRow copies each header cell's visibility and width to the
 * matching cell, fills text cells by header id in the units chosen in the default shared
 * preferences, and sets the four icons from the sample's codes. Clicking or long-clicking a row
 * whose sample has a timestamp pushes an hourly fragment for that time.
 */
package com.prisavia.woad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.StripedViewHolder;

import androidx.appcompat.content.res.AppCompatResources;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class WeatherDailyAdapter extends StripedViewHolder {

  /**
   * Set by each onCreateViewHolder call and read by bindRow, which therefore relies on a holder
   * having been created first.
   */
  private TableRow headerRow;
  private final MenuFragmentBase fragment;
  /**
   * Null until setItems; getItemCount reports 0 until then.
   */
  private List items;

  WeatherDailyAdapter(WeatherFragmentDaily fragment) {
    super(fragment.getContext());
    this.fragment = fragment;
    this.items = null;
    this.headerRow = null;
  }

  /**
   * Maps icon slots 0 to 3 to the sample's four codes; any other slot gives 0, which bindRow shows
   * as the no-info icon.
   */
  private static int getColumnValue(int column, WeatherSample item) {
    if (column == 0) {
      return item.getFirstCode();
    } else if (column == 1) {
      return item.getSecondCode();
    } else if (column == 2) {
      return item.getThirdCode();
    } else if (column == 3) {
      return item.getFourthCode();
    } else {
      return 0;
    }
  }

  public void bindRow(@NonNull RowHolder rowHolder, int position) {
    WeatherSample item = null;
    // A position past the list leaves item null; the row still gets its stripe and listeners, but
    // its cells are not updated.
    if (position < items.size()) {
      item = (WeatherSample) items.get(position);
    }
    // A separate local that the click lambdas capture.
    WeatherSample clickItem = item;
    rowHolder.getTableRow().setOnClickListener(view -> {
      if (clickItem != null) {
        if (clickItem.hasTimestamp()) {
          MainActivity.getInstance().pushFragment(
            new WeatherFragmentHourly(clickItem.getTimestamp()), null);
        }
      }
    });
    rowHolder.getTableRow().setOnLongClickListener(view -> {
      if (clickItem != null) {
        if (clickItem.hasTimestamp()) {
          MainActivity.getInstance().pushFragment(
            new WeatherFragmentHourly(clickItem.getTimestamp()), null);
        }
      }
      // Returning true consumes the long press, so the plain click listener does not also fire.
      return true;
    });
    applyRowStripe(rowHolder, position, false);
    if (item != null) {
      int count = rowHolder.getTableRow().getChildCount();
      for (int i = 0; i < count; i++) {
        // Cells are matched to header children by index, which lines up because onCreateViewHolder
        // created one cell per header child.
        View headerView = this.headerRow.getChildAt(i);
        View rowView = rowHolder.getTableRow().getChildAt(i);
        if (rowView.getVisibility() != headerView.getVisibility()) {
          rowView.setVisibility(headerView.getVisibility());
        }
        if (rowView instanceof TextView) {
          TextView textView = (TextView) rowView;
          Context context = rowHolder.getTableRow().getContext();
          int id = headerView.getId();
          SharedPreferences sharedPref = null;
          if (context != null) {
            sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
          }
          if (textView.getWidth() != headerView.getWidth()) {
            // Copying the header width keeps each column aligned with its heading.
            textView.setWidth(headerView.getWidth());
          }
          if (id == R.id.column_weather_time) {
            String time = "";
            if (item.hasTimestamp()) {
              // Formatted with the default locale's date style.
              time = DateFormat.getDateInstance().format(item.getDate());
            }
            textView.setText(time);
          } else if (id == R.id.column_weather_temperature) {
            String temp = "";
            Double max = item.getMaximum();
            Double min = item.getMinimum();
            // Shown only when both values exist; otherwise the cell is cleared.
            if (max != null && min != null) {
              String selected = "";
              if (sharedPref != null) {
                selected = sharedPref.getString("weather_units_temperature",
                  this.fragment.getString(R.string.app_default_weather_units_temperature));
              }
              if (selected.equals(this.fragment.getString(R.string.app_weather_units_temperature_fahrenheit))) {
                // With the Fahrenheit setting, max and min pass through celsiusToFahrenheit; any
                // other setting formats them unchanged.
                temp = this.fragment.getString(R.string.weather_weather_dual_temperature,
                  CoordinateUtils.celsiusToFahrenheit(max), CoordinateUtils.celsiusToFahrenheit(min));
              } else {
                temp = this.fragment.getString(R.string.weather_weather_temperature, max, min);
              }
            }
            textView.setText(temp);
          } else if (id == R.id.column_weather_precipitation) {
            String rain = "";
            Double total = item.getTotal();
            // A missing or zero total leaves the cell blank.
            if (total != null && total != 0) {
              String selected = "";
              if (sharedPref != null) {
                selected = sharedPref.getString("weather_units_precipitation",
                  this.fragment.getString(R.string.app_default_weather_units_precipitation));
              }
              if (selected.equals(this.fragment.getString(R.string.app_weather_units_precipitation_squareMeter0))) {
                // The 10.0 threshold is tested before scaling; for example, 12.0 becomes 1.2 with
                // the squareMeter2 string, and 8.0 becomes 0.8 with squareMeter4.
                if (total > 10.0) {
                  total *= 0.1;
                  rain = this.fragment.getString(R.string.weather_weather_squareMeter2, total);
                } else {
                  total *= 0.1;
                  rain = this.fragment.getString(R.string.weather_weather_squareMeter4, total);
                }
              } else if (selected.equals(this.fragment.getString(R.string.app_weather_units_precipitation_inch))) {
                // 0.0393701 is inches per millimetre, so 25.4 becomes about 1.0.
                total *= 0.0393701;
                rain = this.fragment.getString(R.string.weather_weather_inch2, total);
              } else {
                if (total > 10.0) {
                  rain = this.fragment.getString(R.string.weather_weather_millimeter2, total);
                } else {
                  rain = this.fragment.getString(R.string.weather_weather_millimeter4, total);
                }
              }
            }
            textView.setText(rain);
          } else if (id == R.id.column_weather_wind) {
            String wind = "";
            Double peak = item.getPeak();
            if (peak != null) {
              String selected = "";
              if (sharedPref != null) {
                selected = sharedPref.getString("weather_units_wind",
                  this.fragment.getString(R.string.app_default_weather_units_wind));
              }
              if (selected.equals(this.fragment.getString(R.string.app_weather_units_wind_foot))) {
                // 3.28084 is feet per metre; a peak of 10 becomes 32.8.
                peak *= 3.28084;
                wind = this.fragment.getString(R.string.weather_weather_foot, peak);
              } else if (selected.equals(this.fragment.getString(R.string.app_weather_units_wind_mile))) {
                // 2.23694 converts metres per second to miles per hour; 10 becomes about 22.4.
                peak *= 2.23694;
                wind = this.fragment.getString(R.string.weather_weather_mile, peak);
              } else if (selected.equals(this.fragment.getString(R.string.app_weather_units_wind_kilometer))) {
                // 3.6 converts metres per second to kilometres per hour; 10 becomes 36.
                peak *= 3.60;
                wind = this.fragment.getString(R.string.weather_weather_kilometer, peak);
              } else {
                // Any other setting formats the peak unchanged with the meter string.
                wind = this.fragment.getString(R.string.weather_weather_meter, peak);
              }
            }
            textView.setText(wind);
          }
        }
        if (rowView instanceof LinearLayout) {
          LinearLayout linearLayout = (LinearLayout) rowView;
          int linearCount = linearLayout.getChildCount();
          linearLayout.getLayoutParams().width = headerView.getWidth();
          for (int i2 = 0; i2 < linearCount; i2++) {
            // The cast holds because onCreateViewHolder puts only image views in this layout.
            ImageView imageView = (ImageView) linearLayout.getChildAt(i2);
            int code = WeatherDailyAdapter.getColumnValue(i2,item);
            if (code != 0) {
              // The code is used as a drawable resource id; a code of 0 falls to the no-info icon.
              Drawable d = this.fragment.getResources().getDrawable(code);
              imageView.setImageDrawable(d);
            } else {
              Drawable d = this.fragment.getResources().getDrawable(R.drawable.ic_no_info_white_24px);
              imageView.setImageDrawable(d);
            }
          }
        }
      }
    }
  }

  /**
   * Builds one row whose cells follow the header row's children in order. The header child tagged
   * column_weather_all gets a four-slot icon layout, and every other child gets a styled TextView.
   */
  @Override
  public @NonNull RowHolder onCreateViewHolder(@NonNull ViewGroup viewGroup,
    int i) {
    final Context context = viewGroup.getContext();
    TableRow row = new TableRow(context);
    Drawable divider = AppCompatResources.getDrawable(context, R.drawable.include_divider1);
    row.setDividerDrawable(divider);
    row.setShowDividers(TableRow.SHOW_DIVIDER_MIDDLE);
    row.setGravity(Gravity.CENTER_VERTICAL);
    // Searched from the root view, so the header must sit in the same view hierarchy as the list;
    // every call overwrites the stored header.
    this.headerRow = viewGroup.getRootView().findViewById(R.id.weather_title_row);
    int headerCount = headerRow.getChildCount();
    for (int j = 0; j < headerCount; j++) {
      // Every header child needs a tag, or getTag().toString() throws.
      if (headerRow.getChildAt(j).getTag().toString().equals("column_weather_all")) {
        if (headerRow.getChildAt(j) instanceof LinearLayout) {
          final float scale = this.fragment.getResources().getDisplayMetrics().density;
          // Converts 6 dp to pixels, rounding to nearest; at density 2.0 this gives 12 px.
          final int padding = (int) (6f * scale + 0.5f);
          LinearLayout linearLayout;
          // API 21 and later pass the style resource to the constructor; older versions inflate a
          // layout instead.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            linearLayout = new LinearLayout(context, null,
              0, R.style.WeatherHeader);
          } else {
            linearLayout = (LinearLayout) (MainActivity.getInstance()).getLayoutInflater().
              inflate(R.layout.include_linearlayout, null);
          }
          // A weight sum of 4 with four zero-width children of weight 1 splits the width into
          // equal quarters.
          linearLayout.setWeightSum(4.0f);
          row.addView(linearLayout);
          // Four slots, matching getColumnValue's indices 0 to 3.
          for (int local = 0; local < 4; local++) {
            AppCompatImageView imageView;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              imageView = new AppCompatImageView(context,
                null, R.style.WeatherImage);
            } else {
              imageView = (AppCompatImageView) (MainActivity.getInstance()).getLayoutInflater().
                inflate(R.layout.include_weatherimageview, null);
            }
            imageView.setLayoutParams(new LinearLayout.LayoutParams(
              0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            imageView.setPadding(padding, 0, padding, 0);
            imageView.setAdjustViewBounds(true);
            linearLayout.addView(imageView);
          }
        }
      } else {
        TextView cell;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          cell = new TextView(context, null, 0, R.style.WeatherTextView);
        } else {
          cell = (TextView) (MainActivity.getInstance()).getLayoutInflater().
            inflate(R.layout.include_textview, null);
        }
        row.addView(cell);
      }
    }
    return new RowHolder(row);
  }

  void setItems(List items) {
    // Copies the list, so later changes to the caller's list do not reach the adapter; a null
    // argument throws.
    this.items = new ArrayList<>(items);
  }

  @Override
  public int getItemCount() {
    int count = 0;
    if (items != null) {
      count = items.size();
    }
    return count;
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder,
    int position) {
    // The cast holds for holders created by onCreateViewHolder.
    this.bindRow((RowHolder)viewHolder, position);
  }

}

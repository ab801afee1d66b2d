package com.prisavia.woad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prisavia.common.TableTitleRow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/* This file defines a fragment that displays an hourly weather forecast,
 * where each hour is a separate entry in a scrolling list.
 */

public class WeatherFragmentHourly extends WeatherFragmentBase {
	private HourlyForecastAdapter adapter = null;
	private Calendar date;
   private final List entries;
	private WeatherReport current;

	/* Create a new instance of WeatherFragmentHourly */

	public WeatherFragmentHourly() {
		entries = new ArrayList(10);
		current = new WeatherReport();
	}

	/* Parse one row of the forecast. A row holds up to 13 values; a row whose
	 * time lies before the given date is not parsed any further. */

	private void parseEntry(String[] values, Calendar date) {
		// A row must hold at least 13 values. Indices 4 and 5 are never read.
		for (int i = 0; i < 13; ++i) {
			switch (i) {
				case 0:
					Calendar ts = (Calendar)getForecastTime().clone();
					// Column 0 is an hour offset from the forecast time. For example, a forecast
					// time of 06:00 and the value "9" give 15:00. The clone keeps the forecast
					// time itself unchanged.
					ts.add(Calendar.HOUR, Integer.parseInt(values[i]));
					ts.setTimeZone(TimeZone.getDefault());
					if (ts.before(date)) {
						// Setting i to 13 ends the loop after this break, so the rest of the row
						// is not read.
						i = 13;
						break;
					}
					// Each accepted row gets its own report, so no two list entries share one
					// object.
					current = new WeatherReport();
             current.setTimestamp(ts);
					break;
				case 1:
					current.setCode(resolveIcon(values[i]));
					break;
				case 2:
					// if the first icon is the empty one
					if (current.getCode() == R.drawable.baseline_not_interested_24) {
						// use the second one instead
						current.setCode(resolveIcon(values[i]));
					}
					break;
				case 3:
					current.setAverage(parseDoubleOrNull(values[i]));
					break;
				case 6:
					current.setInitialLow(parseDoubleOrNull(values[i]));
					break;
				case 7:
					current.setInitialHigh(parseDoubleOrNull(values[i]));
					break;
				// Columns 8 and 9 write the same fields as columns 6 and 7, so the later columns
				// win.
				case 8:
					current.setInitialLow(parseDoubleOrNull(values[i]));
					break;
				case 9:
					current.setInitialHigh(parseDoubleOrNull(values[i]));
					break;
				case 10:
					current.setFinalValue(parseDoubleOrNull(values[i]));
					break;
				case 11:
					current.setPeakValue(parseDoubleOrNull(values[i]));
					break;
				case 12:
					current.setLowValue(parseDoubleOrNull(values[i]));
					break;
			}
		}

		// Only reports that pass isValid are kept.
		if (current.isValid()) {
			entries.add(current);
		}
	}

	/* Create the view for this fragment. Then create an adapter and connect it in
    * the recycler view. */

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_weather_hourly, container, false);
		setupToolbar(this, v, R.id.toolbar, R.menu.menu_weather);
		setTitleRow((TableTitleRow)v.findViewById(R.id.row_title));
		if (getTitleRow() != null) {
			setupTitleRow();
			restoreColumnLayout();
		}
		setScrollView((HorizontalScrollView)v.findViewById(R.id.data_scroll));
		setRecyclerView((RecyclerView)v.findViewById(R.id.data_table));
		if (getRecyclerView() != null) {
			LinearLayoutManager llm = new LinearLayoutManager(getActivity());
			llm.setReverseLayout(false);
			adapter = new HourlyForecastAdapter(this);
			getRecyclerView().setHasFixedSize(false);
			getRecyclerView().setLayoutManager(llm);
			getRecyclerView().setAdapter(adapter);
		}
		return v;	}

	@Override
	protected RecyclerView.Adapter createAdapter() {
		return adapter;
	}

	/* Save the selected date. */

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (date != null) {
			// The date is stored as milliseconds under "date". onCreate reads it back.
			outState.putLong("date", date.getTimeInMillis());
		}
	}

	@Override
	protected void parseRows(ArrayList rows, Calendar date) {
		for (Object values: rows) {
			parseEntry((String[]) values, date);
		}
	}

	@Override
	protected void clearForecast() {
		entries.clear();
		// Reset the current report so it starts empty for the next forecast.
		current = new WeatherReport();
	}

	/* Scroll the list to the last entry of the selected day. */
	@Override
	protected void updateHeaderViews() {
		super.updateHeaderViews();
		int index;
		// Find the first entry after 23:00 on the selected date, keeping the date's minutes, and
		// scroll to the entry before it. Entries must be in time order. If no entry is later,
		// index equals size and the list scrolls to the last entry. If the first entry is already
		// later, index is 0 and the list does not scroll.
		if (!entries.isEmpty() && date != null) {
			Calendar tmp = (Calendar)date.clone();
			int size = entries.size();
			tmp.set(Calendar.HOUR_OF_DAY, 23);
			for (index = 0; index < size; ++index) {
				WeatherReport r = (WeatherReport)entries.get(index);
				if (r.isAfter(tmp)) {
					break;
				}
			}
			if (index > 0) {
				getRecyclerView().scrollToPosition(index - 1);
			}
		}
	}
	
	@Override
	protected void refreshDisplay() {
		adapter.setItems(entries);
	}

	/* Get the settings key for this fragment. */

	@Override
	public String getSettingsKey() {
		return "WTH_HR";
	}


	/* Restore the selected date, if one was saved. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.containsKey("date")) {
			date = Calendar.getInstance();
			date.setTimeInMillis(savedInstanceState.getLong("date"));
		}
	}

	/* Create an instance that starts at the given date. */

	public WeatherFragmentHourly(Calendar date) {
		// Clone the date so later changes to the caller's Calendar do not affect this fragment.
		this.date = (Calendar)date.clone();
		entries = new ArrayList(10);
		current = new WeatherReport();
	}
}

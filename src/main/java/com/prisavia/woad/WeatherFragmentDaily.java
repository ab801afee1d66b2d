/*
 * Turns forecast rows into a list of daily summaries. Each row adds to currentDay: its time sets
 * the day's timestamp once, its symbol code fills one of four slots chosen by local hour, and its
 * values update the minimum, maximum, total and peak. A row that lands in the first slot pushes
 * the finished day to days and starts a new one. After the last row, any day with codes is
 * appended, and refreshDisplay hands the list to WeatherDailyAdapter.
 */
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

public class WeatherFragmentDaily extends WeatherFragmentBase {
    /**
     * Created in onCreateView only when the recycler view exists; createAdapter returns this same
     * instance.
     */
    private WeatherDailyAdapter adapter = null;

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return adapter;
    }

    /**
     * Finished WeatherSample days, cleared by clearForecast before each load.
     */
    private final List days = new ArrayList<>(10);
    private WeatherSample currentDay = new WeatherSample(); // day that is currently updated

    private void saveCurrentDay() {
        // A day is stored only when its fourth slot holds a known code and it has codes and a
        // timestamp. Otherwise the same WeatherSample keeps collecting, so its values carry over
        // into the next day's rows.
        if (currentDay.getFourthCode() != R.drawable.baseline_not_interested_24
                && currentDay.hasCodes() && currentDay.getTimestamp() != null) {
            days.add(currentDay);
            currentDay = new WeatherSample();
        }
    }

    @Override
    protected void parseRows(ArrayList parsedData, Calendar expirationTime) {
        // dayOffset is the next row's field 0 minus the current row's, with 0 used for the first
        // row; the last row reuses the previous offset. For rows 46, 47, 48 and 54, row 47 gets 1
        // (48−47), and rows 48 and 54 get 6. An unparsable next field keeps the old offset.
        int previousDay = 0;
        int nextDay = 1;
        int dayOffset = 1; // assume an increment of one

        for (int line = 0; line < parsedData.size(); ++line) {
            String[] parts = (String[]) parsedData.get(line);

            // The offset is taken from the first field of the next row.
            if (line < parsedData.size() - 1) {
                String[] nextParts = (String[]) parsedData.get(line + 1);
                try {
                    nextDay = Integer.parseInt(nextParts[0]);
                    dayOffset = nextDay - previousDay;
                } catch (NumberFormatException exc) {
                    // Ignore
                }
            }
            parseForecastRow(parts, expirationTime, dayOffset);
            previousDay = nextDay;
        }
        // The unfinished last day is added whenever it has any codes, even without its fourth
        // slot.
        if (currentDay.hasCodes()) {
            days.add(currentDay);
        }
    }

    private void parseForecastRow(String[] fc, Calendar expirationTime, int dayOffset) {
        Calendar forecastTime = null;
        int tempHour = 0;

        // Only fields 0, 2, 4, 5, 6, 8 and 10 are read, so each row needs at least 11 fields.
        for (int idx = 0; idx < 13; ++idx) {
            switch (idx) {
                case 0: {
                    // The following is assuming forecastTime was taken from the header earlier.
                    forecastTime = (Calendar) getForecastTime().clone();
                    // Field 0 is an hour offset added to the header time. A row earlier than
                    // expirationTime, the load time, ends parsing of that row, so past hours
                    // contribute nothing.
                    forecastTime.add(Calendar.HOUR, Integer.parseInt(fc[idx]));
                    if (expirationTime.after(forecastTime))
                        return;
                    // Switching to the default zone after the offset is added makes HOUR_OF_DAY
                    // local, so slot boundaries follow local time.
                    forecastTime.setTimeZone(TimeZone.getDefault()); // change time zone to local
                    tempHour = forecastTime.get(Calendar.HOUR_OF_DAY);
                    if (currentDay.getTimestamp() == null)
                        currentDay.setTimestamp(forecastTime);
                    break;
                }
                case 2: {
                    // When field 2 gives an unknown code, the symbol in field 1 is used instead.
                    int hourlyCode = resolveIcon(fc[idx]);

                    if (hourlyCode == R.drawable.baseline_not_interested_24)
                        hourlyCode = resolveIcon(fc[1]);
                    // For hourly rows the slots cover local hours 0–5, 6–11, 12–17 and 18–23, and
                    // a row before 6 starts a new day. For example, a row at 14:00 sets the third
                    // code.
                    if (dayOffset == 1) {
                        if (tempHour < 6) {
                            saveCurrentDay();
                            currentDay.setFirstCode(hourlyCode);
                        } else if (tempHour < 12)
                            currentDay.setSecondCode(hourlyCode);
                        else if (tempHour < 18)
                            currentDay.setThirdCode(hourlyCode);
                        else
                            currentDay.setFourthCode(hourlyCode);
                    } else if (dayOffset == 6) {
                        // For six-hour rows, hours 3–8 set the second code, 9–14 the third and
                        // 15–20 the fourth, while hours 21–2 start a new day with the first code.
                        // Any other offset sets no code at all.
                        if (tempHour < 21 && tempHour >= 3) {
                            if (tempHour < 9)
                                currentDay.setSecondCode(hourlyCode);
                            else if (tempHour < 15)
                                currentDay.setThirdCode(hourlyCode);
                            else // >= 15
                                currentDay.setFourthCode(hourlyCode);
                        } else {
                            saveCurrentDay();
                            currentDay.setFirstCode(hourlyCode);
                        }
                    }
                    break;
                }
                case 4: {
                    currentDay.updateMinimum(WeatherFragmentBase.parseDoubleOrNull(fc[idx]));
                    break;
                }
                case 5: {
                    currentDay.updateMaximum(WeatherFragmentBase.parseDoubleOrNull(fc[idx]));
                    break;
                }
                case 6: {
                    // Field 6 is added to the total for every row, and field 8 is added as well
                    // only for six-hour rows.
                    currentDay.addTotal(WeatherFragmentBase.parseDoubleOrNull(fc[idx]));
                    break;
                }
                case 8: {
                    if (dayOffset == 6) {
                        Double precipitation = WeatherFragmentBase.parseDoubleOrNull(fc[idx]);

                        currentDay.addTotal(precipitation);
                    }
                    break;
                }
                case 10: {
                    currentDay.updatePeak(WeatherFragmentBase.parseDoubleOrNull(fc[idx]));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    protected void clearForecast() {
        days.clear();
        currentDay = new WeatherSample();
    }

    @Override
    protected void refreshDisplay() {
        // Passes the list object itself, which later loads clear and refill.
        adapter.setItems(days);
    }

    // View implementation
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View rootView = inflater.inflate(R.layout.fragment_weather_daily, container, false);

        // This part sets up the toolbar (overflow) menu.
        setupToolbar(this, rootView, R.id.mail_inventory_toolbar, R.menu.menu_weather);
        // Set up the static title row
        setTitleRow((TableTitleRow) rootView.findViewById(R.id.weather_title_row));
        if (getTitleRow() != null) {
            setupTitleRow();
            restoreColumnLayout();
        }

        setScrollView((HorizontalScrollView) rootView.findViewById(R.id.scrollView_weather));
        setRecyclerView((RecyclerView) rootView.findViewById(R.id.recycler_weather));
        if (getRecyclerView() != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setReverseLayout(false);
            // The adapter exists only when the recycler view was found, and refreshDisplay uses
            // it.
            adapter = new WeatherDailyAdapter(this);

            getRecyclerView().setHasFixedSize(false);
            getRecyclerView().setLayoutManager(layoutManager);
            getRecyclerView().setAdapter(adapter);
        }

        return rootView;
    }

    @Override
    public String getSettingsKey() {
        return "WTH";
    }
}

/*
 * Edits a PreferenceLatitude through north/south buttons and pickers for degrees, minutes, seconds
 * and hundredths of a second. onCreateDialogView finds the views and sets the picker ranges.
 * onBindDialogView spreads the stored decimal degrees across the pickers, and onDialogClosed sums
 * them back into a signed value on OK. The magnitude is capped at 90 both when shown and when
 * saved.
 */
package com.prisavia.preferences;

import com.prisavia.woad.R;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import androidx.preference.DialogPreference;

public class LatitudePreferenceDialog extends CoordinateDialogBase {
  /**
   * Both are set in onCreateDialogView; south checked means a negative latitude.
   */
  private RadioButton northButton = null;
  private RadioButton southButton = null;

  /**
   * Public so the framework can recreate the fragment; use newInstance, which stores the
   * preference key in the arguments.
   */
  public LatitudePreferenceDialog() {}

  /**
   * ARG_KEY is the argument PreferenceDialogFragmentCompat uses to find its preference, so
   * getPreference() returns the preference with this key.
   */
  static LatitudePreferenceDialog newInstance(String key) {
    final LatitudePreferenceDialog fragment = new LatitudePreferenceDialog();
    final Bundle bundle = new Bundle(1);
    bundle.putString(ARG_KEY, key);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  protected void onBindDialogView(View view) {
    final DialogPreference preference = getPreference();
    if (preference instanceof PreferenceLatitude) {
      final PreferenceLatitude pLatitude = (PreferenceLatitude) preference;
      double value = pLatitude.getValue();
      // Zero counts as north.
      if (value < 0.0) {
        southButton.setChecked(true);
      } else {
        northButton.setChecked(true);
      }
      value = Math.abs(value);
      if (value > 90.0) {
        value = 90.0;
      }
      // For example, 45.75 becomes 16470000 hundredths, which splits into 45 degrees, then a
      // remainder of 270000 that gives 45 minutes, with 0 seconds and 0 hundredths. floor drops
      // anything finer than a hundredth of a second.
      value *= 360000.0; // work in hundredths of an arc-second
      final double degrees = Math.floor(value / 360000.0);
      value -= degrees * 360000.0;
      final double minutes = Math.floor(value / 6000.0);
      value -= minutes * 6000.0;
      final double seconds = Math.floor(value / 100.0);
      value -= seconds * 100.0;
      final double fractions = Math.floor(value);
      setPickerValue(getDegreesPicker(), (int)degrees);
      setPickerValue(getMinutesPicker(), (int)minutes);
      setPickerValue(getSecondsPicker(), (int)seconds);
      setPickerValue(getFractionPicker(), (int)fractions);
    }
  }

  @Override
  protected View onCreateDialogView(Context context) {
    final View view = super.onCreateDialogView(context);
    if (view != null) {
      northButton = view.findViewById(R.id.latitude_north);
      southButton = view.findViewById(R.id.latitude_south);

      setDegreesPicker((NumberPicker) view.findViewById(R.id.latitude_degrees));
      setMinutesPicker((NumberPicker) view.findViewById(R.id.latitude_minutes));
      setSecondsPicker((NumberPicker) view.findViewById(R.id.latitude_seconds));
      setFractionPicker((NumberPicker) view.findViewById(R.id.latitude_seconds_hundredths));

      setupPicker(context, getDegreesPicker(), 90, R.string.map_degree_format);
      setupPicker(context, getMinutesPicker(), 59, R.string.map_minute_format);
      setupPicker(context, getSecondsPicker(), 59, R.string.map_seconds_format);
      setupPicker(context, getFractionPicker(), 99, R.string.map_fraction_format);
    }
    return view;
  }

  @Override
  public void onDialogClosed(boolean positiveResult) {
    if (positiveResult) {
      final DialogPreference preference = getPreference();
      if (preference instanceof PreferenceLatitude) {
        final PreferenceLatitude pLatitude = (PreferenceLatitude) preference;
        // Sums the parts back into degrees, so 45 degrees and 45 minutes give 45 + 0.75 = 45.75.
        // Because the degrees picker reaches 90, a value like 90 degrees 30 minutes is clamped to
        // 90 below.
        double newValue = getPickerValue(getDegreesPicker(), 1.0) + 0.0;
        newValue += getPickerValue(getMinutesPicker(), 60.0);
        newValue += getPickerValue(getSecondsPicker(), 3600.0);
        newValue += getPickerValue(getFractionPicker(), 360000.0);
        newValue = Math.abs(newValue);
        if (newValue > 90.0) {
          newValue = 90.0;
        }
        // The hemisphere sign is applied only after clamping, so south gives a value down to -90.
        if (southButton.isChecked()) {
          newValue *= -1.0;
        }
        pLatitude.setValue(newValue);
      }
    }
  }
}

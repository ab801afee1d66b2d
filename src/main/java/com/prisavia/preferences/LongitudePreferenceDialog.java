/*
 * Edits a PreferenceLongitude through east/west buttons and degree, minute, second and
 * hundredth-of-second pickers. It is built like the latitude dialog, but the degrees range up to
 * 180. On OK, the picked total is mapped onto -180 to 180 according to the hemisphere and then
 * stored.
 */
package com.prisavia.preferences;

import com.prisavia.woad.R;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import androidx.preference.DialogPreference;

public class LongitudePreferenceDialog extends CoordinateDialogBase  {
  /**
   * Both are set in onCreateDialogView; west checked means a negative longitude.
   */
  private RadioButton eastButton = null;
  private RadioButton westButton = null;

  public LongitudePreferenceDialog() {}

  /**
   * Puts the key under ARG_KEY so that getPreference() resolves to that preference.
   */
  static LongitudePreferenceDialog newInstance(String key) {
    final LongitudePreferenceDialog fragment = new LongitudePreferenceDialog();
    final Bundle bundle = new Bundle(1);
    bundle.putString(ARG_KEY, key);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  protected void onBindDialogView(View view) {
    final DialogPreference preference = getPreference();
    if (preference instanceof PreferenceLongitude) {
      final PreferenceLongitude pLongitude = (PreferenceLongitude) preference;
      double value = pLongitude.getValue();
      if (value < 0.0) {
        westButton.setChecked(true);
      } else {
        eastButton.setChecked(true);
      }
      value = value % 180.0; // keep the magnitude below 180 degrees
      value *= 360000.0; // work in hundredths of an arc-second
      // Taking the absolute value after scaling lets a west value split the same way as an east
      // one. For example, -75.5 becomes 27180000 hundredths, which is 75 degrees and 30 minutes,
      // shown with West checked.
      value = Math.abs(value);
      final double degrees = Math.floor(value / 360000.0);
      value -= degrees * 360000.0;
      final double minutes = Math.floor(value / 6000.0);
      value -= minutes * 6000.0;
      final double seconds = Math.floor(value / 100.0);
      value -= seconds * 100.0;
      final double fraction = Math.floor(value);
      setPickerValue(getDegreesPicker(), (int)degrees);
      setPickerValue(getMinutesPicker(), (int)minutes);
      setPickerValue(getSecondsPicker(), (int)seconds);
      setPickerValue(getFractionPicker(), (int)fraction);
    }
  }

  @Override
  protected View onCreateDialogView(Context context) {
    final View view = super.onCreateDialogView(context);
    if (view != null) {
      eastButton = (RadioButton) view.findViewById(R.id.longitude_east);
      westButton = (RadioButton) view.findViewById(R.id.longitude_west);

      setDegreesPicker((NumberPicker) view.findViewById(R.id.longitude_degrees));
      setMinutesPicker((NumberPicker) view.findViewById(R.id.longitude_minutes));
      setSecondsPicker((NumberPicker) view.findViewById(R.id.longitude_seconds));
      setFractionPicker((NumberPicker) view.findViewById(R.id.longitude_seconds_hundredths));

      // Unlike latitude, degrees run up to 180.
      setupPicker(context, getDegreesPicker(), 180, R.string.map_degree_format);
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
      if (preference instanceof PreferenceLongitude) {
        final PreferenceLongitude pLongitude = (PreferenceLongitude) preference;

        // first, calculate as a 0 - 360 east ...
        double newValue = getPickerValue(getDegreesPicker(), 1.0) + 0.0;
        newValue += getPickerValue(getMinutesPicker(), 60.0);
        newValue += getPickerValue(getSecondsPicker(), 3600.0);
        newValue += getPickerValue(getFractionPicker(), 360000.0);
        // The picked total is below 181, so the wrap does not change it; for example, 180 degrees
        // 30 minutes stays 180.5.
        newValue = newValue % 360.0;
        if (newValue < 0.0) {
          newValue += 360.0;
        }

        // then if west is checked, make the value a negative
        if (westButton.isChecked()) {
          // West with 75 degrees 30 minutes gives -75.5. West with a total of 180.5 gives 179.5,
          // the same meridian written as an east value.
          if (newValue > 180.0) {       // keep it simple, test in terms of E longitude
            newValue = 360.0 - newValue; // yields value in range 0 -> 180
          } else {
            newValue *= -1.0;
          }
        } else if (newValue > 180.0) {
          // East with a total of 180.5 becomes -179.5, which keeps the stored value within -180 to
          // 180.
          newValue = newValue - 360.0; // yields value in range -180 -> 0
        }
        pLongitude.setValue(newValue);
      }
    }
  }
}

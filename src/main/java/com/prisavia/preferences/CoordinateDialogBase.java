/*
 * Support for the degree/minute/second coordinate dialogs. A subclass registers four NumberPicker
 * references from its inflated view. Static helpers set up, fill and read those pickers, and the
 * subclass sums the scaled readings back into decimal degrees.
 */
package com.prisavia.preferences;

import android.content.Context;
import android.widget.NumberPicker;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.prisavia.common.CoordinateUtils;

abstract class CoordinateDialogBase extends PreferenceDialogFragmentCompat {
  static void setPickerValue(NumberPicker picker, int value) {
    if (picker != null) {
      picker.setValue(value);
    }
  }

  /**
   * Returns the picker's integer divided by scale, so a minutes reading of 30 with scale 60.0
   * gives 0.5. A null picker gives 0.0, so a missing picker adds nothing to the sum.
   */
  static double getPickerValue(NumberPicker picker, double scale) {
    double retVal = 0.0;
    if (picker != null) {
      // Clearing focus first makes the picker commit any text still being typed, so getValue reads
      // it.
      picker.clearFocus();
      retVal = picker.getValue();
      retVal = retVal / scale;
    }
    return retVal;
  }

  static void setupPicker(final Context context, NumberPicker picker, int maxValue, final int formatResource) {
    if (picker != null) {
      picker.setMinValue(0);
      picker.setMaxValue(maxValue);
      // Each shown number is the format resource filled in with the picker's integer.
      picker.setFormatter(integer -> context.getString(formatResource,integer));
      CoordinateUtils.removeInputFilters(picker);
    }
  }

  /**
   * These stay null until a subclass sets them in onCreateDialogView, so the static helpers check
   * for null.
   */
  private NumberPicker degreesPicker = null;
  private NumberPicker minutesPicker = null;
  private NumberPicker secondsPicker = null;
  private NumberPicker fractionPicker = null;

  NumberPicker getDegreesPicker() { return degreesPicker; }
  NumberPicker getMinutesPicker() { return minutesPicker; }
  NumberPicker getSecondsPicker() { return secondsPicker; }
  NumberPicker getFractionPicker() { return fractionPicker; }

  void setDegreesPicker(NumberPicker picker) { degreesPicker = picker; }
  void setMinutesPicker(NumberPicker picker) { minutesPicker = picker; }
  void setSecondsPicker(NumberPicker picker) { secondsPicker = picker; }
  void setFractionPicker(NumberPicker picker) { fractionPicker = picker; }
}

/*
 * Builds the GRIB request settings screen from the selectable models. The chosen model, read
 * through GribRequestUtil.getSelectedModel, decides four things: which area or spot model list is
 * shown, which parameter checkboxes appear, whether grid spacing and extent are enabled, and which
 * interval and duration choices are offered. onCreatePreferences runs every refresh step once
 * after inflating R.xml.pref_grib. onSharedPreferenceChanged reruns the model-dependent steps when
 * the request type or a model key changes. Each list shows the stored value as its summary only
 * while that value is still among the offered entries; otherwise the summary is "-".
 */
package com.prisavia.preferences;

import app.grib.GribFixedModel;
import app.grib.GribGridModel;
import app.grib.GribModel;
import app.grib.GribParameterSetting;
import app.grib.GribRequestUtil;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;

import com.prisavia.woad.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Preferences related to GRIB requests.
 */
public class GribPreferenceFragment extends SettingsPreferenceFragment {
    // Upper bound of the forecast duration in hours
    private static final int FORECAST_MAX_HOURS = 168;

    // Overall duration (hours) choices for grid models
    private static final int[] DURATION_HOURS = { 3, 6, 9, 12, 18,
            24, 48, 72, 96, 120, 144, FORECAST_MAX_HOURS };

    // Interval (between forecasts) choices for grid models (hours)
    private static final float[] FINE_INTERVAL_HOURS = { 0.25f, 0.5f, 1f, 2f, 3f, 4f, 6f, 12f, 24f };

    // Duration choices for fixed models (hours)
    private static final int[] WHOLE_INTERVAL_HOURS = { 24, 48, 72, 96, 120, 144, FORECAST_MAX_HOURS };
    // Interval (between forecasts) choices for fixed models
    private static final float[] INTERVAL_HOURS = { 1f, 2f, 3f, 4f, 6f, 12f, 24f };

    /**
     * Initialize the area models for selection
     * @param prefs SharedPreferences
     * @param context Context
     */
    private void populateAreaModelList(SharedPreferences prefs, Context context) {
        // Shares the list-building logic with the spot list; only the stored key and the model
        // array differ.
        populateModelList(prefs, context, "grib_area_model_type", GribRequestUtil.areaModels);
    }

    /**
     * Update the grid spacing choices and enable spacing/extent based on the
     * current model selected.
     * @param prefs SharedPreferences
     * @param gribModel Current selected model
     */
    private void updateGridSpacingOptions(SharedPreferences prefs, GribModel gribModel) {
        ListPreference gridSpacing = findPreference("grib_grid_spacing");
        EditTextPreference gridExtent = findPreference("grib_grid_extent");
        // Extent is only enabled or disabled when the spacing list exists, so both controls change
        // together.
        if (gridSpacing != null) {
            // Starts false: a selected model that is not a GribGridModel leaves it false, so
            // spacing and extent are greyed out, while a null model re-enables them below.
            boolean visible = false;
            if (gribModel != null) {
                if (gribModel instanceof GribGridModel) {
                    // A grid model supports spacing and extent ...

                    GribGridModel gridModel = (GribGridModel) gribModel;
                    float[] gridSpacings = gridModel.getGridSpacings();
                    List<String> spacingList = new ArrayList<>(gridSpacings.length);
                    // Show the previously chosen spacing in the summary if it is still offered.
                    String priorItem = prefs.getString("grib_grid_spacing", "");
                    String selectedItem = "-";
                    for (float gridSpacing1 : gridSpacings) {
                        // String.valueOf(float) yields text such as "0.25" or "1.0", so a stored
                        // grib_grid_spacing value only matches when it was saved in that same
                        // form.
                        String current = String.valueOf(gridSpacing1);
                        spacingList.add(current);
                        if (current.equals(priorItem)) {
                            selectedItem = current;
                        }
                    }
                    // Entries and entry values are the same strings, so the stored preference is
                    // the spacing text itself.
                    gridSpacing.setEntries(spacingList.toArray(new CharSequence[0]));
                    gridSpacing.setEntryValues(spacingList.toArray(new CharSequence[0]));
                    gridSpacing.setSummary(selectedItem);
                    visible = true;
                }
            } else {
                // No model selected, leave the controls enabled.
                visible = true;
            }
            // setEnabled is only called when the state actually differs, so an unchanged state
            // triggers no update.
            if (gridSpacing.isEnabled() != visible) {
                gridSpacing.setEnabled(visible);
            }
            if (gridExtent != null && gridExtent.isEnabled() != visible) {
                gridExtent.setEnabled(visible);
            }
        }
    }

    /**
     * Populate the interval and duration list controls.
     * @param prefs SharedPreferences
     * @param context Context
     * @param gribModel Current selected model
     */
    private void updateIntervalAndDurationOptions(SharedPreferences prefs, Context context, GribModel gribModel) {
        // When no model is selected, or the model is neither a grid nor a fixed model, nothing is
        // rebuilt and both lists keep their current entries.
        if (gribModel != null) {
            ListPreference interval = (ListPreference) findPreference("grib_interval_hours");
            ListPreference duration = (ListPreference) findPreference("grib_duration_hours");
            if (gribModel instanceof GribGridModel) {
                // Limit the choices to the model's minimum interval and maximum duration.
                float modelIntervalHours = Math.max(gribModel.getMinIntervalHours(FINE_INTERVAL_HOURS[0]), FINE_INTERVAL_HOURS[0]);
                int modelDurationHours = Math.min(gribModel.getMaxDurationHours(FORECAST_MAX_HOURS), FORECAST_MAX_HOURS);

                // Show the previous choice in the summary if it is still offered.
                String priorItem = prefs.getString("grib_interval_hours", "");
                String selectedItem = "-";
                // Update the interval list control
                if (interval != null) {
                    List<String> intervalList = new ArrayList<>(2);
                    // FINE_INTERVAL_HOURS is ascending, so the loop skips entries below the
                    // minimum and stops at the first one larger than half the duration. Example:
                    // minimum 1 h and maximum 48 h give 1, 2, 3, 4, 6, 12, 24; 24 is kept because
                    // 24 <= 48 / 2.
                    for (float intervalHours : FINE_INTERVAL_HOURS) {
                        if (intervalHours >= modelIntervalHours) {
                            // An interval must fit at least twice into the maximum duration
                            if (intervalHours <= (modelDurationHours / 2f)) {
                                String current;
                                // Whole hours are written without a decimal part ("6" rather than
                                // "6.0"), fractions as float text ("0.25"). This text is what gets
                                // stored as the preference value.
                                if (intervalHours == Math.round(intervalHours)) {
                                    current = String.valueOf(Math.round(intervalHours));
                                } else {
                                    current = String.valueOf(intervalHours);
                                }
                                intervalList.add(current);
                                if (current.equals(priorItem)) {
                                    selectedItem = current;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                    interval.setEntries(intervalList.toArray(new CharSequence[0]));
                    interval.setEntryValues(intervalList.toArray(new CharSequence[0]));
                    interval.setSummary(selectedItem);
                }

                // selectedItem is reset so the duration summary does not inherit the interval
                // match.
                priorItem = prefs.getString("grib_duration_hours", "");
                selectedItem = "-";
                if (duration != null) {
                    List<String> durationList = new ArrayList<>(2);
                    // DURATION_HOURS is also ascending. Entries shorter than two minimum intervals
                    // are skipped, and the loop stops at the first one over the model maximum.
                    // Example: minimum 3 h and maximum 48 h give 6, 9, 12, 18, 24, 48.
                    for (int durationHours : DURATION_HOURS) {
                        // A duration must cover at least two minimum intervals
                        if (durationHours >= (modelIntervalHours * 2f)) {
                            if (durationHours <= modelDurationHours) {
                                String current = String.valueOf(durationHours);
                                durationList.add(current);
                                if (current.equals(priorItem)) {
                                    selectedItem = current;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                    duration.setEntries(durationList.toArray(new CharSequence[0]));
                    duration.setEntryValues(durationList.toArray(new CharSequence[0]));
                    duration.setSummary(selectedItem);
                }
            } else if (gribModel instanceof GribFixedModel) {
                // A fixed model offers the full fixed interval and duration lists.

                String priorItem = prefs.getString("grib_interval_hours", "");
                String selectedItem = "-";
                if (interval != null) {
                    // No filtering here: every INTERVAL_HOURS entry is offered, formatted as in
                    // the grid case, so the values appear as "1", "2" and so on.
                    List<String> intervalList = new ArrayList<>(2);
                    for (float intervalHours : INTERVAL_HOURS) {
                        String current;
                        if (intervalHours == Math.round(intervalHours)) {
                            current = String.valueOf(Math.round(intervalHours));
                        } else {
                            current = String.valueOf(intervalHours);
                        }
                        intervalList.add(current);
                        if (current.equals(priorItem)) {
                            selectedItem = current;
                        }
                    }
                    interval.setEntries(intervalList.toArray(new CharSequence[0]));
                    interval.setEntryValues(intervalList.toArray(new CharSequence[0]));
                    interval.setSummary(selectedItem);
                }
                priorItem = prefs.getString("grib_duration_hours", "");
                selectedItem = "-";
                if (duration != null) {
                    List<String> durationList = new ArrayList<>(2);
                    // Every WHOLE_INTERVAL_HOURS entry from 24 to 168 h is offered, independent of
                    // the model's limits.
                    for (int durationHours : WHOLE_INTERVAL_HOURS) {
                        String current = String.valueOf(durationHours);
                        durationList.add(current);
                        if (current.equals(priorItem)) {
                            selectedItem = current;
                        }
                    }
                    duration.setEntries(durationList.toArray(new CharSequence[0]));
                    duration.setEntryValues(durationList.toArray(new CharSequence[0]));
                    duration.setSummary(selectedItem);
                }
            }
        }
    }

    /**
     * Initialize the spot models for selection
     * @param prefs SharedPreferences
     * @param context Context
     */
    private void populateSpotModelList(SharedPreferences prefs, Context context) {
        populateModelList(prefs, context, "grib_spot_model_type", GribRequestUtil.spotModels);
    }

    /**
     * Initialize local SharedPreference entries for selection for AREA or SPOT models.
     * @param prefs SharedPreferences
     * @param context Context
     * @param key AREA or SPOT model key
     * @param modelSelection Source containing the value/label pairs for entries/entryValues
     */
    private void populateModelList(SharedPreferences prefs, Context context, String key,
            GribModel[] modelSelection) {
        // Without preferences or a context nothing is populated, and the list keeps its current
        // entries.
        if (prefs != null && context != null) {
            ListPreference model = (ListPreference) findPreference(key);
            if (model != null) {
                List<String> modelList = new ArrayList<>(GribRequestUtil.areaModels.length);
                List<String> modelListValue = new ArrayList<>(GribRequestUtil.areaModels.length);
                String priorModel = prefs.getString(key, "");
                String selectedModel = "-";
                // Labels are each model's localized display name, while the stored values are its
                // codes. The summary therefore translates the stored code back to a name, or reads
                // "-" when no model has that code.
                for (GribModel gribModel : modelSelection) {
                    modelList.add(gribModel.getDisplayName(context));
                    modelListValue.add(gribModel.getCode());
                    if (gribModel.getCode().equals(priorModel)) {
                        // Show the previously chosen model in the summary.
                        selectedModel = gribModel.getDisplayName(context);
                    }
                }
                model.setEntries(modelList.toArray(new CharSequence[0]));
                model.setEntryValues(modelListValue.toArray(new CharSequence[0]));
                model.setSummary(selectedModel);
            }
        }
    }

    /**
     * Update the information area to reveal the available data elements based on
     * the current GridModel
     * @param context Context
     * @param gribModel Current selected model
     */
    private void updateInformationItems(Context context, GribModel gribModel) {
        // With no model selected, checkbox visibility is left as it is.
        if (gribModel != null) {
            PreferenceCategory distribution = (PreferenceCategory) findPreference("grib_information");
            if (distribution != null) {
                // Every child of the grib_information category is hidden first, so parameters the
                // new model lacks disappear when switching models.
                int existingCount = distribution.getPreferenceCount();
                distribution.getPreferenceCount();
                // All hidden at first
                for (int idx = 0; idx < existingCount; idx++) {
                    distribution.getPreference(idx).setVisible(false);
                }
            }
            // Each parameter setting is matched to its checkbox through the parameter's preference
            // key; settings without a matching CheckBoxPreference are skipped.
            for (GribParameterSetting gribParameterSetting : gribModel.getParameterSettings()) {
                // Match them up
                CheckBoxPreference preference = (CheckBoxPreference) findPreference(gribParameterSetting.getParameter().getPreferenceKey());
                if (preference != null) {
                    preference.setVisible(true);
                    preference.setTitle(gribParameterSetting.getDisplayName(context));
                    if (gribParameterSetting.isEnabled()) {
                        // Mandatory parameters are always checked and cannot be changed
                        preference.setChecked(true);
                        preference.setEnabled(false);
                    } else {
                        // Optional parameters become editable again but keep their current checked
                        // state, which may still be true from an earlier model that made them
                        // mandatory.
                        preference.setEnabled(true);
                    }
                }
            }
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Dialogs are shown through the parent fragment's child fragment manager. If there is no
        // parent fragment, nothing is shown, not even the default dialog.
        Fragment myFragment = getParentFragment();
        if (myFragment != null) {
            CoordinateDialogBase f;

            // Latitude and longitude preferences get their own coordinate dialogs; any other
            // dialog preference falls back to the base class.
            if (preference instanceof PreferenceLatitude) {
                f = LatitudePreferenceDialog.newInstance(preference.getKey());
            } else if (preference instanceof PreferenceLongitude) {
                f = LongitudePreferenceDialog.newInstance(preference.getKey());
            } else {
                super.onDisplayPreferenceDialog(preference);
                f = null;
            }

            if (f != null) {
                // The target fragment is how the preference dialog finds this fragment and,
                // through its key, the preference it edits.
                f.setTargetFragment(this, 0);
                f.show(myFragment.getChildFragmentManager(), null);
            }
        }
    }

    @Override
    protected void updateSummary(Preference p, String key) {
        // The base class builds the summary first; the two coordinate keys then have it assigned
        // again from their own getSummary.
        super.updateSummary(p, key);

        if (p != null && key != null) {
            switch (key) {
                case "grib_request_latitude":
                case "grib_request_longitude":
                    // Set the summary again so the coordinate is shown
                    p.setSummary(p.getSummary());
                    break;
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The context is null when the fragment is not attached; then only the XML inflation and
        // the extent setup run.
        Context context = getContext();

        initPreferences(savedInstanceState, rootKey, R.xml.pref_grib);
        configureDecimalPreference("grib_grid_extent", 6, 0.25, 15.0, true, false);

        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The model is read once and shared by the three model-dependent steps below, so they
            // all work from the same request type and model choice.
            GribModel gribModel = GribRequestUtil.getSelectedModel(prefs, context);

            updateStatusText(prefs, context);
            updateModelPreferenceVisibility(prefs, context);
            populateAreaModelList(prefs, context);
            populateSpotModelList(prefs, context);
            updateInformationItems(context, gribModel);
            updateGridSpacingOptions(prefs, gribModel);
            updateIntervalAndDurationOptions(prefs, context, gribModel);
        }
    }

    /**
     * Update the status text in the parent fragment's view with the storage size value
     * @param prefs SharedPreferences
     * @param context Context
     */
    private void updateStatusText(SharedPreferences prefs, Context context) {
        if (context != null) {
            Fragment f = getParentFragment();
            // A size of zero or below is shown as "-"; a positive value is shown as whole
            // kilobytes.
            int sizeInKb = GribRequestUtil.getStorageSizeKb(prefs, context);
            String sizeDisplay;
            if (sizeInKb > 0) {
                sizeDisplay = String.valueOf(sizeInKb);
            } else {
                sizeDisplay = "-";
            }
            // The text view belongs to the parent fragment's layout, so the label is left
            // unchanged while that view is not yet created.
            if (f != null) {
                View view = f.getView();
                if (view != null) {
                    View textView = view.findViewById(R.id.grib_status_text);

                    if (textView != null && textView instanceof TextView) {
                        ((TextView) textView).setText(context.getString(R.string.grib_status_format_label, sizeDisplay));
                    }
                }
            }
        }
    }

    /**
     * Reveal AREA or SPOT based on current preference selection
     * @param prefs SharedPreferences
     * @param context Context
     */
    private void updateModelPreferenceVisibility(SharedPreferences prefs, Context context) {
        Preference area = findPreference("grib_area_model_type");
        Preference spot = findPreference("grib_spot_model_type");
        if (area != null && spot != null) {
            // A missing request type counts as area, and any stored value other than the spot
            // label also selects area. When both preferences exist, exactly one of the two model
            // lists is visible.
            boolean isSpot = prefs.getString("grib_request_type", context.getString(R.string.grib_request_area_item)).equals(context.getString(R.string.grib_request_spot_item));
            area.setVisible(!isSpot);
            spot.setVisible(isSpot);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Context context = getContext();

        if (context != null) {
            // The model is resolved from the already-changed preferences, so a new request type or
            // model choice is reflected immediately.
            GribModel gribModel = GribRequestUtil.getSelectedModel(prefs, context);

            // Only the request type and the two model keys trigger a rebuild; the request type
            // also switches which model list is visible.
            switch (key) {
                case "grib_request_type":
                    updateModelPreferenceVisibility(prefs, context);
                    updateInformationItems(context, gribModel);
                    updateGridSpacingOptions(prefs, gribModel);
                    updateIntervalAndDurationOptions(prefs, context, gribModel);
                    break;
                case "grib_area_model_type":
                case "grib_spot_model_type":
                    updateInformationItems(context, gribModel);
                    updateGridSpacingOptions(prefs, gribModel);
                    updateIntervalAndDurationOptions(prefs, context, gribModel);
                    break;
            }
        }

        // Runs for every key, including ones not handled above; updateStatusText returns early by
        // itself when the context is null.
        updateStatusText(prefs, context);
        // The base class handling runs last, after this fragment has rebuilt its lists.
        super.onSharedPreferenceChanged(prefs, key);
    }
}

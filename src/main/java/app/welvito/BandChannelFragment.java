/*
 * Provides the settings screen for one radio band's packet channel, plus static helpers that turn
 * that band's stored preferences into a multi-line summary string. The band letter picks the
 * preference XML and is appended to every preference key, so each band reads and writes its own
 * keys. The letter is kept in a field and carried across recreation through the saved-state
 * bundle. Whenever a preference changes, the summary is refreshed and the enabled state of the
 * dependent fields is recomputed from the stored mode, offset direction and tone mode. The static
 * summary builders read the same keys without needing a fragment instance, and the parent channel
 * screen calls them.
 */
package app.welvito;

import com.prisavia.woad.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.prisavia.preferences.SettingsPreferenceFragment;

public class BandChannelFragment extends SettingsPreferenceFragment {
    /**
     * Band letter used as the suffix of every key on this screen; it is set by the one-argument
     * constructor or restored from the saved bundle, and it is compared case-insensitively against
     * "a" to choose the layout.
     */
    private String band = null;

    /**
     * No-argument constructor for framework recreation; in that case the band is recovered from
     * the saved instance state in onCreatePreferences.
     */
    public BandChannelFragment() {
        // empty
    }

    public BandChannelFragment(String targetBand) {
        band = targetBand;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // On recreation the saved band overrides the constructor value; if the bundle lacks the
        // key, band A is assumed.
        if (savedInstanceState != null) {
            band = savedInstanceState.getString("band", "a");
        }

        // Anything other than "a" (ignoring case) loads the band B layout, while the keys below
        // still use the band string as it is.
        if (band.equalsIgnoreCase("a")) {
            initPreferences(savedInstanceState, rootKey, R.xml.packet_channel_band_a);
        } else {
            initPreferences(savedInstanceState, rootKey, R.xml.packet_channel_band_b);
        }

        // Configures the three numeric fields through the base-class helper; the frequency field's
        // upper bound, 9999999999, is beyond the int range and so is written as a long literal.
        configureIntegerPreference("packet_channel_band_" + band, 3, 1, 999);
        configureIntegerPreference("packet_channel_frequency_band_" + band, 10, 1, 9999999999L);
        configureIntegerPreference("packet_channel_offset_frequency_band_" + band, 8, 1, 99999999);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Persists the band letter so that the no-argument constructor path can recover it when
        // the fragment is recreated.
        outState.putString("band", band);
    }



    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The changed key may not belong to a preference on this screen; findPreference then
        // yields null, and updateSummary ignores it.
        Preference pref = findPreference(key);
        updateSummary(pref, key);
        // Edit-text fields are re-synced from storage so their dialog shows a value written
        // elsewhere; a missing value becomes an empty string.
        if (pref instanceof EditTextPreference) {
            ((EditTextPreference) pref).setText(prefs.getString(key, ""));
        }
    }

    @Override
    protected void updateSummary(Preference preference, String key) {
        if (preference != null) {
            super.updateSummary(preference, key);
            // Only a non-null key triggers recomputing which fields are enabled; a null key
            // updates the summary alone.
            if (key != null) {
                updateBandState();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Recomputes enabled states from the band's stored mode. Off disables both the band field and
     * the channel details, VFO enables only the band field, and memory enables the channel details
     * and then narrows the offset and tone fields. A stored mode matching none of these leaves the
     * states unchanged.
     */
    private void updateBandState() {
        String vfoMrBand;

        vfoMrBand = getPrefs().getString("packet_vfo_mr_band_" + band, getString(R.string.packetChannelBandModeValueOff));

        if (vfoMrBand.equals(getString(R.string.packetChannelBandModeValueOff))) {
            setChannelBandEnabled(false);
            setChannelDetailsEnabled(false);
        } else if (vfoMrBand.equals(getString(R.string.packetChannelBandModeValueVfo))) {
            setChannelBandEnabled(true);
            setChannelDetailsEnabled(false);
        } else if (vfoMrBand.equals(getString(R.string.packetChannelBandModeValueMemory))) {
            // Offset direction and tone mode are read only in memory mode, because only then are
            // those fields editable.
            String offsetDirection = getPrefs().getString("packet_channel_offset_direction_band_" + band, getString(R.string.packetChannelOffsetDirectionValueSimplex));
            String toneMode = getPrefs().getString("packet_channel_tone_mode_band_" + band, getString(R.string.packetChannelOffsetDirectionValueSimplex));

            // All details are enabled first, and the offset and tone fields are then switched off
            // where unused; the later calls win, so reversing this order would leave unused fields
            // enabled.
            setChannelBandEnabled(false);
            setChannelDetailsEnabled(true);

            // offset direction off
            if (offsetDirection.equals(getString(R.string.packetChannelOffsetDirectionValueSimplex))) {
                // Simplex means no offset, so the offset frequency field is disabled.
                setPreferenceEnabled("packet_channel_offset_frequency_band_" + band, false);
            } else {
                setPreferenceEnabled("packet_channel_offset_frequency_band_" + band, true);
            }

            // Each tone mode maps to the tone, CTCSS and DCS fields it uses; for example, tone
            // plus DCS encode enables the tone frequency and the DCS code but not CTCSS. DCS
            // encode and DCS decode both use only the DCS code. A mode matching none of these
            // keeps all three fields enabled from the earlier details call.
            if (toneMode.equals(getString(R.string.channelRecordToneModeDefaultValue))) {
                setToneEnabled(false, false, false);
            } else if (toneMode.equals(getString(R.string.channelRecordToneModeValueTone))) {
                setToneEnabled(true, false, false);
            } else if (toneMode.equals(getString(R.string.channelRecordToneModeValueCtcss))) {
                setToneEnabled(false, true, false);
            } else if (toneMode.equals(getString(R.string.channelRecordToneModeValueDcsEncode))) {
                setToneEnabled(false, false, true);
            } else if (toneMode.equals(getString(R.string.channelRecordToneModeValueDcsDecode))) {
                setToneEnabled(false, false, true);
            } else if (toneMode.equals(getString(R.string.channelRecordToneModeValueToneAndDcsEncode))) {
                setToneEnabled(true, false, true);
            } else if (toneMode.equals(getString(R.string.channelRecordToneModeValueCtcssAndDcsEncode))) {
                setToneEnabled(false, true, true);
            } else if (toneMode.equals(getString(R.string.channelRecordToneModeValueToneAndCtcss))) {
                setToneEnabled(true, true, false);
            }
        }
    }

    /**
     * Sets the tone frequency, CTCSS frequency and DCS code fields of this band in one call.
     */
    private void setToneEnabled(boolean toneEnabled, boolean ctcssEnabled, boolean dcsEnabled) {
        setPreferenceEnabled("packet_channel_tone_frequency_band_" + band, toneEnabled);
        setPreferenceEnabled("packet_channel_ctcss_frequency_band_" + band, ctcssEnabled);
        setPreferenceEnabled("packet_channel_dcs_code_band_" + band, dcsEnabled);
    }

    private void setChannelBandEnabled(boolean enable) {
        setPreferenceEnabled("packet_channel_band_" + band, enable);
    }

    /**
     * Toggles every per-channel field used in memory mode; the caller refines the offset and tone
     * fields afterwards.
     */
    private void setChannelDetailsEnabled(boolean enable) {
        setPreferenceEnabled("packet_channel_frequency_band_" + band, enable);
        setPreferenceEnabled("packet_channel_offset_direction_band_" + band, enable);
        setPreferenceEnabled("packet_channel_offset_frequency_band_" + band, enable);
        setPreferenceEnabled("packet_channel_step_size_band_" + band, enable);
        setPreferenceEnabled("packet_channel_tone_mode_band_" + band, enable);
        setPreferenceEnabled("packet_channel_tone_frequency_band_" + band, enable);
        setPreferenceEnabled("packet_channel_ctcss_frequency_band_" + band, enable);
        setPreferenceEnabled("packet_channel_dcs_code_band_" + band, enable);
        setPreferenceEnabled("packet_channel_fm_mode_band_" + band, enable);
    }

    /**
     * Finds the key's position in the value array and returns the display name at the same index
     * of the parallel name array. It returns an empty string when the key is absent or the name
     * array is too short. When the flag is true, the name's first character is lowercased, so
     * "Off" would become "off".
     */
    private static String lookupArrayValue(Context context, int nameArray, int valueArray, String key, boolean firstUpper) {
        String[] names = context.getResources().getStringArray(nameArray);
        String[] values = context.getResources().getStringArray(valueArray);

        for (int i = 0, valuesLength = values.length; i < valuesLength; i++) {
            String value = values[i];
            if (key.equals(value)) {
                if (i < names.length) {
                    if (firstUpper) {
                        return names[i].substring(0, 1).toLowerCase() + names[i].substring(1);
                    } else {
                        return names[i];
                    }
                } else {
                    return "";
                }
            }
        }

        return "";
    }

    /**
     * Builds an indented summary line for the tone frequency, taking its display name from the
     * CTCSS name and value arrays with the first letter lowercased.
     */
    private static String buildToneFrequencySummary(SharedPreferences prefs, Context context, String band) {
        String subAudioHertz = getSummaryLine(context, R.string.sharedToneFrequencyTitle);

        subAudioHertz = subAudioHertz + lookupArrayValue(context, R.array.ctcss_frequencies,
                R.array.ctcss_values,
                prefs.getString("packet_channel_tone_frequency_band_" + band, context.getString(R.string.channelRecordToneModeDefaultValue)), true);
        return subAudioHertz;
    }


    /**
     * Produces the band summary for the parent screen: the display name of the stored mode,
     * followed in VFO mode by the band line or in memory mode by the full channel details. If the
     * name and value arrays differ in length, or the stored value is not among the values, the raw
     * stored value is returned instead.
     */
    public static String buildBandSummary(SharedPreferences prefs, Context context, String band) {

        String [] vfoMrBandArray = context.getResources().getStringArray(R.array.packet_vfo_mr_band);
        String [] vfoMrBandValuesArray = context.getResources().getStringArray(R.array.packet_vfo_mr_band_values);
        String vfoMRBand;
        int i;
        StringBuilder s = new StringBuilder(2);

        vfoMRBand = prefs.getString("packet_vfo_mr_band_" + band, context.getString(R.string.packetChannelBandModeValueOff));

        // The lookup only runs when the two arrays are the same length, so a matching index is
        // valid in the name array too.
        if (vfoMrBandValuesArray.length == vfoMrBandArray.length) {
            for (i = 0; i < vfoMrBandValuesArray.length; i++) {
                if (vfoMRBand.equals(vfoMrBandValuesArray[i])) {

                    s.append(vfoMrBandArray[i]);

                    if (vfoMRBand.equals(context.getString(R.string.packetChannelBandModeValueVfo))) {
                        s.append(String.format(" %1$s", buildBandLine(prefs, context, band)));
                    } else if (vfoMRBand.equals(context.getString(R.string.packetChannelBandModeValueMemory))) {
                        s.append(String.format(" %1$s", buildChannelDetails(prefs, context, band)));
                    }
                    // Stops at the first match, so a duplicate value cannot append the text twice.
                    break;
                }
            }
        }

        // An empty builder (no match, or a matched empty name with no detail text) falls back to
        // the raw stored value, so the summary is never left blank by the lookup.
        return s.length() == 0 ? vfoMRBand : s.toString();
    }

    /**
     * The leading newline puts the band on its own line under the mode name.
     */
    private static String buildBandLine(SharedPreferences prefs, Context context, String band) {
        return "\n" + context.getString(R.string.preferenceBandTitle) + ": " +
                prefs.getString("packet_channel_band_" + band, context.getString(R.string.channelRecordBandDefault));
    }

    /**
     * Builds an indented CTCSS line, keeping the display name's original case.
     */
    private static String buildCtcssSummary(SharedPreferences prefs, Context context, String band) {
        String subAudioHertz = getSummaryLine(context, R.string.channelRecordCtcssFrequencyTitle);

        subAudioHertz = subAudioHertz + lookupArrayValue(context, R.array.ctcss_frequencies,
                R.array.ctcss_values,
                prefs.getString("packet_channel_ctcss_frequency_band_" + band, context.getString(R.string.channelRecordCtcssFrequencyDefaultValue)),  false);
        return subAudioHertz;
    }

    /**
     * Builds an indented DCS code line from the DCS name and value arrays, keeping the display
     * name's original case.
     */
    private static String buildDcsSummary(SharedPreferences prefs, Context context, String band) {
        String digitalPrivacy = getSummaryLine(context, R.string.channelRecordDcsCodeTitle);

        digitalPrivacy = digitalPrivacy + lookupArrayValue(context,
                R.array.dcs_codes,
                R.array.dcs_values,
                prefs.getString("packet_channel_dcs_code_band_" + band, context.getString(R.string.channelRecordDcsCodeDefaultValue)), false
        );
        return digitalPrivacy;
    }

    /**
     * The newline plus a four-space indent nests each tone line under the tone mode line.
     */
    private static String getSummaryLine(Context context, int resourceString) {
        return "\n    " + context.getString(resourceString) + ": ";
    }

    /**
     * Assembles the memory-mode details line by line. It writes the frequency, then the offset
     * direction, adding an indented offset frequency unless the direction equals the default. Next
     * come the tone mode with its tone, CTCSS and/or DCS lines, and finally the FM mode. Each
     * display name comes from a parallel name/value array, and if no value matches, the label is
     * left without a value.
     */
    private static String buildChannelDetails(SharedPreferences prefs, Context context, String band) {

        StringBuilder s = new StringBuilder(5);
        int i;

        String [] channelOffsetDirection = context.getResources().getStringArray(R.array.packet_channel_offset_direction);
        String [] channelOffsetDirectionValues = context.getResources().getStringArray(R.array.packet_channel_offset_direction_values);
        String [] toneMode = context.getResources().getStringArray(R.array.packet_channel_tone_mode);
        String [] toneModeValues = context.getResources().getStringArray(R.array.packet_channel_tone_mode_values);
        String [] channelFmMode = context.getResources().getStringArray(R.array.packet_channel_fm_mode);
        String [] channelFmModeValues = context.getResources().getStringArray(R.array.packet_channel_fm_mode_values);

        s.append("\n");
        s.append(context.getString(R.string.sharedFrequencyTitle));
        s.append(": ");
        s.append(prefs.getString("packet_channel_frequency_band_" + band, context.getString(R.string.channelRecordFrequencyDefaultValue)));

        // Offset Direction
        s.append("\n");
        s.append(context.getString(R.string.sharedOffsetDirectionTitle));
        s.append(": ");

        String offsetDirection = prefs.getString("packet_channel_offset_direction_band_" + band, context.getString(R.string.channelRecordOffsetDirectionDefaultValue));
        for (i = 0; i < channelOffsetDirectionValues.length; i++) {
            if (offsetDirection.equals(channelOffsetDirectionValues[i])) {
                if (i < channelOffsetDirection.length) {
                    s.append(channelOffsetDirection[i].toLowerCase());
                }
                break;
            }
        }

        // The offset frequency is shown only when the direction differs from the default direction
        // value.
        if (!offsetDirection.equals(context.getString(R.string.channelRecordOffsetDirectionDefaultValue))) {
            s.append("\n");
            s.append("    ");
            s.append(context.getString(R.string.sharedOffsetFrequencyTitle));
            s.append(": ");
            s.append(prefs.getString("packet_channel_offset_frequency_band_" + band, context.getString(R.string.channelRecordOffsetFrequencyDefault)));
        }

        s.append("\n");
        s.append(context.getString(R.string.sharedToneModeTitle));
        s.append(": ");

        String toneSelection = prefs.getString("packet_channel_tone_mode_band_" + band, context.getString(R.string.channelRecordToneModeDefaultValue));
        for (i = 0; i < toneModeValues.length; i++) {
            if (toneSelection.equals(toneModeValues[i])) {
                if (i < toneMode.length) {
                    // Names that are already all uppercase are kept as they are; other names get a
                    // lowercased first letter.
                    if (toneMode[i].toUpperCase().equals(toneMode[i])) {
                        s.append(toneMode[i]);
                    } else {
                        s.append(toneMode[i].substring(0, 1).toLowerCase()).append(toneMode[i].substring(1));
                    }
                }

                break;
            }
        }

        // The default tone mode adds no sub-lines; each other mode appends the lines for the
        // fields it uses, matching the enabling rules in updateBandState.
        if (!toneSelection.equals(context.getString(R.string.channelRecordToneModeDefaultValue))) {
            if (toneSelection.equals(context.getString(R.string.channelRecordToneModeValueTone)))
                s.append(buildToneFrequencySummary(prefs, context, band));
            else if (toneSelection.equals(context.getString(R.string.channelRecordToneModeValueCtcss)))
                s.append(buildCtcssSummary(prefs, context, band));
            else if (toneSelection.equals(context.getString(R.string.channelRecordToneModeValueDcsEncode)))
                s.append(buildDcsSummary(prefs, context, band));
            else if (toneSelection.equals(context.getString(R.string.channelRecordToneModeValueDcsDecode)))
                s.append(buildDcsSummary(prefs, context, band));
            else if (toneSelection.equals(context.getString(R.string.channelRecordToneModeValueToneAndDcsEncode))) {
                s.append(buildToneFrequencySummary(prefs, context, band));
                s.append(buildDcsSummary(prefs, context, band));
            }
            else if (toneSelection.equals(context.getString(R.string.channelRecordToneModeValueCtcssAndDcsEncode))) {
                s.append(buildCtcssSummary(prefs, context, band));
                s.append(buildDcsSummary(prefs, context, band));
            } else if (toneSelection.equals(context.getString(R.string.channelRecordToneModeValueToneAndCtcss))) {
                s.append(buildToneFrequencySummary(prefs, context, band));
                s.append(buildCtcssSummary(prefs, context, band));
            }
        }

        s.append("\n");
        s.append(context.getString(R.string.sharedFmModeTitle));
        s.append(": ");

        // The FM mode display name is appended fully lowercased.
        String fmMode = prefs.getString("packet_channel_fm_mode_band_" + band, context.getString(R.string.channelRecordFmModeDefaultValue));
        for (i = 0; i < channelFmModeValues.length; i++) {
            if (fmMode.equals(channelFmModeValues[i])) {
                if (i < channelFmMode.length) {
                    s.append(channelFmMode[i].toLowerCase());
                }
                break;
            }
        }

        return s.toString();
    }
}

/*
 * Edits and describes the packet channel settings. The screen enables or disables channel fields
 * to fit the chosen VFO/memory mode, and static helpers turn the same stored values into
 * multi-line summary text for other screens. describeVfo is the entry point for summaries: it
 * calls describeBand or describeChannel, and these use lookupOption and formatLine to map stored
 * values to resource labels. Every preference change goes from onSharedPreferenceChanged to
 * updateSummary, which reruns updateEnabledState so that enabled states follow the latest stored
 * values. Both paths read the same preference keys, so a key must match between this code and
 * packet_channel_prefs2.
 */
package app.welvito;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.ArrayRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.R;

public class PacketChannelFragment2 extends SettingsPreferenceFragment {
    /**
     * Describes the selected VFO/memory mode, followed by the band or channel
     * details where the mode has them. Falls back to the raw stored value when
     * it has no label.
     */
    public static String describeVfo(SharedPreferences prefs, Context context) {
        // The labels and values arrays are parallel: the label at index i describes the stored
        // value at index i. If their lengths differ, the lookup is skipped and the raw stored
        // value is returned.
        String[] vfoLabels = context.getResources().getStringArray(R.array.packetVfoMrBandLabels);
        String[] vfoValues = context.getResources().getStringArray(R.array.packetVfoMrBandValues);
        StringBuilder summary = new StringBuilder(2);
        String flag = prefs.getString("packet_vfo_mr_band", context.getString(R.string.packetVfoMrBandDefault));
        if (vfoValues.length == vfoLabels.length) {
            for (int i = 0, vfoValuesLength = vfoValues.length; i < vfoValuesLength; i++) {
                String vfoValue = vfoValues[i];
                // The first matching value wins. For example, if the stored value equals
                // vfoValues[1], the summary starts with vfoLabels[1]. The
                // packetVfoMrBandLabelsInvalid value then adds the band line,
                // packetVfoMrBandLabelsTune adds the channel lines, and any other value gets only
                // its label.
                if (flag.equals(vfoValue)) {
                    summary.append(vfoLabels[i]);
                    if (flag.equals(context.getString(R.string.packetVfoMrBandLabelsInvalid))) {
                        // describeBand starts with a newline, so the result is the label, a space,
                        // and then the band on its own line.
                        summary.append(String.format(" %1$s", describeBand(prefs, context)));
                    } else if (flag.equals(context.getString(R.string.packetVfoMrBandLabelsTune))) {
                        summary.append(String.format(" %1$s", describeChannel(prefs, context)));
                    }
                    break;
                }
            }
        }
        // The builder is empty when nothing matched, and also when the matched label is itself
        // empty. Both cases fall back to showing the stored value unchanged.
        if (summary.length() == 0) {
            summary.append(flag);
        }
        return summary.toString();
    }

    private void setChannelBandEnabled(boolean enabled) {
        setPreferenceEnabled("packet_channel_band", enabled);
    }

    /**
     * Covers every per-channel field except packet_channel_band. updateEnabledState turns these on
     * as a group and then narrows the offset and tone fields.
     */
    private void setChannelFieldsEnabled(boolean enabled) {
        setPreferenceEnabled("packet_channel_frequency_band", enabled);
        setPreferenceEnabled("packet_channel_offset_direction_band", enabled);
        setPreferenceEnabled("packet_channel_offset_frequency_band", enabled);
        setPreferenceEnabled("packet_channel_step_size_band", enabled);
        setPreferenceEnabled("packet_channel_tone_mode_band", enabled);
        setPreferenceEnabled("packet_channel_tone_frequency_band", enabled);
        setPreferenceEnabled("packet_channel_ctcss_frequency_band", enabled);
        setPreferenceEnabled("packet_channel_dcs_code_band", enabled);
        setPreferenceEnabled("packet_channel_fm_mode_band", enabled);
    }

    /**
     * Returns the label whose position matches branch in the values array. It returns an empty
     * string when branch is absent or the labels array is too short to reach that position. With
     * includeSign true, only the first character is lower-cased, so a label such as "Tone Freq"
     * comes back as "tone Freq".
     */
    private static String lookupOption(
        Context context,
        @ArrayRes int labelsRes,
        @ArrayRes int valuesRes,
        @NonNull String branch,
        boolean includeSign
    ) {
        String[] regions = context.getResources().getStringArray(labelsRes);
        String[] regionValues = context.getResources().getStringArray(valuesRes);
        for (int i = 0, regionValuesLength = regionValues.length; i < regionValuesLength; i++) {
            String regionValue = regionValues[i];
            if (branch.equals(regionValue)) {
                if (i < regions.length) {
                    if (includeSign) {
                        return regions[i].substring(0, 1).toLowerCase() + regions[i].substring(1);
                    }
                    return regions[i];
                }
                // A matched value that has no label stops the search instead of looking for a
                // later duplicate.
                break;
            }
        }

        return "";
    }

    /**
     * Begins a new line indented by four spaces, so these detail lines appear nested under the
     * tone mode line in describeChannel.
     */
    private static String formatLine(Context context, @StringRes int resId) {
        return "\n" + "    " + context.getString(resId) + ": ";
    }

    /**
     * The CTCSS line reuses the tone frequency label and value arrays, so CTCSS values are looked
     * up in the same list as tone frequencies.
     */
    private static String describeCtcss(SharedPreferences prefs, Context context) {
        return formatLine(context, R.string.packetChannelCtcssFrequencyLabel)
            + lookupOption(
                context,
                R.array.packetChannelToneFrequencyLabels,
                R.array.packetChannelToneFrequencyValues,
                prefs.getString(
                    "packet_channel_ctcss_frequency_band",
                    context.getString(R.string.packetChannelFreqCtcssDefault)
                ),
                false
            );
    }

    private static String describeDcs(SharedPreferences prefs, Context context) {
        return formatLine(context, R.string.packetChannelDcsCodeLabel)
            + lookupOption(
                context,
                R.array.packetChannelDcsCodeLabels,
                R.array.packetChannelDcsCodeValues,
                prefs.getString("packet_channel_dcs_code_band", context.getString(R.string.packetChannelCodeDcsDefault)),
                false
            );
    }

    private static String describeToneFrequency(SharedPreferences prefs, Context context) {
        return formatLine(context, R.string.packetChannelToneFrequencyLabel)
            + lookupOption(
                context,
                R.array.packetChannelToneFrequencyLabels,
                R.array.packetChannelToneFrequencyValues,
                prefs.getString(
                    "packet_channel_tone_frequency_band",
                    context.getString(R.string.packetChannelToneModeDefault)
                ),
                true
            );
    }

    /**
     * Line describing the configured channel band.
     */
    public static String describeBand(SharedPreferences prefs, Context context) {
        // The band is shown as stored, with no label lookup. It falls back to
        // packetChannelBandDefault when the key is missing.
        return "\n"
            + context.getString(R.string.packetChannelBandLabel)
            + ": "
            + prefs.getString("packet_channel_band", context.getString(R.string.packetChannelBandDefault));
    }

    /**
     * Lines describing the configured channel frequency, offset, tone and FM mode.
     */
    public static String describeChannel(SharedPreferences prefs, Context context) {
        // The output is a series of newline-prefixed lines: frequency, offset direction, an
        // indented offset frequency when an offset is set, tone mode with its indented detail
        // lines, and then FM mode.
        StringBuilder summary = new StringBuilder(5);

        String[] offsetDirectionLabels = context.getResources().getStringArray(
            R.array.packetChannelOffsetDirectionLabels
        );
        String[] offsetDirectionValues = context.getResources().getStringArray(
            R.array.packetChannelOffsetDirectionValues
        );
        String[] toneModeLabels = context.getResources().getStringArray(R.array.packetChannelToneModeLabels);
        String[] toneModeValues = context.getResources().getStringArray(R.array.packetChannelToneModeValues);
        String[] modeLabels = context.getResources().getStringArray(R.array.packetChannelModeLabels);
        String[] modeValues = context.getResources().getStringArray(R.array.packetChannelModeValues);

        summary.append("\n");
        summary.append(context.getString(R.string.packetChannelFrequencyLabel));
        summary.append(": ");
        summary.append(
            prefs.getString(
                "packet_channel_frequency_band",
                context.getString(R.string.packetChannelFreqDefault)
            )
        );

        summary.append("\n");
        summary.append(context.getString(R.string.packetChannelOffsetDirectionLabel));
        summary.append(": ");
        String flag = prefs.getString(
            "packet_channel_offset_direction_band",
            context.getString(R.string.packetChannelOffsetDirectionOff)
        );
        // Offset direction labels are lower-cased. A stored value that is missing from the values
        // array leaves the line ending in ": ".
        for (int i = 0, offsetDirectionValuesLength = offsetDirectionValues.length; i < offsetDirectionValuesLength; i++) {
            String offsetDirectionValue = offsetDirectionValues[i];
            if (flag.equals(offsetDirectionValue)) {
                if (i < offsetDirectionLabels.length) {
                    summary.append(offsetDirectionLabels[i].toLowerCase());
                }
                break;
            }
        }

        // The offset frequency line appears only when the stored direction differs from
        // packetChannelOffsetDirectionOff.
        if (!flag.equals(context.getString(R.string.packetChannelOffsetDirectionOff))) {
            summary.append("\n");
            summary.append("    ");
            summary.append(context.getString(R.string.packetChannelOffsetFrequencyLabel));
            summary.append(": ");
            summary.append(
                prefs.getString(
                    "packet_channel_offset_frequency_band",
                    context.getString(R.string.packetChannelFreqOffsetDefault)
                )
            );
        }

        summary.append("\n");
        summary.append(context.getString(R.string.packetChannelToneModeLabel));
        summary.append(": ");
        flag = prefs.getString("packet_channel_tone_mode_band", context.getString(R.string.packetChannelToneModeDefault));
        for (int i = 0, toneModeValuesLength = toneModeValues.length; i < toneModeValuesLength; i++) {
            String toneModeValue = toneModeValues[i];
            if (flag.equals(toneModeValue)) {
                if (i < toneModeLabels.length) {
                    // A label that is already fully upper-case is kept as it is. Other labels get
                    // only their first letter lower-cased, so "Tone" becomes "tone" while "CTCSS"
                    // stays "CTCSS".
                    if (toneModeLabels[i].toUpperCase().equals(toneModeLabels[i])) {
                        summary.append(toneModeLabels[i]);
                    } else {
                        summary.append(toneModeLabels[i].substring(0, 1).toLowerCase());
                        summary.append(toneModeLabels[i].substring(1));
                    }
                }
                break;
            }
        }

        // packetChannelToneModeT adds the tone frequency, Ct adds CTCSS, and Dc and R each add the
        // DCS code. packetChannelTonemodelabelsT adds the tone frequency and DCS, Cdc adds CTCSS
        // and DCS, and Tc adds the tone frequency and CTCSS. The default mode and unmatched values
        // add no detail lines.
        if (!flag.equals(context.getString(R.string.packetChannelToneModeDefault))) {
            if (flag.equals(context.getString(R.string.packetChannelToneModeT))) {
                summary.append(describeToneFrequency(prefs, context));
            } else if (flag.equals(context.getString(R.string.packetChannelTonemodelabelsCt))) {
                summary.append(describeCtcss(prefs, context));
            } else if (flag.equals(context.getString(R.string.packetChannelTonemodelabelsDc))) {
                summary.append(describeDcs(prefs, context));
            } else if (flag.equals(context.getString(R.string.packetChannelTonemodelabelsR))) {
                summary.append(describeDcs(prefs, context));
            } else if (flag.equals(context.getString(R.string.packetChannelTonemodelabelsT))) {
                summary.append(describeToneFrequency(prefs, context));
                summary.append(describeDcs(prefs, context));
            } else if (flag.equals(context.getString(R.string.packetChannelTonemodelabelsCdc))) {
                summary.append(describeCtcss(prefs, context));
                summary.append(describeDcs(prefs, context));
            } else if (flag.equals(context.getString(R.string.packetChannelTonemodelabelsTc))) {
                summary.append(describeToneFrequency(prefs, context));
                summary.append(describeCtcss(prefs, context));
            }
        }

        summary.append("\n");
        summary.append(context.getString(R.string.packetChannelModeLabel));
        summary.append(": ");
        flag = prefs.getString("packet_channel_fm_mode_band", context.getString(R.string.packetChannelModeDefault));
        for (int i = 0, modeValuesLength = modeValues.length; i < modeValuesLength; i++) {
            String modeValue = modeValues[i];
            if (flag.equals(modeValue)) {
                if (i < modeLabels.length) {
                    // FM mode labels are lower-cased, in the same way as the offset direction
                    // labels.
                    summary.append(modeLabels[i].toLowerCase());
                }
                break;
            }
        }

        return summary.toString();
    }

    /**
     * Enables or disables the channel fields according to the VFO/memory
     * selection and the chosen offset direction and tone mode.
     */
    private void updateEnabledState() {
        // Falls back to packetVfoMrBandDefault, so a missing key disables every channel field.
        String selected = getPrefs().getString("packet_vfo_mr_band", getString(R.string.packetVfoMrBandDefault));

        // There are three outcomes. The default value disables everything,
        // packetVfoMrBandLabelsInvalid enables only packet_channel_band, and
        // packetVfoMrBandLabelsTune enables the channel fields but not packet_channel_band. Any
        // other stored value leaves the enabled states unchanged.
        if (selected.equals(getString(R.string.packetVfoMrBandDefault))) {
            setChannelBandEnabled(false);
            setChannelFieldsEnabled(false);
        } else if (selected.equals(getString(R.string.packetVfoMrBandLabelsInvalid))) {
            setChannelBandEnabled(true);
            setChannelFieldsEnabled(false);
        } else if (selected.equals(getString(R.string.packetVfoMrBandLabelsTune))) {
            String offsetDirection = getPrefs().getString(
                "packet_channel_offset_direction_band",
                getString(R.string.packetChannelOffsetDirectionDefault)
            );
            String tone = getPrefs().getString(
                "packet_channel_tone_mode_band",
                getString(R.string.packetChannelOffsetDirectionDefault)
            );

            setChannelBandEnabled(false);
            // All fields are enabled first, and the offset and tone fields are narrowed
            // afterwards. Reversing this order would let setChannelFieldsEnabled re-enable fields
            // that the later checks switched off.
            setChannelFieldsEnabled(true);

            // The offset frequency is editable only when a non-default offset direction is stored.
            if (offsetDirection.equals(getString(R.string.packetChannelOffsetDirectionDefault))) {
                setPreferenceEnabled("packet_channel_offset_frequency_band", false);
            } else {
                setPreferenceEnabled("packet_channel_offset_frequency_band", true);
            }

            // These flags mirror the detail lines that describeChannel shows for each mode. A tone
            // mode matching none of these values leaves all three tone fields enabled from
            // setChannelFieldsEnabled(true).
            if (tone.equals(getString(R.string.packetChannelToneModeDefault))) {
                setToneFlags(false, false, false);
            } else if (tone.equals(getString(R.string.packetChannelToneModeT))) {
                setToneFlags(true, false, false);
            } else if (tone.equals(getString(R.string.packetChannelTonemodelabelsCt))) {
                setToneFlags(false, true, false);
            } else if (tone.equals(getString(R.string.packetChannelTonemodelabelsDc))) {
                setToneFlags(false, false, true);
            } else if (tone.equals(getString(R.string.packetChannelTonemodelabelsR))) {
                setToneFlags(false, false, true);
            } else if (tone.equals(getString(R.string.packetChannelTonemodelabelsT))) {
                setToneFlags(true, false, true);
            } else if (tone.equals(getString(R.string.packetChannelTonemodelabelsCdc))) {
                setToneFlags(false, true, true);
            } else if (tone.equals(getString(R.string.packetChannelTonemodelabelsTc))) {
                setToneFlags(true, true, false);
            }
        }
    }

    /**
     * The arguments map in order to the tone frequency, CTCSS frequency and DCS code fields.
     */
    private void setToneFlags(boolean toneFrequency, boolean ctcss, boolean dcs) {
        setPreferenceEnabled("packet_channel_tone_frequency_band", toneFrequency);
        setPreferenceEnabled("packet_channel_ctcss_frequency_band", ctcss);
        setPreferenceEnabled("packet_channel_dcs_code_band", dcs);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void updateSummary(Preference preference, String key) {
        // findPreference yields null for keys that are not on this screen, and such changes skip
        // both the summary and the enabled-state update.
        if (preference != null) {
            super.updateSummary(preference, key);

            // Recomputing enabled states on every change keeps dependent fields in step. For
            // example, switching the tone mode immediately enables or disables the tone, CTCSS and
            // DCS fields.
            if (key != null) {
                updateEnabledState();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        initPreferences(savedInstanceState, rootKey, R.xml.packet_channel_prefs2);

        // The second argument equals the digit count of the upper bound: 3 for 999, 10 for
        // 9999999999 and 8 for 99999999. The frequency bound exceeds the int range, which is why
        // the bounds are long literals.
        configureIntegerPreference("packet_channel_band", 3, 1L, 999L);
        configureIntegerPreference("packet_channel_frequency_band", 10, 1L, 9999999999L);
        configureIntegerPreference("packet_channel_offset_frequency_band", 8, 1L, 99999999L);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);
        updateSummary(preference, key);

        // Copying the stored string into the EditTextPreference keeps its edit field in step when
        // the value was changed elsewhere. A missing key yields an empty field.
        if (preference instanceof EditTextPreference) {
            EditTextPreference editTextPreference = (EditTextPreference) preference;
            editTextPreference.setText(sharedPreferences.getString(key, ""));
        }
    }
}

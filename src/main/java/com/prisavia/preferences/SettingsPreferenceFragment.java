package com.prisavia.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import com.prisavia.common.AlnumDashFilter;
import com.prisavia.common.AlphanumericFilter;
import com.prisavia.common.DigitsOnlyFilter;
import com.prisavia.common.HostnameFilter;
import com.prisavia.common.ListOption;
import com.prisavia.common.LongRangeFilter;
import com.prisavia.common.OptionalListEntry;
import com.prisavia.common.SeverityLevel;
import com.prisavia.service.ModemRegistry;
import com.prisavia.woad.ChannelEntry;
import com.prisavia.woad.ChannelsFragment;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;

import protocol.SessionProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Base class for the preference fragments, holding the code they share
 */

public abstract class SettingsPreferenceFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences prefs = null;

    protected SettingsPreferenceFragment() {}

    /**
     * Used for validating numeric inputs with floating point values
     * @param min minimum value allowed
     * @param max maximum value allowed
     * @param pref the EditTextPreference that holds the value
     * @param p the preference in general
     * @param newValue the new value to validate
     * @return true if valid, false if invalid
     */

    private boolean validateDoubleRange(final double min, final double max, final EditTextPreference pref, final Preference p, final Object newValue) {
        double value = 0.0;
        boolean valid = true;
        try {
            value = Double.parseDouble(newValue.toString());
        } catch (NumberFormatException e) {
            // an unparsable value is treated as 0
        }
        // The test is written as a negated in-range check so that NaN, which Double.parseDouble
        // accepts from "NaN", fails both comparisons and is rejected.
        if (!((value >= min) && (value <= max))) {
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, getString(R.string.pref_input_range_warning_dec, pref.getDialogTitle(), min, max), true, false);
            valid = false;
        }
        return valid;
    }

    /**
     * Used for validating numeric inputs with integer values
     * @param min minimum value allowed
     * @param max maximum value allowed
     * @param pref the EditTextPreference that holds the value
     * @param p the preference in general
     * @param newValue the new value to validate
     * @return true if valid, false if invalid
     */

    private boolean validateLongRange(final long min, final long max, final EditTextPreference pref, final Preference p, final Object newValue) {
        long value = 0;
        try {
            value = Integer.parseInt(newValue.toString());
        } catch (NumberFormatException e) {
            // an unparsable value is treated as 0
        }
        boolean valid = true;
        // Both bounds are inclusive: for 0..15 the values 0 and 15 pass, while 16 is refused with
        // a warning.
        if ((value < min) || (value > max)) {
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, getString(R.string.pref_input_range_warning, pref.getDialogTitle(), min, max), true, false);
            valid = false;
        }
        return valid;
    }

    // ---
    //
    // onCreate only calls through to the Fragment implementation
    //
    // ---

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // ---
    //
    // getPreferenceSummary is for situations like passwords where the summary shows blobs instead
    // of actual plain text values
    //
    // ---

    private static final Pattern ANY_CHAR_PATTERN = Pattern.compile(".");

    private CharSequence getPreferenceSummary(final String key, final EditTextPreference pref) {
        final String summary = prefs.getString(key, "");
        if (!summary.isEmpty()) {
            // "." matches every character except line terminators, so the mask keeps the length: a
            // stored "abc" shows as three bullets. Reading prefs here requires initPreferences or
            // setPrefs to have set it.
            return ANY_CHAR_PATTERN.matcher(summary).replaceAll("\u2022");
        }
        else {
            // An empty or absent stored value shows a dash rather than an empty row of bullets.
            return "-";
        }
    }

    // ---
    //
    // replaceFragmentInContainer/replaceFragment are shared between showFragment() and showSessionChannels()
    //
    // ---

    private boolean replaceFragmentInContainer(final int containerViewId, final Fragment fragment) {
        // Returns false and changes nothing when no fragment is given or there is no parent
        // fragment.
        if (fragment != null) {
            final Fragment parentFragment = getParentFragment();
            if (parentFragment != null) {
                final FragmentTransaction transaction = parentFragment.getChildFragmentManager().beginTransaction();
                transaction.setReorderingAllowed(true);
                transaction.replace(containerViewId, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
                return true;
            }
        }
        return false;
    }

    private boolean replaceFragment(final Fragment fragment) {
        return replaceFragmentInContainer(getId(), fragment);
    }

    // ---
    //
    // tintPreferenceIcons tints the icons of a preference and, for a group, of all its children
    //
    // ---

    protected static void tintPreferenceIcons(
            final Preference p, final int color) {
        // Only leaf preferences are tinted. A group's own icon is left alone, and each child is
        // handled recursively, including nested groups.
        if (p instanceof PreferenceGroup) {
            final PreferenceGroup preferenceGroup = (PreferenceGroup) p;
            final int prefCount = preferenceGroup.getPreferenceCount();
            for (int i = 0; i < prefCount; i++) {
                tintPreferenceIcons(preferenceGroup.getPreference(i), color);
            }
        }
        else {
            final Drawable iconDrawable = p.getIcon();
            if (iconDrawable != null) {
                // BlendModeColorFilter and BlendMode exist only from API 29, so older releases
                // fall back to the PorterDuff overload. SRC_IN keeps the icon's alpha shape and
                // fills it with the colour.
                if (Build.VERSION.SDK_INT >= 29) {
                    iconDrawable.setColorFilter(
                            new BlendModeColorFilter(color, BlendMode.SRC_IN));
                }
                else {
                    iconDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    // ---
    //
    // refreshPreference is called to refresh a preference item in the preferences list
    //
    // ---

    protected static void refreshPreference(final Preference p) {
        if (p != null) {
            // The value is set to its opposite and then back, making two changes that leave it
            // equal to the one read.
            final boolean isEnabled = p.isEnabled();
            p.setEnabled(!isEnabled);
            p.setEnabled(isEnabled);
        }
    }

    // ---
    //
    // showSessionChannels opens the channel list offered by the current session protocol
    //
    // ---

    protected boolean showSessionChannels() {
        // Returns false without navigating when prefs is unset, A() is null, no protocol is
        // stored, ModemRegistry has no handler for it, or the handler offers no channels. Only the
        // last case warns the user.
        if ((prefs != null) && (getContext() != null)) {
            final String protocol = prefs.getString("session_protocol", "");
            if (!protocol.isEmpty()) {
                final SessionProtocol sessionProtocol = ModemRegistry.findHandler(protocol);
                if (sessionProtocol != null) {
                    final List<Integer> channels = sessionProtocol.getChannels(prefs, getContext());
                    if ((channels != null) && (!channels.isEmpty())) {
                        final ChannelEntry selectedChannel = ChannelEntry.fromKey(prefs.getString("session_rms_channel_key", ""));
                        // A missing session id is passed on as 0.
                        final int sessionId = prefs.getInt("session_id", 0);
                        return replaceFragment(new ChannelsFragment(sessionId, selectedChannel, channels));
                    }
                    else {
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, getString(R.string.err_session_channels_unavailable), true, false);
                    }
                }
            }
        }
        return false;
    }

    // ---
    //
    // showFragment replaces this fragment with the given preference fragment
    //
    // ---

    protected boolean showFragment(final PreferenceFragmentCompat fragment) {
        return replaceFragment(fragment);
    }

    // ---
    //
    // configureCallsignPreference configures a callsign input control
    //
    // ---

    protected void configureCallsignPreference(final String key) {
        final EditTextPreference p = getPreferenceManager().findPreference(key);
        if (p != null) {
            p.setOnBindEditTextListener(null);
            p.setOnBindEditTextListener(editText -> {
                // The visible-password variation together with no-suggestions keeps keyboards from
                // autocorrecting or predicting words in a callsign.
                editText.setInputType(
                        InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS |
                                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                // Filters run in array order, each taking the previous one's output. AllCaps
                // therefore upper-cases the text before AlnumDashFilter sees it, and the cap of 24
                // counts the text as typed.
                editText.setFilters(new InputFilter[]{
                        new InputFilter.AllCaps(),
                        new InputFilter.LengthFilter(24),
                        new AlnumDashFilter()
                });
            });
        }
    }

    // ---
    //
    // configureShortCodePreference configures a short upper case code input control
    //
    // ---

    protected void configureShortCodePreference(final String key) {
        final EditTextPreference p = getPreferenceManager().findPreference(key);
        if (p != null) {
            p.setOnBindEditTextListener(null);
            p.setOnBindEditTextListener(editText -> {
                editText.setInputType(
                        InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS |
                                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                editText.setFilters(new  InputFilter[]{
                        new InputFilter.AllCaps(),
                        new InputFilter.LengthFilter(6),
                        new AlphanumericFilter()
                });
            });
        }
    }

    // ---
    //
    // setPreferenceEnabled is a support function that turns on/off individual preference controls
    //
    // ---

    protected void setPreferenceEnabled(final String key, final boolean enabled) {
        final Preference pref = findPreference(key);
        if (pref != null) {
            pref.setEnabled(enabled);
        }
    }

    // ---
    //
    // configureNamePreference configures a hostname text box
    //
    // ---

    protected void configureNamePreference(final String key) {
        final EditTextPreference p = getPreferenceManager().findPreference(key);
        if (p != null) {
            p.setOnBindEditTextListener(null);
            p.setOnBindEditTextListener(editText -> {
                editText.setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                editText.setFilters(new InputFilter[]{
                        new HostnameFilter()
                });
            });
        }
    }

    // ---
    //
    // configurePortPreference configures a TCP/UDP port text box
    //
    // ---

    protected void configurePortPreference(final String key) {
        // Five characters are exactly enough for 65535, the largest port.
        configureIntegerPreference(key, 5, 0, 65535);
    }

    // ---
    //
    // setMaxLength limits the length of the text entered in a text preference
    //
    // ---

    void setMaxLength(String key, int maxLength) {
        // The key must name an EditTextPreference, since any other preference type throws
        // ClassCastException at this cast. The lambda installs a length filter only.
        final EditTextPreference p = (EditTextPreference)findPreference(key);
        if (p != null) {
            p.setOnBindEditTextListener(null);
            p.setOnBindEditTextListener(editText ->
                    editText.setFilters(
                            new InputFilter[]{new InputFilter.LengthFilter(maxLength)}));
        }
    }

    // ---
    //
    // configureDecimalPreference configures a floating point preference control
    //
    // ---

    protected void configureDecimalPreference(
            final String key,
            final int maxLength,
            final double minValue,
            final double maxValue,
            final boolean hasDecimal,
            final boolean isSigned) {
        final EditTextPreference et = getPreferenceManager().findPreference(key);
        if (et != null) {
            et.setOnBindEditTextListener(null);
            et.setOnBindEditTextListener(editText -> {
                int numberFlags = InputType.TYPE_CLASS_NUMBER;
                // Without the decimal flag the number keyboard offers no decimal point, and
                // without the signed flag it offers no minus sign.
                if (hasDecimal) numberFlags = numberFlags | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                if (isSigned) numberFlags = numberFlags | InputType.TYPE_NUMBER_FLAG_SIGNED;
                editText.setInputType(numberFlags);
                // A maxLength of 0 or less leaves the field without a length filter.
                if (maxLength > 0) {
                    editText.setFilters(
                            new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                }
            });

            // Prevent the change if it creates a value outside the range. This validation function also alerts the user.
            et.setOnPreferenceChangeListener((p, newValue) -> validateDoubleRange(minValue, maxValue, et, p, newValue));

        }
    }

    // ---
    //
    // configureIntegerPreference configures an integer preference control, it is also used by
    // configurePortPreference and configureSmallIntPreference
    //
    // ---

    protected void configureIntegerPreference(
            final String key,
            final int maxLength,
            final long minValue,
            final long maxValue
    ) {
        final Preference p = getPreferenceManager().findPreference(key);
        if (p != null) {
            if (p instanceof EditTextPreference) {
                final EditTextPreference et = (EditTextPreference) p;
                // Ranges with a minimum of at most 1 and a maximum above 1 take this branch and
                // get a LongRangeFilter. Calls with min equal to max also land here, but they get
                // digits only and no range check at all. Port (0..65535) and small int (0..15) use
                // this branch. A range such as 10..99 goes to the else branch and is checked by
                // validateLongRange instead of a typing filter.
                if ((minValue <= 1L && maxValue > 1L) || (minValue == maxValue)) {
                    // The range includes 1 but isn't just 1, or no range was given
                    et.setOnBindEditTextListener(null);
                    et.setOnBindEditTextListener(editText -> {
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        if (minValue != maxValue) {
                            editText.setFilters(
                                    new InputFilter[]{
                                            new InputFilter.LengthFilter(maxLength),
                                            new LongRangeFilter(minValue, maxValue),
                                            new DigitsOnlyFilter()
                                    });
                        } else {
                            editText.setFilters(
                                    new InputFilter[]{
                                            new InputFilter.LengthFilter(maxLength),
                                            new DigitsOnlyFilter()
                                    });
                        }
                    });
                } else {
                    // Otherwise the LongRangeFilter is left out and the value is only
                    // validated when it changes
                    et.setOnBindEditTextListener(null);
                    et.setOnBindEditTextListener(editText -> {
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        editText.setFilters(
                                new InputFilter[]{
                                        new InputFilter.LengthFilter(maxLength),
                                        new DigitsOnlyFilter()
                                });
                    });
                    // Prevent the change if it creates a value outside the range. This validation function also alerts the user.
                    p.setOnPreferenceChangeListener((newPref, newValue) -> validateLongRange(minValue, maxValue, et, newPref, newValue));
                }
            } else if (p instanceof SeekBarPreference) {
                // Handle the condition where we are dealing with a seek bar preference
                final SeekBarPreference sb = (SeekBarPreference) p;
                // The long bounds are narrowed to int, so they must lie within int range.
                // maxLength does not apply to a seek bar.
                sb.setMin((int)minValue);
                sb.setMax((int)maxValue);
            }
        }
    }

    // ---
    //
    // onPause stops listening for preference changes
    //
    // ---

    @Override
    public void onPause() {
        super.onPause();

        // Unregister the listener whenever a key changes
        if (getPreferenceScreen().getSharedPreferences() != null) {
            // Pairs with the registration in onResume, so this fragment stops getting
            // onSharedPreferenceChanged calls after onPause.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    // ---
    //
    // configurePasswordPreference configures a password input control
    //
    // ---

    protected void configurePasswordPreference(final String key) {
        final EditTextPreference et = getPreferenceManager().findPreference(key);
        if (et != null) {
            et.setOnBindEditTextListener(null);
            et.setOnBindEditTextListener(editText -> {
                // The password variation only takes effect when combined with TYPE_CLASS_TEXT,
                // which is why both are set.
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                        | InputType.TYPE_CLASS_TEXT);
            });
            // The summary is built from the value stored in prefs under key, not from the
            // preference object passed in.
            et.setSummaryProvider(p -> getPreferenceSummary(key, (EditTextPreference)p));
        }
    }

    // ---
    //
    // configureSmallIntPreference configures a preference control for values from 0 to 15
    //
    // ---

    protected void configureSmallIntPreference(final String key) {
        // Two characters cover the largest value, 15.
        configureIntegerPreference(key, 2, 0, 15);
    }

    // ---
    //
    // setPreferenceVisible is a support function that shows/hides individual preference controls
    //
    // ---

    protected void setPreferenceVisible(final String key, final boolean visible) {
        final Preference pref = findPreference(key);
        if (pref != null) {
            pref.setVisible(visible);
        }
    }

    // ---
    //
    // setPrefs saves the SharedPreferences instance for shared use
    //
    // ---

    protected final void setPrefs(final SharedPreferences prefs) {
        this.prefs = prefs;
    }

    // ---
    //
    // onResume starts listening for preference changes
    //
    // ---

    @Override
    public void onResume() {
        super.onResume();

        // Set up a listener whenever a key changes
        if (getPreferenceScreen().getSharedPreferences()!=null){
            // Pairs with the unregistration in onPause. Without this registration, summaries would not
            // follow changed values.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }
    }

    // ---
    //
    // setListEntries uses a list of ListOption items to populate the entries of a list
    // preference control
    //
    // ---

    protected void setListEntries(final String key, final List<ListOption> listOptions) {
        final Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            final ListPreference lp = (ListPreference) preference;
            // entries and values are parallel arrays, with position i of one matching position i
            // of the other. A null or empty list clears both.
            if ((listOptions != null) && (!listOptions.isEmpty())) {
                final int n = listOptions.size();
                final CharSequence[] entries = new CharSequence[n];
                final CharSequence[] values = new CharSequence[n];
                for(int i = 0; i < n; i++) {
                    entries[i] = listOptions.get(i).getEntry();
                    values[i] = listOptions.get(i).getValue();
                }
                lp.setEntries(entries);
                lp.setEntryValues(values);
                lp.setSummary(lp.getEntry());
            }
            else {
                lp.setEntries(null);
                lp.setEntryValues(null);
            }
        }
    }

    // ---
    //
    // setFilteredListEntries is similar to setListEntries but skips items without an entry or
    // a value. Instead of a List<ListOption>, it works with List<OptionalListEntry> objects
    //
    // ---

    protected void setFilteredListEntries(final String key, final List<OptionalListEntry> listOptions) {
        final Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            final ListPreference lp = (ListPreference) preference;
            if (listOptions != null) {
                final int n = listOptions.size();
                final List<CharSequence> entriesList = new ArrayList<>(n);
                final List<CharSequence> valuesList = new ArrayList<>(n);
                for(int i = 0; i < n; i++) {
                    // An option is kept only when both its entry and its value are present, so the
                    // two lists stay aligned.
                    if ((listOptions.get(i).getEntry()) != null && (listOptions.get(i).getValue() != null)) {
                        entriesList.add(listOptions.get(i).getEntry());
                        valuesList.add(listOptions.get(i).getValue());
                    }
                }
                if (!entriesList.isEmpty()) {
                    final CharSequence[] entries =  entriesList.toArray(new CharSequence[0]);
                    final CharSequence[] values = valuesList.toArray(new CharSequence[0]);
                    lp.setEntries(entries);
                    lp.setEntryValues(values);
                    // If the current value is no longer in the filtered list, the first value
                    // is selected instead
                    if (!valuesList.isEmpty()) {
                        final String current = lp.getValue();
                        boolean found = false;
                        for (CharSequence value : valuesList) {
                            if (value.equals(current)) {
                                found = true;
                                break;
                            }
                        }
                        // If the current value is not among the remaining values, the first
                        // remaining value is selected instead.
                        if (!found)
                            lp.setValue(valuesList.get(0).toString());
                    }
                    lp.setSummary(lp.getEntry());
                    lp.setEnabled(true);
                } else {
                    // With no usable options, the preference shows an empty summary and is
                    // disabled.
                    lp.setSummary("");
                    lp.setEnabled(false);
                }
            }
            else {
                // A null list disables the preference the same way an empty filtered result does.
                lp.setSummary("");
                lp.setEnabled(false);
            }
        }
    }

    // ---
    //
    // updateSummary shows the current value as the summary of text and list preferences that
    // have no summary provider, recursing into preference groups
    //
    // ---

    protected void updateSummary(final Preference p, final String key) {
        if (p != null) {
            if (p instanceof PreferenceGroup) {
                final PreferenceGroup pGroup = (PreferenceGroup) p;
                final int pCount = pGroup.getPreferenceCount();
                for (int i = 0; i < pCount; i++) {
                    final Preference pref = pGroup.getPreference(i);
                    updateSummary(pref, pref.getKey());
                }
            } else if (p instanceof EditTextPreference) {
                final EditTextPreference e = (EditTextPreference) p;
                if (e.getSummaryProvider() == null) {
                    final String text = e.getText();
                    // Whitespace-only text counts as not set, so "  " shows the not-set text
                    // instead of blanks.
                    if (text != null && !text.trim().isEmpty()) {
                        e.setSummary(e.getText());
                    } else if (getContext() != null) {
                        e.setSummary(getContext().getString(R.string.standard_not_set));
                    } else {
                        // Without a context the resource string cannot be looked up, so a dash is
                        // shown.
                        e.setSummary("-");
                    }
                }
            } else if (p instanceof ListPreference) {
                final ListPreference l = (ListPreference) p;
                if (l.getSummaryProvider() == null) {
                    final CharSequence entry = l.getEntry();
                    if (entry != null && !entry.toString().trim().isEmpty()) {
                        l.setSummary(entry);
                    } else if (getContext() != null) {
                        l.setSummary(getContext().getString(R.string.standard_not_set));
                    } else {
                        l.setSummary("-");
                    }
                }
            }
        }
    }

    protected void updateSummaryForKey(final String key) {
        final Preference pref = getPreferenceManager().findPreference(key);
        if (pref != null) {
            updateSummary(pref, key);
        }
    }

    // ---
    //
    // refreshPreferenceByKey refreshes the preference item with the given key
    //
    // ---

    protected void refreshPreferenceByKey(final String key) {
        refreshPreference(findPreference(key));
    }

    // ---
    //
    // onSharedPreferenceChanged updates the summary of the changed preference
    //
    // ---

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // When d(key) returns null, updateSummary does nothing, so the change is ignored.
        updateSummary(findPreference(key), key);
    }

    // ---
    //
    // initPreferences should always be called instead of setPreferencesFromResource, it does the
    // following:
    //
    // 1) Initializes the prefs variable
    // 2) Populates the preferences from the resource passed in the parameters
    // 3) Updates the preference summaries [ updateSummary() ] that are used to display the
    //    preference "value" when that makes sense to display
    //
    // ---

    protected void initPreferences(final Bundle savedInstanceState, final String rootKey, final int preferenceId) {
        final Context context = getContext();
        if (context != null) {
            // prefs stays null when there is no context, and users of getPrefs must allow for
            // that.
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        } else {
            prefs = null;
        }
        // When y() is non-null, its "rootKey" string overrides the rootKey parameter.
        // Bundle.getString gives null if that entry is absent.
        if (getArguments() != null) {
            setPreferencesFromResource(preferenceId, getArguments().getString("rootKey"));
        }
        else {
            setPreferencesFromResource(preferenceId, rootKey);
        }
        final PreferenceGroup prefGroup = getPreferenceScreen();
        if (prefGroup != null) {
            // Only the top-level children are visited here, because updateSummary recurses into
            // nested groups itself.
            final int prefCount = prefGroup.getPreferenceCount();
            for (int i = 0; i < prefCount; i++) {
                final Preference p = prefGroup.getPreference(i);
                updateSummary(p, p.getKey());
            }
        }
    }

    protected void loadPreferenceValue(String key) {
        final Preference preference = findPreference(key);
        if ((preference != null) && (prefs != null)) {
            if (preference instanceof EditTextPreference) {
                EditTextPreference pref = (EditTextPreference) preference;
                // The summary shows "-" only when the key is absent, and a stored empty string
                // shows as empty. Preferences other than EditTextPreference are left unchanged.
                preference.setSummary(prefs.getString(key, "-"));
                pref.setText(prefs.getString(key, ""));
            }
        }
    }

    /**
     * Returns null until initPreferences or setPrefs has run, and also when no context was
     * available.
     */
    protected final SharedPreferences getPrefs() {
        return prefs;
    }
}

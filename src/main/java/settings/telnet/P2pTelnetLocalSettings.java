/*
 * Settings screen for the local telnet listener. It configures the password and port preferences
 * in onCreatePreferences, and once the view exists it fills the local-address list.
 */
package settings.telnet;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.preferences.SettingsPreferenceFragment;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import com.prisavia.woad.R;

public class P2pTelnetLocalSettings extends SettingsPreferenceFragment {

    private void populateLocalAddresses() {
        final Preference addButton = findPreference("p2p_telnet_local_address");
        // The choices come from a fresh call each time the view is created.
        final List<?> addresses = CoordinateUtils.localHostAddresses(false);
        if (addButton instanceof final ListPreference listPreference) {
            final CharSequence[] array = addresses.toArray(new CharSequence[0]);

            // Both branches sort by string form in the same order. Comparator.comparing needs API
            // 24 (N), so older versions use the lambda instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Arrays.sort(array, Comparator.comparing(CharSequence::toString));
            } else {
                Arrays.sort(array, (left, right) -> left.toString()
                        .compareTo(right.toString()));
            }
            // Entries and values share one array, so the stored value is the displayed address
            // text. The summary shows the entry for the current value, or nothing if the stored
            // address is no longer listed.
            listPreference.setEntries(array);
            listPreference.setEntryValues(array);
            listPreference.setSummary(listPreference.getEntry());
        }
    }

    @Override
    protected void updateSummary(Preference preference, String defaultValue) {
        // Calls the base summary update only for a non-null preference; null is ignored.
        if (preference != null) {
            super.updateSummary(preference, defaultValue);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        populateLocalAddresses();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        initPreferences(savedInstanceState, rootKey, R.xml.preferences_p2p_telnet_local);
        configurePasswordPreference("p2p_telnet_local_password");
        configurePortPreference("p2p_telnet_local_port");
    }

}

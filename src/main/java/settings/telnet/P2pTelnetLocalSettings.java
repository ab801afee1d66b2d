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

public class P2pTelnetLocalSettings extends SettingsPreferenceFragment {

    /**
     * Sorts the host addresses by their string form and hands the same array to the list
     * preference twice. Nothing happens unless the preference is a ListPreference.
     */
    private void populateLocalAddresses() {
        final Preference addButton = d("p2p_telnet_local_address");
        final List<?> addresses = CoordinateUtils.localHostAddresses(false);
        if (addButton instanceof final ListPreference listPreference) {
            final CharSequence[] array = addresses.toArray(new CharSequence[0]);

            // Both branches give the same order. The older branch avoids Comparator.comparing,
            // which needs API 24.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Arrays.sort(array, Comparator.comparing(CharSequence::toString));
            } else {
                Arrays.sort(array, (left, right) -> left.toString()
                        .compareTo(right.toString()));
            }
            listPreference.X0(array);
            listPreference.Y0(array);
            listPreference.B0(listPreference.T0());
        }
    }

    @Override
    protected void updateSummary(Preference preference, String defaultValue) {
        if (preference != null) {
            super.updateSummary(preference, defaultValue);
        }
    }

    @Override
    public void Y0(View view, Bundle savedInstanceState) {
        super.Y0(view, savedInstanceState);
        populateLocalAddresses();
    }

    @Override
    public void c2(Bundle savedInstanceState, String rootKey) {
        initPreferences(savedInstanceState, rootKey, 2132017230);
        configurePasswordPreference("p2p_telnet_local_password");
        configurePortPreference("p2p_telnet_local_port");
    }

}

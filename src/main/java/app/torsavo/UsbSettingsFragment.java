/*
 * Settings screen for a TNC on a USB serial port, loaded from tnc_usb_preferences.
 */
package app.torsavo;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;

import com.prisavia.common.UsbSerialHelper;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.R;

public class UsbSettingsFragment extends SettingsPreferenceFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onCreatePreferences has already built the preferences by this point, so the port row can
        // be found here. UsbSerialHelper fills its choices each time the view is created.
        Preference portPref = findPreference("torsavo1_usb_tnc_port");
        UsbSerialHelper.populatePortPreference(getContext(), portPref);

    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        initPreferences(savedInstanceState, rootKey, R.xml.tnc_usb_preferences);
    }

}

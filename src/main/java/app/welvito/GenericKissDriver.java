/*
 * Describes a generic KISS TNC to the handshake driver framework. It accepts any KISS layer as
 * compatible, reports a fixed type id and a localized display name, and returns null for the
 * summary, model id, settings screen and details resource. Its default-setting hooks store
 * nothing.
 */
package app.welvito;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;

import app.modem.KissLayer;

public class GenericKissDriver extends HandshakeDriver {

    @Override
    public boolean isCompatible(KissLayer kissLayer) {
        // All KISS TNCs SHOULD be compatible
        return true;
    }

    @Override
    public String getTypeId() {
        return "KISS_GENERIC";
    }

    @Override
    public String getDisplayName(Context context) {
        // Returns null when no context is available to resolve the string resource.
        if (context != null )
          return context.getString(R.string.packet_radio_type_kiss_generic);
        else return null;
    }

    @Override
    public String getSummaryText(Context context) {
        return null;
    }

    @Override
    public String getModelId() {
        return null;
    }

    @Override
    public SettingsPreferenceFragment createPreferences() {
        return null;
    }

    @Override
    public Integer getDetailsResId() {
        return null;
    }

    @Override
    public void setDefaults(SharedPreferences sharedPreferences, PreferenceMap preferenceMap, Context context) {
        // nothing to do
    }

    @Override
    public void writeDefaults(SharedPreferences.Editor editor, SharedPreferences sharedPreferences, PreferenceMap preferenceMap, Context context) {
        // nothing to do
    }

}

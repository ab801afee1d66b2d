/*
 * Lets the user pick a USB serial port as the GPS source. Once the view exists, the port list is
 * filled from the attached devices and the saved choice is reloaded into it. When the chosen port
 * changes, a description and a vendor/product identifier are stored next to it, or both are
 * cleared when the port cannot be found.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.preference.Preference;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.prisavia.common.UsbSerialHelper;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.R;

public class UsbSettingsFragment extends SettingsPreferenceFragment
{
    @Override
    protected void updateSummary( Preference preference, String key )
    {
        // Keys that have no preference on this screen skip the base class's summary update.
        if ( preference != null )
        {
            super.updateSummary( preference, key );
        }
    }

    @Override
    public void onViewCreated( @NonNull View view, Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );
        // The list is filled first, then the saved selection is reloaded into it.
        UsbSerialHelper.populatePortPreference( getContext(), findPreference( "gps_usb_port" ));
        loadPreferenceValue( "gps_usb_port" );
    }

    @Override
    public void onCreatePreferences( Bundle bundle, String preferencesPath )
    {
        initPreferences( bundle, preferencesPath, R.xml.preferences_gps_usb );
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences pref, String key )
    {
        super.onSharedPreferenceChanged( pref, key );

        if ( key.equals( "gps_usb_port" ))
        {
            SharedPreferences.Editor editor = pref.edit();
            // The stored port key; an empty value means no port is chosen and both fields are
            // cleared.
            String key2 = pref.getString( key, "" );
            String portDescription = "";
            String portIdentifier = "";

            if ( !key2.isEmpty())
            {
                Context context = getContext();

                if ( context != null )
                {
                    UsbManager usbManager = ( UsbManager ) context.getSystemService( Context.USB_SERVICE );
                    UsbSerialPort port = UsbSerialHelper.findPort( usbManager, key2, null );

                    // When no matching port is found, for example after the device is unplugged,
                    // both strings stay empty and any older description is overwritten.
                    if ( port != null )
                    {
                        UsbDevice device = port.getDriver().getDevice();
                        portDescription = UsbSerialHelper.describeDevice( device );
                        portIdentifier = UsbSerialHelper.getVendorProductId( device );
                    }
                }
            }

            editor.putString( "gps_usb_port_description", portDescription );
            editor.putString( "gps_usb_port_identifier", portIdentifier );
            // Writing these two keys calls this listener again, but only gps_usb_port is acted on,
            // so the writes do not repeat.
            editor.apply();
        }
    }
}

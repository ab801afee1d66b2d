/*
 * Fills a list preference with the phone's paired Bluetooth devices so one can be picked as a
 * remote GPS source, and adds a shortcut to the system Bluetooth settings. onCreatePreferences
 * inflates the screen, registers a permission launcher on Android 12 and later, and calls
 * refreshDevices. refreshDevices empties the two parallel device lists, then either asks for the
 * scan and connect permissions or loads paired devices at once. Once loading is allowed,
 * loadBondedDevices fills the lists and updateRemoteDevicePreference copies them into the list
 * widget and mirrors the chosen device's name into shared preferences.
 */
package app.settings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class BluetoothGpsSettings extends SettingsPreferenceFragment
{
    /**
     * Set only on Android 12 (S) and later; on older releases it stays null because no runtime
     * request is made there.
     */
    private ActivityResultLauncher permissionLauncher = null;
    /**
     * Display labels, index-aligned with deviceAddresses: label i belongs to address i, so both
     * lists must grow and be cleared together.
     */
    private final ArrayList deviceNames = new ArrayList( 1 );
    /**
     * Hardware addresses used as the list values; they also serve as the duplicate check in
     * addDevice.
     */
    private final ArrayList deviceAddresses = new ArrayList( 1 );

    /**
     * Adds a device once per address; a repeated address is ignored, which keeps the two lists the
     * same length. A device with a null name is labelled by its address, so an unnamed device at
     * address A gets label A and value A.
     */
    private void addDevice( String deviceName, String deviceAddress )
    {
        if ( !deviceAddresses.contains( deviceAddress ))
        {
            if ( deviceName != null )
            {
                deviceNames.add( deviceName );
            }
            else
            {
                deviceNames.add( deviceAddress );
            }

            deviceAddresses.add( deviceAddress );
        }
    }

    /**
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist only from Android 12, so older releases load at
     * once. On newer ones loading waits for onPermissionsResult; if the launcher is null, nothing
     * loads and the list keeps the empty state left by refreshDevices.
     */
    private void requestBluetoothPermissions()
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S )
        {
            if ( permissionLauncher != null )
            {
                permissionLauncher.launch( new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT } );
            }
        }
        else
        {
            loadBondedDevices();
        }
    }

    /**
     * Walks the adapter's bonded set and adds each device. If the context, manager or adapter is
     * missing, the loop is skipped but the preference is still refreshed.
     */
    @SuppressLint("MissingPermission")
    private void loadBondedDevices()
    {
        if ( getContext() != null )
        {
            BluetoothManager manager = ( BluetoothManager ) getContext().getSystemService( Context.BLUETOOTH_SERVICE );

            if ( manager != null )
            {
                BluetoothAdapter bluetooth = manager.getAdapter();

                if ( bluetooth != null )
                {
                    Iterator it = bluetooth.getBondedDevices().iterator();

                    while ( it.hasNext())
                    {
                        BluetoothDevice bluetoothDevice = ( BluetoothDevice ) it.next();
                        addDevice( bluetoothDevice.getName(), bluetoothDevice.getAddress());
                    }
                }
            }
        }

        // Runs even when no adapter was found, so the summary can fall back to the stored device
        // name.
        updateRemoteDevicePreference();
    }

    /**
     * Loads devices only when both results are present and true; a denial or a missing key leaves
     * the list empty and shows no message.
     */
    private void onPermissionsResult( @NonNull Map results )
    {
        Boolean scanGranted = ( Boolean ) results.get( Manifest.permission.BLUETOOTH_SCAN );
        Boolean connectGranted = ( Boolean ) results.get( Manifest.permission.BLUETOOTH_CONNECT );

        if ( scanGranted != null && connectGranted != null )
        {
            if ( scanGranted.booleanValue() && connectGranted.booleanValue())
            {
                loadBondedDevices();
            }
        }
    }

    /**
     * Returns true in every case, marking the click as handled; when no activity can take the
     * intent, a warning message is shown instead.
     */
    private boolean openBluetoothSettings( Preference preference )
    {
        Intent settingsIntent = new Intent();
        settingsIntent.setAction( Settings.ACTION_BLUETOOTH_SETTINGS );

        try
        {
            startActivity( settingsIntent );
        }
        catch ( ActivityNotFoundException microError )
        {
            MainActivity.showMessage( SeverityLevel.SEVERITY_LEVEL_WARNING, getString( R.string.msg_cannot_launch_bluetooth_settings ), true, true );
        }

        return true;
    }

    private void clearDevices()
    {
        deviceNames.clear();
        deviceAddresses.clear();
    }

    /**
     * Replaces the list's entries and values with the collected devices. getEntry then looks up
     * the label that matches the saved value.
     */
    private void updateRemoteDevicePreference()
    {
        Preference target = findPreference( "gps_bluetooth_remote_address" );

        if ( target instanceof ListPreference )
        {
            ListPreference listPreference = ( ListPreference ) target;
            SharedPreferences selected = this.getPreferenceManager().getSharedPreferences();

            // The lists hold Strings, so copying them into CharSequence arrays is valid.
            CharSequence[] entries = ( CharSequence[] ) deviceNames.toArray( new CharSequence[0] );
            CharSequence[] values = ( CharSequence[] ) deviceAddresses.toArray( new CharSequence[0] );

            listPreference.setEntries( entries );
            listPreference.setEntryValues( values );

            if ( selected != null )
            {
                CharSequence value = listPreference.getEntry();

                if ( value != null )
                {
                    listPreference.setSummary( value );
                    // Stores the label so it can still be shown when the device is not among the
                    // listed entries.
                    selected.edit().putString( "gps_bluetooth_remote_name", value.toString() ).apply();
                }
                else
                {
                    // The saved device may be absent while Bluetooth is off; show its stored name.
                    listPreference.setSummary( selected.getString( "gps_bluetooth_remote_name", "" ) );
                }
            }
        }
    }

    /**
     * Clearing first means a refresh never keeps devices from an earlier load; the permission step
     * then decides when the list is refilled.
     */
    private void refreshDevices()
    {
        clearDevices();
        requestBluetoothPermissions();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void updateSummary( Preference preference, String key )
    {
        super.updateSummary( preference, key );
    }

    @Override
    public void onCreatePreferences( Bundle bundle, String preferencesPath )
    {
        // Inflated first so the findPreference calls below and in updateRemoteDevicePreference can
        // find their keys.
        initPreferences( bundle, preferencesPath, R.xml.preferences_bluetooth_devices );

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S )
        {
            // Registered here, during creation, before refreshDevices below can launch it.
            permissionLauncher = registerForActivityResult( new ActivityResultContracts.RequestMultiplePermissions(), results -> {
                onPermissionsResult( results );
            } );
        }

        Preference agent = findPreference( "bluetooth_app_settings" );

        if ( agent != null )
        {
            agent.setOnPreferenceClickListener( ( Preference preference ) -> openBluetoothSettings( preference ));
        }

        // Performs the first device load while the screen is being built.
        refreshDevices();
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences pref, String key )
    {
        super.onSharedPreferenceChanged( pref, key );
    }
}

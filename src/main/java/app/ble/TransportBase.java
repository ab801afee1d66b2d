/*
 * Defines the contract every transport implements. An instance creates per-session transports
 * through createTransport, describes itself and its settings, and checks permissions. A session
 * transport then connects, exchanges bytes through getInputStream and sendData, and disconnects.
 * Optional hooks have defaults here: enabled, visible and selectable are true, reset and
 * setListener do nothing, and permission state reports complete.
 */
package app.ble;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.service.WoADService;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.SessionConfig;

import ax25.Ax25Config;

import java.io.InputStream;

/**
 * Base class for all transport protocols supported by the application
 *
 */
public abstract class TransportBase {
	
	public TransportBase() {
		
	}
	
	/**
	 * From API 31, whether a Bluetooth permission is still to be granted; before it, never.
	 */
	static boolean needsBluetoothPermissions(Context context) {
		// Always false before API 31. From API 31 it is true if either the scan or the connect
		// permission is missing, so granting only one still returns true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				&& (context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
				|| context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED);
	}

	public abstract TransportBase createTransport(String sessionId, PreferenceMap sessionPreferences, Ax25Config ax25Config, WoADService woadService);

	public abstract String getDeviceName(SharedPreferences sharedPreferences, Context applicationContext);
	
	public abstract boolean isSameDevice(PreferenceMap preferenceMap, PreferenceMap otherPreferenceMap);
	
	public abstract boolean isConnectionRequired();
	
	public boolean isEnabledByDefault()
	{
		return true;
	}
	
	public boolean isVisible()
	{
		return true;
	}
	
	public boolean isSelectable()
	{
		return true;
	}
	
	public abstract SettingsPreferenceFragment getPreferences();
	
	public abstract void saveDefaults(SharedPreferences sharedPreferences, PreferenceMap preferenceMap, Context applicationContext);
	
	public abstract String getDescription(Context applicationContext);
	
	public abstract String getTypeName();
	
	/**
	 * Returns whether the link is ready for data; BleTransport blocks here until set-up finishes
	 * or times out.
	 */
	public abstract boolean connect2(WoADService woadService, PreferenceMap preferenceMap, SessionConfig sessionConfig, ConnectionProfile connectionProfile);
	
	public abstract void clearInput();
	
	public abstract void disconnect(WoADService woadService);
	
	public void reset()
	{
		
	}
	
	public abstract InputStream getInputStream();
	
	public abstract boolean sendData(byte[] buffer);
	
	public abstract void clearPreferences(SharedPreferences.Editor sharedPreferencesEditor, PreferenceMap preferenceMap, Context applicationContext);
	
	public abstract boolean requestPermissions(MainActivity mainActivity, SessionConfig sessionConfig);
	
	public void setListener(TransportEventListener transportEventListener)
	{
		
	}
	
	/**
	 * The default reports permissions as complete, whatever upstream state is passed in.
	 */
	public MainActivity.PermissionResult getPermissionState(MainActivity mainActivity, SessionConfig sessionConfig, int upstreamState) {
		
		return MainActivity.PermissionResult.CHECK_PERMISSION_COMPLETE;
	}
}

package com.prisavia.woad;

import app.settings.MainSettingsFragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

/* This file defines the WoADBroadcastReceiver class. This receiver handles
 * intents dealing with USB permissions, including the GPS permission, package
 * changes affecting templates, and a few application actions.
 */

public class WoADBroadcastReceiver extends BroadcastReceiver {
	private MainActivity activity = null;

	@Nullable
	MainActivity getActivity() {
		MainActivity result = this.activity;
		if (result == null) result = null;
		if (result == null)
			return MainActivity.getInstance();
		return result;
	}

	public void setActivity(@Nullable MainActivity activity) {
		this.activity = activity;
	}

	/* Handle the received intent:
	 * - WoADActionUSBPermission followed by a number - the user answered the USB
	 *   permission dialog box.
	 * - package changes - the templates package may have changed.
	 * - WoADActionGPSUSBPermission - the user answered the GPS USB permission
	 *   dialog box.
	 * - WoADActionSetCallsign - shows the settings page.
	 * - WoADActionIndicateAudioLevel - shows the audio level.
	 * - WoADActionIxvaTroStarted/Stopped - the template server state
	 *   changed. */

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null && action.startsWith("com.prisavia.woad.WoADActionUSBPermission")) {
			synchronized (this) {
				int number = 0;
				// 41 is the length of "com.prisavia.woad.WoADActionUSBPermission". For example, a
				// suffix of "3" starts mode 3. An empty or non-numeric suffix gives mode 0.
				String sub = action.substring(41);
				if (!sub.isEmpty()) {
					try {
						number = Integer.parseInt(sub);
					} catch (NumberFormatException e) {
						// not a number, use 0
					}
				}
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					UsbDevice device;
					// From API 33 the typed getParcelableExtra is used. Older releases only have
					// the untyped form.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
						device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
					} else {
						device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					}

					// A session starts only when permission was granted and the intent carries the
					// device.
					if (device != null) {
						MainActivity activity = getActivity();
						if (activity != null) {
							activity.startSessionInMode(number);
						}
					}
				}
			}
		}
		// A USB permission action also reaches this switch, where it matches no case and falls to
		// default.
		if (action != null) {
		switch (action) {
			case "android.intent.action.PACKAGE_CHANGED": // fall through
			case "android.intent.action.PACKAGE_ADDED": // fall through
			case "android.intent.action.PACKAGE_REMOVED":
			case "android.intent.action.PACKAGE_FULLY_REMOVED":
				/* if this was the templates package that changed, update the
				 * templates. The data portion of the intent holds the package name. */
				Uri data = intent.getData();
				if (data != null) {
					String packageName = data.getSchemeSpecificPart();
					if (packageName != null && packageName.equals("com.prisavia.woad.woadtemplates"))
						if (activity != null)
							activity.updateTemplatesVersion(null);
				}
				break;
			case "com.prisavia.woad.WoADActionGPSUSBPermission": {
				synchronized (this) {
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						UsbDevice device;
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
							device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
						} else {
							device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
						}
						if (device != null) {
							MainActivity activity = getActivity();
							if (activity != null) {
								// The "singleUpdate" extra asks for one location fix. Without it,
								// updates run continuously.
								if (intent.getBooleanExtra("singleUpdate", false)) {
									MainActivity.getInstance().getLocationController().resumeSingle(activity);
								} else
									MainActivity.getInstance().getLocationController().resumeContinuous(activity);
							}
						}
					}
				}
				break;
			}
			case "com.prisavia.woad.WoADActionSetCallsign": {
				// The field is used directly, so nothing happens until setActivity has been
				// called.
				MainActivity activity = this.activity;
				if (activity != null) {
					activity.getDrawerLayout().openDrawer(Gravity.START, true);
					activity.pushFragment(new MainSettingsFragment(), null);
				}
				break;
			}
			case "com.prisavia.woad.WoADActionIndicateAudioLevel": {
				AppCompatActivity activity = getActivity();
				if (activity != null) {
					View v = activity.findViewById(R.id.audio_level);
					// Level and peak default to 0 when the extras are absent.
					if (v != null && v instanceof AudioLevelView) {
						((AudioLevelView) v).setLevel(intent.getFloatExtra("level", 0.0F),
								intent.getFloatExtra("peak", 0.0F));
					}
				}
				break;
			}
			case "com.prisavia.woad.WoADActionIxvaTroStarted": // fall through
			case "com.prisavia.woad.WoADActionIxvaTroStopped": {
				/* Forces any fragment displaying the template server properties to
				 * be redrawn by changing a value that is in its preferences. */
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				if (prefs != null) {
					boolean state = action.equals("com.prisavia.woad.WoADActionIxvaTroStarted");
					// Writing the opposite value first makes sure the second write changes the
					// stored value. That change is seen even when the preference already held the
					// final state.
					prefs.edit().putBoolean("template_server_started", !state).apply();
					prefs.edit().putBoolean("template_server_started", state).apply();
				}
				break;
			}
			default:
				break;
		}
		}
	}

}

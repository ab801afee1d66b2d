package app.modem;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.prisavia.common.SeverityLevel;
import com.prisavia.common.UsbSerialHelper;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.service.WoADService;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.PreferenceMap;
import com.prisavia.woad.R;
import com.prisavia.woad.SessionConfig;
import com.prisavia.woad.WoADBroadcastReceiver;

import app.settings.packet.AudioSettingsFragment;
import app.usb.profiles.ProfileRegistry;
import ax25.Ax25Config;

import java.util.ArrayList;
import java.util.List;

/*
 * A wrapper Layer for any single modulation type that uses the AFSK protocol as the base.
 */
public class AfskLayer extends PhysicalLayer {
    /**
     * Registration order fixes the order of the display-name and identifier lists, and index 0 is
     * the fallback modulator in create().
     */
    private static final List MODULATORS = new ArrayList(6);

    private static final List PLACEHOLDERS = new ArrayList(1);

    static {
        // Afsk1200Audio sits first so that it is the modulator used when the saved modulation key
        // matches nothing.
        MODULATORS.add(new Afsk1200Audio());
        MODULATORS.add(new Afsk300Audio());
        MODULATORS.add(new Psk2400AModem());
        MODULATORS.add(new Psk2400BModem());
        MODULATORS.add(new Psk4800Modem());
        MODULATORS.add(new Fsk9600Audio());
    }

    // Create an instance of our physical layer
    AfskLayer() {
    }

    // Get the displayable name for each Physical Layer as assigned by each Physical Layer
    public static List getDisplayNames(Context context) {
        // Built in MODULATORS order, so entry i here labels the same modulator as entry i from
        // getIdentifiers().
        List retVal = new ArrayList(MODULATORS.size());
        for (Object layer : MODULATORS) {
            retVal.add(((PhysicalLayer) layer).getLabel(context));
        }
        return retVal;
    }

    // Get the identifier for each Physical Layer
    public static List getIdentifiers() {
        // Same order as getDisplayNames(), so a chosen index maps back to its key.
        List retVal = new ArrayList(MODULATORS.size());
        for (Object layer : MODULATORS) {
            retVal.add(((PhysicalLayer) layer).getKey());
        }
        return retVal;
    }

    // Add a method to perform any required work before the preferences are being saved.
    @Override
    public void saveSettings(
            SharedPreferences.Editor editor,
            SharedPreferences defaults,
            PreferenceMap settings,
            Context context) {
        // Write the modulation into the editor
        settings.putString(editor, "packet_audio_modulation", "AFSK_1200");

        // Find the Physical Layer that matches the saved preferences
        String currentMod = settings.get("packet_audio_modulation");
        // Only the first modulator whose key equals the stored modulation gets to save its
        // settings. If none matches, nothing beyond the modulation key is written.
        for (Object layer : MODULATORS) {
            if ((layer != null) && (((PhysicalLayer) layer).getKey().equals(currentMod))) {
                ((PhysicalLayer) layer).saveSettings(editor, defaults, settings, context);
                break;
            }
        }
    }

    // Nothing to release for this layer
    @Override
    public void release(WoADService service) {
    }

    // Nothing to send for this layer
    @Override
    public void sendFrames(List frames) {
    }

    // Ask for any needed USB permission for the PTT devices
    @Override
    public MainActivity.PermissionResult getPermissionState(
            MainActivity mainActivity,
            SessionConfig sessionConfig,
            int stepNumber) {
        // The default result
        MainActivity.PermissionResult retVal = MainActivity.PermissionResult.CHECK_PERMISSION_PENDING;
        // One-based suffix for the permission broadcast action. Step 0 gives
        // "...WoADActionUSBPermission1", so each step's reply can be told apart.
        String requestCounter = String.valueOf(stepNumber + 1);
        // Each call handles one step: 0 is RTS, 1 is CAT, 2 is GPIO and 3 is DTR. Any higher step
        // reports COMPLETE, so the caller advances stepNumber until it sees COMPLETE.
        if (stepNumber == 0) {
            // Check if we are using a serial port for PTT
            boolean usbPtt = sessionConfig.settings.getBoolean("packet_audio_ptt_usb_rts", Boolean.FALSE);
            // When this PTT option is off, the step passes without touching USB.
            if (!usbPtt) {
                retVal = MainActivity.PermissionResult.CHECK_PERMISSION_PASSED;
            } else {
                UsbManager usbManager = (UsbManager) mainActivity.getSystemService(Context.USB_SERVICE);
                // Without a UsbManager the result stays PENDING, and no message is shown.
                if (usbManager != null) {
                    // Get the device name and identifier from the preferences
                    String pttPort = sessionConfig.settings.getString("packet_audio_ptt_usb_rts_port", "");
                    String pttPortIdentifier = sessionConfig.settings.getString("packet_audio_ptt_usb_rts_port_identifier", "");
                    // The port is matched on both the saved name and the saved identifier. Empty
                    // strings are passed when either preference is unset.
                    UsbSerialPort port = UsbSerialHelper.findPort(usbManager, pttPort, pttPortIdentifier);
                    if (port != null) {
                        UsbDevice pttDevice = port.getDriver().getDevice();
                        if (pttDevice != null) {
                            if (usbManager.hasPermission(pttDevice)) {
                                retVal = MainActivity.PermissionResult.CHECK_PERMISSION_PASSED;
                            } else {
                                // The result stays pending while waiting for permission
                                PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(
                                        mainActivity,
                                        0,
                                        new Intent(mainActivity, WoADBroadcastReceiver.class).setAction("com.prisavia.woad.WoADActionUSBPermission" + requestCounter),
                                        PendingIntent.FLAG_MUTABLE);
                                // The request code is 0 for every step, but the actions differ.
                                // The PendingIntents therefore stay distinct, because intent
                                // equality includes the action. FLAG_MUTABLE lets UsbManager add
                                // the device and the grant result to the broadcast.
                                usbManager.requestPermission(pttDevice, usbPermissionIntent);
                            }
                        } else {
                            // No USB device was found to connect to
                            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, mainActivity.getString(R.string.message_error_packet_device_not_found_rts), true, true);
                            // A matched port without a device fails the step and shows an
                            // RTS-specific error.
                            retVal = MainActivity.PermissionResult.CHECK_PERMISSION_FAILED;
                        }
                    } else {
                        // There is no port that matches the saved preferences
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, mainActivity.getString(R.string.message_error_packet_port_not_found_rts), true, true);
                        // A missing port fails the step rather than leaving it pending, so the
                        // session check stops here.
                        retVal = MainActivity.PermissionResult.CHECK_PERMISSION_FAILED;
                    }
                }
            }
        } else if (stepNumber == 1) {
            // Check if we are using a serial port for PTT
            boolean usbPtt = sessionConfig.settings.getBoolean("packet_audio_ptt_usb_cat", Boolean.FALSE);
            // Same flow as step 0, but it reads the CAT preferences and shows CAT-specific
            // messages.
            if (!usbPtt) {
                retVal = MainActivity.PermissionResult.CHECK_PERMISSION_PASSED;
            } else {
                UsbManager usbManager = (UsbManager) mainActivity.getSystemService(Context.USB_SERVICE);
                if (usbManager != null) {
                    // Get the device name and identifier from the preferences
                    String pttPort = sessionConfig.settings.getString("packet_audio_ptt_usb_cat_port", "");
                    String pttPortIdentifier = sessionConfig.settings.getString("packet_audio_ptt_usb_cat_port_identifier", "");
                    UsbSerialPort port = UsbSerialHelper.findPort(usbManager, pttPort, pttPortIdentifier);
                    if (port != null) {
                        UsbDevice pttDevice = port.getDriver().getDevice();
                        if (pttDevice != null) {
                            if (usbManager.hasPermission(pttDevice)) {
                                retVal = MainActivity.PermissionResult.CHECK_PERMISSION_PASSED;
                            } else {
                                // The result stays pending while waiting for permission
                                PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(
                                        mainActivity,
                                        0,
                                        new Intent(mainActivity, WoADBroadcastReceiver.class).setAction("com.prisavia.woad.WoADActionUSBPermission" + requestCounter),
                                        PendingIntent.FLAG_MUTABLE);
                                // Shares the action prefix with the other steps, and the suffix
                                // "2" identifies this CAT step.
                                usbManager.requestPermission(pttDevice, usbPermissionIntent);
                            }
                        } else {
                            // No USB device was found to connect to
                            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, mainActivity.getString(R.string.message_error_packet_device_not_found_cat), true, true);
                            retVal = MainActivity.PermissionResult.CHECK_PERMISSION_FAILED;
                        }
                    } else {
                        // There is no port that matches the saved preferences
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, mainActivity.getString(R.string.message_error_packet_port_not_found_cat), true, true);
                        retVal = MainActivity.PermissionResult.CHECK_PERMISSION_FAILED;
                    }
                }
            }
        } else if (stepNumber == 2) {
            // Check if we are using a GPIO device for PTT
            boolean gpioPtt = sessionConfig.settings.getBoolean("packet_audio_ptt_gpio", Boolean.FALSE);
            // GPIO PTT has no saved port. Any attached device whose vendor and product IDs have a
            // registered profile is accepted.
            if (!gpioPtt) {
                retVal = MainActivity.PermissionResult.CHECK_PERMISSION_PASSED;
            } else {
                UsbManager usbManager = (UsbManager) mainActivity.getSystemService(Context.USB_SERVICE);
                if (usbManager != null) {
                    // Loop through the attached devices to find a supported GPIO device
                    boolean pttSupported = false;
                    // Only the first device with a known profile is checked or asked for
                    // permission, because the loop breaks after it.
                    for (UsbDevice pttDevice : usbManager.getDeviceList().values()) {
                        List knownPtt = ProfileRegistry.findProfiles(pttDevice.getVendorId(), pttDevice.getProductId());
                        if (!knownPtt.isEmpty()) {
                            pttSupported = true;
                            if (usbManager.hasPermission(pttDevice)) {
                                retVal = MainActivity.PermissionResult.CHECK_PERMISSION_PASSED;
                            } else {
                                // The result stays pending while waiting for permission
                                PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(
                                        mainActivity,
                                        0,
                                        new Intent(mainActivity, WoADBroadcastReceiver.class).setAction("com.prisavia.woad.WoADActionUSBPermission" + requestCounter),
                                        PendingIntent.FLAG_MUTABLE);
                                usbManager.requestPermission(pttDevice, usbPermissionIntent);
                            }
                            break;
                        }
                    }
                    // Fails only when no attached device has a profile. A profiled device that is
                    // still waiting for permission leaves the result PENDING.
                    if (!pttSupported) {
                        // No USB device was found to connect to
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, mainActivity.getString(R.string.message_error_packet_device_not_found_gpio), true, true);
                        retVal = MainActivity.PermissionResult.CHECK_PERMISSION_FAILED;
                    }
                }
            }
        } else if (stepNumber == 3) {
            // Check if we are using a serial port for PTT
            boolean usbPtt = sessionConfig.settings.getBoolean("packet_audio_ptt_usb_dtr", Boolean.FALSE);
            // Same flow as step 0, but it reads the DTR preferences and shows DTR-specific
            // messages.
            if (!usbPtt) {
                retVal = MainActivity.PermissionResult.CHECK_PERMISSION_PASSED;
            } else {
                UsbManager usbManager = (UsbManager) mainActivity.getSystemService(Context.USB_SERVICE);
                if (usbManager != null) {
                    // Get the device name and identifier from the preferences
                    String pttPort = sessionConfig.settings.getString("packet_audio_ptt_usb_dtr_port", "");
                    String pttPortIdentifier = sessionConfig.settings.getString("packet_audio_ptt_usb_dtr_port_identifier", "");
                    UsbSerialPort port = UsbSerialHelper.findPort(usbManager, pttPort, pttPortIdentifier);
                    if (port != null) {
                        UsbDevice pttDevice = port.getDriver().getDevice();
                        if (pttDevice != null) {
                            if (usbManager.hasPermission(pttDevice)) {
                                retVal = MainActivity.PermissionResult.CHECK_PERMISSION_PASSED;
                            } else {
                                // The result stays pending while waiting for permission
                                PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(
                                        mainActivity,
                                        0,
                                        new Intent(mainActivity, WoADBroadcastReceiver.class).setAction("com.prisavia.woad.WoADActionUSBPermission" + requestCounter),
                                        PendingIntent.FLAG_MUTABLE);
                                usbManager.requestPermission(pttDevice, usbPermissionIntent);
                            }
                        } else {
                            // No USB device was found to connect to
                            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, mainActivity.getString(R.string.message_error_packet_device_not_found_dtr), true, true);
                            retVal = MainActivity.PermissionResult.CHECK_PERMISSION_FAILED;
                        }
                    } else {
                        // There is no port that matches the saved preferences
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, mainActivity.getString(R.string.message_error_packet_port_not_found_dtr), true, true);
                        retVal = MainActivity.PermissionResult.CHECK_PERMISSION_FAILED;
                    }
                }
            }
        } else {
            // Every PTT step has run, so the caller can stop stepping.
            retVal = MainActivity.PermissionResult.CHECK_PERMISSION_COMPLETE;
        }
        return retVal;
    }

    // Check if the user has granted audio permissions
    @Override
    public boolean hasPermission(MainActivity mainActivity, SessionConfig sessionConfig) {
        // On Android releases prior to Marshmallow we don't need the permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check for audio permission
            if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                // Returns true without prompting when recording is already granted.
                return true;
            }

            // Check if the user has denied permission previously
            if (mainActivity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                // We want the user to know why we are requesting the permission again, show a Toast
                Toast.makeText(mainActivity, mainActivity.getString(R.string.message_request_permission_audio), Toast.LENGTH_SHORT).show();
            }

            // Request the permission from the user
            mainActivity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 201);
            // False means the request is still in flight. The caller has to check again after the
            // result for request code 201 arrives.
            return false;
        }
        // Before Android M, RECORD_AUDIO is granted at install time, so no runtime request is
        // needed.
        return true;
    }

    // Create an instance of ourself and return it
    @Override
    public PhysicalLayer create(
            String callSign,
            PreferenceMap settings,
            Ax25Config ax25Config,
            WoADService woadService) {
        // Get the actual tnc_type from the preferences
        String currentMod = settings.getString("packet_audio_modulation", "AFSK_1200");

        // Find the Physical Layer that matches the saved preferences
        PhysicalLayer retVal = null;
        for (Object layer : MODULATORS) {
            // The default "AFSK_1200" applies when the preference is absent. The first modulator
            // with an equal key builds the layer.
            if ((layer != null) && (currentMod.equals(((PhysicalLayer) layer).getKey()))) {
                retVal = ((PhysicalLayer) layer).create(callSign, settings, ax25Config, woadService);
                break;
            }
        }

        // If nothing was created then default to the first modulator
        if (retVal == null) {
            // An unknown key, or a matching modulator whose create() returned null, both fall back
            // to MODULATORS index 0.
            retVal = ((PhysicalLayer) MODULATORS.get(0)).create(callSign, settings, ax25Config, woadService);
        }
        return retVal;
    }

    // Check if the configuration matches
    @Override
    public boolean matchesConfig(PreferenceMap config) {
        // Any AFSK configuration will match
        return true;
    }

    // Get the protocol implemented by this layer
    @Override
    public String getProtocol() {
        return "AFSK";
    }

    // Get the layer type of this layer
    @Override
    public PhysicalLayerType getLayerType() {
        return PhysicalLayerType.PHYSICAL_LAYER_KISS;
    }

    // Get a summary of the current settings
    @Override
    public String getDescription(SharedPreferences settings, Context context) {
        // Get the selected modulation
        String currentMod = settings.getString("packet_audio_modulation", "AFSK_1200");
        StringBuilder retVal = new StringBuilder(10);

        // Find the Physical Layer that matches the saved preferences
        for (Object layer : MODULATORS) {
            // No match leaves the summary empty.
            if ((layer != null) && (((PhysicalLayer) layer).getKey().equals(currentMod))) {
                // Let's get the details from the modulator
                String modDesc = ((PhysicalLayer) layer).getDescription(settings, context);

                // Show the modulator being used
                retVal.append(String.format("%1$s: %2$s", context.getString(R.string.packet_pref_modulation), ((PhysicalLayer) layer).getLabel(context)));

                // Now let the detailed modulator present information about its settings.
                if ((modDesc != null) && (!modDesc.isEmpty())) {
                    // The modulator's own details go on a new line under the "modulation: label"
                    // line, and only when they are non-empty.
                    retVal.append(String.format("\n%1$s", modDesc));
                }
                break;
            }
        }
        return retVal.toString();
    }

    // Get a PreferenceScreen that can be shown to the user to change preferences
    @Override
    public SettingsPreferenceFragment getPreferenceScreen() {
        return new AudioSettingsFragment();
    }

    // Copy the values we want into the settings preferences
    @Override
    public void setDefaults(
            SharedPreferences settings,
            PreferenceMap preferenceMap,
            Context context) {
        // Delegate to the modulator selected in the preferences
        String currentMod = settings.getString("packet_audio_modulation", "AFSK_1200");

        // Find the Physical Layer that matches the saved preferences
        for (Object layer : MODULATORS) {
            // The selected modulator copies its defaults before the modulation key itself is
            // loaded below. A key that matches no modulator copies no modulator-specific values.
            if ((layer != null) && (((PhysicalLayer) layer).getKey().equals(currentMod))) {
                ((PhysicalLayer) layer).setDefaults(settings, preferenceMap, context);
                break;
            }
        }

        // Record the settings version
        preferenceMap.put("AUDIO_VERSION", "1");

        // Save all the settings from the current preferences into the preference map
        preferenceMap.loadString(settings, "packet_audio_modulation", "");
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(R.string.packet_pref_vhf_base);
    }

    @Override
    public String getKey() {
        return "AFSK";
    }

    @Override
    public List getVersions(SharedPreferences sharedPreferences, Context context) {
        // Get the actual tnc_type from the preferences
        String currentMod = sharedPreferences.getString("packet_audio_modulation", "");

        // Find the Physical Layer that matches the saved preferences
        List retVal = null;
        // The lookup has no default modulation, so an unset or unmatched key makes this method
        // return null rather than a list.
        for (Object layer : MODULATORS) {
            if ((layer != null) && (((PhysicalLayer) layer).getKey().equals(currentMod))) {
                retVal = ((PhysicalLayer) layer).getVersions(sharedPreferences, context);
                break;
            }
        }
        return retVal;
    }
}

/*
 * Callback that configures an opened USB serial port and reports success.
 */
package app.ble;

import com.hoho.android.usbserial.driver.UsbSerialPort;

public interface ConnectionProfile
{
    boolean applySettings (final UsbSerialPort device);
}

package com.hoho.android.usbserial.driver;

import java.io.InterruptedIOException;

/**
 * Stand-in for usb-serial-for-android's write timeout.
 */
public class SerialTimeoutException extends InterruptedIOException {
    public SerialTimeoutException(String message, int bytesTransferred) {
        super(message);
        this.bytesTransferred = bytesTransferred;
    }
}

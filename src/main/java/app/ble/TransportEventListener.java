package app.ble;

/**
 * UsbConnection passes serial reader errors to this listener.
 */
public interface TransportEventListener
{
    /**
     * Called when a transport encounters an error.
     *
     * @param e The exception that occurred.
     */
    void onError (Exception e);
}

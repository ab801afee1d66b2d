package link;

/**
 * Events a physical layer reports upward to its physical layer state machine (the hardware
 * indications of AX.25): the channel's signal acquired, a received frame with its FCS, an error,
 * the signal lost, and the end of the hardware's reader.
 */
public interface TncEventListener {
    /** Signal acquired (carrier detect on); the duplex and simplex layers pass data only after it. */
    void onConnected();

    void onData(byte[] data);

    void onError(Exception error);

    /** Signal lost (carrier detect off). */
    void onDisconnected();

    void onFinished();
}

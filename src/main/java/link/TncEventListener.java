package link;

/**
 * Events a physical layer reports upward: the transport connected or went away, a received frame,
 * an error, and the end of its reader.
 */
public interface TncEventListener {
    void onConnected();

    void onData(byte[] data);

    void onError(Exception error);

    void onDisconnected();

    void onFinished();
}

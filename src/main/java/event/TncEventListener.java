package event;

/**
 * Events of a host-mode TNC connection: opened, closed, data read, an error, and the end of its
 * reader.
 */
public interface TncEventListener {
    void onOpened();

    void onClosed();

    void onData(byte[] data);

    void onException(Exception error);

    void onEnd();
}

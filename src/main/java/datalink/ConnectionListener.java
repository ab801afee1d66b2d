package datalink;

/**
 * Requests a session makes of its data link access point.
 */
public interface ConnectionListener {
    void connectRequest();

    void disconnectRequest();

    void dataRequest(byte[] data);
}

package datalink;

/**
 * Confirms a data link access point passes up to its session.
 */
public interface ConfirmListener {
    void connectConfirm(String remoteCallsign);

    void disconnectConfirm();
}

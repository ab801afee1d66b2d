package datalink;

/**
 * Takes outgoing data of any length for a data link.
 */
public interface DataSender {
    void dlDataRequest(byte[] data);
}

package link;

/**
 * Indications a physical layer state machine passes up to the link multiplexer.
 */
public interface LinkMultiplexerPort {
    void phDataIndication(byte[] frame);

    void phBusyIndication();

    void phQuietIndication();

    void notifyLinksReady();

    void notifyLinksError(Exception error);
}

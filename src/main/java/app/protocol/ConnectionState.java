package app.protocol;

/**
 *  Connection states of a session.
 */
public enum ConnectionState {
    /**
     * Not connected
     */
    UNCONNECTED,
    /**
     * Connected
     */
    CONNECTED,
    /**
     * Connected, awaiting initial information
     */
    AWAITING_INITIAL_INFORMATION,
    /**
     * Awaiting the outgoing messages proposal
     */
    AWAITING_OUTGOING_MESSAGES_PROPOSAL,
    /**
     * Awaiting outgoing messages
     */
    AWAITING_OUTGOING_MESSAGES,
    /**
     * Awaiting the incoming messages proposal
     */
    AWAITING_INCOMING_MESSAGES_PROPOSAL,
    /**
     * Waiting for more incoming message proposals
     */
    AWAITING_NEXT_INCOMING_MESSAGE_PROPOSAL,
    /**
     * Waiting for the remote to finish
     */
    AWAITING_FINISHED,
    /**
     * Awaiting callsign transmission response
     */
    AWAITING_CALLSIGN_RESPONSE,
    /**
     * Awaiting passcode transmission response
     */
    AWAITING_PASSCODE_RESPONSE
}

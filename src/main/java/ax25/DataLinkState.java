package ax25;

/**
 * The enum listing out all possible finite states of the state machine.
 */
public enum DataLinkState {
    /**
     * No data link is established
     */
    DL_DISCONNECTED,
    /**
     * A data link is in the process of establishment
     */
    DL_AWAITING_CONNECTION,
    /**
     * A data link is in the process of being released
     */
    DL_AWAITING_RELEASE,
    /**
     * A data link has been established
     */
    DL_CONNECTED,
    /**
     * The data link is in timer recovery
     */
    DL_TIMER_RECOVERY,
    /**
     * A data link is in the process of establishment (specifically for version 2.2)
     */
    DL_AWAITING_CONNECTION_V2_2,
}

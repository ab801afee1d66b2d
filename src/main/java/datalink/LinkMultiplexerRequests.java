package datalink;

import ax25.Ax25Frame;
import ax25.DataLinkStateMachine;

/**
 * Requests a data link makes of the link multiplexer that shares the channel.
 */
public interface LinkMultiplexerRequests {
    void lmDataRequest(DataLinkStateMachine link, Ax25Frame frame);

    void lmExpeditedDataRequest(DataLinkStateMachine link, Ax25Frame frame);

    void lmSeizeRequest(DataLinkStateMachine link);

    void lmReleaseRequest(DataLinkStateMachine link);
}

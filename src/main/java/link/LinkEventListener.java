package link;

import java.util.List;

import ax25.Ax25Frame;

/**
 * Requests the link multiplexer makes of a physical layer state machine.
 */
public interface LinkEventListener {
    void phSeizeRequest();

    void phReleaseRequest();

    void phDataRequest(List frames);

    void phExpeditedDataRequest(Ax25Frame frame);
}

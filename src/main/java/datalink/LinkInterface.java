package datalink;

import ax25.Ax25Frame;

/**
 * Indications the link multiplexer gives a data link.
 */
public interface LinkInterface {
    void onSeizeConfirm();

    void onDataIndication(Ax25Frame frame, boolean logEnabled);
}

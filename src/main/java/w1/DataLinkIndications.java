package w1;

import ax25.Ax25Frame;

/**
 * Received data a data link hands on, in sequence, for reassembly.
 */
public interface DataLinkIndications {
    void dlDataIndication(Ax25Frame frame);

    void dlUnitDataIndication(Ax25Frame frame);
}

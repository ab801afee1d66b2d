package datalink;

import ax25.Ax25Address2;
import ax25.Ax25Frame;
import ax25.DataLinkError;

/**
 * Indications a data link access point passes up to its session.
 */
public interface IndicationListener {
    void connectIndication();

    void connectCreateIndication(Ax25Frame frame);

    boolean connectQueryIndication(Ax25Address2 remoteAddress);

    void disconnectIndication();

    void dataIndication(Ax25Frame frame);

    void unitDataIndication(Ax25Frame frame);

    void dataForwardedIndication(int octetCount);

    void errorIndication(DataLinkError error);

    void failureIndication(Exception exception);

    void terminateIndication();
}

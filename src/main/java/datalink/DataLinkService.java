package datalink;

import ax25.Ax25Frame;

/**
 * Requests from the layer above to a data link.
 */
public interface DataLinkService {
    void onConnectRequest();

    void onDisconnectRequest();

    void onDataRequest(Ax25Frame frame);

    void onUnitDataRequest(Ax25Frame frame);
}

package link;

import ax25.TimedLinkBase;

/**
 * Confirms a physical layer state machine gives to the link multiplexer.
 */
public interface PhysicalLayerIndications {
    void phSeizeConfirm(TimedLinkBase physicalLayer);
}

package ax25;

import com.prisavia.common.SeverityLevel;
import com.prisavia.service.WoADService;

import java.util.Arrays;

import datalink.DataSender;

/**
 * Splits outgoing data into frames that fit the maximum packet length.
 */
public class Ax25Segmenter
    implements DataSender {
    /**
     * Fixed at construction; every frame built here carries this callsign.
     */
    private final String callsign;
    /**
     * Not final because release() clears it; no data may be sent through this segmenter
     * afterwards.
     */
    private DataLinkStateMachine link;
    private final Ax25Config config;

    /**
     * Construct the class.
     *
     * @param link the data link that is passed to the segmenter
     * @param callsign the caller's callsign
     */
    Ax25Segmenter(DataLinkStateMachine link, String callsign) {
        // The accepting-connections check reads this captured configuration, while the frame size
        // is read from the link on every send.
        this.config = link.getParameters();
        this.link = link;
        this.callsign = callsign;
    }

    /**
     * Send an outgoing data item.
     *
     * @param data the data to send
     * @param expedited if the item is expedited
     */
    private void sendSegmented(byte[] data, boolean expedited) {
        DataLinkStateMachine link = this.link;
        // A null data item sends nothing and raises no error. Items no longer than the maximum
        // packet length go out as a single frame.
        if (data != null) {
            int bytesToSend = 0; // the number of bytes sent in this chunk
            int dataItemStart = 0; // the placeholder within the data item
            int segmentsLeft; // the number of segments required to send the data item
            boolean firstSegment = true; // is this the first segment in the data item?

            // does the data fit in one frame?
            int segmentThreshold = link.getParameters().getMaxPacketLength();
            if (data.length > segmentThreshold) {
                // In segmented mode at most 128 frames' worth is allowed. With the default length
                // of 128 that is 16384 bytes, and anything longer is refused with DL_ERROR_Y.
                if (this.config.isAcceptingConnections()) {
                    // does segmentation make sense at all?
                    if (data.length > (this.link.getParameters().getMaxPacketLength() * 128)) {
                        // the data is too long
                        this.link.getLayerManager().errorIndication(DataLinkError.DL_ERROR_Y);
                        // A refused item queues no frames at all.
                        return;
                    }

                    // if this point is reached, we have to segment
                    if (this.config.isAcceptingConnections()) {
                        // Each segment payload is two bytes short of the limit, e.g. 128 becomes
                        // 126.
                        segmentThreshold = segmentThreshold - 2; // leave room for the segmentation header
                        // segmentsLeft drops by one per frame. For example, 300 bytes at 126 per
                        // segment are sent as 126, 126 and 48 bytes with counts 2, 1 and 0.
                        segmentsLeft = (data.length - 1) / segmentThreshold;

                        while (dataItemStart < data.length) {
                            // The last chunk takes whatever remains, so it may be shorter.
                            bytesToSend = Math.min(segmentThreshold, data.length - dataItemStart);
                            // Expedited data goes through onUnitDataRequest as unnumbered frames;
                            // other data goes through onDataRequest.
                            if (expedited) {
                                link.onUnitDataRequest(Ax25Frame.createUnnumberedSegment(Arrays.copyOfRange(data, dataItemStart, dataItemStart + bytesToSend), segmentsLeft, firstSegment, callsign));
                            } else {
                                link.onDataRequest(Ax25Frame.createSegmentInfo(Arrays.copyOfRange(data, dataItemStart, dataItemStart + bytesToSend), segmentsLeft, firstSegment, callsign));
                            }
                            segmentsLeft--;
                            dataItemStart = dataItemStart + bytesToSend;
                            firstSegment = false;
                        }
                    }
                } else {
                    // without segmentation the data is split into frames of the maximum length
                    while (dataItemStart < data.length) {
                        // Without segmentation each chunk is an independent frame with no header,
                        // so the receiver gets separate items of up to the maximum length.
                        bytesToSend = Math.min(segmentThreshold, data.length - dataItemStart);
                        if (expedited) {
                            link.onUnitDataRequest(Ax25Frame.createUi(Arrays.copyOfRange(data, dataItemStart, dataItemStart + bytesToSend), callsign));
                        } else {
                            link.onDataRequest(Ax25Frame.createInformation(Arrays.copyOfRange(data, dataItemStart, dataItemStart + bytesToSend), callsign));
                        }
                        dataItemStart = dataItemStart + bytesToSend;
                    }
                }
            } else {
                if (expedited) {
                    link.onUnitDataRequest(Ax25Frame.createUi(data, callsign));
                } else {
                    link.onDataRequest(Ax25Frame.createInformation(data, callsign));
                }
            }
        }
    }

    /**
     * This entry point always passes expedited=false, so only information frames leave through it.
     */
    @Override
    @SuppressWarnings("unused")
    public void dlDataRequest(byte[] data) {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25SegmenterStateMachine.dlDataRequest", null);

        // call the helper method to execute the request
        sendSegmented(data, false);
    }

    public void release() {
        // Drops the link reference only; the link itself is not shut down here.
        if (link != null) {
            link = null;
        }
    }
}

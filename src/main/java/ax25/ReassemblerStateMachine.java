package ax25;

import com.prisavia.common.SeverityLevel;
import com.prisavia.service.WoADService;

import w1.DataLinkIndications;

import java.util.Arrays;

/* A ReassemblerStateMachine holds the logic for reassembling segmented frames received from a DataLinkStateMachine
 * and delivers the result to the owner's layer manager. Any error in processing fragments reports an error and stops reassembly. */
public class ReassemblerStateMachine implements DataLinkIndications {
    /**
     * expectedSegments holds the countdown value of the last accepted fragment. receivedBytes is
     * the write offset into reassembledFrame's info buffer.
     */
    private int expectedSegments;
    private int receivedBytes;
    private Ax25Frame reassembledFrame;
    private Ax25Timer t210Timer;
    private ReassemblerState state;
    private DataLinkStateMachine owner;

    public enum ReassemblerState {
        REASSEMBLER_READY,
        REASSEMBLER_REASSEMBLING_DATA,
        REASSEMBLER_REASSEMBLING_UNIT_DATA
    }

    /*
     * #pragma mark - Object life cycle
     */

    /* Build an instance. */
    public ReassemblerStateMachine(DataLinkStateMachine owner) {
        this.state = ReassemblerState.REASSEMBLER_READY;
        this.owner = owner;
        this.reassembledFrame = null;
        this.expectedSegments = 0;
        this.receivedBytes = 0;
        ReassemblerStateMachine self = this;
        this.t210Timer = new Ax25Timer(() -> self.onReassemblyTimeout(), "T210");
    }

    /*
     * #pragma mark - Helper methods
     */

    /* Reassembly aborted. */
    private void abort() {
        // Drops partial data and returns to READY so the caller can reprocess the frame that
        // caused the abort.
        this.clearReceivedBytes();
        t210Timer.stop();
        owner.getLayerManager().errorIndication(DataLinkError.DL_ERROR_Z);
        state = ReassemblerState.REASSEMBLER_READY;
    }

    /* Process a frame according to the current state. */
    private void processFrame(Ax25Frame request, boolean unitData) {
        switch (state) {
            case REASSEMBLER_READY:
                if (request.getPid() == Ax25Pid.PID_SEGMENTATION_FRAGMENT.getValue()) {
                    // Bit 7 of the first info byte marks the first fragment. The low 7 bits give
                    // the number of fragments still to come.
                    if ((request.getFirstInfoByte() & ~0x7F) != 0) { /* First fragment */
                        // Extract first byte, should be in [0,127]
                        expectedSegments = request.getFirstInfoByte() & 0xFF & 0x7F;
                        reassembledFrame = new Ax25Frame();
                        reassembledFrame.getControl().setSendSeq(request.getControl().getSendSeq());
                        // The buffer is sized from the first fragment's length. For example, 100
                        // info bytes with first byte 0x83 means 3 more fragments, so 100 × 4 = 400
                        // bytes. Later fragments must fit in what is left, and the last one trims
                        // the buffer to the bytes received.
                        reassembledFrame.setInfo(new byte[request.getInfoLength() * (expectedSegments + 1)]);
                        reassembledFrame.setPid(Ax25Pid.PID_NO_LAYER_3_PROTOCOL.getValue());
                        receivedBytes = 0;
                        receivedBytes = reassembledFrame.copyInfoFrom(request, receivedBytes);
                        // Reassembly must see its next fragment within 5000 ms; each middle
                        // fragment restarts the timer.
                        t210Timer.start(5000);
                        // The kind of the first fragment fixes which kind of frame may continue
                        // the reassembly.
                        if (unitData)
                            state = ReassemblerState.REASSEMBLER_REASSEMBLING_UNIT_DATA;
                        else
                            state = ReassemblerState.REASSEMBLER_REASSEMBLING_DATA;
                    } else { /* Not a first fragment, triggers an error */
                        owner.getLayerManager().errorIndication(DataLinkError.DL_ERROR_Z);
                    }
                } else {
                    /* Deliver */
                    if (unitData)
                        owner.getLayerManager().unitDataIndication(request);
                    else
                        owner.getLayerManager().dataIndication(request);
                }
                break;
            case REASSEMBLER_REASSEMBLING_UNIT_DATA:
                if (unitData) {
                    /* Process state */
                    processFragment(request, true);
                } else {
                    /* Abort */
                    this.abort();
                    /* Process data frame */
                    this.dlDataIndication(request);
                }
                break;
            case REASSEMBLER_REASSEMBLING_DATA:
                if (unitData) {
                    /* Abort */
                    this.abort();
                    /* Process unit data frame */
                    this.dlUnitDataIndication(request);
                } else {
                    /* Process state */
                    processFragment(request, false);
                }
                break;
        }
    }

    private void clearReceivedBytes() {
        receivedBytes = 0;
    }

    /* Process a subsequent fragment. */
    private void processFragment(Ax25Frame request, boolean unitData) {
        // A continuation must have bit 7 clear, carry exactly one less than the previous count (3,
        // 2, 1, 0 after a first byte of 0x83), and fit in the remaining buffer space.
        if (request.getPid() == Ax25Pid.PID_SEGMENTATION_FRAGMENT.getValue() &&
            (request.getFirstInfoByte() & ~0x7F) == 0 &&
            (request.getFirstInfoByte() == (expectedSegments - 1)) &&
            reassembledFrame != null &&
            request.getInfoLength() <= reassembledFrame.getInfoLength() - receivedBytes)
        {
            // Extract first byte, should be in [0,127]
            expectedSegments = request.getFirstInfoByte() & 0xFF;
            // A count of 0 marks the last fragment. The frame is delivered with the PID and
            // sequence set from the first fragment.
            if (expectedSegments == 0) { /* Last fragment */
                t210Timer.stop();
                receivedBytes += reassembledFrame.copyInfoFrom(request, receivedBytes);
                reassembledFrame.setInfo(Arrays.copyOf(reassembledFrame.getInfo(), receivedBytes));
                if (unitData)
                    owner.getLayerManager().unitDataIndication(reassembledFrame);
                else
                    owner.getLayerManager().dataIndication(reassembledFrame);
                state = ReassemblerState.REASSEMBLER_READY;
            } else { /* Restart timer */
                t210Timer.restart();
                receivedBytes += reassembledFrame.copyInfoFrom(request, receivedBytes);
            }
        } else { /* Not the expected fragment, abort and delete */
            // The out-of-sequence fragment is dropped and the error is reported.
            this.clearReceivedBytes();
            t210Timer.stop();
            owner.getLayerManager().errorIndication(DataLinkError.DL_ERROR_Z);
            state = ReassemblerState.REASSEMBLER_READY;
        }
    }

    /* T210 timeout, report an error while reassembling. */
    private void onReassemblyTimeout() {
        // On timeout in either reassembling state, the partial data is dropped and the error is
        // reported.
        switch (state) {
            case REASSEMBLER_REASSEMBLING_UNIT_DATA:
            case REASSEMBLER_REASSEMBLING_DATA: {
                this.clearReceivedBytes();
                owner.getLayerManager().errorIndication(DataLinkError.DL_ERROR_Z);
                state = ReassemblerState.REASSEMBLER_READY;
                break;
            }
            default: {
                break;
            }
        }
    }

    /* Process unit data received from the data link. */
    @Override
    public void dlUnitDataIndication(Ax25Frame request) {
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_1, "AX25ReassemblerStateMachine.dlUnitDataIndication mState=" + state.name(), null);
        processFrame(request, true);
    }

    /* Process data received from the data link. */
    @Override
    public void dlDataIndication(Ax25Frame request) {
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_1, "AX25ReassemblerStateMachine.dlDataIndication mState=" + state.name(), null);
        processFrame(request, false);
    }

    /* Restart the timer. */
    public void pauseTimer() {
        // pauseTimer restarts T210, starting a fresh 5000 ms period. The null check keeps it
        // harmless after release().
        if (t210Timer != null)
            t210Timer.restart();
    }

    /* Stop the timer. */
    public void stopTimer() {
        if (t210Timer != null)
            t210Timer.stop();
    }

    /* Release the owner and cancel the timer. */
    public void release() {
        // After release, owner and the timer are null. pauseTimer and stopTimer are guarded; frame
        // processing still dereferences owner.
        if (owner != null)
            owner = null;
        if (t210Timer != null) {
            t210Timer.stop();
            t210Timer = null;
        }
    }
}

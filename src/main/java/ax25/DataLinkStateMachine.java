package ax25;

import app.modem.PhysicalLayer;
import com.prisavia.common.SeverityLevel;
import com.prisavia.service.WoADService;
import datalink.DataLinkService;
import datalink.LinkInterface;
import datalink.LinkMultiplexerRequests;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import static ax25.DataLinkState.DL_AWAITING_CONNECTION;
import static ax25.DataLinkState.DL_AWAITING_CONNECTION_V2_2;
import static ax25.DataLinkState.DL_AWAITING_RELEASE;
import static ax25.DataLinkState.DL_CONNECTED;
import static ax25.DataLinkState.DL_DISCONNECTED;
import static ax25.DataLinkState.DL_TIMER_RECOVERY;
import static com.prisavia.common.SeverityLevel.SEVERITY_LEVEL_AX25_0;
import static com.prisavia.common.SeverityLevel.SEVERITY_LEVEL_AX25_1;

/**
 * Holds all per-link state; the private constructor leaves the worker unstarted and unregistered,
 * so create is the only working entry point.
 */
public class DataLinkStateMachine implements DataLinkService, LinkInterface {
    private int sendStateVariable;
    /**
     * V(R): the N(S) expected next from the peer; it is sent back as N(R) in every
     * acknowledgement.
     */
    private int receiveStateVariable;
    /**
     * V(A): the oldest N(S) not yet acknowledged by the peer; V(A) == V(S) means nothing is
     * outstanding.
     */
    private int acknowledgeStateVariable;

    /**
     * Frames received ahead of V(R) in selective-reject mode, keyed by their N(S), until the gap
     * before them is filled.
     */
    private final Map<Integer, Ax25Frame> outOfSequenceFrames = Collections.synchronizedMap(new androidx.collection.ArrayMap<>());
    private final Map<Integer, Ax25Frame> unacknowledgedFrames = Collections.synchronizedMap(new androidx.collection.ArrayMap<>());
    private final List<Ax25Frame> outgoingQueue = Collections.synchronizedList(new ArrayList<>(16));

    /**
     * Starts with one permit so the worker's first pass runs at once; every transitionTo and
     * enqueue adds a permit, and each permit lets the worker try to send one queued frame.
     */
    private final Semaphore queueSignal = new Semaphore(1, true);

    /**
     * Current T1 (acknowledgement) timeout, rescaled by selectT1Value and the connect paths.
     */
    private long t1Value = 3000L;
    /**
     * Idle-link poll timeout; onConnectRequest sets it to ten times the round-trip estimate.
     */
    private long t3Value = 15000L;

    private DataLinkState state = DL_DISCONNECTED;

    private Ax25DataLinkAccessPoint linkManager;

    private ParamNegotiator xidHandler;
    private LinkMultiplexer linkRegistry;
    private LinkMultiplexerRequests listener;

    private final Ax25Config parameters;
    private final Ax25Address localAddress;
    private final Ax25Address digipeaterAddress;
    private final Ax25Address remoteAddress;
    private final Ax25Address destinationAddress;
    private final String label;

    /**
     * True while this end asked for the connection; a UA then yields connectConfirm, and queued
     * data is dropped rather than held.
     */
    private boolean connectionPending;
    private boolean peerReceiverBusy;
    private boolean ownReceiverBusy;
    private boolean rejectExceptionCondition;
    /**
     * Set when an acknowledgement is owed and a seize request is out; onSeizeConfirm then sends
     * the RR or RNR and clears it.
     */
    private boolean acknowledgePending;

    /**
     * Smoothed round-trip estimate, the base for T1; selectT1Value updates it and the connect
     * paths reset it from computeRoundTripTimeout.
     */
    private long smoothedRoundTrip;
    private RejectMode rejectMode;
    /**
     * Number of selective rejects outstanding; each in-sequence delivery lowers it by one, never
     * below zero.
     */
    private int srejectCount;

    /**
     * T1 expiries in the current recovery or connect attempt, compared with retryLimit to decide
     * when to give up.
     */
    private long retryCount;

    /**
     * True selects modulo-128 sequence numbers (SABME); false selects modulo 8 (SABM).
     */
    private boolean extendedModulo;

    private final int maxInfoLength = 256;
    private int retryLimit;

    private final Ax25Timer t1Timer;
    private final Ax25Timer t2Timer;
    private final Ax25Timer t3Timer;

    private Thread workerThread;

    private DataLinkStateMachine(Ax25Config parameters, Ax25DataLinkAccessPoint accessPoint, PhysicalLayer physicalLayer, Ax25Address localAddr, Ax25Address digipeaterAddr, Ax25Address remoteAddr, Ax25Address destAddr, String label) {
        this.linkManager = accessPoint;
        this.xidHandler = null;
        this.linkRegistry = Ax25LinkRegistry.obtain(parameters, physicalLayer);
        this.listener = this.linkRegistry;
        this.parameters = parameters;
        this.localAddress = localAddr;
        this.digipeaterAddress = digipeaterAddr;
        this.remoteAddress = remoteAddr;
        this.destinationAddress = destAddr;
        this.label = label;
        this.connectionPending = false;
        this.peerReceiverBusy = false;
        this.ownReceiverBusy = false;
        this.rejectExceptionCondition = false;
        this.acknowledgePending = false;
        this.smoothedRoundTrip = 0;
        this.rejectMode = RejectMode.DL_REJECT_REJ;
        this.srejectCount = 0;
        this.retryCount = 0;
        this.extendedModulo = false;
        this.retryLimit = parameters.getMaxRetries();
        // Both timers route their expiry through expireLocked, so T1 and T3 handlers run under the
        // same lock as received frames and the worker.
        this.t1Timer = new Ax25Timer(() -> expireLocked(this::triggerT1), "T1");
        this.t2Timer = null;
        this.t3Timer = new Ax25Timer(() -> expireLocked(this::triggerT3), "T3");
        // All three sequence variables start at zero, as they do after any link reset.
        resetStateVariables();
        this.workerThread = null;
    }

    /**
     * Answers a received DISC according to state; only a connected link is torn down, other states
     * just answer and stay put.
     */
    private void handleDisconnect(Ax25Frame frame) {
        boolean pollBit;
        SeverityLevel level = SEVERITY_LEVEL_AX25_1;

        WoADService.logSilently(level, "AX25DataLinkStateMachine.handleDisconnect: mState=" + state.name(), null);

        switch (state) {
            case DL_DISCONNECTED:
            case DL_AWAITING_CONNECTION:
            case DL_AWAITING_CONNECTION_V2_2:
                // Not connected: the reply is DM with the F bit copied from the DISC's P bit.
                pollBit = frame.isPollBitSet();
                LinkMultiplexerRequests requests = listener;
                if (requests != null) {
                    Ax25Frame response = Ax25Frame.createCommand(pollBit, ControlType.U_DisconnectedMode, linkManager.getLogTag());
                    requests.lmDataRequest(this, response);
                }
                // Same state, but transitionTo still releases a permit so the worker re-checks the
                // queue.
                transitionTo(state);
                break;

            case DL_AWAITING_RELEASE:
                // Both ends are disconnecting at once: the DISC is answered with UA on the
                // expedited path and T1 keeps waiting for the peer's own UA.
                pollBit = frame.isPollBitSet();
                requests = listener;
                if (requests != null) {
                    Ax25Frame response = Ax25Frame.createCommand(pollBit, ControlType.U_UnnumberedAcknowledge, linkManager.getLogTag());
                    requests.lmExpeditedDataRequest(this, response);
                }
                transitionTo(DL_AWAITING_RELEASE);
                break;

            case DL_CONNECTED:
            case DL_TIMER_RECOVERY:
                // Queued and unacknowledged data is discarded before the UA, since the sequence
                // numbers lose meaning once the link goes down.
                clearQueues();
                pollBit = frame.isPollBitSet();
                requests = listener;
                if (requests != null) {
                    Ax25Frame response = Ax25Frame.createCommand(pollBit, ControlType.U_UnnumberedAcknowledge, linkManager.getLogTag());
                    requests.lmDataRequest(this, response);
                }
                linkManager.disconnectIndication();
                t1Timer.stop();
                t3Timer.stop();
                transitionTo(DL_DISCONNECTED);
                break;
        }
    }

    /**
     * A DM from the peer means it is not or no longer connected; in the awaiting states only a DM
     * with the F bit answers this end's SABM, SABME or DISC.
     */
    private void handleDisconnectMode(Ax25Frame frame) {
        SeverityLevel level = SEVERITY_LEVEL_AX25_1;

        WoADService.logSilently(level, "AX25DataLinkStateMachine.handleDisconnectMode: mState=" + state.name(), null);

        switch (state) {
            case DL_AWAITING_CONNECTION:
            case DL_AWAITING_CONNECTION_V2_2:
                // DM with F answers the connect attempt: the peer refused, so the attempt ends and
                // the user is told.
                if (frame.isPollBitSet()) {
                    clearQueues();
                    linkManager.disconnectIndication();
                    t1Timer.stop();
                    transitionTo(DL_DISCONNECTED);
                } else {
                    // A DM without F is not an answer to the poll and is left for T1 to resolve.
                    transitionTo(state);
                }
                break;

            case DL_AWAITING_RELEASE:
                if (frame.isPollBitSet()) {
                    linkManager.disconnectIndication();
                    t1Timer.stop();
                    transitionTo(DL_DISCONNECTED);
                } else {
                    transitionTo(DL_AWAITING_RELEASE);
                }
                break;

            case DL_CONNECTED:
            case DL_TIMER_RECOVERY:
                // Connected but the peer reports disconnected mode: error E, then everything is
                // torn down locally without sending a reply.
                linkManager.errorIndication(DataLinkError.DL_ERROR_E);
                linkManager.disconnectIndication();
                clearQueues();
                t1Timer.stop();
                t3Timer.stop();
                transitionTo(DL_DISCONNECTED);
                break;
        }
    }

    private void handleFrameI(Ax25Frame frame) {
        SeverityLevel level = SEVERITY_LEVEL_AX25_1;

        WoADService.logSilently(level, "AX25DataLinkStateMachine.handleFrameI: mState=" + state.name(), null);

        LinkMultiplexerRequests requests = null;

        switch (state) {
            case DL_AWAITING_RELEASE:
                if (frame.isPollBitSet()) {
                    requests = listener;
                    if (requests != null) {
                        Ax25Frame response = Ax25Frame.createCommand(true, ControlType.U_DisconnectedMode, linkManager.getLogTag());
                        requests.lmDataRequest(this, response);
                    }
                } else {
                    ignore();
                }
                transitionTo(DL_AWAITING_RELEASE);
                break;

            case DL_CONNECTED:
            case DL_TIMER_RECOVERY:
                if (frame.isCommand()) {
                    WoADService.logSilently(level, "AX25DataLinkStateMachine.handleFrameI: isCommand", null);
                    // The information field limit is checked before N(R), so an oversized frame
                    // never acknowledges anything.
                    if (frame.getInfoLength() <= maxInfoLength) {
                        WoADService.logSilently(level, "AX25DataLinkStateMachine.handleFrameI: getInformationLength ok", null);
                        // The piggybacked N(R) must lie between V(A) and V(S); only then may it
                        // acknowledge sent frames.
                        if (isValidReceiveSequenceNumber(acknowledgeStateVariable, frame.getReceiveSeq(), sendStateVariable)) {
                            WoADService.logSilently(level, "AX25DataLinkStateMachine.handleFrameI: isValidReceiveSequenceNumber", null);
                            checkIFrameAcknowledged(frame);
                            // Own receiver busy: the data itself is not delivered and V(R) does
                            // not move; a poll is answered with RNR carrying the unchanged V(R).
                            if (ownReceiverBusy) {
                                WoADService.logSilently(level, "AX25DataLinkStateMachine.handleFrameI: mOwnReceiverBusy", null);
                                if (frame.isPollBitSet()) {
                                    int nr = receiveStateVariable;
                                    requests = listener;
                                    if (requests != null) {
                                        Ax25Frame response = Ax25Frame.createSupervisory(true, ControlType.S_ReceiveNotReady, Ax25Frame.FrameKind.Response, nr, linkManager.getLogTag());
                                        requests.lmDataRequest(this, response);
                                    }
                                    acknowledgePending = false;
                                } else {
                                    ignore();
                                }
                                transitionTo(DL_CONNECTED);
                            } else {
                                WoADService.logSilently(level, "AX25DataLinkStateMachine.handleFrameI: !mOwnReceiverBusy", null);
                                // In-sequence frame: V(R) advances before delivery, so the later
                                // drain of outOfSequenceFrames starts at the next number. Example,
                                // modulo 8: V(R)=2 with 3 and 4 buffered; frame 2 arrives, V(R)
                                // becomes 3, then 3 and 4 are delivered and V(R) ends at 5.
                                if (frame.getSendSeq() == receiveStateVariable) {
                                    WoADService.logSilently(level, "AX25DataLinkStateMachine.handleFrameI: getSendSequenceNumber == mReceiveStateVariable", null);
                                    incrementReceiveState();
                                    // An in-sequence frame closes any REJ exception, so a later
                                    // gap may trigger a new REJ.
                                    rejectExceptionCondition = false;
                                    int count = srejectCount;
                                    if (count > 0) {
                                        srejectCount = count - 1;
                                    }
                                    linkManager.getTimerView().dlDataIndication(frame);
                                    WoADService.logSilently(level, "AX25DataLinkStateMachine.handleFrameI: dlDataIndication", null);
                                    // deliver any buffered frames that are now in sequence
                                    while (outOfSequenceFrames.get(receiveStateVariable) != null) {
                                        Ax25Frame bufferedFrame = outOfSequenceFrames.get(receiveStateVariable);
                                        outOfSequenceFrames.remove(receiveStateVariable);
                                        linkManager.getTimerView().dlDataIndication(bufferedFrame);
                                        incrementReceiveState();
                                    }
                                    // A poll must be answered at once with RR F=1 carrying the new
                                    // V(R).
                                    if (frame.isPollBitSet()) {
                                        WoADService.logSilently(SEVERITY_LEVEL_AX25_1, "AX25DataLinkStateMachine.handleFrameI: packet is poll", null);
                                        int nr = receiveStateVariable;
                                        requests = listener;
                                        if (requests != null) {
                                            Ax25Frame response = Ax25Frame.createSupervisory(true, ControlType.S_ReceiveReady, Ax25Frame.FrameKind.Response, nr, linkManager.getLogTag());
                                            requests.lmDataRequest(this, response);
                                        }
                                        acknowledgePending = false;
                                        transitionTo(state);
                                    } else {
                                        SeverityLevel pollLevel = SEVERITY_LEVEL_AX25_1;

                                        WoADService.logSilently(pollLevel, "AX25DataLinkStateMachine.handleFrameI: !packet is poll", null);
                                        // Without a poll the acknowledgement is deferred: a seize
                                        // request is issued once, and onSeizeConfirm sends the RR;
                                        // a second frame before the confirm just rides on the
                                        // pending one.
                                        if (acknowledgePending) {
                                            WoADService.logSilently(pollLevel, "AX25DataLinkStateMachine.handleFrameI: mAcknowledgePending", null);
                                            transitionTo(state);
                                        } else {
                                            WoADService.logSilently(pollLevel, "AX25DataLinkStateMachine.handleFrameI: !mAcknowledgePending", null);
                                            requests = listener;
                                            if (requests != null) {
                                                requests.lmSeizeRequest(this);
                                            }
                                            acknowledgePending = true;
                                            transitionTo(state);
                                        }
                                    }
                                } else if (rejectExceptionCondition) {
                                    // A REJ is already outstanding, so further out-of-sequence
                                    // frames are dropped until the resent frame at V(R) arrives;
                                    // only a poll gets an RR.
                                    if (frame.isPollBitSet()) {
                                        int nr = receiveStateVariable;
                                        requests = listener;
                                        if (requests != null) {
                                            Ax25Frame response = Ax25Frame.createSupervisory(true, ControlType.S_ReceiveReady, Ax25Frame.FrameKind.Response, nr, linkManager.getLogTag());
                                            requests.lmDataRequest(this, response);
                                        }
                                        acknowledgePending = false;
                                    } else {
                                        ignore();
                                    }
                                    transitionTo(state);
                                } else if (rejectMode == RejectMode.DL_REJECT_SREJ) {
                                    // Selective-reject mode keeps the out-of-sequence frame keyed
                                    // by its N(S), to be delivered once V(R) reaches it.
                                    outOfSequenceFrames.put(frame.getSendSeq(), frame);
                                    // Selective rejects are already outstanding: an SREJ is sent
                                    // with this frame's N(S) and F=0, and the count grows by one.
                                    if (srejectCount > 0) {
                                        int nr = frame.getSendSeq();
                                        srejectCount++;
                                        requests = listener;
                                        if (requests != null) {
                                            Ax25Frame response = Ax25Frame.createSupervisory(false, ControlType.S_SelectiveReject, Ax25Frame.FrameKind.Response, nr, linkManager.getLogTag());
                                            requests.lmDataRequest(this, response);
                                        }
                                        acknowledgePending = false;
                                        transitionTo(state);
                                    } else if (frame.getSendSeq() > receiveStateVariable + 1) {
                                        sendReject(frame.isPollBitSet());
                                    } else {
                                        // A gap of exactly one frame gets an SREJ naming V(R) with
                                        // F=1, asking only for the single missing frame.
                                        srejectCount++;
                                        requests = listener;
                                        if (requests != null) {
                                            Ax25Frame response = Ax25Frame.createSupervisory(true, ControlType.S_SelectiveReject, Ax25Frame.FrameKind.Response, receiveStateVariable, linkManager.getLogTag());
                                            requests.lmDataRequest(this, response);
                                        }
                                        acknowledgePending = false;
                                        transitionTo(state);
                                    }
                                } else {
                                    // Out-of-sequence frame in REJ mode: it is discarded.
                                    sendReject(frame.isPollBitSet());
                                }
                            }
                        } else {
                            // N(R) outside V(A)..V(S) cannot be trusted, so the link is
                            // re-established; the awaiting state matches the modulo in use.
                            recoverFromError();
                            if (extendedModulo) {
                                transitionTo(DL_AWAITING_CONNECTION_V2_2);
                            } else {
                                transitionTo(DL_AWAITING_CONNECTION);
                            }
                        }
                    } else {
                        linkManager.errorIndication(DataLinkError.DL_ERROR_O);
                        establishDataLink();
                        clearConnectPending();
                        transitionTo(DL_AWAITING_CONNECTION);
                    }
                } else {
                    linkManager.errorIndication(DataLinkError.DL_ERROR_S);
                    transitionTo(state);
                }
                break;
        }
    }

    /**
     * Handles a received FRMR, which means the peer could not accept a frame; the link is reset,
     * or in the v2.2 connect attempt the connection falls back to modulo 8.
     */
    private void handleFrameReject() {
        SeverityLevel level = SEVERITY_LEVEL_AX25_1;

        WoADService.logSilently(level, "AX25DataLinkStateMachine.handleFrameReject: mState=" + state.name(), null);

        switch (state) {
            case DL_CONNECTED:
                linkManager.errorIndication(DataLinkError.DL_ERROR_K);
                establishDataLink();
                clearConnectPending();
                if (extendedModulo) {
                    transitionTo(DL_AWAITING_CONNECTION_V2_2);
                } else {
                    transitionTo(DL_AWAITING_CONNECTION);
                }
                break;

            // From timer recovery the link is forced back to modulo 8 with REJ before the SABM is
            // sent.
            case DL_TIMER_RECOVERY:
                linkManager.errorIndication(DataLinkError.DL_ERROR_K);
                enableRejMode();
                establishDataLink();
                clearConnectPending();
                transitionTo(DL_AWAITING_CONNECTION);
                break;

            case DL_AWAITING_CONNECTION_V2_2:
                // The peer rejected SABME: T1 is rebuilt from the configured timeout, the mode
                // drops to modulo 8 and a plain SABM follows. Example: frack 3, no repeaters,
                // gives a round trip of 3000 and T1 of 6000.
                t1Value = (smoothedRoundTrip = computeRoundTripTimeout()) * 2;
                enableRejMode();
                establishDataLink();
                markConnectPending();
                transitionTo(DL_AWAITING_CONNECTION);
                break;
        }
    }

    private void handleReceiveNotReady(Ax25Frame frame) {
        SeverityLevel level = SEVERITY_LEVEL_AX25_1;

        WoADService.logSilently(level, "AX25DataLinkStateMachine.handleReceiveNotReady: mState=" + state.name(), null);

        switch (state) {
            case DL_AWAITING_RELEASE:
                // During release only a poll gets an answer, a DM with F=1.
                if (frame.isPollBitSet()) {
                    LinkMultiplexerRequests requests = listener;
                    if (requests != null) {
                        Ax25Frame response = Ax25Frame.createCommand(true, ControlType.U_DisconnectedMode, linkManager.getLogTag());
                        requests.lmDataRequest(this, response);
                    }
                } else {
                    ignore();
                }
                transitionTo(DL_AWAITING_RELEASE);
                break;

            case DL_CONNECTED:
                // The busy flag is set first, so checkIFrameAcknowledged takes its busy branch and
                // keeps T1 running to poll the peer later.
                peerReceiverBusy = true;
                checkNeedForResponse(frame);
                if (isValidReceiveSequenceNumber(acknowledgeStateVariable, frame.getReceiveSeq(), sendStateVariable)) {
                    checkIFrameAcknowledged(frame);
                    transitionTo(DL_CONNECTED);
                } else {
                    recoverFromError();
                    // An invalid N(R) here always falls back to the modulo-8 awaiting state,
                    // unlike the RR path.
                    transitionTo(DL_AWAITING_CONNECTION);
                }
                break;

            case DL_TIMER_RECOVERY:
                peerReceiverBusy = true;
                handleRRRNRTimerRecovery(frame);
                break;
        }
    }

    /**
     * RR from the peer: clears the busy flag and applies its N(R); the following transitionTo
     * wakes the worker, which may now send.
     */
    private void handleReceiveReady(Ax25Frame frame) {
        SeverityLevel level = SEVERITY_LEVEL_AX25_1;

        WoADService.logSilently(level, "AX25DataLinkStateMachine.handleReceiveReady: mState=" + state.name(), null);

        LinkMultiplexerRequests requests = null;

        switch (state) {
            case DL_AWAITING_RELEASE:
                if (frame.isPollBitSet()) {
                    requests = listener;
                    if (requests != null) {
                        Ax25Frame response = Ax25Frame.createCommand(true, ControlType.U_DisconnectedMode, linkManager.getLogTag());
                        requests.lmDataRequest(this, response);
                    }
                } else {
                    ignore();
                }
                break;

            case DL_CONNECTED:
                peerReceiverBusy = false;
                checkNeedForResponse(frame);
                // N(R) is validated against the window before it may move V(A).
                if (isValidReceiveSequenceNumber(acknowledgeStateVariable, frame.getReceiveSeq(), sendStateVariable)) {
                    checkIFrameAcknowledged(frame);
                    transitionTo(DL_CONNECTED);
                } else {
                    recoverFromError();
                    if (extendedModulo) {
                        transitionTo(DL_AWAITING_CONNECTION_V2_2);
                    } else {
                        transitionTo(DL_AWAITING_CONNECTION);
                    }
                }
                break;

            // In timer recovery the shared RR/RNR routine decides whether the F bit ends recovery.
            case DL_TIMER_RECOVERY:
                peerReceiverBusy = false;
                handleRRRNRTimerRecovery(frame);
                break;
        }
    }

    /**
     * REJ from the peer: N(R) acknowledges everything before it and asks for go-back-N
     * retransmission from N(R).
     */
    private void handleReject(Ax25Frame frame) {
        SeverityLevel level = SEVERITY_LEVEL_AX25_1;

        WoADService.logSilently(level, "AX25DataLinkStateMachine.handleReject: mState=" + state.name(), null);

        LinkMultiplexerRequests requests = null;

        switch (state) {
            case DL_AWAITING_RELEASE:
                if (frame.isPollBitSet()) {
                    requests = listener;
                    if (requests != null) {
                        Ax25Frame response = Ax25Frame.createCommand(true, ControlType.U_DisconnectedMode, linkManager.getLogTag());
                        requests.lmDataRequest(this, response);
                    }
                } else {
                    ignore();
                }
                break;

            case DL_CONNECTED:
                peerReceiverBusy = false;
                checkNeedForResponse(frame);

                // REJ acknowledges up to N(R) and asks for everything after it, so the round trip
                // is measured and T1 restarts for the resent frames.
                if (isValidReceiveSequenceNumber(acknowledgeStateVariable, frame.getReceiveSeq(), sendStateVariable)) {
                    WoADService.logSilently(level, "AX25DataLinkStateMachine.handleReject: isValidReceiveSequenceNumber", null);
                    acknowledgeStateVariable = frame.getReceiveSeq();
                    t1Timer.stop();
                    selectT1Value();
                    t1Timer.start(t1Value);
                    t3Timer.stop();
                    acknowledgePending = false;
                    invokeRetransmission(frame);
                    transitionTo(DL_CONNECTED);
                } else {
                    WoADService.logSilently(level, "AX25DataLinkStateMachine.handleReject: !isValidReceiveSequenceNumber", null);
                    recoverFromError();
                    transitionTo(DL_AWAITING_CONNECTION);
                }
                break;

            case DL_TIMER_RECOVERY:
                peerReceiverBusy = false;

                // A response with F answers this end's enquiry, so T1 stops and recovery ends if
                // nothing remains outstanding.
                if (frame.isResponse() && frame.isPollBitSet()) {
                    t1Timer.stop();
                    selectT1Value();
                    if (isValidReceiveSequenceNumber(acknowledgeStateVariable, frame.getReceiveSeq(), sendStateVariable)) {
                        int ack = frame.getReceiveSeq();
                        acknowledgeStateVariable = ack;
                        // V(S) equal to the new V(A) means all sent frames are acknowledged: T3
                        // resumes idle polling and the state returns to connected.
                        if (sendStateVariable == ack) {
                            t3Timer.start(t3Value);
                            transitionTo(DL_CONNECTED);
                        } else {
                            invokeRetransmission(frame);
                            transitionTo(DL_TIMER_RECOVERY);
                        }
                    } else {
                        recoverFromError();
                        transitionTo(DL_AWAITING_CONNECTION);
                    }
                } else if (frame.isCommand() && frame.isPollBitSet()) {
                    enquiryResponse(true);
                    if (isValidReceiveSequenceNumber(acknowledgeStateVariable, frame.getReceiveSeq(), sendStateVariable)) {
                        int ack = frame.getReceiveSeq();
                        acknowledgeStateVariable = ack;
                        if (sendStateVariable == ack) {
                            transitionTo(DL_TIMER_RECOVERY);
                        } else {
                            invokeRetransmission(frame);
                            transitionTo(DL_TIMER_RECOVERY);
                        }
                    } else {
                        recoverFromError();
                        transitionTo(DL_AWAITING_CONNECTION);
                    }
                } else {
                    // Neither a final response nor a poll: N(R) is still applied and outstanding
                    // frames are resent.
                    ignore();
                    if (isValidReceiveSequenceNumber(acknowledgeStateVariable, frame.getReceiveSeq(), sendStateVariable)) {
                        int ack = frame.getReceiveSeq();
                        acknowledgeStateVariable = ack;
                        if (sendStateVariable == ack) {
                            transitionTo(DL_TIMER_RECOVERY);
                        } else {
                            invokeRetransmission(frame);
                            transitionTo(DL_TIMER_RECOVERY);
                        }
                    } else {
                        recoverFromError();
                        transitionTo(DL_AWAITING_CONNECTION);
                    }
                }
                break;
        }
    }

    /**
     * SREJ from the peer: its N(R) names one frame to resend, and only that frame is put back on
     * the queue.
     */
    private void handleSelectiveReject(Ax25Frame frame) {
        SeverityLevel level = SEVERITY_LEVEL_AX25_1;

        WoADService.logSilently(level, "AX25DataLinkStateMachine.handleSelectiveReject: mState=" + state.name(), null);

        LinkMultiplexerRequests requests = null;

        switch (state) {
            case DL_AWAITING_RELEASE:
                if (frame.isPollBitSet()) {
                    requests = listener;
                    if (requests != null) {
                        Ax25Frame response = Ax25Frame.createCommand(true, ControlType.U_DisconnectedMode, linkManager.getLogTag());
                        requests.lmDataRequest(this, response);
                    }
                } else {
                    ignore();
                }
                break;

            case DL_CONNECTED:
                peerReceiverBusy = false;
                checkNeedForResponse(frame);

                if (isValidReceiveSequenceNumber(acknowledgeStateVariable, frame.getReceiveSeq(), sendStateVariable)) {
                    // V(A) is moved to N(R) only when the P/F bit is set; without it the SREJ asks
                    // for one frame and acknowledges none.
                    if (frame.isPollBitSet()) {
                        acknowledgeStateVariable = frame.getReceiveSeq();
                    } else {
                        ignore();
                    }

                    // T1 stops and T3 starts before selectT1Value, so the new estimate uses the
                    // stopped T1's duration and remaining time.
                    t1Timer.stop();
                    t3Timer.start(t3Value);
                    selectT1Value();
                    // Only the frame with N(S) = N(R) is looked up and queued again; V(S) is left
                    // unchanged.
                    pushOldIFrameOnQueue(frame.getReceiveSeq(), sendStateVariable);
                    transitionTo(DL_CONNECTED);
                } else {
                    recoverFromError();
                    transitionTo(DL_AWAITING_CONNECTION);
                }
                break;

            case DL_TIMER_RECOVERY:
                peerReceiverBusy = false;

                // A response ends this end's enquiry cycle and stops T1 even when the P/F bit is
                // clear.
                if (frame.isResponse()) {
                    t1Timer.stop();
                    selectT1Value();

                    if (isValidReceiveSequenceNumber(acknowledgeStateVariable, frame.getReceiveSeq(), sendStateVariable)) {
                        if (frame.isPollBitSet()) {
                            acknowledgeStateVariable = frame.getReceiveSeq();
                        } else {
                            ignore();
                        }

                        // With V(A) caught up to V(S) nothing is outstanding, so recovery ends and
                        // T3 restarts.
                        if (sendStateVariable == acknowledgeStateVariable) {
                            t3Timer.start(t3Value);
                            transitionTo(DL_CONNECTED);
                        } else {
                            pushOldIFrameOnQueue(frame.getReceiveSeq(), sendStateVariable);
                            transitionTo(DL_TIMER_RECOVERY);
                        }
                    } else {
                        recoverFromError();
                        transitionTo(DL_AWAITING_CONNECTION);
                    }
                } else {
                    if (isValidReceiveSequenceNumber(acknowledgeStateVariable, frame.getReceiveSeq(), sendStateVariable)) {
                        if (frame.isPollBitSet()) {
                            acknowledgeStateVariable = frame.getReceiveSeq();
                        } else {
                            ignore();
                        }

                        if (sendStateVariable == acknowledgeStateVariable) {
                            transitionTo(DL_TIMER_RECOVERY);
                        } else {
                            pushOldIFrameOnQueue(frame.getReceiveSeq(), sendStateVariable);
                            transitionTo(DL_TIMER_RECOVERY);
                        }
                    } else {
                        recoverFromError();
                        transitionTo(DL_AWAITING_CONNECTION);
                    }
                }
                break;
        }
    }

    /**
     * Handles a received SABM (modulo-8 connect request) according to state.
     */
    private void handleSetAsyncBalancedMode(Ax25Frame frame) {
        SeverityLevel level = SEVERITY_LEVEL_AX25_1;

        WoADService.logSilently(level, "AX25DataLinkStateMachine.handleSetAsyncBalancedMode: mState=" + state.name(), null);

        LinkMultiplexerRequests requests = null;

        switch (state) {
            case DL_DISCONNECTED:
                boolean pollBit = frame.isPollBitSet();
                // The access point decides whether the calling station may connect.
                if (linkManager.connectQueryIndication(frame.getSource())) {
                    // Without a digipeaterAddress, the frame goes to the access point through
                    // connectCreateIndication and this instance stays disconnected; with one, the
                    // connection is completed here in modulo 8 with REJ.
                    if (digipeaterAddress == null) {
                        linkManager.connectCreateIndication(frame);
                        transitionTo(DL_DISCONNECTED);
                    } else {
                        enableRejMode();
                        completeConnect(pollBit);
                    }
                } else {
                    // Refused: the reply is DM, with F copied from the SABM's P bit.
                    requests = listener;
                    if (requests != null) {
                        Ax25Frame response = Ax25Frame.createCommand(pollBit, ControlType.U_DisconnectedMode, linkManager.getLogTag());
                        requests.lmDataRequest(this, response);
                    }
                    transitionTo(DL_DISCONNECTED);
                }
                break;

            case DL_AWAITING_CONNECTION:
                // Both ends sent SABM at once: the peer's SABM is answered with UA, and this end
                // keeps waiting for the UA to its own.
                boolean poll = frame.isPollBitSet();
                requests = listener;
                if (requests != null) {
                    Ax25Frame response = Ax25Frame.createCommand(poll, ControlType.U_UnnumberedAcknowledge, linkManager.getLogTag());
                    requests.lmDataRequest(this, response);
                }
                transitionTo(DL_AWAITING_CONNECTION);
                break;

            case DL_AWAITING_RELEASE:
                boolean pollFlag = frame.isPollBitSet();
                requests = listener;
                if (requests != null) {
                    Ax25Frame response = Ax25Frame.createCommand(pollFlag, ControlType.U_DisconnectedMode, linkManager.getLogTag());
                    requests.lmExpeditedDataRequest(this, response);
                }
                transitionTo(DL_AWAITING_RELEASE);
                break;

            case DL_CONNECTED:
                // A SABM on a live link resets it to modulo 8 and acknowledges with UA.
                enableRejMode();
                resetLink(frame);
                break;

            case DL_TIMER_RECOVERY:
                enableRejMode();
                resetLink(frame);
                break;
        }
    }

    /**
     * Handles a received SABME (modulo-128 connect request); same outline as the SABM handler, but
     * accepting switches to modulo 128 with selective reject.
     */
    private void handleSetAsyncBalancedModeExtended(Ax25Frame frame) {
        SeverityLevel level = SEVERITY_LEVEL_AX25_1;

        WoADService.logSilently(level, "AX25DataLinkStateMachine.handleSetAsyncBalancedModeExtended: mState=" + state.name(), null);

        LinkMultiplexerRequests requests = null;

        switch (state) {
            case DL_DISCONNECTED:
                boolean pollBit = frame.isPollBitSet();
                if (linkManager.connectQueryIndication(frame.getSource())) {
                    if (digipeaterAddress == null) {
                        linkManager.connectCreateIndication(frame);
                        transitionTo(DL_DISCONNECTED);
                    } else {
                        // Accepting a SABME selects modulo 128, SREJ and a retry limit of 10
                        // before the UA is sent.
                        enableExtendedSrej();
                        completeConnect(pollBit);
                    }
                } else {
                    requests = listener;
                    if (requests != null) {
                        Ax25Frame response = Ax25Frame.createCommand(pollBit, ControlType.U_DisconnectedMode, linkManager.getLogTag());
                        requests.lmDataRequest(this, response);
                    }
                    transitionTo(DL_DISCONNECTED);
                }
                break;

            case DL_AWAITING_CONNECTION:
                boolean pollFlag = frame.isPollBitSet();
                requests = listener;
                if (requests != null) {
                    Ax25Frame response = Ax25Frame.createCommand(pollFlag, ControlType.U_UnnumberedAcknowledge, linkManager.getLogTag());
                    requests.lmDataRequest(this, response);
                }
                transitionTo(DL_AWAITING_CONNECTION);
                break;

            case DL_AWAITING_RELEASE:
                boolean pollFlag2 = frame.isPollBitSet();
                requests = listener;
                if (requests != null) {
                    Ax25Frame response = Ax25Frame.createCommand(pollFlag2, ControlType.U_DisconnectedMode, linkManager.getLogTag());
                    requests.lmExpeditedDataRequest(this, response);
                }
                transitionTo(DL_AWAITING_RELEASE);
                break;

            case DL_CONNECTED:
                enableExtendedSrej();
                resetLink(frame);
                break;

            case DL_TIMER_RECOVERY:
                enableExtendedSrej();
                resetLink(frame);
                break;

            // Simultaneous SABME attempts: the peer's SABME gets a UA, and this end stays waiting
            // for its own.
            case DL_AWAITING_CONNECTION_V2_2:
                boolean pollFlag3 = frame.isPollBitSet();
                requests = listener;
                if (requests != null) {
                    Ax25Frame response = Ax25Frame.createCommand(pollFlag3, ControlType.U_UnnumberedAcknowledge, linkManager.getLogTag());
                    requests.lmDataRequest(this, response);
                }
                transitionTo(DL_AWAITING_CONNECTION_V2_2);
                break;
        }
    }

    /**
     * Handles a received UA; it completes a connect attempt, completes a release, or is an error
     * in the other states.
     */
    private void handleUnnumberedAcknowledge(Ax25Frame frame) {
        SeverityLevel level = SEVERITY_LEVEL_AX25_1;
        WoADService.logSilently(level, "AX25DataLinkStateMachine.handleUnnumberedAcknowledge: mState=" + state.name(), null);

        switch (state) {
            case DL_DISCONNECTED:
                // An unexpected UA while disconnected is reported as two errors, C and D, with no
                // state change.
                linkManager.errorIndication(DataLinkError.DL_ERROR_C);
                linkManager.errorIndication(DataLinkError.DL_ERROR_D);
                transitionTo(DL_DISCONNECTED);
                break;

            case DL_AWAITING_CONNECTION:
            case DL_AWAITING_CONNECTION_V2_2:
                if (frame.isPollBitSet()) {
                    // connectionPending distinguishes a locally requested connect, which gets
                    // connectConfirm, from one re-established after an error. If frames were
                    // outstanding, the data is cleared and a new connection is indicated instead.
                    if (connectionPending) {
                        linkManager.connectConfirm(frame.getSource().getCallsign());
                    } else if (sendStateVariable == acknowledgeStateVariable) {
                        ignore();
                    } else {
                        clearQueues();
                        linkManager.connectIndication();
                    }

                    t1Timer.stop();
                    t3Timer.stop();
                    // Sequence variables restart at zero and T1 is re-estimated; T3 is stopped
                    // here and not restarted.
                    sendStateVariable = 0;
                    acknowledgeStateVariable = 0;
                    receiveStateVariable = 0;
                    selectT1Value();
                    transitionTo(DL_CONNECTED);
                } else {
                    // A UA without F does not answer the poll, so error D is reported and the
                    // attempt waits for T1.
                    linkManager.errorIndication(DataLinkError.DL_ERROR_D);
                    transitionTo(state);
                }
                break;

            case DL_AWAITING_RELEASE:
                if (frame.isPollBitSet()) {
                    t1Timer.stop();
                    linkManager.disconnectConfirm();
                    transitionTo(DL_DISCONNECTED);
                } else {
                    linkManager.errorIndication(DataLinkError.DL_ERROR_D);
                    transitionTo(DL_AWAITING_RELEASE);
                }
                break;

            case DL_CONNECTED:
            case DL_TIMER_RECOVERY:
                // A UA on a live link is unexpected: error C, then the link is re-established with
                // a new SABM or SABME.
                linkManager.errorIndication(DataLinkError.DL_ERROR_C);
                establishDataLink();
                clearConnectPending();
                transitionTo(DL_AWAITING_CONNECTION);
                break;
        }
    }

    /**
     * Handles a received UI frame: it is delivered through uiCheck in every state, and a poll is
     * answered with DM when not connected or with RR/RNR when connected.
     */
    private void handleUnnumberedInformation(Ax25Frame frame) {
        SeverityLevel level = SEVERITY_LEVEL_AX25_1;
        WoADService.logSilently(level, "AX25DataLinkStateMachine.handleUnnumberedInformation: mState=" + state.name(), null);

        switch (state) {
            case DL_DISCONNECTED:
            case DL_AWAITING_CONNECTION:
            case DL_AWAITING_RELEASE:
            case DL_AWAITING_CONNECTION_V2_2:
                uiCheck(frame);
                if (frame.isPollBitSet()) {
                    LinkMultiplexerRequests requests = listener;
                    if (requests != null) {
                        Ax25Frame response = Ax25Frame.createCommand(true, ControlType.U_DisconnectedMode, linkManager.getLogTag());
                        requests.lmDataRequest(this, response);
                    }
                }
                transitionTo(state);
                break;

            case DL_CONNECTED:
            case DL_TIMER_RECOVERY:
                uiCheck(frame);
                if (frame.isPollBitSet()) {
                    enquiryResponse(true);
                }
                transitionTo(state);
                break;
        }
    }

    /**
     * Tries to send the head frame of outgoingQueue for the worker; returns true when the frame
     * should leave the queue, sent or not, and false when it must stay.
     */
    private boolean iFramePopsOffQueue(Ax25Frame frame) {
        boolean result;

        LinkMultiplexerRequests requests;

        WoADService.logSilently(SEVERITY_LEVEL_AX25_0, "AX25DataLinkStateMachine.iFramePopsOffQueue: mState=" + state.name(), null);
        WoADService.logSilently(SEVERITY_LEVEL_AX25_1, "AX25DataLinkStateMachine.iFramePopsOffQueue: " + frame.toDisplayString(null), null);

        result = true;

        switch (state) {
            // Disconnected or releasing: returning true drops the frame unsent.
            case DL_DISCONNECTED:
            case DL_AWAITING_RELEASE:
                ignore();
                result = true;
                break;

            case DL_AWAITING_CONNECTION:
            case DL_AWAITING_CONNECTION_V2_2:
                // While connecting, true means a local connect is pending and the frame is
                // dropped; false keeps it queued. setState releases no permit, so the worker waits
                // for the next event.
                result = connectionPending;
                if (connectionPending) {
                    transitionTo(state);
                } else {
                    setState(state);
                }
                break;

            case DL_CONNECTED:
            case DL_TIMER_RECOVERY:
                // Window full when V(S) = (V(A) + window) mod 8 or 128. Example, modulo 8, window
                // 4: V(A)=6 gives (6+4)%8 = 2, so with V(S)=2 the frames 6, 7, 0 and 1 are
                // outstanding and no more may go.
                if (peerReceiverBusy || (extendedModulo
                        ? sendStateVariable == (acknowledgeStateVariable + getWindowSize()) % 128
                        : sendStateVariable == (acknowledgeStateVariable + getWindowSize()) % 8)) {
                    // peer busy or send window full: the frame stays queued
                    result = false;
                } else {
                    // a frame without N(S) is new; one that already has it is a retransmission
                    boolean retransmission;
                    if (frame.getSendSeq() == -1) {
                        frame.setSendSeq(sendStateVariable);
                        retransmission = false;
                    } else {
                        retransmission = true;
                    }

                    frame.setReceiveSeq(receiveStateVariable);
                    frame.setCommandFlag(false);
                    frame.setControlFlag(extendedModulo);
                    frame.setKind(Ax25Frame.FrameKind.Command);
                    requests = listener;
                    if (requests != null) {
                        requests.lmDataRequest(this, frame);
                    }
                    // Only a first transmission is stored for retransmission and counted as
                    // forwarded data; a resent frame is already in unacknowledgedFrames.
                    if (!retransmission) {
                        unacknowledgedFrames.put(sendStateVariable, frame);

                        linkManager.dataForwardedIndication(frame.getInfoLength());
                    }

                    // V(S) is advanced after every send, new or resent; invokeRetransmission
                    // relies on this to walk V(S) back up to its old value.
                    incrementSendState();
                    // The piggybacked N(R) serves as the acknowledgement, so a deferred RR is no
                    // longer needed.
                    acknowledgePending = false;

                    // A running T1 already covers older outstanding frames and is not restarted;
                    // otherwise T3 stops and T1 starts for this frame.
                    if (t1Timer.isStarted()) {
                        ignore();
                    } else {
                        t3Timer.stop();
                        t1Timer.start(t1Value);
                    }
                }

                // On success transitionTo releases a permit so the worker tries the next frame; on
                // failure setState adds none, and the worker sleeps until an acknowledgement or
                // other event calls transitionTo.
                if (result) {
                    transitionTo(state);
                } else {
                    setState(state);
                }
                break;
        }

        return result;
    }

    /**
     * Advances V(R) with wrap. Example: modulo 8, 7 becomes 0; modulo 128, 127 becomes 0.
     */
    private void incrementReceiveState() {
        receiveStateVariable++;
        if (extendedModulo) {
            receiveStateVariable %= 128;
        } else {
            receiveStateVariable %= 8;
        }
    }

    /**
     * Advances V(S) with the same wrap as V(R).
     */
    private void incrementSendState() {
        sendStateVariable++;
        if (extendedModulo) {
            sendStateVariable %= 128;
        } else {
            sendStateVariable %= 8;
        }
    }

    // checks V(A) <= N(R) <= V(S), unwrapping the sequence modulo
    private boolean isValidReceiveSequenceNumber(int stateVariable, int receiveSequenceNumber, int sendStateVariable) {
        // The two upper bounds are unwrapped by adding the modulus when they are below V(A).
        // Example, modulo 8: V(A)=6, V(S)=1 gives 9; N(R)=0 gives 8, valid; N(R)=3 gives 11,
        // invalid; N(R)=6 stays 6, valid, acknowledging nothing.
        int oldStateVariable = stateVariable;
        int log = 8;

        if (sendStateVariable < stateVariable) {
            if (extendedModulo) {
                log = 128;
            }
            sendStateVariable += log;
        }

        if (receiveSequenceNumber < oldStateVariable) {
            if (!extendedModulo) {
                log = 8;
            } else {
                log = 128;
            }
            receiveSequenceNumber += log;
        }

        return oldStateVariable <= receiveSequenceNumber && receiveSequenceNumber <= sendStateVariable;
    }

    /**
     * Body of the worker thread; it returns only when processQueue ends after an interrupt.
     */
    private void runWorker() {

        processQueue();
        WoADService.logSilently(SEVERITY_LEVEL_AX25_1, "AX25DataLinkStateMachine queue thread terminated", null);
    }


    /**
     * Marks a case the state machine deliberately leaves without action.
     */
    private void ignore() {
        // ignore event
    }

    /**
     * Worker loop: each permit allows one attempt to send the head of outgoingQueue. Permits
     * accumulate, so a burst of events gives several passes, each of which may find nothing to do.
     */
    private void processQueue() {
        try {
            while (!workerThread.isInterrupted()) {
                queueSignal.acquire();
                // close() interrupts and then releases a permit, so a worker that wakes here
                // leaves before touching the link state.
                if (workerThread.isInterrupted()) {
                    break;
                }

                Ax25Frame mSendable;
                // Sending holds the link multiplexer's lock, as received frames and timer expiries
                // do, so the sequence variables and the state change on one thread at a time.
                // close() interrupts a worker still waiting for it.
                java.util.concurrent.locks.ReentrantLock lock = linkRegistry.lock;
                lock.lockInterruptibly();
                try {
                    if (!outgoingQueue.isEmpty()) {
                        mSendable = outgoingQueue.get(0);
                        if (iFramePopsOffQueue(mSendable)) {
                            // Other threads clear the queue or put retransmissions at its head
                            // while the worker runs, so the frame sent is removed by identity,
                            // not by index.
                            try {
                                outgoingQueue.remove(mSendable);
                            } catch (IndexOutOfBoundsException e) {
                            }
                        }
                    }
                } finally {
                    lock.unlock();
                }
            }
            // The queues are cleared only when the loop ends through the isInterrupted checks; an
            // InterruptedException from acquire or lockInterruptibly goes straight to the catch.
            outgoingQueue.clear();
            unacknowledgedFrames.clear();
            outOfSequenceFrames.clear();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Enters the reject exception condition and sends one REJ, which asks the peer to send again
     * from V(R).
     */
    private void sendReject(boolean pollBit) {
        rejectExceptionCondition = true;
        LinkMultiplexerRequests requests = listener;
        if (requests != null) {
            Ax25Frame response = Ax25Frame.createSupervisory(pollBit, ControlType.S_Reject, Ax25Frame.FrameKind.Response, receiveStateVariable, linkManager.getLogTag());
            requests.lmDataRequest(this, response);
        }
        acknowledgePending = false;
        transitionTo(state);
    }

    /**
     * Puts V(S), V(R) and V(A) back to zero, the starting point of every new connection.
     */
    private void resetStateVariables() {
        sendStateVariable = 0;
        receiveStateVariable = 0;
        acknowledgeStateVariable = 0;
    }

    /**
     * Records that this end initiated the connection.
     */
    private void markConnectPending() {
        connectionPending = true;
    }

    /**
     * Every event handler ends here: besides setting the state, it always adds a permit so the
     * worker re-checks the queue, even when the state is unchanged.
     */
    private void transitionTo(DataLinkState newState) {
        setState(newState);
        queueSignal.release();
    }

    /**
     * Changes the state without waking the worker; used where the worker must not retry at once.
     */
    private void setState(DataLinkState newState) {
        if (state != newState) {
            WoADService.logSilently(SEVERITY_LEVEL_AX25_0, "AX25DataLinkStateMachine: state change from " + state.name() + " to " + newState.name() + " id = " + System.identityHashCode(this), null);
            state = newState;
        }
    }

    /**
     * Starts the single worker thread that owns all I-frame sending; create calls it once, after
     * registering with the multiplexer.
     */
    private void startWorkerThread() {
        workerThread = new Thread(this::runWorker);
        workerThread.setName("WoAD_AX25_DATA_LINK_LAYER");
        workerThread.start();
    }

    /**
     * Applies a received N(R) and sets the timers from how much it acknowledges.
     */
    private void checkIFrameAcknowledged(Ax25Frame frame) {
        WoADService.logSilently(SEVERITY_LEVEL_AX25_0, "AX25DataLinkStateMachine.subroutineCheckIFrameAcknowledged: mState=" + state.name(), null);
        // Peer busy: V(A) moves to N(R), T3 stops and T1 is started if idle, so the busy peer gets
        // polled later.
        if (peerReceiverBusy) {
            acknowledgeStateVariable = frame.getReceiveSeq();
            t3Timer.stop();
            if (t1Timer.isStarted()) {
                ignore();
            } else {
                t1Timer.start(t1Value);
            }
        } else if (frame.getReceiveSeq() == sendStateVariable) {
            acknowledgeStateVariable = frame.getReceiveSeq();
            t1Timer.stop();
            t3Timer.start(t3Value);
            selectT1Value();
        } else if (frame.getReceiveSeq() == acknowledgeStateVariable) {
            ignore();
        } else {
            acknowledgeStateVariable = frame.getReceiveSeq();
            t1Timer.restart();
        }
    }

    /**
     * A command with P must be answered with F=1, while a response with F is not expected in
     * DL_CONNECTED and raises error A.
     */
    private void checkNeedForResponse(Ax25Frame frame) {
        WoADService.logSilently(SEVERITY_LEVEL_AX25_1, "AX25DataLinkStateMachine.subroutineCheckNeedForResponse", null);
        if (frame.isCommand() && frame.isPollBitSet()) {
            enquiryResponse(true);
        } else if (frame.isResponse() && frame.isPollBitSet()) {
            linkManager.errorIndication(DataLinkError.DL_ERROR_A);
        } else {
            ignore();
        }
    }

    /**
     * Clears the busy, reject and pending-acknowledgement flags, as done whenever a link is set up
     * or reset.
     */
    private void clearExceptionConditions() {
        WoADService.logSilently(SEVERITY_LEVEL_AX25_1, "AX25DataLinkStateMachine.subroutineClearExceptionConditions", null);
        peerReceiverBusy = false;
        rejectExceptionCondition = false;
        ownReceiverBusy = false;
        acknowledgePending = false;
    }

    /**
     * Sends an RR or RNR response carrying V(R), RNR when this end's receiver is busy, with the F
     * bit as given.
     */
    private void enquiryResponse(boolean pollBit) {
        WoADService.logSilently(SEVERITY_LEVEL_AX25_1, "AX25DataLinkStateMachine.subroutineEnquiryResponse", null);

        int nr = receiveStateVariable;
        LinkMultiplexerRequests requests = null;
        boolean isBusy = ownReceiverBusy;

        if (isBusy) {
            requests = listener;
            if (requests != null) {
                requests.lmDataRequest(this, Ax25Frame.createSupervisory(pollBit, ControlType.S_ReceiveNotReady, Ax25Frame.FrameKind.Response, nr, linkManager.getLogTag()));
            }
        } else {
            requests = listener;
            if (requests != null) {
                requests.lmDataRequest(this, Ax25Frame.createSupervisory(pollBit, ControlType.S_ReceiveReady, Ax25Frame.FrameKind.Response, nr, linkManager.getLogTag()));
            }
        }

        // This frame carries the acknowledgement, so any deferred one is dropped.
        acknowledgePending = false;
    }

    /**
     * Starts or restarts a connection: sends SABME in modulo-128 mode or SABM otherwise, with P
     * set, and starts T1 for the UA. retryCount is zeroed here, so triggerT1 counts retries from
     * this send.
     */
    private void establishDataLink() {
        WoADService.logSilently(SEVERITY_LEVEL_AX25_1, "AX25DataLinkStateMachine.subroutineEstablishDataLink", null);

        Ax25Frame result;
        clearExceptionConditions();
        retryCount = 0;

        if (extendedModulo) {
            result = Ax25Frame.createCommand(true, ControlType.U_SetAsyncBalancedModeExtended, linkManager.getLogTag());
        } else {
            result = Ax25Frame.createCommand(true, ControlType.U_SetAsyncBalancedMode, linkManager.getLogTag());
        }

        LinkMultiplexerRequests requests = listener;
        if (requests != null) {
            requests.lmDataRequest(this, result);
        }

        t3Timer.stop();
        t1Timer.start(t1Value);
    }

    /**
     * Go-back-N: every frame still held from N(R) up to the old V(S) is queued again in order.
     * V(S) is then set back to N(R), so resending advances it to the old value again. If the two
     * are equal, nothing is outstanding and nothing is queued.
     */
    private void invokeRetransmission(Ax25Frame frame) {
        WoADService.logSilently(SEVERITY_LEVEL_AX25_1, "AX25DataLinkStateMachine.subroutineInvokeRetransmission", null);
        // Example, modulo 8: V(S)=5 and N(R)=2 queue frames 2, 3 and 4, then V(S) is set back to
        // 2. With V(S)=1 and N(R)=6, frames 6, 7 and 0 are queued.
        int oldSendStateVariable = sendStateVariable;
        sendStateVariable = frame.getReceiveSeq();

        while (sendStateVariable != oldSendStateVariable) {
            pushOldIFrameOnQueue(sendStateVariable, oldSendStateVariable);
            incrementSendState();
        }

        sendStateVariable = frame.getReceiveSeq();
    }

    /**
     * Error J, then a new SABM/SABME; clearing connectionPending makes the later UA report a
     * re-established link rather than a local connect confirm.
     */
    private void recoverFromError() {
        linkManager.errorIndication(DataLinkError.DL_ERROR_J);
        establishDataLink();
        clearConnectPending();
    }

    /**
     * Appends a frame and wakes the worker; the frame's N(S) is assigned only when it is first
     * sent.
     */
    private void enqueue(Ax25Frame frame) {
        outgoingQueue.add(frame);
        queueSignal.release();
    }

    /**
     * Updates T1 from the last measurement, or backs it off after a timeout.
     */
    private void selectT1Value() {
        WoADService.logSilently(SEVERITY_LEVEL_AX25_1, "AX25DataLinkStateMachine.subroutineSelectT1Value", null);
        // With no retries, the elapsed T1 time (duration minus remaining) is blended in at one
        // eighth. Example: estimate 3000, duration 6000, remaining 4000 gives 2625 + 750 - 500 =
        // 2875, so T1 becomes 5750.
        if (retryCount == 0) {
            smoothedRoundTrip = smoothedRoundTrip * 7 / 8 + t1Timer.getDuration() / 8 - t1Timer.getRemaining() / 8;
            t1Value = 2 * smoothedRoundTrip;
        } else if (t1Timer.isExpired()) {
            t1Value = 2 * (retryCount + 1) * smoothedRoundTrip;
        }
    }

    private void clearConnectPending() {
        connectionPending = false;
    }

    /**
     * Answers a SABM or SABME on a live link: UA first, then error F, then the link restarts from
     * zero sequence numbers in DL_CONNECTED.
     */
    private void resetLink(Ax25Frame frame) {
        boolean pollBit = frame.isPollBitSet();
        LinkMultiplexerRequests requests = listener;
        if (requests != null) {
            Ax25Frame response = Ax25Frame.createCommand(pollBit, ControlType.U_UnnumberedAcknowledge, linkManager.getLogTag());
            requests.lmDataRequest(this, response);
        }
        clearExceptionConditions();
        linkManager.errorIndication(DataLinkError.DL_ERROR_F);
        // If frames were outstanding, they cannot survive the reset, so the queues are dropped and
        // the user is told of a new connection.
        if (sendStateVariable == acknowledgeStateVariable) {
            ignore();
        } else {
            clearQueues();
            linkManager.connectIndication();
        }
        t1Timer.stop();
        t3Timer.start(t3Value);
        sendStateVariable = 0;
        acknowledgeStateVariable = 0;
        receiveStateVariable = 0;
        retryCount = 0;
        transitionTo(DL_CONNECTED);
    }

    /**
     * Modulo 128 with selective reject; the retry limit becomes 10 instead of the configured
     * value.
     */
    private void enableExtendedSrej() {
        rejectMode = RejectMode.DL_REJECT_SREJ;
        extendedModulo = true;
        retryLimit = 10;
    }

    /**
     * Drops queued, unacknowledged and buffered out-of-order frames together, so no stale N(S)
     * survives a reset.
     */
    private void clearQueues() {
        outgoingQueue.clear();
        unacknowledgedFrames.clear();
        outOfSequenceFrames.clear();
    }

    /**
     * Reinserts the stored frame with N(S) testSendSeq into outgoingQueue, in N(S) order relative
     * to baseSendSeq; does nothing if no copy was stored.
     */
    private void pushOldIFrameOnQueue(int testSendSeq, int baseSendSeq) {
        WoADService.logSilently(SEVERITY_LEVEL_AX25_1, "AX25DataLinkStateMachine.commonPushOldIFrameOnQueue: sendSequenceNumber = " + testSendSeq, null);

        Ax25Frame frame = unacknowledgedFrames.get(testSendSeq);

        if (frame == null) {
            return;
        }

        // insert before the first queued frame with a higher (unwrapped) N(S), or before a new frame
        int size = outgoingQueue.size();
        for (int i = 0; i < size; i++) {
            Ax25Frame currentFrame = outgoingQueue.get(i);
            int compareSeq = currentFrame.getSendSeq();
            // Numbers below baseSendSeq have wrapped, so the modulus is added to both sides before
            // comparing. Example, modulo 8, base 2: queued N(S)=7 stays 7, test 0 becomes 8, so 0
            // goes after 7. An equal N(S) does not stop the scan either.
            if (compareSeq != -1) {
                if (compareSeq < baseSendSeq) {
                    if (extendedModulo) {
                        compareSeq += 128;
                    } else {
                        compareSeq += 8;
                    }
                }

                int adjustedTest = testSendSeq;
                if (testSendSeq < baseSendSeq) {
                    if (extendedModulo) {
                        adjustedTest += 128;
                    } else {
                        adjustedTest += 8;
                    }
                }

                if (adjustedTest >= compareSeq) {
                    continue;
                }
            }
            // Reached at the first queued frame with a higher unwrapped N(S) or at the first
            // unsent frame (N(S) -1), so resent frames always precede new data.
            outgoingQueue.add(i, frame);
            return;
        }
        outgoingQueue.add(frame);
    }

    /**
     * Polls the peer with an RR or RNR command with P=1 carrying V(R), and starts T1 to wait for
     * its final response.
     */
    private void transmitEnquiry() {
        WoADService.logSilently(SEVERITY_LEVEL_AX25_1, "AX25DataLinkStateMachine.subroutineTransmitEnquiry", null);
        int nr = receiveStateVariable;
        LinkMultiplexerRequests requests = null;

        if (ownReceiverBusy) {
            requests = listener;
            if (requests != null) {
                Ax25Frame response = Ax25Frame.createSupervisory(true, ControlType.S_ReceiveNotReady, Ax25Frame.FrameKind.Command, nr, linkManager.getLogTag());
                requests.lmDataRequest(this, response);
            }
        } else {
            requests = listener;
            if (requests != null) {
                Ax25Frame response = Ax25Frame.createSupervisory(true, ControlType.S_ReceiveReady, Ax25Frame.FrameKind.Command, nr, linkManager.getLogTag());
                requests.lmDataRequest(this, response);
            }
        }

        acknowledgePending = false;
        t1Timer.start(t1Value);
    }

    /**
     * Shared timer-recovery handling of RR and RNR; the caller has already set peerReceiverBusy.
     */
    private void handleRRRNRTimerRecovery(Ax25Frame frame) {
        WoADService.logSilently(SEVERITY_LEVEL_AX25_1, "AX25DataLinkStateMachine.commonRR_RNR_TimerRecovery", null);
        // The final response to this end's enquiry: T1 stops, and recovery ends if N(R) shows
        // nothing outstanding; otherwise frames from N(R) are resent.
        if (frame.isResponse() && frame.isPollBitSet()) {
            t1Timer.stop();
            selectT1Value();
            if (isValidReceiveSequenceNumber(acknowledgeStateVariable, frame.getReceiveSeq(), sendStateVariable)) {
                int ack = frame.getReceiveSeq();
                acknowledgeStateVariable = ack;
                if (sendStateVariable == ack) {
                    t3Timer.start(t3Value);
                    transitionTo(DL_CONNECTED);
                } else {
                    invokeRetransmission(frame);
                    transitionTo(DL_TIMER_RECOVERY);
                }
            } else {
                recoverFromError();
                transitionTo(DL_AWAITING_CONNECTION);
            }
        } else if (frame.isCommand() && frame.isPollBitSet()) {
            // A peer poll is answered, and its N(R) moves V(A), but the state stays in timer
            // recovery without any retransmission.
            enquiryResponse(true);
            if (isValidReceiveSequenceNumber(acknowledgeStateVariable, frame.getReceiveSeq(), sendStateVariable)) {
                acknowledgeStateVariable = frame.getReceiveSeq();
                transitionTo(DL_TIMER_RECOVERY);
            } else {
                recoverFromError();
                if (extendedModulo) {
                    transitionTo(DL_AWAITING_CONNECTION_V2_2);
                } else {
                    transitionTo(DL_AWAITING_CONNECTION);
                }
            }
        } else {
            ignore();
            if (isValidReceiveSequenceNumber(acknowledgeStateVariable, frame.getReceiveSeq(), sendStateVariable)) {
                acknowledgeStateVariable = frame.getReceiveSeq();
                transitionTo(DL_TIMER_RECOVERY);
            } else {
                recoverFromError();
                if (extendedModulo) {
                    transitionTo(DL_AWAITING_CONNECTION_V2_2);
                } else {
                    transitionTo(DL_AWAITING_CONNECTION);
                }
            }
        }
    }

    /**
     * Delivers a UI frame only if it is a command within maxInfoLength; otherwise error Q (not a
     * command) or R (too long).
     */
    private void uiCheck(Ax25Frame frame) {
        WoADService.logSilently(SEVERITY_LEVEL_AX25_1, "AX25DataLinkStateMachine.subroutineUICheck", null);
        if (!frame.isCommand()) {
            linkManager.errorIndication(DataLinkError.DL_ERROR_Q);
        } else if (frame.getInfoLength() > maxInfoLength) {
            linkManager.errorIndication(DataLinkError.DL_ERROR_R);
        } else {
            linkManager.getTimerView().dlUnitDataIndication(frame);
        }
    }

    /**
     * Completes an accepted incoming connection: UA, cleared flags, zeroed sequence numbers, and
     * T1 taken from the configured timeout. Callers set the modulo beforehand.
     */
    private void completeConnect(boolean pollBit) {
        LinkMultiplexerRequests requests = listener;
        if (requests != null) {
            Ax25Frame response = Ax25Frame.createCommand(pollBit, ControlType.U_UnnumberedAcknowledge, linkManager.getLogTag());
            requests.lmDataRequest(this, response);
        }

        clearExceptionConditions();
        sendStateVariable = 0;
        acknowledgeStateVariable = 0;
        receiveStateVariable = 0;
        linkManager.connectIndication();
        // Example: frack 3 with one repeater gives a round trip of 6000, so T1 becomes 12000.
        t1Value = (smoothedRoundTrip = computeRoundTripTimeout()) * 2;
        t3Timer.start(t3Value);
        retryCount = 0;
        transitionTo(DL_CONNECTED);
    }



    /**
     * Builds the link, registers it with the multiplexer, and only then starts the worker, so
     * frames the worker sends come from a registered link.
     */
    public static DataLinkStateMachine create(Ax25Config parameters, Ax25DataLinkAccessPoint accessPoint, PhysicalLayer physicalLayer, Ax25Address localAddr, Ax25Address digipeaterAddr, Ax25Address remoteAddr, Ax25Address destAddr, String label) {
        DataLinkStateMachine instance = new DataLinkStateMachine(parameters, accessPoint, physicalLayer, localAddr, digipeaterAddr, remoteAddr, destAddr, label);
        instance.linkRegistry.registerLink(instance);
        instance.startWorkerThread();
        return instance;
    }

    /**
     * Timer expiries hold the link multiplexer's lock, as received frames and the worker's sending
     * do. After close() there is no multiplexer, and the expiry is dropped.
     */
    private void expireLocked(Runnable expiry) {
        LinkMultiplexer registry = linkRegistry;
        if (registry != null) {
            registry.lock.lock();
            try {
                expiry.run();
            } finally {
                registry.lock.unlock();
            }
        }
    }

    /**
     * T1 expiry: resends the SABM/SABME or DISC, polls the peer, or gives up once retryCount
     * reaches retryLimit.
     */
    private void triggerT1() {
        LinkMultiplexerRequests requests = null;
        WoADService.logSilently(SEVERITY_LEVEL_AX25_0, "AX25DataLinkStateMachine.triggerT1: mState=" + state.name(), null);

        if (t1Timer != null) {
            // T1 is marked stopped first, so isStarted is false and selectT1Value sees an expired
            // timer while this handler runs.
            t1Timer.markStopped();
        }

        switch (state) {
            case DL_AWAITING_CONNECTION:
            case DL_AWAITING_CONNECTION_V2_2:
                // Retries end when retryCount equals retryLimit. Example, limit 10: expiries one
                // to ten resend and bring the count to 10; the eleventh expiry gives up with error
                // G.
                if (retryCount == retryLimit) {
                    clearQueues();
                    if (linkManager != null) {
                        linkManager.errorIndication(DataLinkError.DL_ERROR_G);
                    }
                    if (linkManager != null) {
                        linkManager.disconnectIndication();
                    }
                    transitionTo(DL_DISCONNECTED);
                } else {
                    retryCount++;

                    // The resent frame follows the state: SABM for modulo 8, SABME for the v2.2
                    // attempt.
                    if (state == DL_AWAITING_CONNECTION) {
                        if (linkManager != null) {
                            Ax25Frame frame = Ax25Frame.createCommand(true, ControlType.U_SetAsyncBalancedMode, linkManager.getLogTag());
                            requests = listener;
                            if (requests != null) {
                                requests.lmDataRequest(this, frame);
                            }
                        }
                    } else if (linkManager != null) {
                        Ax25Frame frame2 = Ax25Frame.createCommand(true, ControlType.U_SetAsyncBalancedModeExtended, linkManager.getLogTag());
                        requests = listener;
                        if (requests != null) {
                            requests.lmDataRequest(this, frame2);
                        }
                    }

                    // The back-off in selectT1Value uses the incremented retryCount before T1
                    // restarts.
                    selectT1Value();
                    if (t1Timer != null) {
                        t1Timer.start(t1Value);
                    }
                    transitionTo(state);
                }
                break;

            case DL_AWAITING_RELEASE:
                // Release retries are also bounded; at the limit the disconnect is confirmed
                // locally with error H, without the peer's UA.
                if (retryCount == retryLimit) {
                    if (linkManager != null) {
                        linkManager.errorIndication(DataLinkError.DL_ERROR_H);
                    }
                    if (linkManager != null) {
                        linkManager.disconnectConfirm();
                    }
                    transitionTo(DL_DISCONNECTED);
                } else {
                    retryCount++;
                    requests = listener;
                    if (requests != null) {
                        Ax25Frame response = Ax25Frame.createCommand(true, ControlType.U_Disconnect, linkManager.getLogTag());
                        requests.lmDataRequest(this, response);
                    }
                    selectT1Value();
                    if (t1Timer != null) {
                        t1Timer.start(t1Value);
                    }
                    transitionTo(DL_AWAITING_RELEASE);
                }
                break;

            case DL_CONNECTED:
                // First T1 timeout on a live link: retryCount starts at 1 and the peer is polled
                // in timer recovery.
                retryCount = 1;
                transmitEnquiry();
                transitionTo(DL_TIMER_RECOVERY);
                break;

            case DL_TIMER_RECOVERY:
                if (retryCount == retryLimit) {
                    if (acknowledgeStateVariable == sendStateVariable) {
                        if (peerReceiverBusy) {
                            if (linkManager != null) {
                                linkManager.errorIndication(DataLinkError.DL_ERROR_U);
                            }
                        } else if (linkManager != null) {
                            linkManager.errorIndication(DataLinkError.DL_ERROR_T);
                        }
                    } else if (linkManager != null) {
                        linkManager.errorIndication(DataLinkError.DL_ERROR_I);
                    }

                    clearQueues();
                    requests = listener;
                    if (requests != null) {
                        // DM with F=0 tells the peer the link is dropped before the local
                        // disconnect is indicated.
                        Ax25Frame response = Ax25Frame.createCommand(false, ControlType.U_DisconnectedMode, linkManager.getLogTag());
                        requests.lmDataRequest(this, response);
                    }
                    if (linkManager != null) {
                        linkManager.disconnectIndication();
                    }
                    transitionTo(DL_DISCONNECTED);
                } else {
                    retryCount++;
                    transmitEnquiry();
                    transitionTo(DL_TIMER_RECOVERY);
                }
                break;
        }
    }

    /**
     * T3 expiry: only a connected, idle link reacts, by polling the peer and entering timer
     * recovery with retryCount 0.
     */
    private void triggerT3() {
        WoADService.logSilently(SEVERITY_LEVEL_AX25_0, "AX25DataLinkStateMachine.triggerT3: mState=" + state.name(), null);
        if (t3Timer != null) {
            t3Timer.markStopped();
        }

        switch (state) {
            case DL_DISCONNECTED:
            case DL_AWAITING_CONNECTION:
            case DL_AWAITING_RELEASE:
            case DL_TIMER_RECOVERY:
            case DL_AWAITING_CONNECTION_V2_2:
                ignore();
                break;

            case DL_CONNECTED:
                retryCount = 0;
                transmitEnquiry();
                transitionTo(DL_TIMER_RECOVERY);
                break;
        }
    }

    /**
     * Window size k: the configured maximum of frames, capped at 7 or 127 and raised to at least
     * 1. Example: 10 frames in modulo 8 gives 7; 0 gives 1.
     */
    private int getWindowSize() {
        int windowSize;
        if (extendedModulo) {
            windowSize = Math.min(parameters.getMaxFrames(), 127);
        } else {
            windowSize = Math.min(parameters.getMaxFrames(), 7);
        }
        return windowSize < 1 ? 1 : windowSize;
    }

    /**
     * Initial round-trip estimate: the configured frack times 1000, doubled with one repeater and
     * tripled with two. Example: frack 3 gives 3000, 6000 or 9000.
     */
    private int computeRoundTripTimeout() {
        int baseTimeout = parameters.getFrack();
        int computedTimeout = baseTimeout * 1000;

        if (parameters.getRepeaterOne() != null) {
            if (parameters.getRepeaterTwo() != null) {
                computedTimeout = (baseTimeout * 1000) * 3;
            } else {
                computedTimeout = (baseTimeout * 1000) * 2;
            }
        }

        return computedTimeout;
    }

    public boolean isExtended() {
        return extendedModulo;
    }

    /**
     * Forwards a multiplexer failure to the access point without changing link state.
     */
    public void onFailureIndication(Exception error) {
        WoADService.logSilently(SEVERITY_LEVEL_AX25_0, "AX25DataLinkStateMachine.lmFailureIndication: mState=" + state.name() + " id=" + System.identityHashCode(this), null);
        if (linkManager != null) {
            linkManager.failureIndication(error);
        }
    }

    /**
     * Forwards a multiplexer termination to the access point without changing link state.
     */
    public void onTerminateIndication() {
        WoADService.logSilently(SEVERITY_LEVEL_AX25_0, "AX25DataLinkStateMachine.lmTerminateIndication: mState=" + state.name() + " id=" + System.identityHashCode(this), null);
        if (linkManager != null) {
            linkManager.terminateIndication();
        }
    }

    @Override
    public void onSeizeConfirm() {
        WoADService.logSilently(SEVERITY_LEVEL_AX25_0, "AX25DataLinkStateMachine.lmSeizeConfirm: mState=" + state.name() + " id=" + System.identityHashCode(this), null);
        LinkMultiplexerRequests requests = null;

        switch (state) {
            case DL_DISCONNECTED:
            case DL_AWAITING_CONNECTION:
            case DL_AWAITING_RELEASE:
            case DL_AWAITING_CONNECTION_V2_2:
                ignore();
                break;

            case DL_CONNECTED:
            case DL_TIMER_RECOVERY:
                if (acknowledgePending) {
                    acknowledgePending = false;
                    enquiryResponse(false);
                } else {
                    ignore();
                }

                requests = listener;
                if (requests != null) {
                    requests.lmReleaseRequest(this);
                }
                transitionTo(state);
                break;
        }
    }

    @Override
    public void onDataIndication(Ax25Frame frame, boolean logEnabled) {
        WoADService.logSilently(SEVERITY_LEVEL_AX25_0, "AX25DataLinkStateMachine.lmDataIndication: mState=" + state.name() + " id=" + System.identityHashCode(this), frame.getOrigin());

        if (logEnabled) {
            frame.logPacketMessage(label, null);
        }


        // The three checks exclude each other in order, so only the first problem found is
        // reported: L for an invalid frame, then M, then N.
        boolean invalidFrame = frame.isInvalid();
        boolean unpolledPayload = !invalidFrame && frame.isUnpolledPayload();
        boolean hasInfo = !invalidFrame && !unpolledPayload && frame.hasInformation();

        if (invalidFrame || unpolledPayload || hasInfo) {
            DataLinkError errorType;
            if (invalidFrame) {
                errorType = DataLinkError.DL_ERROR_L;
            } else if (unpolledPayload) {
                errorType = DataLinkError.DL_ERROR_M;
            } else {
                errorType = DataLinkError.DL_ERROR_N;
            }

            switch (state) {
                case DL_DISCONNECTED:
                case DL_AWAITING_CONNECTION:
                case DL_AWAITING_RELEASE:
                case DL_AWAITING_CONNECTION_V2_2:
                    linkManager.errorIndication(errorType);
                    break;

                // A bad frame on a live link clears all data and restarts the link;
                // markConnectPending means the later UA is reported as connectConfirm.
                case DL_CONNECTED:
                case DL_TIMER_RECOVERY:
                    linkManager.errorIndication(errorType);
                    clearQueues();
                    establishDataLink();
                    markConnectPending();
                    transitionTo(DL_AWAITING_CONNECTION);
                    break;
            }
        } else {
            ControlType frameType = frame.getFrameType();
            switch (frameType) {
                case I_Information:
                    handleFrameI(frame);
                    break;

                case U_Disconnect:
                    handleDisconnect(frame);
                    break;

                case S_ReceiveReady:
                    handleReceiveReady(frame);
                    break;

                case S_Reject:
                    handleReject(frame);
                    break;

                case S_ReceiveNotReady:
                    handleReceiveNotReady(frame);
                    break;

                case S_SelectiveReject:
                    handleSelectiveReject(frame);
                    break;

                case U_SetAsyncBalancedMode:
                    handleSetAsyncBalancedMode(frame);
                    break;

                case U_SetAsyncBalancedModeExtended:
                    handleSetAsyncBalancedModeExtended(frame);
                    break;

                case U_DisconnectedMode:
                    handleDisconnectMode(frame);
                    break;

                case U_UnnumberedAcknowledge:
                    handleUnnumberedAcknowledge(frame);
                    break;

                case U_FrameReject:
                    handleFrameReject();
                    break;

                case U_UnnumberedInformation:
                    handleUnnumberedInformation(frame);
                    break;

                case U_ExchangeIdentification:
                    // XID commands create the negotiator on first use; XID responses are passed on
                    // only if a negotiator already exists.
                    if (frame.isCommand()) {
                        if (xidHandler == null) {
                            xidHandler = new ParamNegotiator(linkManager, linkRegistry, parameters);
                        }
                        xidHandler.onRequest(frame, this);
                    } else {
                        if (xidHandler != null) {
                            xidHandler.onResponse(frame);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onDisconnectRequest() {
        WoADService.logSilently(SEVERITY_LEVEL_AX25_0, "AX25DataLinkStateMachine.dlDisconnectRequest: mState=" + state.name(), null);

        LinkMultiplexerRequests requests = null;

        switch (state) {
            case DL_DISCONNECTED:
                linkManager.disconnectConfirm();
                transitionTo(DL_DISCONNECTED);
                break;

            case DL_AWAITING_CONNECTION:
            case DL_AWAITING_CONNECTION_V2_2:
                ignore();
                transitionTo(state);
                break;

            case DL_AWAITING_RELEASE:
                requests = listener;
                if (requests != null) {
                    Ax25Frame response = Ax25Frame.createCommand(true, ControlType.U_DisconnectedMode, linkManager.getLogTag());
                    requests.lmExpeditedDataRequest(this, response);
                }
                transitionTo(DL_AWAITING_RELEASE);
                break;

            case DL_CONNECTED:
            case DL_TIMER_RECOVERY:
                // Data still queued or unacknowledged is dropped before the DISC.
                clearQueues();
                retryCount = 0;
                requests = listener;
                if (requests != null) {
                    Ax25Frame response = Ax25Frame.createCommand(true, ControlType.U_Disconnect, linkManager.getLogTag());
                    requests.lmDataRequest(this, response);
                }
                t3Timer.stop();
                // retryCount was zeroed above, so triggerT1 may resend the DISC up to retryLimit
                // times.
                t1Timer.start(t1Value);
                transitionTo(DL_AWAITING_RELEASE);
                break;
        }
    }

    @Override
    public void onConnectRequest() {
        WoADService.logSilently(SEVERITY_LEVEL_AX25_0, "AX25DataLinkStateMachine.dlConnectRequest: mState=" + state.name(), null);

        switch (state) {
            case DL_DISCONNECTED:
                // Example: frack 3, no repeaters, gives a round trip of 3000, T1 of 6000 and T3 of
                // 30000.
                smoothedRoundTrip = computeRoundTripTimeout();
                t1Value = smoothedRoundTrip * 2;
                t3Value = smoothedRoundTrip * 10;
                establishDataLink();
                markConnectPending();
                transitionTo(DL_AWAITING_CONNECTION);
                break;

            case DL_AWAITING_CONNECTION:
                // Already connecting: queued data is dropped and the attempt becomes a local one,
                // without sending a second SABM.
                clearQueues();
                markConnectPending();
                transitionTo(DL_AWAITING_CONNECTION);
                break;

            case DL_AWAITING_RELEASE:
                transitionTo(DL_AWAITING_RELEASE);
                break;

            case DL_CONNECTED:
                clearQueues();
                establishDataLink();
                markConnectPending();
                transitionTo(DL_AWAITING_CONNECTION);
                break;

            case DL_TIMER_RECOVERY:
                clearQueues();
                establishDataLink();
                markConnectPending();
                transitionTo(DL_AWAITING_CONNECTION);
                break;

            case DL_AWAITING_CONNECTION_V2_2:
                clearQueues();
                markConnectPending();
                transitionTo(DL_AWAITING_CONNECTION_V2_2);
                break;
        }
    }

    @Override
    public void onUnitDataRequest(Ax25Frame frame) {
        WoADService.logSilently(SEVERITY_LEVEL_AX25_0, "AX25DataLinkStateMachine.dlUnitDataRequest: mState=" + state.name() + " id=" + System.identityHashCode(this), null);

        LinkMultiplexerRequests requests = null;

        switch (state) {
            case DL_DISCONNECTED:
            case DL_AWAITING_CONNECTION:
            case DL_AWAITING_RELEASE:
            case DL_CONNECTED:
            case DL_TIMER_RECOVERY:
            case DL_AWAITING_CONNECTION_V2_2:
                requests = listener;
                if (requests != null) {
                    requests.lmDataRequest(this, frame);
                }
                transitionTo(state);
                break;
        }
    }

    @Override
    public void onDataRequest(Ax25Frame frame) {
        WoADService.logSilently(SEVERITY_LEVEL_AX25_0, "AX25DataLinkStateMachine.dlDataRequest: mState=" + state.name() + " id=" + System.identityHashCode(this), null);
        WoADService.logSilently(SEVERITY_LEVEL_AX25_1, "AX25DataLinkStateMachine.dlDataRequest: " + frame.toDisplayString(null), null);

        switch (state) {
            case DL_DISCONNECTED:
            case DL_AWAITING_RELEASE:
                ignore();
                break;

            case DL_AWAITING_CONNECTION:
            case DL_AWAITING_CONNECTION_V2_2:
                if (connectionPending) {
                    ignore();
                } else {
                    enqueue(frame);
                }
                transitionTo(state);
                break;

            case DL_CONNECTED:
                enqueue(frame);
                transitionTo(DL_CONNECTED);
                break;

            case DL_TIMER_RECOVERY:
                enqueue(frame);
                transitionTo(DL_TIMER_RECOVERY);
                break;
        }
    }

    void stopTimers() {
        if (t1Timer != null) {
            t1Timer.resume();
        }
        if (t2Timer != null) {
            t2Timer.resume();
        }
        if (t3Timer != null) {
            t3Timer.resume();
        }
        if (linkManager != null) {
            linkManager.getTimers().pauseTimer();
        }
    }

    /**
     * Modulo 8 with REJ recovery; the retry limit becomes 10 instead of the configured value.
     */
    void enableRejMode() {
        rejectMode = RejectMode.DL_REJECT_REJ;
        extendedModulo = false;
        retryLimit = 10;
    }

    void resumeTimers() {
        if (t1Timer != null) {
            t1Timer.suspend();
        }
        if (t2Timer != null) {
            t2Timer.suspend();
        }
        if (t3Timer != null) {
            t3Timer.suspend();
        }
        if (linkManager != null) {
            linkManager.getTimers().stopTimer();
        }
    }

    /**
     * Shuts the link down; the worker is joined before linkRegistry is cleared, because the worker
     * reads the registry's lock on every pass.
     */
    public void close() {
        if (t1Timer != null) {
            t1Timer.stop();
        }

        if (t2Timer != null) {
            t2Timer.stop();
        }

        if (t3Timer != null) {
            t3Timer.stop();
        }

        if (workerThread != null) {
            workerThread.interrupt();
        }

        // Wakes a worker blocked in acquire, so it sees the interrupt and the join below can
        // return.
        queueSignal.release();

        if (workerThread != null) {
            try {
                workerThread.join();
            } catch (InterruptedException e) {
            }
        }

        if (linkRegistry != null) {
            linkRegistry.unregisterLink(this);
            // With linkRegistry null, expireLocked drops any later timer expiry.
            linkRegistry = null;
        }

        if (listener != null) {
            listener = null;
        }

        if (linkManager != null) {
            linkManager = null;
        }

        if (xidHandler != null) {
            xidHandler.release();
            xidHandler = null;
        }
    }


    /**
     * Scans at most two digipeater entries for this station: returns the first entry whose
     * callsign (case-insensitive) and SSID match localAddress and that is not yet marked repeated.
     * Returns null at the first other unrepeated entry, at a missing entry, or after two.
     */
    Ax25Address2 findAddressedHeader(Ax25Frame frame) {
        for (int i = 0; i < 2; i++) {
            Ax25Address2 digi = frame.getDigipeater(i);
            if (digi == null) {
                return null;
            }
            if (localAddress.getCallsign().equalsIgnoreCase(digi.getCallsign())) {
                if (localAddress.getSsid() == digi.getSsid()) {
                    if (!digi.isRepeated()) {
                        return digi;
                    }
                } else if (!digi.isRepeated()) {
                    return null;
                }
            } else if (!digi.isRepeated()) {
                return null;
            }
        }
        return null;
    }

    Ax25Address getAlternateAddress() {
        return digipeaterAddress;
    }

    Ax25Address getDestinationAddress() {
        return destinationAddress;
    }

    Ax25Address getLocalAddress() {
        return localAddress;
    }

    Ax25Address getRemoteAddress() {
        return remoteAddress;
    }

    public LinkInterface getLinkInterface() {
        return this;
    }

    public Ax25Config getParameters() {
        return parameters;
    }

    Ax25DataLinkAccessPoint getLayerManager() {
        return linkManager;
    }


    /**
     * REJ asks the peer to resend everything from N(R) (go-back-N); SREJ asks for single frames
     * and keeps later ones in outOfSequenceFrames.
     */
    public enum RejectMode {
        DL_REJECT_REJ,
        DL_REJECT_SREJ,
    }

}

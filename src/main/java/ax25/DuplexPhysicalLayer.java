/*
 * Runs a duplex AX.25 physical layer as separate transmitter and receiver state machines. Seize,
 * release, data and expedited requests are appended to a shared queue and handled in arrival order
 * by one background thread, started by create, which takes one semaphore permit per pass; each
 * state update releases a permit. A seize moves the transmitter from ready to start, the release
 * timeout moves it to transmitting, where frames reach the hardware context, and a release or the
 * expedited timeout returns it to ready. Hardware receive callbacks set the receiver state under
 * the lock the queue thread holds while handling a request.
 */
package ax25;

import androidx.annotation.NonNull;

import com.prisavia.common.SeverityLevel;
import com.prisavia.service.WoADService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

public class DuplexPhysicalLayer extends TimedLinkBase {

    /**
     * Transmitter phases: ready is idle, start lasts from a handled seize until the release
     * timeout, and transmitting is the only phase in which queued frames are passed to the
     * hardware context.
     */
    public enum TransmitterState {
        DPL_TRANSMITTER_READY,
        DPL_TRANSMITTER_START,
        DPL_TRANSMITTING
    }

    /**
     * Receiver phases: receiving lasts from onConnected until onDisconnected, and only then does
     * onData forward bytes to the source.
     */
    public enum ReceiverState {
        DPL_RECEIVER_READY,
        DPL_RECEIVING
    }

    /**
     * Fair permit counter that paces the queue thread: processQueue takes one permit per pass and
     * every updateReceiverState or updateTransmitterState call gives one back. It starts with one
     * permit, so the first pass runs before any request, and permits can pile up beyond one, so
     * some passes find the queue empty and simply loop.
     */
    private final Semaphore semaphore = new Semaphore(1, true);
    /**
     * Raw list of QueuedPrimitive entries, synchronized because request methods append from their
     * callers' threads while the queue thread removes. Only processQueue removes, always from
     * index 0, so requests are handled in the order they were added.
     */
    private final List queue = Collections.synchronizedList(new ArrayList<>(16));

    private ReceiverState receiverState = ReceiverState.DPL_RECEIVER_READY;
    private TransmitterState transmitterState = TransmitterState.DPL_TRANSMITTER_READY;

    /**
     * Makes the handling of one queued request and onConnected, onData and onDisconnected run one
     * at a time; each of the three callbacks takes it before touching the receiver state.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Queue thread, assigned by startThread before it starts; processQueue polls its interrupt
     * flag and cancelTimers interrupts it.
     */
    private Thread thread = null;

    private DuplexPhysicalLayer(@NonNull final LinkMultiplexer sink) {
        super(sink);
    }

    /**
     * The constructor is private, so every instance obtained here already has its queue thread
     * running when returned.
     */
    @NonNull
    public static DuplexPhysicalLayer create(@NonNull final LinkMultiplexer sink) {
        final DuplexPhysicalLayer physicalLayer = new DuplexPhysicalLayer(sink);
        physicalLayer.startThread();
        return physicalLayer;
    }

    /**
     * Confirms a seize to the sink for this layer; phSeizeRequestInternal runs it on a separate
     * thread, so the confirm is not made on the queue thread while that thread holds the lock.
     */
    private void dispatchSelf() {
        getSink().phSeizeConfirm(this);
    }

    /**
     * Body of the queue thread: an InterruptedException from the semaphore or the lock ends
     * processing, then the end is logged and the thread exits.
     */
    private void runQueueThread() {
        try {
            processQueue();
        }
        catch(final InterruptedException ignored) {}
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_1,
                "AX25PhysicalLayerStateMachineSimplex queue thread terminated", null);
    }

    private void discardData() {
    }

    /**
     * Handles a batch of consecutive data frames taken from the queue. Each frame is logged, then
     * the whole list goes to the hardware context only while transmitting and only if a context is
     * set; in ready and start the batch is dropped.
     */
    private void phDataRequestInternal(@NonNull final List list) {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                "AX25PhysicalLayerStateMachineDuplex.phDataRequestInternal: mStateTransmitter="
                        + transmitterState.name(), null);
        for(final Ax25Frame frame : (List<Ax25Frame>) list) {
            WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_1,
                    "AX25PhysicalLayerStateMachineSimplex.phDataRequestInternal: " + frame.toDisplayString(null), null);
        }

        switch (transmitterState) {
            case DPL_TRANSMITTER_READY:
                break;

            case DPL_TRANSMITTER_START:
                break;

            case DPL_TRANSMITTING:
                if (getContext() != null) getContext().queueFrames(list);
                // stay in DPL_TRANSMITTING
                updateTransmitterState(TransmitterState.DPL_TRANSMITTING);
                break;
        }
    }

    /**
     * Expedited counterpart of phDataRequestInternal with the same state rule: the batch reaches
     * the context only while transmitting.
     */
    private void phExpeditedDataRequestInternal(@NonNull final List list) {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                "AX25PhysicalLayerStateMachineDuplex.phExpeditedDataRequestInternal: mStateTransmitter="
                        + transmitterState.name(), null);

        switch (transmitterState) {
            case DPL_TRANSMITTER_READY:
                break;

            case DPL_TRANSMITTER_START:
                break;

            case DPL_TRANSMITTING:
                if (getContext() != null) getContext().queueFrames(list);
                // stay in DPL_TRANSMITTING
                updateTransmitterState(TransmitterState.DPL_TRANSMITTING);
                break;
        }
    }

    /**
     * From transmitting, a release clears the active flag, stops the expedited timer, tells the
     * hardware it is deactivated and returns to ready. In start the release is consumed with no
     * effect, so after a seize then a release, the pending release timeout still moves the layer
     * to transmitting.
     */
    private void phReleaseRequestInternal() {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                "AX25PhysicalLayerStateMachineDuplex.phReleaseRequestInternal: mStateTransmitter="
                        + transmitterState.name(), null);

        switch (transmitterState) {
            case DPL_TRANSMITTER_READY:
                // stay in DPL_TRANSMITTER_READY
                updateTransmitterState(TransmitterState.DPL_TRANSMITTER_READY);
                break;

            case DPL_TRANSMITTER_START:
                break;

            case DPL_TRANSMITTING:
                setActive(false);
                getExpeditedTimer().stop();

                // inform hardware layer
                if (getContext() != null) getContext().onDeactivated();
                updateTransmitterState(TransmitterState.DPL_TRANSMITTER_READY);
                break;
        }
    }

    /**
     * A seize from DPL_TRANSMITTER_READY starts the release timer with 1000, tells the hardware
     * and enters DPL_TRANSMITTER_START. onReleaseTimeout completes the move to DPL_TRANSMITTING.
     * A seize in DPL_TRANSMITTER_START does nothing here.
     */
    private void phSeizeRequestInternal() {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                "AX25PhysicalLayerStateMachineSimplex.phSeizeRequestInternal: mStateTransmitter="
                + transmitterState.name(), null);

        switch (transmitterState) {
            case DPL_TRANSMITTER_READY:
                // start timer
                getReleaseTimer().start(1000L);

                // inform hardware layer
                if (getContext() != null) getContext().onActivated();
                updateTransmitterState(TransmitterState.DPL_TRANSMITTER_START);
                break;

            case DPL_TRANSMITTER_START:
                break;

            case DPL_TRANSMITTING:
                // While already transmitting, the seize is confirmed at once, on its own thread.
                new Thread(this::dispatchSelf).start();
                break;
        }
    }

    /**
     * Queue loop: each pass waits for a permit and, if the queue holds entries, takes the lock and
     * handles the head entry. A data or expedited entry also pulls in the run of entries of the
     * same kind directly behind it, so they reach the hardware context as one list.
     */
    private void processQueue() throws InterruptedException {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                "AX25PhysicalLayerStateMachineDuplex.processQueue: mStateReceiver="
                        + receiverState.name(), null);
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                "AX25PhysicalLayerStateMachineDuplex.processQueue: mStateTransmitter="
                        + transmitterState.name(), null);

        // The flag is checked between passes; an interrupt while waiting in acquire or
        // lockInterruptibly throws instead and leaves through runQueueThread.
        while(!thread.isInterrupted()) {
            semaphore.acquire();
            if (!queue.isEmpty()) {
                lock.lockInterruptibly();
                try {
                    QueuedPrimitive queuedPrimitive = (QueuedPrimitive) queue.remove(0);
                    switch (queuedPrimitive.getPrimitive()) {
                        case PH_SEIZE_REQUEST:
                            phSeizeRequestInternal();
                            break;

                        case PH_RELEASE_REQUEST:
                            phReleaseRequestInternal();
                            break;

                        case PH_DATA_REQUEST:
                            // Example: with head DATA a and the rest [DATA b, DATA c, SEIZE, DATA
                            // d], the list becomes [a, b, c]; the seize stops the run and stays at
                            // the front with d for later passes. The capacity is only a sizing
                            // hint.
                            List list = new ArrayList(queue.size());
                            list.add(queuedPrimitive.getFrame());
                            // check if we can remove more requests and add them to the same list
                            while(!queue.isEmpty()) {
                                if (((QueuedPrimitive) queue.get(0)).getPrimitive() == PhaseRequest.PH_DATA_REQUEST) {
                                    // remove this one as well
                                    queuedPrimitive = (QueuedPrimitive) queue.remove(0);
                                    list.add(queuedPrimitive.getFrame());
                                }
                                else {
                                    break;
                                }
                            }
                            phDataRequestInternal(list);
                            break;

                        case PH_EXPEDITED_DATA_REQUEST:
                            // Same merge for expedited entries; a data entry ends an expedited run
                            // and the reverse, so one list never mixes the two kinds.
                            list = new ArrayList(queue.size());
                            list.add(queuedPrimitive.getFrame());
                            // check if we can remove more requests and add them to the same list
                            while(!queue.isEmpty()) {
                                if (((QueuedPrimitive) queue.get(0)).getPrimitive() == PhaseRequest.PH_EXPEDITED_DATA_REQUEST) {
                                    // remove this one as well
                                    queuedPrimitive = (QueuedPrimitive) queue.remove(0);
                                    list.add(queuedPrimitive.getFrame());
                                }
                                else {
                                    break;
                                }
                            }
                            phExpeditedDataRequestInternal(list);
                            break;
                    }
                }
                finally {
                    // Unlocking in finally keeps the hardware callbacks from waiting on the lock
                    // for good if a handler throws.
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Sets the receiver state and releases a permit even when the state is unchanged, so each
     * receive callback gives the queue thread one more pass.
     */
    private void updateReceiverState(@NonNull final ReceiverState state) {
        setReceiverState(state);
        semaphore.release();
    }

    private void setReceiverState(@NonNull final ReceiverState state) {
        if (receiverState != state) {
            receiverState = state;
        }
    }

    /**
     * Transmitter counterpart of updateReceiverState; the request methods call it with the current
     * state just to release the permit that lets the queue thread pick up their entry.
     */
    private void updateTransmitterState(@NonNull final TransmitterState state) {
        setTransmitterState(state);
        semaphore.release();
    }

    private void setTransmitterState(@NonNull final TransmitterState state) {
        if (transmitterState != state) {
            transmitterState = state;
        }
    }

    @Override
    protected void onExpeditedDataTimeout() {
        // Acts only while transmitting: sets the active flag, tells the hardware it is deactivated
        // and returns to ready. With the flag set, a later release timeout from start calls
        // discardData instead of confirming the seize, until a release handled while transmitting
        // clears the flag.
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                "AX25PhysicalLayerStateMachineDuplex.triggerT107: mStateTransmitter="
                        + transmitterState.name(), null);

        switch (transmitterState) {
            case DPL_TRANSMITTER_READY:
                break;

            case DPL_TRANSMITTER_START:
                break;

            case DPL_TRANSMITTING:
                setActive(true);

                // inform hardware layer
                if (getContext() != null) getContext().onDeactivated();
                updateTransmitterState(TransmitterState.DPL_TRANSMITTER_READY);
                break;
        }
    }

    @Override
    protected void onSeizeTimeout() {

    }

    @Override
    protected void onReleaseTimeout() {
        // Completes a seize: from start it confirms to the sink only when the active flag is
        // clear, otherwise calls discardData, and enters transmitting either way. In ready or
        // transmitting it does nothing, and it takes no lock itself.
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                "AX25PhysicalLayerStateMachineDuplex.triggerT105: mStateTransmitter="
                        + transmitterState.name(), null);

        switch (transmitterState) {
            case DPL_TRANSMITTER_READY:
                break;

            case DPL_TRANSMITTER_START:
                if (isActive()) {
                    discardData();
                }
                else {
                    // send seize confirm
                    getSink().phSeizeConfirm(this);
                }
                // enter DPL_TRANSMITTING
                updateTransmitterState(TransmitterState.DPL_TRANSMITTING);
                break;

            case DPL_TRANSMITTING:
                break;
        }
    }

    @Override
    protected void onDataTimeout() {

    }

    /**
     * Creates and starts the named queue thread; the field is assigned before start, so
     * processQueue, running on the new thread, sees it.
     */
    public void startThread() {
        thread = new Thread(this::runQueueThread);
        thread.setName("WoAD_AX25_DUPLEX_LAYER");
        thread.start();
    }

    /**
     * Only the first acquisition while ready stops the data timers and informs the data link layer.
     * Repeats while receiving are ignored.
     */
    @Override
    public void onConnected() {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                "AX25PhysicalLayerStateMachineDuplex.hwAcquisitionOfSignalIndication: mStateReceiver="
                        + receiverState.name(), null);
        // If the wait for the lock is interrupted, the event is not handled and the thread's
        // interrupt flag is set again for its caller.
        try {
            lock.lockInterruptibly();
            try {
                switch (receiverState) {
                    case DPL_RECEIVER_READY:
                        // stop the data timers; the transmitter's start delay (T105) runs on,
                        // as a duplex channel sends while it receives
                        getDataTimer().stop();
                        getExpeditedTimer().stop();

                        // DlPhAcquisitionOfSignalIndication
                        // inform data link layer
                        getSource().phBusyIndication();
                        updateReceiverState(ReceiverState.DPL_RECEIVING);
                        break;

                    case DPL_RECEIVING:
                        break;
                }
            }
            finally {
                lock.unlock();
            }
        }
        catch(InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void phSeizeRequest() {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                "AX25PhysicalLayerStateMachineDuplex.phSeizeRequest: mStateTransmitter="
                        + transmitterState.name(), null);
        switch (transmitterState) {
            case DPL_TRANSMITTER_READY:
                // fall through
            case DPL_TRANSMITTER_START:
                // fall through
            case DPL_TRANSMITTING:
                // Queued in every state, so a seize that follows a queued release is handled
                // after it.
                queue.add(new QueuedPrimitive(PhaseRequest.PH_SEIZE_REQUEST, null));
                // The state is passed back unchanged; the call only releases the permit that wakes
                // the queue thread.
                updateTransmitterState(transmitterState);
                break;
        }
    }

    @Override
    public void phReleaseRequest() {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                "AX25PhysicalLayerStateMachineDuplex.phReleaseRequest: mStateTransmitter="
                        + transmitterState.name(), null);

        // All three branches do the same thing: queue a release, keep the state and release a
        // permit. What the release does depends on the transmitter state when the queue thread
        // reaches it, not on the state seen here.
        switch (transmitterState) {
            case DPL_TRANSMITTER_READY:
                queue.add(new QueuedPrimitive(PhaseRequest.PH_RELEASE_REQUEST, null));
                updateTransmitterState(TransmitterState.DPL_TRANSMITTER_READY);
                break;

            case DPL_TRANSMITTER_START:
                queue.add(new QueuedPrimitive(PhaseRequest.PH_RELEASE_REQUEST, null));
                updateTransmitterState(TransmitterState.DPL_TRANSMITTER_START);
                break;

            case DPL_TRANSMITTING:
                queue.add(new QueuedPrimitive(PhaseRequest.PH_RELEASE_REQUEST, null));
                updateTransmitterState(TransmitterState.DPL_TRANSMITTING);
                break;
        }
    }

    @Override
    public void onFinished() {
        // Terminate reports bypass the queue and the lock and go straight to the source.
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                "AX25StateMachinePhysicalLayerDuplex.hwTerminateIndication", null);
        // inform data link layer
        getSource().notifyLinksReady();
    }

    @Override
    public void phExpeditedDataRequest(@NonNull final Ax25Frame frame) {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                "AX25PhysicalLayerStateMachineDuplex.phExpeditedDataRequest: mStateTransmitter="
                        + transmitterState.name(), null);

        switch (transmitterState) {
            case DPL_TRANSMITTER_READY:
                // fall through
            case DPL_TRANSMITTER_START:
                // fall through
            case DPL_TRANSMITTING:
                // One entry per frame; consecutive expedited entries are merged again by
                // processQueue.
                queue.add(new QueuedPrimitive(PhaseRequest.PH_EXPEDITED_DATA_REQUEST, frame));
                updateTransmitterState(transmitterState);
                break;
        }
    }

    @Override
    public void phDataRequest(@NonNull final List list) {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                "AX25PhysicalLayerStateMachineDuplex.phDataRequest: mStateTransmitter="
                        + transmitterState.name(), null);

        switch (transmitterState) {
            case DPL_TRANSMITTER_READY:
                // fall to next case
            case DPL_TRANSMITTER_START:
                // fall to next case
            case DPL_TRANSMITTING:
                // Each frame gets its own entry but the whole list releases one permit. Example: a
                // list of three frames adds three entries and one permit, and the pass that takes
                // the first entry merges the other two back into one list.
                for (Ax25Frame frame : (List<Ax25Frame>) list) {
                    queue.add(new QueuedPrimitive(PhaseRequest.PH_DATA_REQUEST, frame));
                }
                updateTransmitterState(transmitterState);
                break;
        }
    }

    @Override
    public void onData(@NonNull final byte[] bytes) {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                "AX25PhysicalLayerStateMachineDuplex.hwDataIndication: mStateReceiver="
                        + receiverState.name(), null);
        try {
            lock.lockInterruptibly();
            try {
                switch (receiverState) {
                    // Bytes arriving before onConnected or after onDisconnected are dropped; a
                    // permit is released in both branches.
                    case DPL_RECEIVER_READY:
                        // stay in receiver ready and discard data
                        discardData();

                        // stay in receiver ready state
                        updateReceiverState(ReceiverState.DPL_RECEIVER_READY);
                        break;

                    case DPL_RECEIVING:
                        // DlPhDataIndication
                        // inform data link layer
                        getSource().phDataIndication(bytes);
                        updateReceiverState(ReceiverState.DPL_RECEIVING);
                        break;
                }
            }
            finally {
                lock.unlock();
            }
        }
        catch(InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onError(final Exception ex) {
        // The failure is forwarded to the source at once with its exception and changes no state.
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                "AX25StateMachinePhysicalLayerDuplex.hwFailureIndication", null);
        // inform data link layer
        getSource().notifyLinksError(ex);
    }

    @Override
    public void onDisconnected() {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                "AX25PhysicalLayerStateMachineDuplex.hwLossOfSignalIndication: mStateReceiver="
                        + receiverState.name(), null);
        try {
            lock.lockInterruptibly();
            try {
                // Only the move from receiving to ready sends phQuietIndication, so a repeated
                // loss of signal is silent.
                switch (receiverState) {
                    case DPL_RECEIVER_READY:
                        // stay in DPL_RECEIVER_READY
                        updateReceiverState(ReceiverState.DPL_RECEIVER_READY);
                        break;

                    case DPL_RECEIVING:
                        // DlPhLossOfSignalIndication
                        // inform data link layer
                        getSource().phQuietIndication();

                        // enter DPL_RECEIVER_READY
                        updateReceiverState(ReceiverState.DPL_RECEIVER_READY);
                        break;
                }
            }
            finally {
                lock.unlock();
            }
        }
        catch(InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void cancelTimers() {
        // Interrupting the queue thread makes a waiting acquire or lockInterruptibly throw, or
        // stops the loop at its next check, which ends runQueueThread; one more permit is released
        // as well.
        super.cancelTimers();
        thread.interrupt();
        semaphore.release();
    }
}

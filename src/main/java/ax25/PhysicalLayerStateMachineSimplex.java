package ax25;

import com.prisavia.common.SeverityLevel;
import com.prisavia.service.WoADService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/* A PhysicalLayerStateMachineSimplex represents an AX.25 physical layer state machine for simplex (half duplex) links.
 * It keeps its own queue of pending requests and a priority queue for expedited data requests. Requests are processed
 * in a background thread, and the priority queue is serviced while digipeating. */
public class PhysicalLayerStateMachineSimplex extends TimedLinkBase {

    // A PhysicalLayerStateMachineSimplex can be in any on the following states.
    public enum PhysicalState {
        SPL_READY,
        SPL_RECEIVING,
        SPL_TRANSMITTER_SUPPRESSION,
        SPL_TRANSMITTER_START,
        SPL_TRANSMITTING,
        SPL_DIGIPEATING,
        SPL_RECEIVER_START
    }

    // The state
    private PhysicalState state;

    // Persistence value for transmission, scaled from [0..255]
    private float persistence;

    // The T101 timer
    private Ax25Timer t101Timer;
    // The T102 timer, transmitter suppression
    private Ax25Timer t102Timer;
    // The T100 timer, channel is quiet for at least a certain amount of time
    private Ax25Timer t100Timer;

    // Whether T103 restarts the release timer instead of starting T104
    private boolean suppressionPending;
    // Whether to digipeat the priority queue on T105
    private boolean transmitPending;
    // The T104 timer
    private Ax25Timer t104Timer;
    // The T108 timer
    private Ax25Timer t108Timer;
    // The t100 duration
    private long t100Duration;
    // the default T101 timer value
    private long t101Duration;
    // the T102 duration
    private long t102Duration;

    // An object used to lock/unlock procedures
    private final ReentrantLock lock = new ReentrantLock();

    // A random number generator
    private final Random random = new Random();

    // Synchronized queue for outgoing requests
    private final List requestQueue;

    // A queue used to record all incoming priority requests
    private final List priorityQueue;

    // Semaphore to signal the internal processing queue that a new primitive is present
    private final Semaphore queueSemaphore;

    // Thread used to process queues in background
    private Thread queueThread;

    /*
     * #pragma mark - Helper methods
     */

    /* Stop all timers with signal going present. */
    private void stopAllTimers() {
        // Stop all timers
        suppressionPending = true;
        // T100 is stopped here too, so a new signal discards any quiet period measured so far.
        // suppressionPending, set just above, stays true until T100 runs a full second again.
        t100Timer.stop();
        t101Timer.stop();
        t102Timer.stop();
        getSeizeTimer().stop();
        t104Timer.stop();
        getReleaseTimer().stop();
        getDataTimer().stop();
        getExpeditedTimer().stop();
        t108Timer.stop();
        // Signal channel busy
        noOp();
        noOp();
        // Busy goes to the source only; the context is not notified here, unlike in
        // stopTransmitTimers.
        getSource().phBusyIndication();
    }


    /* Stop the transmit related timers and start T103. */
    private void stopTransmitTimers() {
        // Starts the transmitter sequence. Every timer except T100 is stopped, so a quiet
        // measurement already running can still clear suppressionPending before the seize timer
        // expires.
        noOp();
        noOp();
        // Stop all timers except T100
        t101Timer.stop();
        t102Timer.stop();
        getSeizeTimer().stop();
        t104Timer.stop();
        getReleaseTimer().stop();
        getDataTimer().stop();
        getExpeditedTimer().stop();
        t108Timer.stop();
        // The seize timer runs for the poll delay, which the constructor sets from the configured
        // TX delay.
        getSeizeTimer().start(getPollDelay());
        // Signal channel busy, then notify the context
        getSource().phBusyIndication();
        if (getContext() != null) {
            getContext().onActivated();
        }
    }

    /**
     * Runs on T101 or T102 in TRANSMITTER_SUPPRESSION. Pending priority frames skip the
     * persistence test; otherwise the test is retried every slot time via T102 until it passes.
     */
    private void handleTransmitterSuppression() {
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_0,
            "AX25PhysicalLayerStateMachineSimplex.commonT101T102OnTransmitterSuppression",
            null);
        if (priorityQueue.isEmpty()) {
            WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                "AX25PhysicalLayerStateMachineSimplex.commonT101T102OnTransmitterSuppression: priority queue is empty",
                null);
            // nextFloat() is in [0,1). With persistence 63/256 ≈ 0.246, about one slot in four
            // passes; a configured value of 0 never passes.
            if (random.nextFloat() < persistence) {
                WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_0,
                    "AX25PhysicalLayerStateMachineSimplex.commonT101T102OnTransmitterSuppression: random < persistence, interrupted = " + isActive(),
                    null);
                // isActive selects between re-seizing the channel and going idle. It is set true
                // when a transmit timeout ends transmission and false on a release request.
                if (isActive()) {
                    // Stop timers and start transmitting
                    stopTransmitTimers();
                    setState(PhysicalState.SPL_TRANSMITTER_START);
                } else {
                    // Nothing to transmit, just transition
                    noOp();
                    // Going to READY releases a permit, so the queue thread can drain requests
                    // that piled up while no queue was being served.
                    transitionAndRelease(PhysicalState.SPL_READY);
                }
            } else {
                // Start T102
                t102Timer.start(t102Duration);
                // The state is already TRANSMITTER_SUPPRESSION here. T102 only schedules the next
                // persistence test, one slot time later.
                setState(PhysicalState.SPL_TRANSMITTER_SUPPRESSION);
            }
        } else {
            // Stop T101
            transmitPending = true;
            // transmitPending makes the release timeout enter DIGIPEATING instead of TRANSMITTING,
            // so no seize confirm is sent.
            stopTransmitTimers();
            setState(PhysicalState.SPL_TRANSMITTER_START);
        }
    }

    /**
     * Used when digipeating ends, either on a timeout or when the priority queue runs empty.
     */
    private void startReceiving() {
        // Notify the context
        if (getContext() != null) {
            getContext().onDeactivated();
        }
        // Start T108, low bound for ignoring signal
        transmitPending = false;
        // Fixed 500 ms in RECEIVER_START before T100 and T101 are restarted by handleT108.
        t108Timer.start(500);
        noOp();
        setState(PhysicalState.SPL_RECEIVER_START);
    }

    /*
     * #pragma mark - Object life cycle
     */

    /* Private initializer. */
    private PhysicalLayerStateMachineSimplex(
        Ax25Config config,
        LinkMultiplexer multiplexer)
    {
        super(multiplexer);
        this.state = PhysicalState.SPL_READY;
        // AX.25 expects persistence in [0..255]
        this.persistence = ((float)(config.getPersistence())) / 256.0f;
        this.transmitPending = false;
        this.suppressionPending = false;
        // The semaphore starts with one permit, so the first acquire in processQueue returns at
        // once. Fairness makes waiters acquire in arrival order.
        this.queueSemaphore = new Semaphore(1, true);
        this.queueThread = null;
        // Producers add from caller threads while the queue thread removes. Only the removal side
        // runs under lock.
        this.requestQueue = Collections.synchronizedList(new ArrayList(16));
        this.priorityQueue = Collections.synchronizedList(new ArrayList(16));
        // Set the simplex parameters through AX25TimedLinkLayer
        setPollDelay(config.getTxDelay());
        // Create the T101, T102, T100, T104 and T108 timers
        PhysicalLayerStateMachineSimplex self = this;
        // T101 and T102 both use the configured slot time; T100 is fixed at one second.
        t100Timer = new Ax25Timer(() -> self.handleT100(), "T100");
        t100Duration = TimeUnit.SECONDS.toMillis(1);
        t101Timer = new Ax25Timer(() -> self.handleT101(), "T101");
        t101Duration = config.getSlotTime();
        t102Timer = new Ax25Timer(() -> self.handleT102(), "T102");
        t102Duration = config.getSlotTime();
        t104Timer = new Ax25Timer(() -> self.handleT104(), "T104");
        t108Timer = new Ax25Timer(() -> self.handleT108(), "T108");
    }

    /* Create an AX25 physical link state machine and start its queue thread.
     * @param config the configuration.
     * @param multiplexer the multiplexer that will receive the events.
     * @return the physical layer. */
    public static PhysicalLayerStateMachineSimplex create(
            Ax25Config config,
            LinkMultiplexer multiplexer)
    {
        PhysicalLayerStateMachineSimplex result = new PhysicalLayerStateMachineSimplex(
                config,
                multiplexer
        );
        // The thread starts only after the constructor has assigned every field it reads,
        // including queueThread, which processQueue polls.
        result.start();
        return result;
    }

    /* This method is run in the physical layer thread. Its purpose is to process items in queue and generate state transitions
    * effectively implementing the state machine. */
    private void runQueueThread() {
        // An interrupt from cancelTimers surfaces as InterruptedException from acquire or
        // lockInterruptibly and ends the loop.
        try {
            // Process queues
            processQueue();
        }
        catch (InterruptedException e) {
            // Do nothing
        }
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_1, "AX25PhysicalLayerStateMachineSimplex queue thread terminated", null);
    }

    private void noOp() {
    }

    /**
     * Runs on the queue thread with lock held. frames holds one or more consecutive data requests.
     */
    private void dataRequestInternal(List frames) {
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25PhysicalLayerStateMachineSimplex.phDataRequestInternal: mState=" + state.name(), null);
        for (Ax25Frame bound: (List<Ax25Frame>)frames)
            WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_1, "AX25PhysicalLayerStateMachineSimplex.phDataRequestInternal: " + bound.toDisplayString(null), null);
        // Forward data requests only while transmitting
        switch (state) {
            case SPL_READY:
                noOp();
                // In READY the frames are not forwarded. The released permit lets the queue thread
                // move on to the next queued primitive without waiting for a new event.
                transitionAndRelease(PhysicalState.SPL_READY);
                break;
            case SPL_TRANSMITTING:
                // Data request, forward to hardware layer
                if (getContext() != null)
                    getContext().queueFrames(frames);
                break;
            default:
                // Do nothing
        }
    }

    /**
     * Expedited frames reach the hardware only in DIGIPEATING, the only state in which
     * processQueue reads priorityQueue.
     */
    private void expeditedDataRequestInternal(List frames) {
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25PhysicalLayerStateMachineSimplex.phExpeditedDataRequestInternal: mState=" + state.name(), null);
        for (Ax25Frame bound: (List<Ax25Frame>)frames)
            WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_1, "AX25PhysicalLayerStateMachineSimplex.phExpeditedDataRequestInternal: " + bound.toDisplayString(null), null);
        // Forward expedited data requests only while digipeating
        switch (state) {
            case SPL_DIGIPEATING:
                // Data request, forward to hardware layer
                if (getContext() != null)
                    getContext().queueFrames(frames);
                break;
            default:
                // Do nothing
        }
    }

    private void releaseRequestInternal() {
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25PhysicalLayerStateMachineSimplex.phReleaseRequestInternal: mState=" + state.name(), null);
        switch (state) {
            case SPL_TRANSMITTING:
                // Stop T106
                getExpeditedTimer().stop();
                // Clearing active means a later persistence pass goes to READY instead of
                // re-seizing the channel.
                setActive(false);
                noOp();
                // Priority frames queued during transmission are sent right after it, without
                // another persistence test.
                if (priorityQueue.isEmpty()) {
                    // Stop T107
                    getDataTimer().stop();
                    if (getContext() != null) {
                        getContext().onDeactivated();
                    }
                    // Start T108, low bound for ignoring signal
                    t108Timer.start(500);
                    setState(PhysicalState.SPL_RECEIVER_START);
                } else {
                    // Digipeat the priority queue
                    noOp();
                    transmitPending = true;
                    transitionAndRelease(PhysicalState.SPL_DIGIPEATING);
                }
                break;
            case SPL_READY:
                transitionAndRelease(PhysicalState.SPL_READY);
                break;
            default:
                // Do nothing
        }
    }

    /**
     * In TRANSMITTING the seize is confirmed at once. In READY the confirm comes later, from the
     * release timeout.
     */
    private void seizeRequestInternal() {
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25PhysicalLayerStateMachineSimplex.phSeizeRequestInternal: mState=" + state.name(), null);
        switch (state) {
            case SPL_TRANSMITTING:
                getSink().phSeizeConfirm(this);
                transitionAndRelease(PhysicalState.SPL_TRANSMITTING);
                break;
            case SPL_READY:
                // Cleared so the release timeout ends in TRANSMITTING and sends phSeizeConfirm.
                transmitPending = false;
                stopTransmitTimers();
                transitionAndRelease(PhysicalState.SPL_TRANSMITTER_START);
                break;
            default:
                // Do nothing
        }
    }

    // Process queued primitives until the queue thread is interrupted.
    private void processQueue() throws InterruptedException {
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25PhysicalLayerStateMachineSimplex.processQueue: mState=" + state.name(), null);
        // Each iteration consumes one permit and handles at most one primitive, or one run of
        // consecutive data requests.
        while (queueThread.isInterrupted() == false) {
            // Wait until a new primitive or a transition is signalled
            queueSemaphore.acquire();
            // Get a reference on the list from which we will extract pending primitives.
            // If the list is null, we're in a state in which we should not transmit anything.
            List queue = null;
            // Only READY and TRANSMITTING serve requestQueue, and only DIGIPEATING serves
            // priorityQueue. In every other state the permit is consumed and all requests stay
            // queued until a later release.
            switch (state) {
                case SPL_READY:
                    queue = requestQueue;
                    break;
                case SPL_TRANSMITTING:
                    queue = requestQueue;
                    break;
                case SPL_DIGIPEATING:
                    queue = priorityQueue;
                    break;
                default:
                    break;
            }
            if (queue != null) {
                // Lock the queue and process element at head of queue
                lock.lockInterruptibly();
                try {
                    if (queue.isEmpty()) {
                        // End of processing queue
                        if (state == PhysicalState.SPL_DIGIPEATING) {
                            // An empty priority queue ends digipeating. An empty requestQueue
                            // simply waits for the next permit.
                            startReceiving();
                        }
                    } else {
                        QueuedPrimitive primitive = (QueuedPrimitive)queue.remove(0);
                        switch (primitive.getPrimitive()) {
                            case PH_SEIZE_REQUEST:
                                // requires action
                                seizeRequestInternal();
                                break;
                            case PH_RELEASE_REQUEST:
                                // requires action
                                releaseRequestInternal();
                                break;
                            case PH_DATA_REQUEST: {
                                // Extract array of data requests
                                List frames = new ArrayList(queue.size());
                                frames.add(primitive.getFrame());
                                while (queue.isEmpty() == false && ((QueuedPrimitive) queue.get(0)).getPrimitive() == PhaseRequest.PH_DATA_REQUEST)
                                    frames.add(((QueuedPrimitive) queue.remove(0)).getFrame());
                                // requires action
                                dataRequestInternal(frames);
                                break;
                            }
                            case PH_EXPEDITED_DATA_REQUEST: {
                                // Extract array of data requests
                                List frames = new ArrayList(queue.size());
                                frames.add(primitive.getFrame());
                                while (queue.isEmpty() == false && ((QueuedPrimitive) queue.get(0)).getPrimitive() == PhaseRequest.PH_EXPEDITED_DATA_REQUEST)
                                    frames.add(((QueuedPrimitive) queue.remove(0)).getFrame());
                                // requires action
                                expeditedDataRequestInternal(frames);
                                break;
                            }
                            default:
                            // Should not happen
                        }
                    }
                }
                finally {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * setState alone does not wake the queue thread. Use this whenever queued primitives must be
     * reconsidered after the change.
     */
    private void transitionAndRelease(PhysicalState newState) {
        setState(newState);
        queueSemaphore.release();
    }

    private void setState(PhysicalState newState) {
        if (state != newState) {
            state = newState;
        }
    }

    /* Start the physical layer queue thread. */
    public void start() {
        // A single thread consumes both queues, so primitives are handled in queue order.
        queueThread = new Thread(() -> runQueueThread());
        queueThread.setName("WoAD_AX25_SIMPLEX_LAYER");
        queueThread.start();
    }

    /*
     * #pragma mark - Event handling methods
     */

    /* Signal incoming, transition to RECEIVING state and stop all timers if we're in READY or TRANSMITTER_SUPPRESSION state. */
    @Override
    public void onConnected() {
        // Signal is acted on only in READY or TRANSMITTER_SUPPRESSION. While starting,
        // transmitting, digipeating or already receiving, it leaves the state unchanged.
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25PhysicalLayerStateMachineSimplex.hwAcquisitionOfSignalIndication: mState=" + state.name(), null);
        try {
            // Interruptible lock
            lock.lockInterruptibly();
            try {
                switch (state) {
                    case SPL_READY:
                    case SPL_TRANSMITTER_SUPPRESSION:
                        stopAllTimers();
                        setState(PhysicalState.SPL_RECEIVING);
                        break;
                    default:
                        break;
                }
            }
            finally {
                lock.unlock();
            }
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag that lockInterruptibly cleared when it threw.
            Thread.currentThread().interrupt();
        }
    }

    /* Queue a seize request from the data link layer and signal the queue thread. */
    @Override
    public void phSeizeRequest() {
        // Every state is listed, so the seize is always queued. Whether it is acted on depends on
        // the state when the queue thread dequeues it.
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25PhysicalLayerStateMachineSimplex.phSeizeRequest: mState=" + state.name(), null);
        switch (state) {
            case SPL_READY:
            case SPL_DIGIPEATING:
            case SPL_RECEIVER_START:
            case SPL_RECEIVING:
            case SPL_TRANSMITTER_SUPPRESSION:
            case SPL_TRANSMITTER_START:
            case SPL_TRANSMITTING:
                // Post the primitive and signal we have new request
                requestQueue.add(new QueuedPrimitive(PhaseRequest.PH_SEIZE_REQUEST, null));
                // Re-setting the current state is a no-op; only the permit release matters.
                transitionAndRelease(state);
                break;
            default:
                // Do nothing
        }
    }

    /* Queue a release request from the data link layer and signal the queue thread. */
    @Override
    public void phReleaseRequest() {
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25PhysicalLayerStateMachineSimplex.phReleaseRequest: mState=" + state.name(), null);
        switch (state) {
            case SPL_READY:
            case SPL_DIGIPEATING:
            case SPL_RECEIVER_START:
            case SPL_RECEIVING:
            case SPL_TRANSMITTER_SUPPRESSION:
            case SPL_TRANSMITTER_START:
            case SPL_TRANSMITTING:
                // Post the primitive and signal we have new request
                requestQueue.add(new QueuedPrimitive(PhaseRequest.PH_RELEASE_REQUEST, null));
                transitionAndRelease(state);
                break;
            default:
                // Do nothing
        }
    }

    /* The hardware terminated. */
    @Override
    public void onFinished() {
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25StateMachinePhysicalLayerSimplex.hwTerminateIndication", null);
        getSource().notifyLinksReady();
    }

    /* Detect an expedited data request from the data link layer and schedule it. */
    @Override
    public void phExpeditedDataRequest(Ax25Frame frame) {
        // Expedited frames always go to priorityQueue. The state only decides whether transmission
        // starts now or the frame waits for the next transmit opportunity.
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25PhysicalLayerStateMachineSimplex.phExpeditedDataRequest: mState=" + state.name(), null);
        switch (state) {
            case SPL_READY:
                // Data request
                priorityQueue.add(new QueuedPrimitive(PhaseRequest.PH_EXPEDITED_DATA_REQUEST, frame));
                // Start transmitting
                transmitPending = true;
                // transmitPending sends the release timeout into DIGIPEATING, which drains
                // priorityQueue.
                stopTransmitTimers();
                transitionAndRelease(PhysicalState.SPL_TRANSMITTER_START);
                break;
            // While receiving, the frame waits; onDisconnected finds priorityQueue
            // non-empty and starts the transmitter without a persistence test.
            case SPL_RECEIVING:
                // Data request
                priorityQueue.add(new QueuedPrimitive(PhaseRequest.PH_EXPEDITED_DATA_REQUEST, frame));
                // Stay in receiving
                setState(PhysicalState.SPL_RECEIVING);
                break;
            case SPL_TRANSMITTER_SUPPRESSION:
                // Data request
                priorityQueue.add(new QueuedPrimitive(PhaseRequest.PH_EXPEDITED_DATA_REQUEST, frame));
                // Start transmitting
                transmitPending = true;
                stopTransmitTimers();
                setState(PhysicalState.SPL_TRANSMITTER_START);
                break;
            case SPL_TRANSMITTER_START:
                // Data request
                priorityQueue.add(new QueuedPrimitive(PhaseRequest.PH_EXPEDITED_DATA_REQUEST, frame));
                setState(PhysicalState.SPL_TRANSMITTER_START);
                break;
            case SPL_TRANSMITTING:
                // Queue the frame and return
                priorityQueue.add(new QueuedPrimitive(PhaseRequest.PH_EXPEDITED_DATA_REQUEST, frame));
                // The frame is held until transmission ends by release or timeout, which then
                // digipeats the priority queue.
                transitionAndRelease(PhysicalState.SPL_TRANSMITTING);
                break;
            case SPL_DIGIPEATING:
                // Queue the frame and signal the queue thread
                priorityQueue.add(new QueuedPrimitive(PhaseRequest.PH_EXPEDITED_DATA_REQUEST, frame));
                transitionAndRelease(PhysicalState.SPL_DIGIPEATING);
                break;
            // In RECEIVER_START and TRANSMITTER_START the frame is only queued; no permit is
            // released, since neither state maps to a queue.
            case SPL_RECEIVER_START:
                // Data request
                priorityQueue.add(new QueuedPrimitive(PhaseRequest.PH_EXPEDITED_DATA_REQUEST, frame));
                setState(PhysicalState.SPL_RECEIVER_START);
                break;
            default:
                // Do nothing
        }
    }

    /* Detect a data request from the data link layer and schedule it. */
    @Override
    public void phDataRequest(List bound) {
        // Frames are queued one primitive each, so processQueue can interleave them with seize and
        // release requests in arrival order.
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25PhysicalLayerStateMachineSimplex.phDataRequest: mState=" + state.name(), null);
        switch (state) {
            case SPL_READY:
            case SPL_DIGIPEATING:
            case SPL_RECEIVER_START:
            case SPL_RECEIVING:
            case SPL_TRANSMITTER_SUPPRESSION:
            case SPL_TRANSMITTER_START:
            case SPL_TRANSMITTING:
                // Data request, enqueue all
                for (Iterator iter = bound.iterator(); iter.hasNext(); ) {
                    Ax25Frame bindata = (Ax25Frame)iter.next();
                    requestQueue.add(new QueuedPrimitive(PhaseRequest.PH_DATA_REQUEST, bindata));
                }
                // Signal we have new requests
                transitionAndRelease(state);
                break;
            default:
                // Do nothing
        }
    }

    /* Receive data from the hardware module and forward it to the data link layer. */
    @Override
    public void onData(byte[] bound) {
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25PhysicalLayerStateMachineSimplex.hwDataIndication: mState=" + state.name(), null);
        try {
            lock.lockInterruptibly();
            try {
                switch (state) {
                    // In READY the frame is not forwarded; only a permit is released.
                    case SPL_READY:
                        // Data indication, chances are we missed the loss of signal
                        noOp();
                        transitionAndRelease(PhysicalState.SPL_READY);
                        break;
                    case SPL_RECEIVING:
                        // Forward
                        getSource().phDataIndication(bound);
                        transitionAndRelease(PhysicalState.SPL_RECEIVING);
                        break;
                    case SPL_TRANSMITTER_SUPPRESSION:
                        // Forward and return to ready
                        noOp();
                        getSource().phDataIndication(bound);
                        // Receiving a frame during suppression returns to READY, which ends the
                        // pending persistence retry until T102 fires.
                        transitionAndRelease(PhysicalState.SPL_READY);
                        break;
                    case SPL_TRANSMITTER_START:
                    case SPL_TRANSMITTING:
                    case SPL_DIGIPEATING:
                    case SPL_RECEIVER_START:
                        // Forward
                        getSource().phDataIndication(bound);
                        break;
                    default:
                        // Do nothing
                }
            }
            finally {
                lock.unlock();
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /* An error occurred in the TNC. */
    @Override
    public void onError(Exception e) {
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25StateMachinePhysicalLayerSimplex.hwFailureIndication", null);
        getSource().notifyLinksError(e);
    }

    /* Loss of signal, transition to READY, TRANSMITTER_SUPPRESSION or TRANSMITTER_START state and start timing. */
    @Override
    public void onDisconnected() {
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25PhysicalLayerStateMachineSimplex.hwLossOfSignalIndication: mState=" + state.name(), null);
        try {
            lock.lockInterruptibly();
            try {
                switch (state) {
                    case SPL_RECEIVING:
                        // Start T100, and trigger T101
                        t100Timer.start(t100Duration);
                        // T100 measures one second of quiet, and T101 schedules the first
                        // persistence test one slot time later.
                        t101Timer.start(t101Duration);
                        getSource().phQuietIndication();
                        if (priorityQueue.isEmpty()) {
                            // Schedule a persistence test on T101
                            setState(PhysicalState.SPL_TRANSMITTER_SUPPRESSION);
                        } else {
                            // Stop T101
                            transmitPending = true;
                            // This stops the T101 just started but leaves T100 running.
                            stopTransmitTimers();
                            setState(PhysicalState.SPL_TRANSMITTER_START);
                        }
                        break;
                    case SPL_TRANSMITTER_SUPPRESSION:
                    case SPL_READY:
                        // Loss of signal, return to ready
                        transitionAndRelease(PhysicalState.SPL_READY);
                        break;
                    default:
                        // Do nothing
                }
            }
            finally {
                lock.unlock();
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /* Cancel all timers, if any, and stop the queue thread. */
    @Override
    public void cancelTimers() {
        super.cancelTimers();
        t100Timer.stop();
        t101Timer.stop();
        t102Timer.stop();
        t104Timer.stop();
        t108Timer.stop();
        // Interrupting makes the blocked acquire throw, which ends processQueue.
        queueThread.interrupt();
        queueSemaphore.release();
    }

    /*
     * #pragma mark - Timeout and callback handling methods
     */

    /* T100 timeout, channel is quiet for 1sec. */
    private void handleT100() {
        // Clearing suppressionPending makes the next seize timeout go through T104 before the
        // release timer.
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25PhysicalLayerStateMachineSimplex.triggerT100: mState=" + state.name(), null);
        switch (state) {
            case SPL_TRANSMITTER_SUPPRESSION:
                // Clear the pending suppression flag
                suppressionPending = false;
                transitionAndRelease(PhysicalState.SPL_TRANSMITTER_SUPPRESSION);
                break;
            case SPL_TRANSMITTER_START:
                // Clear the pending suppression flag
                suppressionPending = false;
                transitionAndRelease(PhysicalState.SPL_TRANSMITTER_START);
                break;
            default:
                // Do nothing
        }
    }

    /* T101 timeout, do persistence test. */
    private void handleT101() {
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25PhysicalLayerStateMachineSimplex.triggerT101: mState=" + state.name(), null);
        lock.lock();
        try {
        switch (state) {
            case SPL_TRANSMITTER_SUPPRESSION:
                // Had channel quiet, test persistence
                handleTransmitterSuppression();
                break;
            default:
                // Do nothing
        }
        }
        finally {
            lock.unlock();
        }
    }

    /* T102 timeout, do persistence test. */
    private void handleT102() {
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25PhysicalLayerStateMachineSimplex.triggerT102: mState=" + state.name(), null);
        lock.lock();
        try {
        switch (state) {
            case SPL_TRANSMITTER_SUPPRESSION:
                // Channel quiet, do persistence test if no priority request pending
                handleTransmitterSuppression();
                break;
            // In READY, T102 only clears suppressionPending and lets queued requests be processed.
            case SPL_READY:
                // Clear the pending suppression flag
                suppressionPending = false;
                transitionAndRelease(PhysicalState.SPL_READY);
                break;
            default:
                // Do nothing
        }
        }
        finally {
            lock.unlock();
        }
    }

    /* T104 timeout, restart the release timer while starting the transmitter. */
    private void handleT104() {
        // After the 300 ms T104 delay, the flag is set so the 1000 ms release timer follows
        // directly.
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25PhysicalLayerStateMachineSimplex.triggerT104: mState=" + state.name(), null);
        switch (state) {
            case SPL_TRANSMITTER_START:
                suppressionPending = true;
                getReleaseTimer().start(1000);
                transitionAndRelease(PhysicalState.SPL_TRANSMITTER_START);
                break;
            default:
                // Do nothing
        }
    }

    /* T108 timer timeout, moving from RECEIVER_START to TRANSMITTER_SUPPRESSION. */
    private void handleT108() {
        // After the 500 ms hold-off, quiet is timed as after a loss of signal. The state changes
        // without a permit, since suppression serves no queue.
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25PhysicalLayerStateMachineSimplex.triggerT108: mState=" + state.name(), null);
        switch (state) {
        case SPL_RECEIVER_START:
            // Start T100, and trigger T101
            t100Timer.start(t100Duration);
            t101Timer.start(t101Duration);
            getSource().phQuietIndication();
            setState(PhysicalState.SPL_TRANSMITTER_SUPPRESSION);
            break;
        default:
            // Do nothing
        }
    }

    /* T107 timeout, stop transmitting and start receiving, or digipeat the priority queue if it is not empty. */
    @Override
    protected void onExpeditedDataTimeout() {
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25PhysicalLayerStateMachineSimplex.triggerT107: mState=" + state.name(), null);
        switch (state) {
            case SPL_TRANSMITTING:
                // Marked active, so a later persistence pass re-seizes the channel without a new
                // seize request and T105 skips phSeizeConfirm.
                setActive(true);
                noOp();
                if (priorityQueue.isEmpty()) {
                    // Stop T107
                    getDataTimer().stop();
                    if (getContext() != null) {
                        getContext().onDeactivated();
                    }
                    // Start T108, low bound for ignoring signal
                    t108Timer.start(500);
                    setState(PhysicalState.SPL_RECEIVER_START);
                } else {
                    // Digipeat the priority queue
                    noOp();
                    transmitPending = true;
                    transitionAndRelease(PhysicalState.SPL_DIGIPEATING);
                }
                break;
            default:
                // Do nothing
        }
    }

    /* T103 timeout, start the release timer or T104 while starting the transmitter. */
    @Override
    protected void onSeizeTimeout() {
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25PhysicalLayerStateMachineSimplex.triggerT103: mState=" + state.name(), null);
        switch (state) {
            case SPL_TRANSMITTER_START:
                // From stopTransmitTimers to the end of TRANSMITTER_START, the delay is TX delay +
                // 1000 ms, or TX delay + 300 + 1000 ms if T100 cleared the flag. With a TX delay
                // of 250 ms that is 1250 ms or 1550 ms.
                if (suppressionPending) {
                    getReleaseTimer().start(1000);
                    transitionAndRelease(PhysicalState.SPL_TRANSMITTER_START);
                }
                else {
                    // Start T104
                    t104Timer.start(300);
                    transitionAndRelease(PhysicalState.SPL_TRANSMITTER_START);
                }
                break;
            default:
                // Do nothing
        }
    }

    /* T105 timeout, get data to transmit, moving from TRANSMITTER_START to TRANSMITTING, or DIGIPEATING if we have frames, in which case
     * we do not call phSeizeConfirm nor do we start T106. */
    @Override
    protected void onReleaseTimeout() {
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25PhysicalLayerStateMachineSimplex.triggerT105: mState=" + state.name(), null);
        switch (state) {
            case SPL_TRANSMITTER_START:
                // Start T107
                getDataTimer().start(getTimeoutA());
                // Set when the transmitter was started for priority frames. The seize confirm and
                // the getExpeditedTimer run are then skipped.
                if (transmitPending) {
                    noOp();
                    transitionAndRelease(PhysicalState.SPL_DIGIPEATING);
                }
                else {
                    // Start T106
                    getExpeditedTimer().start(getTimeoutB());
                    // Confirm the seize unless active
                    if (!isActive())
                        getSink().phSeizeConfirm(this);
                    noOp();
                    transitionAndRelease(PhysicalState.SPL_TRANSMITTING);
                }
                break;
            default:
                // Do nothing
        }
    }

    /* T106 timeout, stop transmitting and start receiving. */
    @Override
    protected void onDataTimeout() {
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25PhysicalLayerStateMachineSimplex.triggerT106: mState=" + state.name(), null);
        switch (state) {
            case SPL_TRANSMITTING:
                // Stop T106
                // Start T108, start listening for signal / empty frame
                getExpeditedTimer().stop();
                // This path does not check priorityQueue; frames queued there wait for the next
                // loss of signal or release.
                setActive(true);
                noOp();
                if (getContext() != null) {
                    getContext().onDeactivated();
                }
                t108Timer.start(500);
                setState(PhysicalState.SPL_RECEIVER_START);
                break;
            case SPL_DIGIPEATING:
                startReceiving();
                break;
            default:
                // Do nothing
        }
    }

}

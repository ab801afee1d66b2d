/*
 * Shares one physical radio channel among several registered AX.25 data links and routes received
 * frames back to them. Link requests (seize, release, data, expedited data) are sorted into three
 * queues and handled one at a time by a dedicated queue thread. Each permit released on the
 * semaphore wakes that thread for one pass, which runs under the reentrant lock. Physical-layer
 * indications arrive on their own threads, take the same lock, and usually release a permit so
 * queued work gets another pass. Links are served in turns: a link that has had the channel waits
 * until every link that has not yet been served has had its turn.
 */
package ax25;

import app.modem.ModemRegistry;
import app.modem.PhysicalLayer;
import com.prisavia.common.SeverityLevel;
import com.prisavia.service.WoADService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

public class LinkMultiplexer implements datalink.LinkMultiplexerRequests, link.LinkMultiplexerPort, link.PhysicalLayerIndications {
    public enum LinkState { LM_IDLE, LM_SEIZE_PENDING, LM_SEIZED }
    public enum RequestType { LM_SEIZE_REQUEST, LM_RELEASE_REQUEST, LM_DATA_REQUEST, LM_EXPEDITED_DATA_REQUEST }
    /**
     * Immutable record of one queued request: its kind, the link that made it, and the frame to
     * send, which is null for seize and release requests.
     */
    private static class QueueItem {
        private final RequestType type;
        private final DataLinkStateMachine link;
        private final Ax25Frame packet;
        QueueItem(RequestType pType, DataLinkStateMachine plink, Ax25Frame pPacket) {
            type = pType;
            link = plink;
            packet = pPacket;
        }
        DataLinkStateMachine getLink() {
            return link;
        }
        Ax25Frame getPacket() {
            return packet;
        }
        RequestType getType() {
            return type;
        }
    }
    /**
     * Requests from links that have not yet had the channel in the current round; processQueue
     * reads from it only in LM_IDLE.
     */
    private final List awaitingQueue = Collections.synchronizedList(new ArrayList(1));
    /**
     * Requests from currentLink, the link that holds or is seizing the channel; processQueue reads
     * it in LM_SEIZE_PENDING and LM_SEIZED.
     */
    private final List currentQueue = Collections.synchronizedList(new ArrayList(1));
    /**
     * Requests from links that have already had their turn this round; they are moved back into
     * awaitingQueue once awaitingQueue has drained in LM_IDLE.
     */
    private final List servedQueue = Collections.synchronizedList(new ArrayList(1));
    /**
     * Links served this round, used by enqueueEvent to send their new requests to servedQueue
     * instead of awaitingQueue.
     */
    private final List completedLinks = Collections.synchronizedList(new ArrayList(1));
    /**
     * Every registered link; removing the last one through unregisterLink shuts the multiplexer
     * down.
     */
    private final List links = Collections.synchronizedList(new ArrayList(1));
    /**
     * Counts pending wake-ups for the queue thread, with one permit per pass. It starts with one
     * permit, so the thread makes one pass as soon as it starts.
     */
    private final Semaphore queueSemaphore = new Semaphore(1, true);
    private LinkState state = LinkState.LM_IDLE;
    private final Ax25Config port;
    private PhysicalLayer layerConfig;
    private TimedLinkBase physicalLayer;
    private DataLinkStateMachine currentLink;
    private Thread queueThread;
    /**
     * Guards state, currentLink and the queues between caller threads and the queue thread. It
     * must be reentrant because seizeOnIdle locks again while processQueue already holds it, and
     * because a link's worker and timers send under it.
     */
    final ReentrantLock lock;
    private LinkMultiplexer(Ax25Config pPort, PhysicalLayer pConfig) {
        port = pPort;
        layerConfig = pConfig;
        physicalLayer = null;
        currentLink = null;
        queueThread = null;
        lock = new ReentrantLock();
    }
    /**
     * Blocks for a permit, then processes exactly one queue item or one empty-queue step under the
     * lock. An interrupt ends the loop either through the isInterrupted check or through the
     * InterruptedException thrown by acquire or lockInterruptibly.
     */
    private void runQueueLoop() throws InterruptedException {
        while (!queueThread.isInterrupted()) {
            queueSemaphore.acquire();
            lock.lockInterruptibly();
            try {
                processQueue();
            } finally {
                lock.unlock();
            }
        }
    }
    /**
     * Picks the queue for the current state, then either handles an empty queue or removes the
     * head item and dispatches it by type. Each handler decides whether to release a permit for
     * another pass.
     */
    private void processQueue() {
        List queue = null;
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_1, "AX25LinkMultiplexerStateMachine.processQueueRoutine: mState=" + state.name(), null);
        switch (state) {
            case LM_IDLE:
                queue=awaitingQueue;
                break;
            case LM_SEIZE_PENDING:
            case LM_SEIZED:
                queue=currentQueue;
                break;
        }
        if(queue.isEmpty()){
            WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_1, "AX25LinkMultiplexerStateMachine.processQueueRoutine: queueEmpty", null);
            handleEmptyQueue();
            return;
        }
        QueueItem item = (QueueItem)queue.remove(0);
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_1, "AX25LinkMultiplexerStateMachine.processQueueRoutine: " + item.getType().name(), null);
        switch (item.getType()) {
            case LM_DATA_REQUEST:
                dataRequestInternal(item);
                break;
            case LM_EXPEDITED_DATA_REQUEST:
                expeditedDataRequestInternal(item);
                break;
            case LM_RELEASE_REQUEST:
                releaseRequestInternal();
                break;
            case LM_SEIZE_REQUEST:
                seizeRequestInternal(item);
                break;
        }
    }
    /**
     * Decides what happens when the selected queue is empty. In LM_SEIZED the turn ends and the
     * state returns to LM_IDLE. In LM_IDLE a new round starts by moving servedQueue back into
     * awaitingQueue and forgetting which links were served. A permit is released only when
     * awaitingQueue still has work; otherwise the thread sleeps until the next event.
     */
    private void handleEmptyQueue() {
        switch(state) {
            case LM_SEIZE_PENDING:
                if(awaitingQueue.isEmpty())
                    setState(LinkState.LM_SEIZE_PENDING);
                else
                    transitionAndRelease(LinkState.LM_SEIZE_PENDING);
                break;
            case LM_SEIZED:
                finishCurrentTransmission();
                transitionAndRelease(LinkState.LM_IDLE);
                break;
            case LM_IDLE:
                // Example with links A and B: A's leftover and later items sit in servedQueue
                // while B is served. Once B's items drain, A's items return here and
                // completedLinks is cleared, so A can be chosen again.
                awaitingQueue.addAll(servedQueue);
                servedQueue.clear();
                completedLinks.clear();
                if(awaitingQueue.isEmpty())
                    setState(LinkState.LM_IDLE);
                else
                    transitionAndRelease(LinkState.LM_IDLE);
                break;
        }
    }
    /**
     * Updates the state and wakes the queue thread for one more pass. Callers use it even when the
     * state is unchanged, only to schedule a pass.
     */
    private void transitionAndRelease(LinkState newState) {
        setState(newState);
        queueSemaphore.release();
    }
    private void setState(LinkState newState) {
        if(state != newState) {
            WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25LinkMultiplexerStateMachine: state change from " + state.name() + " to " + newState.name()
                + " id = " + System.identityHashCode(this), null);
            state = newState;
        }
    }
    /**
     * Ends currentLink's turn. It lets go of the channel, moves currentLink's unsent items to
     * servedQueue, and records the link as served so that enqueueEvent also routes its later
     * requests to servedQueue.
     */
    private void finishCurrentTransmission() {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25LinkMultiplexerStateMachine.subroutineFinishCurrentTransmission", null);
        physicalLayer.phReleaseRequest();
        servedQueue.addAll(currentQueue);
        currentQueue.clear();
        completedLinks.add(currentLink);
        currentLink = null;
    }
    /**
     * Checks the CRC, parses the header, and then offers the frame in order: as a digipeat for any
     * link addressed in the frame's repeater path; to the link whose local address and alternate
     * address match the frame's destination and source; as an SABM or SABME connect request to an
     * unconnected link with a matching local address; and otherwise to logging only. Frames that
     * fail the CRC or header parse are only reported.
     */
    private void handleFrameReceived(byte[] pVector) {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25LinkMultiplexerStateMachine.subroutineFrameReceived", null);
        int length = pVector.length;
        if(Ax25Frame.checkCrc(pVector, length)) {
            boolean sent = false;
            Ax25Frame pac = Ax25Frame.parseFrame(pVector);
            if(pac != null) {
                if(port.isDigipeatEnabled()){
                    boolean bodyParsed;
                    for(Object lObj : this.links) {
                        DataLinkStateMachine link = (DataLinkStateMachine)lObj;
                        Ax25Address2 stringAdd = link.findAddressedHeader(pac);
                        if(stringAdd != null) {
                            stringAdd.markRepeated();
                            // The body is tried first as non-extended (modulo 8) and then as
                            // extended (modulo 128), because the digipeater has no link state that
                            // would tell it which one applies.
                            bodyParsed = pac.parseBody(pVector, false);
                            if(!bodyParsed)
                                bodyParsed = pac.parseBody(pVector, true);
                            if(bodyParsed) {
                                // digipeat this
                                physicalLayer.phExpeditedDataRequest(pac);
                                pac.logPacket(WoADService.getInstance());
                                if (!this.links.isEmpty()) {
                                    pac.sendIfEligible(this.port, WoADService.getInstance(), ((DataLinkStateMachine) this.links.get(0)).getLocalAddress());
                                }
                                WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_1, "AX25LinkMultiplexerStateMachine:subroutineFrameReceived packet digipeated", null);
                                sent = true;
                                break;
                            }
                        }
                    }
                }
                if (!sent) {
                    // first, a link whose local and remote addresses both match the frame
                    synchronized (this.links) {
                        for (Object obj : links) {
                            DataLinkStateMachine link = (DataLinkStateMachine)obj;
                            if (pac.getDestination().matches(link.getLocalAddress())) {
                                // Only a link with an alternate address can match here. The loop
                                // stops at the first match even when the body fails to parse, so
                                // no later link is offered that frame.
                                if (link.getAlternateAddress() != null && pac.getSource().matches(link.getAlternateAddress())) {
                                    if(pac.parseBody(pVector,  link.isExtended())) {
                                        link.getLinkInterface().onDataIndication(pac, true);
                                        sent = true;
                                    } else  // sanity check
                                    WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_1, "AX25LinkMultiplexerStateMachine:subroutineFrameReceived finalCreatePacketFromBuffer failed", pac.getOrigin());
                                    break;
                                }
                            }
                        }
                    }
                    // another shot at it? Sometimes the remote station wants to connect to us!
                    if(!sent){
                        // The frame is parsed as non-extended, which is enough to read the control
                        // field for the connect-request check.
                        if (pac.parseBody(pVector, false)) {
                            if ((pac.getControl().getType() == ControlType.U_SetAsyncBalancedMode) ||
                                    (pac.getControl().getType() == ControlType.U_SetAsyncBalancedModeExtended)) {
                                synchronized (this.links) {
                                    for (Object obj : this.links) {
                                        DataLinkStateMachine plink = (DataLinkStateMachine)obj;
                                        // A link without an alternate address is not yet connected
                                        // to a peer, so it may accept an incoming SABM or SABME
                                        // addressed to its local address.
                                        if (plink.getAlternateAddress() == null) {
                                            if (pac.getDestination().matches(plink.getLocalAddress())) {
                                                plink.getLinkInterface().onDataIndication(pac, true);
                                                sent = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                       } else  // sanity check
                            WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_1, "AX25LinkMultiplexerStateMachine:subroutineFrameReceived finalCreatePacketFromBuffer failed", null);
                    }
                    // not taken by any link: just log it
                    if (!sent) {
                        if(!pac.parseBody(pVector, false))
                            pac.parseBody(pVector, true);
                        pac.logPacket(WoADService.getInstance());
                        if (!this.links.isEmpty()) {
                            pac.sendIfEligible(this.port, WoADService.getInstance(), ((DataLinkStateMachine) this.links.get(0)).getLocalAddress());
                        }
                        // Hex dump of the raw frame for the notice, with three characters per
                        // byte, for example "C0 A2 ".
                        StringBuilder b = new StringBuilder(3 * pVector.length);
                        for (byte b1: pVector) {
                            b.append(String.format("%02X ", b1));
                        }
                        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_1, "AX25LinkMultiplexerStateMachine:subroutineFrameReceived packet not forwarded " + b, null);
                    }
                }
            } else
                WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_1, "AX25LinkMultiplexerStateMachine:subroutineFrameReceived packet==null", null);
        } else {
            WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_1, "AX25LinkMultiplexerStateMachine:subroutineFrameReceived !AX25Packet.quickConfirmFrameCheckSequence", null);
            noOp();
        }
    }
    /**
     * Routes a new request by who made it: to currentQueue if its link holds the channel, to
     * servedQueue if that link already had its turn this round, and otherwise to awaitingQueue.
     */
    private void enqueueEvent(QueueItem item) {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25LinkMultiplexerStateMachine.subroutineQueueEvent: queueItem=" + item.getType().name(), "");
        if (item.getLink() == currentLink) {
            WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25LinkMultiplexerStateMachine.subroutineQueueEvent: queue=current", "");
            currentQueue.add(item);
        } else {
            if (completedLinks.contains(item.getLink())) {
                WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25LinkMultiplexerStateMachine.subroutineQueueEvent: queue=served", "");
                servedQueue.add(item);
            } else {
                WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25LinkMultiplexerStateMachine.subroutineQueueEvent: queue=awaiting", "");
                awaitingQueue.add(item);
            }
        }
    }
    /**
     * Runs on a quiet indication from the physical layer and calls stopTimers on every registered
     * link while holding the list's monitor.
     */
    private void signalQuiet() {
        synchronized (this.links) {
            for (Object obj : links) {
                ((DataLinkStateMachine)obj).stopTimers();
            }
        }
    }
    /**
     * Runs on a busy indication and calls resumeTimers on every registered link.
     */
    private void signalBusy() {
        synchronized (this.links) {
            for (Object obj : links) {
                ((DataLinkStateMachine)obj).resumeTimers();
            }
        }
    }
    /**
     * Final shutdown step after the queue thread has ended: it empties every queue and the link
     * list and removes this multiplexer from Ax25LinkRegistry.
     */
    private void clearQueues() {
        currentQueue.clear();
        servedQueue.clear();
        awaitingQueue.clear();
        currentLink = null;
        completedLinks.clear();
        links.clear();
        Ax25LinkRegistry.unregister(this);
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_1, "AX25LinkMultiplexerStateMachine queue thread terminated", null);
    }
    /**
     * Frames still queued when the channel closes, such as the UA that answers a peer's DISC, go
     * straight to the physical layer rather than being dropped.
     */
    private void sendQueuedFrames() {
        // A snapshot of all three queues in order (current, then awaiting, then served); seize and
        // release items are skipped because they carry no frame.
        List pending = new ArrayList(currentQueue);
        pending.addAll(awaitingQueue);
        pending.addAll(servedQueue);
        for (Object obj : pending) {
            QueueItem item = (QueueItem) obj;
            if (item.getPacket() != null && physicalLayer != null) {
                item.getPacket().copyAddressesFrom(item.getLink());
                physicalLayer.phExpeditedDataRequest(item.getPacket());
            }
        }
    }
    /**
     * Gives the channel to the item's link. It asks the physical layer to seize, then gathers that
     * link's frame-carrying request and all of its waiting requests into currentQueue in their
     * original order. The state becomes LM_SEIZE_PENDING until phSeizeConfirm arrives.
     */
    private void seizeOnIdle(QueueItem item) {
            lock.lock();
            try {
                WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25LinkMultiplexerStateMachine.commonDataExpeditedDataSeizeOnIdle", null);
                currentLink = item.getLink();
                physicalLayer.phSeizeRequest();
                // A seize request carries no frame, so only data and expedited items are put back
                // for sending once the channel is seized.
                if (item.getPacket() != null) {
                    currentQueue.add(item);
                }
                Iterator iter = awaitingQueue.iterator();
                while (iter.hasNext()) {
                    QueueItem aItem = (QueueItem) iter.next();
                    if (aItem.getLink() == item.getLink()) {
                        currentQueue.add(aItem);
                        iter.remove();
                    }
                }
                transitionAndRelease(LinkState.LM_SEIZE_PENDING);
            } finally {
                lock.unlock();
            }
    }
    /**
     * Builds the multiplexer and starts its physical layer and queue thread, so the returned
     * object is already running.
     */
    public static LinkMultiplexer create(Ax25Config pPort, PhysicalLayer pConfig) {
        LinkMultiplexer pContinue = new LinkMultiplexer(pPort, pConfig);
        pContinue.startPhysicalLayer();
        return pContinue;
    }
    private void startPhysicalLayer() {
        // The configured layer type selects the implementation; only the simplex variant receives
        // the port configuration.
        switch (layerConfig.getLayerType()) {
            case PHYSICAL_LAYER_KISS:
                physicalLayer = KissPhysicalLayer.create(this);
                break;
            case PHYSICAL_LAYER_DUPLEX:
                physicalLayer = DuplexPhysicalLayer.create(this);
                break;
            case PHYSICAL_LAYER_SIMPLEX:
                physicalLayer = PhysicalLayerStateMachineSimplex.create(port, this);
                break;
        }
        // Registers the new physical layer with the modem configuration, then starts the queue
        // thread, which begins with the semaphore's initial permit.
        layerConfig.setListener(physicalLayer);
        queueThread = new Thread( ()-> runThread() );
        queueThread.setName("WoAD_AX25_LINK_MULTIPLEXER_LAYER");
        queueThread.start();
    }
    /**
     * Thread body: it runs the queue loop until the thread is interrupted by unregisterLink, then
     * logs the exit.
     */
    private void runThread() {
        try {
            runQueueLoop();
        } catch (InterruptedException iex) {
            // we have been interrupted
        }
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_1, "AX25LinkMultiplexerStateMachine queue thread terminated", null);
    }
    /**
     * Handles a dequeued data frame by state. In LM_IDLE it starts a seize. In LM_SEIZE_PENDING it
     * puts the item back at the head and waits without releasing a permit. In LM_SEIZED it sends
     * the frame in one batch together with the data requests from the same link that directly
     * follow it.
     */
    private void dataRequestInternal(QueueItem pCurrentQueueItem) {
        List x;
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25LinkMultiplexerStateMachine.lmDataRequestInternal: mState=" + state.name()
                + " " + pCurrentQueueItem.getPacket().toDisplayString(null), null);
        switch (state) {
            case LM_IDLE:
                seizeOnIdle(pCurrentQueueItem);
                break;
            case LM_SEIZE_PENDING:
                // Returned to the head so it keeps its place. phSeizeConfirm releases the permit
                // that serves it once the channel is held.
                currentQueue.add(0, pCurrentQueueItem);
                noOp();
                setState(LinkState.LM_SEIZE_PENDING);
                break;
            case LM_SEIZED:
                x = new ArrayList(4);
                pCurrentQueueItem.getPacket().copyAddressesFrom(pCurrentQueueItem.getLink());
                x.add(pCurrentQueueItem.getPacket());
                ListIterator lIter = currentQueue.listIterator();
                QueueItem lTempItem;
                // Collects only the unbroken run of same-link data requests at the head. For
                // example, with queue [D(A), D(A), S(A), D(A)] behind the current D(A), three
                // frames are sent and the loop stops at the seize item.
                while (lIter.hasNext()) {
                    lTempItem = (QueueItem)lIter.next();
                    if (lTempItem.getType() == RequestType.LM_DATA_REQUEST) {
                        if (lTempItem.getLink() == pCurrentQueueItem.getLink()) {
                            lTempItem.getPacket().copyAddressesFrom(pCurrentQueueItem.getLink());
                            x.add(lTempItem.getPacket());
                            lIter.remove();
                            continue;
                        }
                    }
                    break;
                }
                // All collected frames go to the physical layer in one call, and the queue thread
                // is woken to handle whatever remains.
                physicalLayer.phDataRequest(x);
                transitionAndRelease(LinkState.LM_SEIZED);
                break;
       }
    }
    /**
     * Same state handling as dataRequestInternal, except that in LM_SEIZED the single frame goes
     * out at once through the expedited path with no batching.
     */
    private void expeditedDataRequestInternal(QueueItem pCurrentItem) {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25LinkMultiplexerStateMachine.lmExpeditedDataRequestInternal: mState=" + state.name(), null);
        switch (state) {
            case LM_IDLE:
                seizeOnIdle(pCurrentItem);
                break;
            case LM_SEIZE_PENDING:
                currentQueue.add(0, pCurrentItem);
                setState(LinkState.LM_SEIZE_PENDING);
                break;
            case LM_SEIZED:
                pCurrentItem.getPacket().copyAddressesFrom(pCurrentItem.getLink());
                physicalLayer.phExpeditedDataRequest(pCurrentItem.getPacket());
                transitionAndRelease(LinkState.LM_SEIZED);
                break;
        }
    }
    /**
     * A release ends the current turn whether the channel is held or still pending, and the state
     * returns to LM_IDLE. In LM_IDLE there is nothing to release, so only another pass is
     * scheduled.
     */
    private void releaseRequestInternal() {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25LinkMultiplexerStateMachine.lmReleaseRequestInternal: mState=" + state.name(), null);
        switch(state) {
            case LM_IDLE:
                transitionAndRelease(LinkState.LM_IDLE);
                break;
            case LM_SEIZE_PENDING:
            case LM_SEIZED:
                finishCurrentTransmission();
                transitionAndRelease(LinkState.LM_IDLE);
                break;
        }
    }
    /**
     * In LM_SEIZE_PENDING the request is dropped, because a seize is already in progress. In
     * LM_SEIZED the link interface of currentLink is told at once that the channel is held.
     */
    private void seizeRequestInternal(QueueItem item) {
        WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25LinkMultiplexerStateMachine.lmSeizeRequestInternal: mState=" + state.name(), null);
        switch (state) {
            case LM_IDLE:
                seizeOnIdle(item);
                break;
            case LM_SEIZE_PENDING:
                transitionAndRelease(LinkState.LM_SEIZE_PENDING);
                break;
            case LM_SEIZED:
                if (currentLink != null) {
                    currentLink.getLinkInterface().onSeizeConfirm();
                }
                transitionAndRelease(LinkState.LM_SEIZED);
                break;
        }
    }
    private void noOp() { }
    /**
     * When the last link leaves, the multiplexer shuts down in this order: it stops the queue
     * thread and waits for it, flushes queued frames while physicalLayer is still set, clears
     * state, and only then releases the modem configuration and the physical layer. Removing an
     * unknown or null link does nothing.
     */
    void unregisterLink(DataLinkStateMachine pLink) {
        if (pLink != null) {
            if (links.remove(pLink)) {
                completedLinks.remove(pLink);
                if (links.isEmpty()) {
                    if(layerConfig != null)
                        ModemRegistry.removeActive(layerConfig);
                    if (queueThread != null)
                        queueThread.interrupt(); // exit the queue loop
                    // Wakes the thread if it is blocked in acquire, so it reaches the interrupted
                    // check and exits.
                    queueSemaphore.release(); // release any blocking semaphore
                    if (queueThread != null) {
                        try {
                            queueThread.join();
                        } catch (InterruptedException ex) {
                        }
                        // Runs only after join, so the queue thread can no longer change the
                        // queues while they are flushed and cleared.
                        sendQueuedFrames();
                        clearQueues();
                    }
                    if (layerConfig != null) {
                        layerConfig.release(WoADService.getInstance());
                        layerConfig = null;
                    }
                    if (physicalLayer != null) {
                        physicalLayer.cancelTimers();
                        physicalLayer = null;
                    }
                }
            }
        }
    }
    @Override
    public void lmDataRequest (DataLinkStateMachine pLink, Ax25Frame pPacket) {
        lock.lock();
        try {
            WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25LinkMultiplexerStateMachine.lmDataRequest: mState=" + state.name(), pPacket.getOrigin());
            WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_1, "AX25LinkMultiplexerStateMachine.lmDataRequest: " + pPacket.toDisplayString(null), pPacket.getOrigin());
            switch (state) {
                case LM_IDLE:
                case LM_SEIZE_PENDING:
                case LM_SEIZED:
                    enqueueEvent(new QueueItem(RequestType.LM_DATA_REQUEST, pLink, pPacket));
                    transitionAndRelease(state);
                    break;
            }
        } finally {
            lock.unlock();
        }
    }
    @Override
    public void lmReleaseRequest(DataLinkStateMachine pLink) {
        lock.lock();
        try {
            WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25LinkMultiplexerStateMachine.lmReleaseRequest: mState=" + state.name(), null);
            switch (state) {
                case LM_IDLE:
                case LM_SEIZE_PENDING:
                case LM_SEIZED:
                    enqueueEvent(new QueueItem(RequestType.LM_RELEASE_REQUEST, pLink, null));
                    break;
            }
        } finally {
            lock.unlock();
        }
    }
    @Override
    public void phDataIndication(byte[] pVector) {
        lock.lock();
        try {
            WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25LinkMultiplexerStateMachine.phDataIndication: mState=" + state.name(), null);
            switch (state) {
                case LM_IDLE:
                case LM_SEIZE_PENDING:
                case LM_SEIZED:
                    handleFrameReceived(pVector);
                    transitionAndRelease(state);
                    break;
            }
        } finally {
            lock.unlock();
        }
    }
    @Override
    public void lmExpeditedDataRequest(DataLinkStateMachine pLink, Ax25Frame pPacket) {
        lock.lock();
        try {
            WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25LinkMultiplexerStateMachine.lmExpeditedDataRequest: mState=" + state.name(), pPacket.getOrigin());
            WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_1, "AX25LinkMultiplexerStateMachine.lmExpeditedDataRequest: " + pPacket.toDisplayString(null), pPacket.getOrigin());
            switch (state) {
                case LM_IDLE:
                case LM_SEIZE_PENDING:
                    enqueueEvent(new QueueItem(RequestType.LM_EXPEDITED_DATA_REQUEST, pLink, pPacket));
                    transitionAndRelease(state);
                    break;
                case LM_SEIZED:
                    pPacket.copyAddressesFrom(pLink);
                    physicalLayer.phExpeditedDataRequest(pPacket);
                    transitionAndRelease(LinkState.LM_SEIZED);
                    break;
            }
        } finally {
            lock.unlock();
        }
    }
    @Override
    public void phBusyIndication() {
        lock.lock();
        try {
            WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25LinkMultiplexerStateMachine.phBusyIndication: mState=" + state.name(), null);
            switch (state) {
                case LM_IDLE:
                case LM_SEIZE_PENDING:
                case LM_SEIZED:
                    signalBusy();
                    transitionAndRelease(state);
                    break;
            }
        } finally {
            lock.unlock();
        }
    }
    @Override
    public void phQuietIndication() {
        lock.lock();
        try {
            WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25LinkMultiplexerStateMachine.phQuietIndication: mState=" + state.name(), null);
            switch (state) {
                case LM_IDLE:
                case LM_SEIZE_PENDING:
                case LM_SEIZED:
                    signalQuiet();
                    transitionAndRelease(state);
                    break;
            }
        } finally {
            lock.unlock();
        }
    }
    @Override
    public void phSeizeConfirm(TimedLinkBase plink) {
        lock.lock();
        try {
            WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25LinkMultiplexerStateMachine.phSeizeConfirm: mState=" + state.name(), null);
            switch (state) {
                case LM_IDLE:
                    plink.phReleaseRequest();
                    transitionAndRelease(LinkState.LM_IDLE);
                    break;
                case LM_SEIZE_PENDING:
                    if (currentLink != null) {
                        currentLink.onSeizeConfirm();
                    }
                    transitionAndRelease(LinkState.LM_SEIZED);
                    break;
                case LM_SEIZED:
                    transitionAndRelease(LinkState.LM_SEIZED);
                    break;
            }
        } finally {
            lock.unlock();
        }
    }
    @Override
    public void lmSeizeRequest(DataLinkStateMachine pLink) {
        lock.lock();
        try {
            WoADService.logSilently(SeverityLevel.SEVERITY_LEVEL_AX25_0, "AX25LinkMultiplexerStateMachine.lmSeizeRequest: mState=" + state.name(), null);
            switch (state) {
                case LM_IDLE:
                case LM_SEIZE_PENDING:
                case LM_SEIZED:
                    enqueueEvent(new QueueItem(RequestType.LM_SEIZE_REQUEST, pLink, null));
                    transitionAndRelease(state);
                    break;
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void notifyLinksReady() {
        lock.lock();
        try {
            for (DataLinkStateMachine link : new ArrayList<DataLinkStateMachine>(links)) {
                link.onTerminateIndication();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void notifyLinksError(Exception error) {
        lock.lock();
        try {
            for (DataLinkStateMachine link : new ArrayList<DataLinkStateMachine>(links)) {
                link.onFailureIndication(error);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Adds a link to the set served by this channel; after unregisterLink has removed the last
     * link, the queue thread has stopped and no longer serves new ones.
     */
    void registerLink(DataLinkStateMachine pLink) {
        links.add(pLink);
    }
    /**
     * Returns the modem configuration, which is null after the last link has been unregistered.
     */
    public PhysicalLayer getPhysicalLayer() {
        return layerConfig;
    }

    /**
     * Returns the same modem configuration object as getPhysicalLayer, seen through its link-layer
     * interface.
     */
    public link.LinkMultiplexerLayer getLinkLayer() {
        return layerConfig;
    }

    public link.PhysicalLayerIndications getPhysicalIndications() {
        return this;
    }

    public link.LinkMultiplexerPort getLinkPort() {
        return this;
    }
}

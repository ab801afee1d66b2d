/*
 * Base for link handlers driven by four named timers. The constructor takes the link layer, the
 * port and the physical-layer indication sink from a LinkMultiplexer, and binds each timer (T103,
 * T105, T106, T107) to an abstract callback that a subclass implements. Subclasses reach this
 * shared state through package-private getters and change the active flag and poll delay through
 * setters. cancelTimers stops all four timers together.
 */
package ax25;

import java.util.concurrent.TimeUnit;

import link.LinkEventListener;
import link.LinkMultiplexerLayer;
import link.LinkMultiplexerPort;
import link.PhysicalLayerIndications;
import link.TncEventListener;

public abstract class TimedLinkBase implements LinkEventListener, TncEventListener {
    private final LinkMultiplexerLayer context;
    private final Ax25Timer dataTimer;
    private final Ax25Timer expeditedTimer;
    private boolean active;
    private long pollDelay;
    private final Ax25Timer releaseTimer;
    private final LinkMultiplexerPort source;
    private final Ax25Timer seizeTimer;
    private final PhysicalLayerIndications sink;
    private final long timeoutA;
    private final long timeoutB;

    TimedLinkBase(LinkMultiplexer sourcePortMultiplexer) {
        // Both timeouts are fixed at 10 minutes, converted to 600000 milliseconds, and have no
        // setters.
        long j = 10;
        TimeUnit timeUnit = TimeUnit.MINUTES;
        this.timeoutA = timeUnit.toMillis(j);
        this.timeoutB = timeUnit.toMillis(j);
        this.context = sourcePortMultiplexer.getLinkLayer();
        this.source = sourcePortMultiplexer.getLinkPort();
        this.sink = sourcePortMultiplexer.getPhysicalIndications();
        this.active = false;
        // Starts at 1000 and changes only through setPollDelay.
        this.pollDelay = 1000;
        // Each method reference is bound to this, so a timer expiry runs the subclass override.
        // None of the timers is started here.
        this.seizeTimer = new Ax25Timer(this::onSeizeTimeout, "T103");
        this.releaseTimer = new Ax25Timer(this::onReleaseTimeout, "T105");
        this.dataTimer = new Ax25Timer(this::onDataTimeout, "T106");
        this.expeditedTimer = new Ax25Timer(this::onExpeditedDataTimeout, "T107");
    }

    protected abstract void onSeizeTimeout();

    protected abstract void onReleaseTimeout();

    protected abstract void onDataTimeout();

    protected abstract void onExpeditedDataTimeout();

    LinkMultiplexerLayer getContext() {
        return this.context;
    }

    boolean isActive() {
        return this.active;
    }

    PhysicalLayerIndications getSink() {
        return this.sink;
    }

    LinkMultiplexerPort getSource() {
        return this.source;
    }

    Ax25Timer getSeizeTimer() {
        return this.seizeTimer;
    }

    long getPollDelay() {
        return this.pollDelay;
    }

    Ax25Timer getReleaseTimer() {
        return this.releaseTimer;
    }

    Ax25Timer getDataTimer() {
        return this.dataTimer;
    }

    long getTimeoutA() {
        return this.timeoutA;
    }

    Ax25Timer getExpeditedTimer() {
        return this.expeditedTimer;
    }

    long getTimeoutB() {
        return this.timeoutB;
    }

    void setActive(boolean active2) {
        this.active = active2;
    }

    void setPollDelay(long pollDelay2) {
        this.pollDelay = pollDelay2;
    }

    /**
     * Stops all four timers regardless of the current state; the active flag and poll delay are
     * left unchanged.
     */
    public void cancelTimers() {
        this.seizeTimer.stop();
        this.releaseTimer.stop();
        this.dataTimer.stop();
        this.expeditedTimer.stop();
    }

    enum PhaseRequest {
        PH_SEIZE_REQUEST,
        PH_RELEASE_REQUEST,
        PH_DATA_REQUEST,
        PH_EXPEDITED_DATA_REQUEST
    }
}

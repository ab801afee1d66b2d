package ax25;

import android.os.Handler;
import android.os.Looper;

import com.prisavia.common.SeverityLevel;
import com.prisavia.service.WoADService;

import java.util.Locale;

/**
 * The timer is used to keep track of a lot of things.
 */
public class Ax25Timer
    extends Handler {

    /**
     * The handler is bound to the main looper, so the callback always runs on the main thread.
     * Every reschedule removes the callback first, so at most one is pending.
     */
    private enum TimerState {
        AX25_TIMER_STATE_STOPPED, AX25_TIMER_STATE_RUNNING, AX25_TIMER_STATE_PAUSED
    }

    private final Runnable callback;
    private long duration;
    /**
     * Zero until the first schedule; it is never reset.
     */
    private long startTime;
    /**
     * Absolute wall-clock time in ms; e.g. started at 1000 with 3000 ms gives 4000.
     */
    private long expiryTime;
    private long remaining;
    private final String name;
    private TimerState state = TimerState.AX25_TIMER_STATE_STOPPED;

    /**
     * Create the timer object. This is all about scheduling post and postDelayed calls.
     *
     * @param callback the callback run when the timer expires
     * @param name the name of the timer (for logging purposes)
     */
    public Ax25Timer(Runnable callback, String name) {
        // the callback is just stored. The actual scheduling is done when the timer is being started.
        super(Looper.getMainLooper());
        this.callback = callback;
        this.name = name;
        this.startTime = 0;
        this.expiryTime = 0;
        this.duration = 0;
        this.remaining = 0;
    }

    /**
     * Helper function to call post or postDelayed within the timer object
     *
     * @param duration the timer duration
     */
    private void schedule(long duration) {
        this.startTime = System.currentTimeMillis();
        this.expiryTime = this.startTime + duration;
        // A zero or negative duration fires on the next looper pass instead of being delayed.
        if (duration > 0) {
            postDelayed(this.callback, duration);
        } else {
            post(this.callback);
        }
    }

    /**
     * Update the number of msec remaining for the time
     */
    private void updateRemaining() {
        // Cancelling first freezes the timer. Remaining is clamped at 0 if the expiry has already
        // passed.
        removeCallbacks(this.callback);
        this.remaining = this.expiryTime - System.currentTimeMillis();
        if (this.remaining < 0) {
            this.remaining = 0;
        }
    }

    /**
     * Return the total duration of the timer.
     *
     * @return the total duration of the timer
     */
    long getDuration() {
        return this.duration;
    }

    /**
     * Return the duration left.
     *
     * @return the duration left
     */
    long getRemaining() {
        return this.remaining;
    }

    /**
     * Check if the timer is expired.
     *
     * @return true if the timer is expired, false otherwise.
     */
    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "RedundantSuppression"})
    boolean isExpired() {
        long now = System.currentTimeMillis();

        // Compares against the last expiry regardless of state, so a timer that was never started
        // (expiry 0) reads as expired.
        return now > this.expiryTime;
    }

    /**
     * Check if the timer is started.
     *
     * @return true if the timer is started, false otherwise.
     */
    boolean isStarted() {
        // A suspended timer still counts as started; stop() and markStopped() end it.
        return (this.state != TimerState.AX25_TIMER_STATE_STOPPED);
    }

    /**
     * Restart the timer with the same duration as the initial run.
     */
    void restart() {
        // Works from any state. Before any start() the duration is 0, so the callback fires at
        // once.
        this.state = TimerState.AX25_TIMER_STATE_RUNNING;
        removeCallbacks(this.callback);
        schedule(this.duration);
        WoADService.showStatus(SeverityLevel.SEVERITY_LEVEL_AX25_1, String.format(Locale.US, "Restart timer %1$s with %2$d ms", this.name, this.duration));
    }

    /**
     * Resume the timer after it has been suspended.
     */
    public void resume() {
        // Only a paused timer resumes, so after stop() this does nothing. A remaining time of 0
        // fires immediately.
        if (this.state == TimerState.AX25_TIMER_STATE_PAUSED) {
            this.state = TimerState.AX25_TIMER_STATE_RUNNING;
            removeCallbacks(this.callback);
            schedule(this.remaining);
            WoADService.showStatus(SeverityLevel.SEVERITY_LEVEL_AX25_1, String.format(Locale.US, "Resume timer %1$s with %2$d ms remaining", this.name, this.remaining));
        }
    }

    /**
     * Start the timer with a given duration.
     *
     * @param duration the duration (msec) of the timer
     */
    public void start(long duration) {
        this.state = TimerState.AX25_TIMER_STATE_RUNNING;
        this.duration = duration;
        // Removing first keeps a repeated start from leaving two callbacks queued.
        removeCallbacks(this.callback);
        schedule(this.duration);
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_1, String.format(Locale.US, "Start timer %1$s with %2$d ms", this.name, this.duration), null);
    }

    /**
     * Stop the timer.
     */
    public void stop() {
        this.state = TimerState.AX25_TIMER_STATE_STOPPED;
        updateRemaining();
        WoADService.showNotice(SeverityLevel.SEVERITY_LEVEL_AX25_1, String.format(Locale.US, "Stop timer %1$s", this.name), null);
    }

    /**
     * Suspend the timer. This pauses the timer, and keeps track of elapsed time.
     */
    public void suspend() {
        // Suspending a stopped or already paused timer is ignored, and remaining keeps its earlier
        // value.
        if (this.state == TimerState.AX25_TIMER_STATE_RUNNING) {
            this.state = TimerState.AX25_TIMER_STATE_PAUSED;
            updateRemaining();
            WoADService.showStatus(SeverityLevel.SEVERITY_LEVEL_AX25_1, String.format(Locale.US, "Suspend timer %1$s with %2$d ms remaining", this.name, this.remaining));
        }
    }

    /**
     * Mark the timer as stopped. A pending callback is not removed.
     */
    void markStopped() {
        // A pending callback may still fire, and suspend and resume will then ignore this timer.
        this.state = TimerState.AX25_TIMER_STATE_STOPPED;
    }
}

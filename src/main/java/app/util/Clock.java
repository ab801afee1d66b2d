package app.util;

/**
 * Clock
 *
 * Monotonic milliseconds for timeouts: the value is only compared with another value from now(),
 * never taken as a time of day, so a change of the wall clock cannot stretch or cut a wait.
 */
public final class Clock {

    private Clock() {
    }

    /** @return Milliseconds from an arbitrary fixed origin, never going backwards. */
    public static long now() {
        return System.nanoTime() / 1_000_000L;
    }
}

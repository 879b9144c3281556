package app.work;

/**
 * Back-off state of the live stream loop: the wait before the next reconnect doubles after
 * each failed run up to a minute, and a `hello` from the server resets it.
 */
public final class ReconnectBackoff {
    public static final long FIRST_DELAY = 1000L;
    public static final long MAX_DELAY = 60000L;

    public volatile long delay = FIRST_DELAY;

    /** Returns the wait before the next reconnect and doubles the one after it. */
    public final long nextDelay() {
        long current = delay;
        delay = Math.min(current * 2, MAX_DELAY);
        return current;
    }

    /** Connected: the next reconnect waits the shortest time again. */
    public final void reset() {
        delay = FIRST_DELAY;
    }
}

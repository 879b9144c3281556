package app.ui;

/**
 * One of the delayed retries of applyRouteWithRetries; skipped once routing was torn down.
 */
public final class RouteRetryRunnable implements Runnable {
    @Override
    public void run() {
        if (AudioRouter.enabled) {
            AudioRouter.routeAudioToDevice();
        }
    }
}

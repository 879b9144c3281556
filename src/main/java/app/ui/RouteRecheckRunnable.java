package app.ui;

/**
 * The route check due 4 s after the latest activation; it applies the route again while routing
 * is enabled.
 */
public final class RouteRecheckRunnable implements Runnable {
    @Override
    public void run() {
        if (AudioRouter.enabled) {
            AudioRouter.routeAudioToDevice();
        }
    }
}

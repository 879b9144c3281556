/*
 * Runs either a disconnect of an HttpURLConnection (kind 12) or LiveService's reconnecting stream
 * loop (any other kind), with target cast to match. The loop reads the token and base URL afresh
 * each round and streams events with a shared ReconnectBackoff. It then waits the backoff delay on
 * the service lock until woken or stopped.
 */
package app.work;

import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import app.ui.DeviceTokenStore;
import ir.rennoza.crm.LiveService;

import java.net.HttpURLConnection;

/**
 * Runnable chosen by kind: 12 disconnects a live-stream connection off the calling thread, 13 is
 * LiveService's stream loop (connect, read events, back off, reconnect).
 */
public final class LiveStreamTask implements Runnable {
    public final int kind;
    public final Object target;

    public LiveStreamTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 12:
                // Any exception from disconnect is ignored, since the connection is being dropped
                // anyway.
                try {
                    ((HttpURLConnection) this.target).disconnect();
                } catch (Exception e) {
                }
                return;
            default:
                LiveService service = (LiveService) this.target;
                ReconnectBackoff backoff = new ReconnectBackoff();
                // The stop flag is checked each round, so a stop takes effect at the next pass.
                while (!service.getStopRequested()) {
                    String token = DeviceTokenStore.credentials(service);
                    String base = service.prefs.baseUrl();
                    // Without a token or with a blank base URL there is nothing to stream, so the
                    // service stops itself and the loop ends.
                    if (token == null || base.trim().isEmpty()) {
                        service.stopSelf();
                        return;
                    }
                    StreamResult result;
                    try {
                        result = service.streamEvents(base, token, backoff);
                    } catch (Exception e) {
                        Log.i("AREN-LIVE", "stream failed: " + e.getClass().getSimpleName());
                        result = StreamResult.FAILED;
                    }
                    // A stop during streaming exits at once, with no notification update and no
                    // wait.
                    if (service.getStopRequested()) {
                        return;
                    }
                    if (result == StreamResult.REVOKED) {
                        // The server no longer knows this device: forget the token and stop.
                        Log.i("AREN-LIVE", "device revoked");
                        DeviceTokenStore.instance.clearToken(service);
                        service.setStopRequested(true);
                        service.stopSelf();
                        return;
                    }
                    // The foreground notification is rebuilt only on the change from connected,
                    // after the flag is cleared, so it is built from the disconnected state.
                    if (service.getConnected()) {
                        service.setConnected(false);
                        try {
                            NotificationManagerCompat.from(service).notify(null, 7321, service.buildForegroundNotification());
                        } catch (SecurityException e) {
                        }
                    }
                    // The same backoff was passed to streamEvents, so the delay depends on what
                    // that stream call did to it.
                    long wait = backoff.nextDelay();
                    synchronized (service.getLock()) {
                        // LIVE_RECONNECT or a network change sets the flag and wakes this wait.
                        if (!service.getWakeRequested() && !service.getStopRequested()) {
                            try {
                                // The wait ends early when another thread notifies the lock.
                                service.getLock().wait(wait);
                            } catch (InterruptedException e) {
                                // An interrupt without a stop request only cuts the wait short,
                                // and the loop retries.
                                if (service.getStopRequested()) {
                                    return;
                                }
                            }
                        }
                        // Cleared whether or not a wait happened, so a wake that arrived during
                        // streaming causes exactly one immediate retry.
                        service.setWakeRequested(false);
                    }
                }
        }
    }
}

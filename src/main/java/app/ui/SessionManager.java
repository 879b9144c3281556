package app.ui;

import android.content.SharedPreferences;

import ir.rennoza.crm.MainActivity;

/**
 * Starts update checks and keeps the update offer that waits while the user allows installs from
 * this app in the system settings.
 */
public final class SessionManager {
    /** Offer to resume when the app returns from the unknown-sources screen. */
    public static volatile UpdateInfo pendingUpdate;

    /** An automatic check runs at most this often. */
    public static final long CHECK_INTERVAL = 6 * 60 * 60 * 1000L;

    /**
     * Loads the update info off the UI thread; UpdateResultTask gets the answer. A manual check
     * always runs; with onlyIfDue an automatic one is skipped when the last check is recent.
     */
    public static void checkForUpdates(final MainActivity activity, final boolean manual, boolean onlyIfDue) {
        if (UpdateNotifier.updateInProgress) {
            return;
        }
        final AppPrefs prefs = activity.getPrefs();
        if (onlyIfDue) {
            long last = ((SharedPreferences) prefs.target).getLong("updCheck", 0L);
            if (Math.abs(System.currentTimeMillis() - last) < CHECK_INTERVAL) {
                return;
            }
        }
        UpdateNotifier.updateInProgress = true;
        final AsyncLoader loader = new AsyncLoader(prefs, activity, manual);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loader.invoke();
            }
        }, "aren-update");
        thread.setDaemon(true);
        thread.start();
    }
}

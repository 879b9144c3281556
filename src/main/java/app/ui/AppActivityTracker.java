package app.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import ir.rennoza.crm.ArenApp;
import ir.rennoza.crm.MainActivity;

/**
 * Lifecycle tracker. Keeps ArenApp.foreground true while a MainActivity is
 * resumed and ArenApp.startedCount as the number of started activities.
 */
public final class AppActivityTracker implements Application.ActivityLifecycleCallbacks {

    @Override public void onActivityCreated(Activity a, Bundle b) {}

    @Override public void onActivityStarted(Activity a) {
        // Counts every activity, not only MainActivity.
        ArenApp.startedCount++;
    }

    @Override public void onActivityResumed(Activity a) {
        if (a instanceof MainActivity) {
            // Only MainActivity changes foreground; other activities leave it as it is.
            ArenApp.foreground = true;
        }
    }

    @Override public void onActivityPaused(Activity a) {
        if (a instanceof MainActivity) {
            ArenApp.foreground = false;
        }
    }

    @Override public void onActivityStopped(Activity a) {
        // Clamped at zero, so an unmatched stop never drives the count negative.
        ArenApp.startedCount = Math.max(0, ArenApp.startedCount - 1);
    }

    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}

    @Override public void onActivityDestroyed(Activity a) {}
}

/*
 * Lifecycle hooks that update static fields on ArenApp as activities start, stop, resume and
 * pause; the created, save-state and destroyed events do nothing. The counter counts every
 * activity, while the foreground flag reacts only to MainActivity.
 */
package app.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import ir.rennoza.crm.ArenApp;
import ir.rennoza.crm.MainActivity;

/**
 * Lifecycle tracker. Keeps ArenApp.inForeground true while a MainActivity is
 * resumed and ArenApp.visibleActivityCount as the number of started activities.
 */
public final class AppActivityTracker implements Application.ActivityLifecycleCallbacks {

    @Override public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override public void onActivityStarted(Activity activity) {
        // Counts every activity type, not just MainActivity, so two started activities give a
        // count of 2.
        ArenApp.visibleActivityCount++;
    }

    @Override public void onActivityResumed(Activity activity) {
        if (activity instanceof MainActivity) {
            ArenApp.inForeground = true;
        }
    }

    @Override public void onActivityPaused(Activity activity) {
        if (activity instanceof MainActivity) {
            ArenApp.inForeground = false;
        }
    }

    @Override public void onActivityStopped(Activity activity) {
        // Floored at zero: a stop arriving while the count is 0 leaves it at 0 instead of -1.
        ArenApp.visibleActivityCount = Math.max(0, ArenApp.visibleActivityCount - 1);
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override public void onActivityDestroyed(Activity activity) {}
}

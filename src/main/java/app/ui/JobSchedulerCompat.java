/*
 * Returns a JobScheduler scoped to the "androidx.work.systemjobscheduler" namespace; forNamespace
 * exists only on API 34 and newer.
 */
package app.ui;

import android.app.job.JobScheduler;

public abstract class JobSchedulerCompat {
    public static JobScheduler forWorkNamespace(JobScheduler jobScheduler) {
        return jobScheduler.forNamespace("androidx.work.systemjobscheduler");
    }
}

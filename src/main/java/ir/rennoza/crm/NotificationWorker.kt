package ir.rennoza.crm

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.ui.FeedPoller

class NotificationWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {
    /**
     * If the feed poll fails (returns false), the work fails and is not retried.
     */
    override suspend fun doWork(): Result =
        if (FeedPoller.pollFeed(applicationContext)) Result.success()
        else Result.failure()
}

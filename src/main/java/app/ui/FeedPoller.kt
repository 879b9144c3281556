package app.ui

import android.content.Context
import app.worker.background.NotificationFeedTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs one background poll of the notification feed (NotificationFeedTask kind 1) off the main
 * thread; true when the poll was handled, false when it failed.
 */
object FeedPoller {
    @JvmStatic
    suspend fun pollFeed(context: Context): Boolean {
        @Suppress("UNCHECKED_CAST")
        val poll = NotificationFeedTask(context, null, 1) as suspend CoroutineScope.() -> Any?
        return withContext(Dispatchers.IO, poll) as Boolean
    }
}

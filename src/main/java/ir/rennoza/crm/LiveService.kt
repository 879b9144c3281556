/*
 * Keeps a long-lived server-sent-events connection to the configured server open from a foreground
 * service and turns each event into a notification. onStartCommand promotes the service to the
 * foreground, checks for credentials, and starts at most one daemon stream thread with a
 * LiveStreamTask holding this service. It also registers a network callback. streamEvents parses
 * the stream line by line and hands complete events to handleEvent. handleEvent keeps a per-server
 * high-water mark of event ids in preferences; streamEvents sends that mark back as Last-Event-ID
 * so replayed events are dropped. State shared between the main thread and the stream thread is
 * volatile, and wakeRequested is changed under lock.
 */
package ir.rennoza.crm

import app.work.LiveStreamTask
import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder
import app.work.ReconnectBackoff
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import app.permissions.NetworkChangeCallback
import app.ui.AppPrefs
import app.ui.CallState
import app.ui.DeviceTokenStore
import app.ui.HttpFetcher
import app.work.StreamResult
import app.ui.UpdateNotifier
import java.net.HttpURLConnection
import org.json.JSONObject

/**
 * Foreground service that keeps a server-sent-events stream open and turns
 * its events into notifications:
 *   call    → a ringing call notification (only while the app is in the
 *             background and no call is already incoming);
 *   missed  → ends the ring of that call and raises a missed-call notification;
 *   other   → plain notification.
 */
class LiveService : Service() {

    /**
     * Assigned in onCreate; being lateinit, it must not be read before onCreate runs.
     */
    lateinit var prefs: AppPrefs
    /**
     * Checked in onStartCommand so that a new thread is started only when none is alive, and
     * interrupted in onDestroy.
     */
    var streamThread: Thread? = null
    /**
     * Read on each pass of the read loop in streamEvents. It is set true in onDestroy and reset to
     * false before a new stream thread starts.
     */
    @Volatile var stopRequested = false
    /**
     * Published before the request is made, so closeConnection on another thread can abort a
     * connect or a blocked read. It keeps its last value after the stream ends.
     */
    @Volatile var conn: HttpURLConnection? = null
    /**
     * Set each time a stream opens, to the system's active network at that moment.
     */
    @Volatile var activeNetwork: Network? = null
    /**
     * Only streamEvents sets this, and only to true, on the first hello event. It selects the
     * title and text of the foreground notification.
     */
    @Volatile var connected = false
    /**
     * Monitor guarding wakeRequested and used for notifyAll in wakeReconnect.
     */
    val lock = Object()

    /** Disconnects the current socket off the calling thread. */
    fun closeConnection() {
        // Does nothing when no connection has been opened yet.
        conn?.let { Thread(LiveStreamTask(12, it)).start() }
    }

    override fun onCreate() {
        super.onCreate()
        prefs = AppPrefs(this)
        // Published so other components can reach the running service; onDestroy clears it only if
        // it still points at this instance.
        instance = this
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Set before the socket is dropped, so once readLine returns the loop's stop check ends
        // it.
        stopRequested = true
        running = false
        // The identity check keeps a newer instance from being cleared by an older one's teardown.
        if (instance === this) instance = null
        try {
            // Unregistering a callback that was never registered throws, for example when
            // onStartCommand stopped early. The exception is ignored.
            getSystemService(ConnectivityManager::class.java)!!.unregisterNetworkCallback(networkCallback)
        } catch (_: Exception) {
        }
        // Stop the stream thread: wake its backoff sleep and drop the socket.
        wakeReconnect()
        closeConnection()
        streamThread?.interrupt()
        super.onDestroy()
    }

    /**
     * Rebuilt and reposted under NOTIF_ID when the first hello arrives, so its text follows the
     * connected flag.
     */
    fun buildForegroundNotification(): Notification {
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
        val open = PendingIntent.getActivity(
            this, 7320,
            Intent(this, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = NotificationCompat.Builder(this, "aren.live")
        builder.setSmallIcon(R.drawable.ic_bell)
        builder.setColor(-14326805)
        builder.setContentTitle(
            if (connected) "Aren CRM \u2014 \u0645\u062a\u0635\u0644"
            else "Aren CRM \u2014 \u062f\u0631 \u062d\u0627\u0644 \u0627\u062a\u0635\u0627\u0644\u2026"
        )
        builder.setContentText(
            if (connected) "\u062a\u0645\u0627\u0633\u200c\u0647\u0627 \u0648 \u067e\u06cc\u0627\u0645\u200c\u0647\u0627 \u0628\u0647\u200c\u0635\u0648\u0631\u062a \u0632\u0646\u062f\u0647 \u062f\u0631\u06cc\u0627\u0641\u062a \u0645\u06cc\u200c\u0634\u0648\u0646\u062f"
            else "\u0628\u0647\u200c\u0645\u062d\u0636 \u0628\u0631\u0642\u0631\u0627\u0631\u06cc \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u062f\u0648\u0628\u0627\u0631\u0647 \u0648\u0635\u0644 \u0645\u06cc\u200c\u0634\u0648\u062f"
        )
        builder.setOngoing(true)
        builder.setShowWhen(false)
        // Ongoing, silent and low priority, so reposting on connect does not alert the user.
        builder.setSilent(true)
        builder.setPriority(NotificationCompat.PRIORITY_LOW)
        builder.setCategory("service")
        // Asks the system to show the notification at once instead of deferring it.
        builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        builder.setContentIntent(open)
        return builder.build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            val notification = buildForegroundNotification()
            // The special-use type applies from API 34; below that the type value is 0.
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceCompat.startForeground(this, NOTIF_ID, notification, type)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(this, NOTIF_ID, notification, type)
            } else {
                // Before API 29, foreground start takes no service type.
                startForeground(NOTIF_ID, notification)
            }
        } catch (e: Exception) {
            // The system may refuse a foreground start; give up quietly.
            android.util.Log.w("AREN-LIVE", "foreground start refused: ${e.javaClass.simpleName}")
            // START_NOT_STICKY keeps the system from recreating a service that could not go
            // foreground.
            stopSelf()
            return START_NOT_STICKY
        }
        // Without stored credentials and a configured account there is nothing to stream.
        if (DeviceTokenStore.credentials(this) == null || prefs.baseUrl().isBlank()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // With a stream thread alive, the flag wakes any backoff wait and the dropped socket makes
        // the pending read fail, so the loop reconnects at once.
        if (intent?.action == ACTION_RECONNECT) {
            // Abort the backoff sleep and the current socket so the loop reconnects now.
            wakeReconnect()
            closeConnection()
        }
        val current = streamThread
        // A repeated start while the thread is alive only refreshes running and does not spawn a
        // second stream.
        if (current == null || !current.isAlive) {
            stopRequested = false
            val thread = Thread(LiveStreamTask(13, this), "aren-live")
            // Daemon, so this thread alone does not keep the process's JVM alive.
            thread.isDaemon = true
            thread.start()
            streamThread = thread
            try {
                // Registering the same callback twice, as when a dead thread is replaced, throws;
                // the exception is ignored.
                getSystemService(ConnectivityManager::class.java)!!.registerDefaultNetworkCallback(networkCallback)
            } catch (_: Exception) {
            }
        }
        running = true
        // START_STICKY lets the system recreate the service with a null intent, which the
        // intent?.action check tolerates.
        return START_STICKY
    }

    private val networkCallback = NetworkChangeCallback(1, this)

    /** Reads the SSE stream, handling each event; returns how the run ended. */
    fun streamEvents(base: String, token: String, backoff: ReconnectBackoff): StreamResult {
        val connection = HttpFetcher.open("$base/MobileApp/Events", prefs, false, 15000)
        // A stream silent for 65 s makes readLine throw a timeout. The exception leaves this
        // method after the finally block disconnects.
        connection.readTimeout = 65000
        connection.setRequestProperty("Accept", "text/event-stream")
        connection.setRequestProperty("Cache-Control", "no-cache")
        connection.setRequestProperty("X-Aren-Device", token)
        connection.setRequestProperty("X-Aren-Device-Model", DeviceTokenStore.deviceName())
        // Ask the server to resend everything after the last handled event.
        val lastSeen = (prefs.target as SharedPreferences).getLong(LAST_EVENT_KEY + prefs.baseUrl().hashCode(), 0L)
        if (lastSeen > 0) connection.setRequestProperty("Last-Event-ID", lastSeen.toString())
        conn = connection

        // Which network serves this socket.
        activeNetwork = getSystemService(ConnectivityManager::class.java)!!.activeNetwork
        try {
            // Reading the status code performs the connect and request. I/O errors here propagate
            // to the caller.
            val code = connection.responseCode
            when {
                // Checked before the generic non-200 branch, so 401 maps to REVOKED, not FAILED.
                code == HttpURLConnection.HTTP_UNAUTHORIZED -> return StreamResult.REVOKED
                code != HttpURLConnection.HTTP_OK -> {
                    android.util.Log.i("AREN-LIVE", "stream refused: HTTP $code")
                    return StreamResult.FAILED
                }
            }
            val type = connection.contentType ?: ""
            // startsWith accepts parameters such as "text/event-stream; charset=utf-8"; a missing
            // header becomes "" and fails.
            if (!type.startsWith("text/event-stream")) {
                android.util.Log.i("AREN-LIVE", "stream refused: HTTP $code")
                return StreamResult.FAILED
            }
            val reader = connection.inputStream.bufferedReader()
            var event = ""
            var id = ""
            val data = StringBuilder()
            // The stop flag is only seen between lines. A blocked readLine returns on data, end of
            // stream, timeout or disconnect, which is why stopping also closes the connection.
            while (!stopRequested) {
                val line = reader.readLine() ?: break // EOF = dropped
                when {
                    // A blank line ends the current event.
                    line.isEmpty() -> {
                        // A blank line with nothing gathered, such as a second blank line,
                        // dispatches nothing.
                        if (data.isNotEmpty() || event.isNotEmpty()) {
                            when (event) {
                                "hello" -> {
                                    backoff.reset()
                                    // The foreground notification is reposted only on the first
                                    // transition to connected.
                                    if (!connected) {
                                        connected = true
                                        try {
                                            NotificationManagerCompat.from(this)
                                                .notify(null, NOTIF_ID, buildForegroundNotification())
                                        } catch (_: SecurityException) {
                                        }
                                    }
                                    android.util.Log.i("AREN-LIVE", "connected")
                                }
                                "revoked" -> return StreamResult.REVOKED
                                else -> handleEvent(id, data.toString())
                            }
                        }
                        // Cleared after every blank line so fields never carry over into the next
                        // event.
                        data.setLength(0)
                        event = ""
                        id = ""
                    }
                    line.startsWith(":") -> { /* comment line */ }
                    else -> {
                        // Example: "event: call" gives col 5, field "event" and raw value " call",
                        // trimmed to "call". A line "data" with no colon gives field "data" and an
                        // empty value. Unknown fields such as "retry" are ignored.
                        val col = line.indexOf(':')
                        val field = if (col < 0) line else line.substring(0, col)
                        var value = if (col < 0) "" else line.substring(col + 1)
                        // Only one leading space is removed, so "data:  x" keeps " x".
                        if (value.startsWith(" ")) value = value.substring(1)
                        when (field) {
                            "event" -> event = value
                            "data" -> {
                                // Multiple data lines are joined with newlines; "data: {" followed
                                // by "data: }" yields "{\n}".
                                if (data.isNotEmpty()) data.append('\n')
                                data.append(value)
                            }
                            "id" -> id = value
                        }
                    }
                }
            }
            // Reached on end of stream or when the stop flag is seen.
            return StreamResult.DROPPED
        } finally {
            try {
                connection.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    fun handleEvent(rawId: String, json: String) {
        val message = try {
            JSONObject(json)
        } catch (_: Exception) {
            // Unparseable data is dropped without advancing the high-water mark.
            return
        }
        // Event id: the JSON field first, the SSE `id:` line as fallback;
        // events without an id are ignored.
        val eventId = message.optLong("id").takeIf { it > 0 }
            ?: rawId.toLongOrNull()
            ?: return
        val hwmKey = LAST_EVENT_KEY + prefs.baseUrl().hashCode()
        // With a stored mark of 42, id 42 is dropped and id 43 is handled and stored. The mark
        // moves before any notification is posted, so a call skipped below is not replayed later.
        if (eventId <= (prefs.target as SharedPreferences).getLong(hwmKey, 0L)) return // already seen
        (prefs.target as SharedPreferences).edit().putLong(hwmKey, eventId).apply()
        val kind = message.optString("kind")
        val title = message.optString("title")
        val body = message.optString("body")
        // Only same-site relative paths are accepted; anything else opens the root.
        val rawUrl = message.optString("url")
        val url = rawUrl.takeIf { it.startsWith("/") && !it.startsWith("//") } ?: "/"
        val tag = message.optString("tag")

        when (kind) {
            "call" -> {
                // A call is not shown while the app is in the foreground or a call is already
                // incoming.
                if (ArenApp.inForeground) return
                if (CallState.callState == "incoming") return
                val notifAllowed = (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) ||
                    (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED)
                // Requires the runtime permission on API 33 and later, plus app-level
                // notifications being enabled.
                if (!notifAllowed || !NotificationManagerCompat.from(this).areNotificationsEnabled()) return
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val ch = getSystemService(NotificationManager::class.java)!!.getNotificationChannel("aren.livecalls")
                    // A call channel blocked by the user suppresses the ring.
                    if (ch != null && ch.importance == NotificationManager.IMPORTANCE_NONE) return
                }
                // Remember which call is ringing so a "missed" for it can end the ring.
                activeCallTag = tag
                val callerTitle = title.ifBlank { "\u062a\u0645\u0627\u0633 \u0648\u0631\u0648\u062f\u06cc" }
                val caller = Person.Builder()
                caller.setName(HttpFetcher.sanitize(callerTitle))
                caller.setImportant(true)
                // Dismissal goes as a broadcast to CallActionReceiver with the private dismiss
                // action.
                val dismissPending = PendingIntent.getBroadcast(
                    this, 7323,
                    Intent(this, CallActionReceiver::class.java)
                        .setAction(ACTION_DISMISS_CALL),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                // Distinct request codes, 7324 here and 7325 for the full-screen intent, keep the
                // two PendingIntents separate.
                val tapIntent = UpdateNotifier.openIntent(this, url, 7324, true)
                val builder = NotificationCompat.Builder(this, "aren.livecalls")
                builder.setSmallIcon(R.drawable.ic_phone)
                builder.setColor(-14326805)
                builder.setContentTitle(callerTitle)
                builder.setContentText(HttpFetcher.sanitize(body.ifBlank { "Aren CRM" }))
                builder.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller.build(), dismissPending, tapIntent))
                builder.setCategory("call")
                builder.setPriority(NotificationCompat.PRIORITY_MAX)
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                builder.setOngoing(true)
                // The ringing notification cancels itself after 45 s if nothing else removes it.
                builder.setTimeoutAfter(45000L)
                builder.setContentIntent(tapIntent)
                builder.setFullScreenIntent(UpdateNotifier.openIntent(this, url, 7325, true), true)
                val notification = builder.build()
                // FLAG_INSISTENT repeats the sound until the notification is cancelled or opened.
                notification.flags = notification.flags or Notification.FLAG_INSISTENT
                try {
                    // The fixed id 7301 means a new call replaces any ringing one.
                    NotificationManagerCompat.from(this).notify(null, 7301, notification)
                } catch (_: SecurityException) {
                }
            }
            "missed" -> {
                // End the ring if this is the call that is ringing.
                if (tag.isNotBlank() && tag == activeCallTag) {
                    UpdateNotifier.dismissCall(this, false)
                }
                // The notification tag is "missed-" plus the call tag, or plus the event id when
                // the tag is blank; tag "" with id 57 gives "missed-57".
                UpdateNotifier.show(
                    this,
                    eventId,
                    title.ifBlank { "\u062a\u0645\u0627\u0633 \u0627\u0632 \u062f\u0633\u062a \u0631\u0641\u062a\u0647" },
                    body,
                    url,
                    "missed-${tag.ifBlank { eventId.toString() }}",
                )
            }
            else -> UpdateNotifier.show(this, eventId, title, body, url, tag)
        }
    }

    /** Aborts the reconnect backoff sleep so a revival starts immediately. */
    fun wakeReconnect() {
        // The flag is set and waiters are notified under the same monitor, so a thread that checks
        // wakeRequested while holding lock before waiting sees the request.
        synchronized(lock) {
            wakeRequested = true
            lock.notifyAll()
        }
    }

    @Volatile var wakeRequested = false

    companion object {
        /**
         * Public action that onStartCommand treats as a request to reconnect immediately.
         */
        const val ACTION_RECONNECT = "ir.rennoza.crm.LIVE_RECONNECT"
        private const val ACTION_DISMISS_CALL = "ir.rennoza.crm.LIVE_DISMISS_CALL"
        /**
         * Shared by startForeground and the repost on connect, so the repost replaces the
         * foreground notification.
         */
        private const val NOTIF_ID = 7321
        /**
         * The full key is this prefix followed by the base URL's hashCode.
         */
        private const val LAST_EVENT_KEY = "liveLastEvent_"

        /**
         * Set after a successful onStartCommand and cleared in onDestroy.
         */
        @JvmField @Volatile var running = false

        /**
         * Cleared in onDestroy only by the instance it points to.
         */
        @JvmField @Volatile var instance: LiveService? = null

        // Tag of the call whose notification is ringing.
        @JvmField @Volatile var activeCallTag = ""
    }
}

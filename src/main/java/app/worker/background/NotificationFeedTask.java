/*
 * Runs one coroutine step that either logs a constraint change or polls a server notification feed
 * and posts system notifications for new items. The polling kind reads its settings and cursor
 * from AppPrefs, fetches the feed after that cursor, and checks the response and the settings
 * again. When the feed is already initialized and no activity is visible, it posts each newer item
 * not yet marked shown, then stores a new cursor from nextCursor. It returns TRUE when the poll
 * finished or was skipped because of settings, authorization or permissions. It returns FALSE on a
 * bad response, a failed post or any exception other than cancellation. invoke builds a fresh task
 * through create and runs it at once with Unit.
 */
package app.worker.background;

import androidx.work.impl.model.WorkSpec;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import app.ui.AppPrefs;
import app.ui.HttpFetcher;

import androidx.core.app.NotificationManagerCompat;

import kotlin.text.StringsKt;

import androidx.core.content.ContextCompat;

import kotlinx.coroutines.CoroutineScope;

import http.HttpResponse;

import ir.rennoza.crm.ArenApp;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;

import kotlin.collections.CollectionsKt;

import io.FileIO;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.work.Logger;
import kotlin.ResultKt;
import kotlin.ranges.RangesKt;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CancellationException;

/**
 * One class serves two lambdas chosen by kind: captured must be a WorkSpec for kind 0 and a Context
 * for kind 1, and create keeps that pairing.
 */
public final class NotificationFeedTask extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Zero selects the logging branch, and any other value selects the polling branch. create only
     * produces kinds 0 and 1.
     */
    public final int kind;
    public final Object captured;

    public NotificationFeedTask(Object captured, Continuation completion, int kind) {
        super(2, completion);
        this.kind = kind;
        this.captured = captured;
    }

    // kind 0 logs a constraint change, kind 1 polls the notification feed in the background
    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.kind) {
            case 0:
                // Rethrows if the coroutine was resumed with a failure.
                ResultKt.throwOnFailure(result);
                String tag = ConstraintFlows.TAG;
                WorkSpec target = (WorkSpec) this.captured;
                Logger.get().debug(tag, "Constraints changed for " + target);
                return Unit.INSTANCE;
            default:
                ResultKt.throwOnFailure(result);
                Context context = (Context) this.captured;
                AppPrefs appPrefs = new AppPrefs(context);
                String server = appPrefs.getServer();
                String notificationUser = ((SharedPreferences) appPrefs.target).getString("notificationUser", "");
                // A null stored user becomes empty, so the blank check below treats it as not
                // logged in.
                if (notificationUser == null) {
                    notificationUser = "";
                }
                // Turning notifications off or leaving the server or user blank ends the poll as
                // done, without any network call.
                if (!((SharedPreferences) appPrefs.target).getBoolean("notify", true) || StringsKt.isBlank(server) || StringsKt.isBlank(notificationUser)) {
                    return Boolean.TRUE;
                }
                try {
                    // The cursor and the initialized flag are read before the fetch, so the rest
                    // of the poll compares against these earlier values.
                    long notificationCursor = appPrefs.getNotificationCursor();
                    boolean notificationInitialized = appPrefs.isNotificationInitialized();
                    // For example, server S and cursor 42 request
                    // S/Notifications/Feed?afterId=42&backgroundDelivery=true.
                    HttpResponse resp = HttpFetcher.fetch(server + "/Notifications/Feed?afterId=" + notificationCursor + "&backgroundDelivery=true", appPrefs, true, 12000);
                    int status = resp.status;
                    // A 401 or 403 counts as finished, not as a failure, and leaves the cursor
                    // unchanged.
                    if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                        return Boolean.TRUE;
                    }
                    // The content type must contain the text json, matched case-sensitively, or
                    // the poll fails.
                    if (status != HttpURLConnection.HTTP_OK || !StringsKt.contains(resp.contentType, "json", false)) {
                        return Boolean.FALSE;
                    }
                    JSONObject feed = new JSONObject(resp.body);
                    // Both keys must be present. A feed missing either one fails without changing
                    // state.
                    if (!feed.has("latestId") || !feed.has("items")) {
                        return Boolean.FALSE;
                    }
                    // The server is read again after the fetch. If it changed during the request,
                    // the result is dropped and the cursor stays as it was.
                    if (!appPrefs.getServer().equals(server)) {
                        return Boolean.TRUE;
                    }
                    String storedUser = ((SharedPreferences) appPrefs.target).getString("notificationUser", "");
                    if (storedUser == null) {
                        storedUser = "";
                    }
                    // If the user changed during the request, control reaches the final TRUE
                    // without touching the cursor.
                    if (storedUser.equals(notificationUser)) {
                        if (!((SharedPreferences) appPrefs.target).getBoolean("notify", true)) {
                            return Boolean.TRUE;
                        }
                        long latestId = feed.getLong("latestId");
                        JSONArray items = feed.getJSONArray("items");
                        IntRange range = RangesKt.until(0, items.length());
                        // The range size becomes the list capacity.
                        ArrayList listIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
                        Iterator indexIterator = range.iterator();
                        while (((IntProgressionIterator) indexIterator).hasNext()) {
                            // An item without an id throws JSONException, which the catch below
                            // turns into FALSE.
                            listIds.add(Long.valueOf(items.getJSONObject(((IntProgressionIterator) indexIterator).nextInt()).getLong("id")));
                        }
                        boolean appActive = ArenApp.visibleActivityCount > 0;
                        // On the first poll, or while a screen is showing, nothing is posted and
                        // nextCursor jumps to latestId.
                        if (notificationInitialized && !appActive) {
                            Iterator idIterator = listIds.iterator();
                            while (true) {
                                if (!idIterator.hasNext()) {
                                    break;
                                }
                                // only notify when the feed holds an id newer than the cursor
                                if (((Number) idIterator.next()).longValue() > notificationCursor) {
                                    // The permission and channel checks run once, when the first
                                    // id newer than the cursor is found.
                                    int sdk = Build.VERSION.SDK_INT;
                                    // On API 33 and above, POST_NOTIFICATIONS must be granted, and
                                    // notifications must be enabled for the app. Otherwise the
                                    // poll returns TRUE without moving the cursor, so these items
                                    // stay pending.
                                    if ((sdk >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) || !NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                                        return Boolean.TRUE;
                                    }
                                    if (sdk >= Build.VERSION_CODES.O) {
                                        NotificationChannel notificationChannel = context.getSystemService(NotificationManager.class).getNotificationChannel("aren.notify");
                                        // A channel that does not exist yet does not block
                                        // posting.
                                        if (notificationChannel != null) {
                                            // IMPORTANCE_NONE means the channel is blocked; this
                                            // takes the same early return.
                                            if (notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                                                return Boolean.TRUE;
                                            }
                                        }
                                    }
                                    // Walks the JSON items in feed order, not the collected id
                                    // list.
                                    int length = items.length();
                                    int shown = 0;
                                    for (int index = 0; index < length; index++) {
                                        JSONObject item = items.getJSONObject(index);
                                        // The shown mark skips items that an earlier poll posted
                                        // before returning FALSE, since that poll left the cursor
                                        // unchanged.
                                        if (item.getLong("id") > notificationCursor && !appPrefs.isNoticeShown(item.getLong("id"))) {
                                            int noticeId = item.getInt("id");
                                            String title = item.optString("title");
                                            Intrinsics.checkNotNullExpressionValue(title, "optString(...)");
                                            String message = item.optString("message");
                                            Intrinsics.checkNotNullExpressionValue(message, "optString(...)");
                                            // Items without a url open /Notifications.
                                            String url = item.optString("url", "/Notifications");
                                            Intrinsics.checkNotNullExpressionValue(url, "optString(...)");
                                            // A failed post ends the poll with FALSE before the
                                            // cursor is saved. Items posted before it stay marked
                                            // shown.
                                            if (!FileIO.showNotification(context, noticeId, title, message, url)) {
                                                return Boolean.FALSE;
                                            }
                                            appPrefs.markNoticeShown(item.getLong("id"));
                                            shown++;
                                        }
                                    }
                                    // The summary appears only when two or more items were posted
                                    // in this poll.
                                    if (shown > 1) {
                                        FileIO.showSummary(context, shown);
                                    }
                                    // The outer loop only finds whether any newer id exists. One
                                    // pass over the items is enough.
                                    break;
                                }
                            }
                        }
                        appPrefs.setNotificationCursor(nextCursor(notificationCursor, latestId, listIds, notificationInitialized, appActive));
                        // After the first successful poll, later polls are allowed to post.
                        appPrefs.markNotificationInitialized();
                        return Boolean.TRUE;
                    }
                    return Boolean.TRUE;
                } catch (CancellationException e) {
                    // Cancellation is rethrown so the coroutine stops, instead of reporting the
                    // poll as FALSE.
                    throw e;
                } catch (Exception e) {
                    return Boolean.FALSE;
                }
        }
    }

    /**
     * The cursor after a poll. A poll that posted nothing (first poll, a screen showing) skips to
     * the server's latest id; otherwise it moves past the items handled, never backwards.
     */
    static long nextCursor(long cursor, long latestId, ArrayList ids, boolean initialized, boolean appActive) {
        long next = cursor;
        if (!initialized || appActive || ids.isEmpty()) {
            return Math.max(next, latestId);
        }
        // For example, cursor 10, latestId 20 and ids [12, 13] give 13, so items newer than 13 are
        // fetched next time. With ids [5] the result stays 10.
        for (Object id : ids) {
            next = Math.max(next, ((Number) id).longValue());
        }
        return next;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        switch (this.kind) {
            case 0:
                // The logging branch discards invokeSuspend's result and returns Unit.
                NotificationFeedTask task = (NotificationFeedTask) create((CoroutineScope) scope, (Continuation) continuation);
                Unit unit = Unit.INSTANCE;
                task.invokeSuspend(unit);
                return unit;
            default:
                // The polling branch returns invokeSuspend's Boolean, or whatever it throws.
                return ((NotificationFeedTask) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        switch (this.kind) {
            case 0:
                // The new instance shares captured and keeps the kind. The value argument is
                // ignored.
                return new NotificationFeedTask((WorkSpec) this.captured, completion, 0);
            default:
                return new NotificationFeedTask((Context) this.captured, completion, 1);
        }
    }
}

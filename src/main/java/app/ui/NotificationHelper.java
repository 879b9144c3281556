package app.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import app.functions.CallStateListener;

import ir.rennoza.crm.CallActivity;
import ir.rennoza.crm.MainActivity;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Shared call state lives in static volatile fields. Each field is visible across threads, but
 * updates to several fields are not atomic together.
 */
public abstract class NotificationHelper {
    public static volatile Bitmap callAvatar;
    public static volatile boolean callNotificationShown;

    public static final CopyOnWriteArraySet<CallStateListener> listeners;

    public static final LinkedHashSet surnameSuffixes;

    public static volatile String callerName = "";

    public static volatile String callerSubtitle = "";

    public static volatile String callerAvatarUrl = "";

    public static volatile String callerStatus = "";

    public static volatile String currentCallId;

    public static volatile WeakReference<MainActivity> activityRef;

    static {
        String[] suffixes = {"زاده", "زادگان", "پور", "نژاد", "فر", "نیا", "راد", "منش", "کیا", "وند", "لو"};
        // The size hint and loop bound of 11 must match the array length when suffixes are added.
        LinkedHashSet linkedHashSet = new LinkedHashSet<>(kotlin.collections.MapsKt.mapCapacity(11));
        for (int i = 0; i < 11; i++) {
            linkedHashSet.add(suffixes[i]);
        }
        surnameSuffixes = linkedHashSet;
        currentCallId = "";
        listeners = new CopyOnWriteArraySet<>();
    }

    public static PendingIntent createCallPendingIntent(int requestCode, Context context, String str) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.setFlags(805306368);
        intent.putExtra("voipCall", str);
        // PendingIntents with the same request code and an equal intent refer to one entry, and
        // extras don't count toward equality.
        PendingIntent activity = PendingIntent.getActivity(context, requestCode, intent, 201326592);
        return activity;
    }

    public static boolean canUseFullScreenIntent2(Context context) {
        // Below API 34 no check is made, since canUseFullScreenIntent exists only from 34.
        return Build.VERSION.SDK_INT < 34 || context.getSystemService(NotificationManager.class).canUseFullScreenIntent();
    }

    public static void cancelCallNotification(Context context) {
        // The flag ensures the cancel runs once. A null tag with id 7301 must match the call that
        // posted the notification.
        if (callNotificationShown) {
            callNotificationShown = false;
            NotificationManagerCompat.from(context).cancel(null, 7301);
        }
    }

    public static void notifyActivity(String str) {
        // The activity is held weakly, so the event is dropped once the activity is gone.
        Reference ref = activityRef;
        if (ref != null) {
            MainActivity mainActivity = (MainActivity) ref.get();
            if (mainActivity != null) {
                mainActivity.dispatchCallEvent(str);
            }
        }
    }

    public static void notifyListeners() {
        // CopyOnWriteArraySet iterates over a snapshot, so listeners may add or remove themselves
        // during the callback.
        Iterator<CallStateListener> it = listeners.iterator();
        while (it.hasNext()) {
            it.next().invoke(callerName);
        }
    }
}

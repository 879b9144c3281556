/*
 * Holds one call's state in static volatile fields shared across the process, which other code
 * reads and writes directly. notifyListeners pushes the current callState to registered listeners,
 * and notifyActivity passes an event to the main activity through a weak reference, so the
 * activity can still be collected. Static helpers build the call screen's PendingIntent, check
 * full-screen intent permission and cancel the call notification.
 */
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

public abstract class CallState {
    public static volatile Bitmap callAvatar;
    public static volatile boolean callNotificationShown;

    /**
     * CopyOnWriteArraySet lets listeners be added or removed while notifyListeners iterates; each
     * loop walks a snapshot.
     */
    public static final CopyOnWriteArraySet<CallStateListener> listeners;

    public static final LinkedHashSet surnameSuffixes;

    public static volatile String callState = "";

    public static volatile String callerDisplayName = "";

    public static volatile String callerNumber = "";

    public static volatile String callScope = "";

    public static volatile String callPhotoUrl;

    public static volatile WeakReference<MainActivity> activityRef;

    static {
        // Eleven fixed suffix strings; the LinkedHashSet keeps them in array order.
        String[] suffixes = {"زاده", "زادگان", "پور", "نژاد", "فر", "نیا", "راد", "منش", "کیا", "وند", "لو"};
        LinkedHashSet suffixSet = new LinkedHashSet<>(kotlin.collections.MapsKt.mapCapacity(11));
        for (int i = 0; i < 11; i++) {
            suffixSet.add(suffixes[i]);
        }
        surnameSuffixes = suffixSet;
        callPhotoUrl = "";
        listeners = new CopyOnWriteArraySet<>();
    }

    public static PendingIntent createCallPendingIntent(int requestCode, Context context, String voipCall) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("voipCall", voipCall);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent with the same
        // requestCode, so the newest voipCall wins. FLAG_IMMUTABLE meets Android 12's rule that a
        // mutability flag must be set.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static boolean canUseFullScreenIntent(Context context) {
        // Below Android 14 this returns true without asking the NotificationManager.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || context.getSystemService(NotificationManager.class).canUseFullScreenIntent();
    }

    public static void cancelCallNotification(Context context) {
        // The flag is cleared before notification 7301, which has no tag, is cancelled.
        if (callNotificationShown) {
            callNotificationShown = false;
            NotificationManagerCompat.from(context).cancel(null, 7301);
        }
    }

    public static void notifyActivity(String event) {
        Reference ref = activityRef;
        // Does nothing when no activity is registered or it has been collected.
        if (ref != null) {
            MainActivity mainActivity = (MainActivity) ref.get();
            if (mainActivity != null) {
                mainActivity.dispatchCallEvent(event);
            }
        }
    }

    public static void notifyListeners() {
        Iterator<CallStateListener> it = listeners.iterator();
        while (it.hasNext()) {
            it.next().invoke(callState);
        }
    }
}

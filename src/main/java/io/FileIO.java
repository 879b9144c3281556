/*
 * Writes whole files and runs the background notice feed. refresh reads the `notify` preference
 * and either enqueues or cancels the feed's periodic WorkManager job; prepareExit simply defers to
 * it. The poll job itself (NotificationWorker) posts through showNotification, which returns false
 * when canPost refuses or building fails, and showSummary adds one group summary. All notices and
 * the summary share one channel, one tag and one group, so the system bundles them.
 */
package io;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.ui.AppPrefs;
import app.ui.UpdateNotifier;
import ir.rennoza.crm.NotificationWorker;
import ir.rennoza.crm.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Files and background notices: writes shared files, posts the notices of the background
 * notification feed (and their summary) and keeps the feed's WorkManager polling in step with the
 * `notify` setting.
 */
public final class FileIO {
    /**
     * refresh enqueues and cancels under this one unique name, so at most one periodic feed job
     * exists for it.
     */
    public static final String WORK_NAME = "aren.notifications";
    /**
     * Every feed notice and the summary carry this group, which lets the summary collapse them
     * into one bundle.
     */
    public static final String GROUP = "aren.feed";

    /**
     * Overwrites the file rather than appending; try-with-resources closes the stream even when
     * write throws, and the IOException reaches the caller.
     */
    public static void writeBytes(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /** Schedules the feed polling when `notify` is on, cancels it when it is off. */
    public static void refresh(Context context) {
        AppPrefs prefs = new AppPrefs(context);
        // With no stored value notify counts as true, so polling runs until the user turns it off.
        boolean notify = ((SharedPreferences) prefs.target).getBoolean("notify", true);
        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        if (notify) {
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            // Fifteen minutes is WorkManager's shortest periodic interval, and each run waits for
            // any connected network.
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(NotificationWorker.class, 15, TimeUnit.MINUTES)
                    .setConstraints(constraints)
                    .build();
            // KEEP leaves an already enqueued job untouched, so calling refresh again does not
            // restart its period.
            workManager.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
        } else {
            workManager.cancelUniqueWork(WORK_NAME);
        }
    }

    /** Called when setup leaves for the main screen with a (new) server: polling follows it. */
    public static void prepareExit(Activity activity) {
        refresh(activity);
    }

    public static boolean canPost(Context context) {
        // On API 33 and later the runtime permission must be granted first; on older versions only
        // the app-level notification switch decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** Posts one feed notice under its own id; false when it could not be posted. */
    public static boolean showNotification(Context context, int id, String title, String message, String url) {
        try {
            if (!canPost(context)) {
                return false;
            }
            // A blank title falls back to the app name; a null title throws in trim and the catch
            // below turns that into false.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "aren.notify")
                    .setSmallIcon(R.drawable.ic_bell)
                    .setColor(-14326805)
                    .setContentTitle(title.trim().isEmpty() ? "Aren CRM" : title)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(true)
                    .setGroup(GROUP)
                    .setContentIntent(UpdateNotifier.openIntent(context, url, id, false));
            // Tag plus id identify the notice, so posting again with the same id replaces it
            // instead of adding another.
            NotificationManagerCompat.from(context).notify("feed", id, builder.build());
            return true;
        } catch (Exception e) {
            // Any failure while building or posting is reported as false rather than thrown to the
            // poll.
            return false;
        }
    }

    /** Group summary for a poll that posted two or more notices. */
    public static void showSummary(Context context, int count) {
        try {
            if (!canPost(context)) {
                return;
            }
            // The count leads a fixed text, so count 3 gives "3 " followed by that text.
            String text = count + " \u0627\u0639\u0644\u0627\u0646 \u062c\u062f\u06cc\u062f";
            Notification summary = new NotificationCompat.Builder(context, "aren.notify")
                    .setSmallIcon(R.drawable.ic_bell)
                    .setColor(-14326805)
                    .setContentTitle("Aren CRM")
                    .setContentText(text)
                    .setStyle(new NotificationCompat.InboxStyle().setSummaryText(text))
                    .setAutoCancel(true)
                    .setGroup(GROUP)
                    .setGroupSummary(true)
                    .setContentIntent(UpdateNotifier.openIntent(context, "/Notifications", 7340, false))
                    .build();
            // The summary always reuses one id under the feed tag, so each new summary replaces
            // the previous one.
            NotificationManagerCompat.from(context).notify("feed", 7340, summary);
        } catch (Exception e) {
        }
    }
}

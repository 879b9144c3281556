package ir.rennoza.crm;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.work.Configuration;

import app.ui.AppActivityTracker;

/**
 * The Application: registers AppActivityTracker, holds the activity counters and creates the notification channels.
 * WorkManager (the feed polling) is initialised on demand from its configuration here.
 */
public class ArenApp extends Application implements Configuration.Provider {
    /** True while a MainActivity is resumed (AppActivityTracker). */
    public static volatile boolean inForeground;
    /** Number of started activities (AppActivityTracker). */
    public static volatile int visibleActivityCount;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new AppActivityTracker());
        createChannels();
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    // The channels the app posts to: server notices, update, call and live-connection notifications.
    private void createChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        manager.createNotificationChannel(new NotificationChannel("aren.notify", "اعلان‌ها", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel("aren.calls", "تماس‌ها", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel("aren.livecalls", "تماس‌های ورودی", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel("aren.live", "اتصال زنده", NotificationManager.IMPORTANCE_MIN));
    }
}

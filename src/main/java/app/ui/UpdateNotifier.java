package app.ui;

import android.content.Context;
import android.content.Intent;
import android.app.PendingIntent;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import ir.rennoza.crm.LiveService;
import ir.rennoza.crm.MainActivity;
import ir.rennoza.crm.R;

import java.util.Locale;

import views.ViewFactory;

/**
 * Notices and the state the update check keeps between checks: starts the live service, posts the
 * live service's plain notifications, builds the intents that open a page of the app, ends a
 * ringing live call, and formats the update offer's size and badges.
 */
public final class UpdateNotifier {
    /** True while an update check runs, so a second one is not started. */
    public static volatile boolean updateInProgress;
    /** Version code last offered, so automatic checks offer each version once. */
    public static volatile int lastOfferedVersion;

    /** Starts the live service; with a token already stored the running stream reconnects with the new one. */
    public static void startLiveService(Context context, boolean reconnect) {
        Intent intent = new Intent(context, LiveService.class);
        if (reconnect) {
            intent.setAction(LiveService.ACTION_RECONNECT);
        }
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception e) {
            android.util.Log.w("AREN-LIVE", "start refused: " + e.getClass().getSimpleName());
        }
    }

    /** Opens MainActivity on a path of the server (`openUrl` extra). */
    public static PendingIntent openIntent(Context context, String url, int requestCode, boolean call) {
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("openUrl", url == null || url.isEmpty() ? "/" : url);
        if (call) {
            intent.putExtra("liveCall", true);
        }
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** A plain notification for a live event; events with the same tag replace each other. */
    public static void show(Context context, long id, String title, String body, String url, String tag) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (!manager.areNotificationsEnabled()) {
            return;
        }
        int requestCode = (int) (id & 0x3fffffff);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "aren.notify")
                .setSmallIcon(R.drawable.ic_bell)
                .setColor(-14326805)
                .setContentTitle(title == null || title.trim().isEmpty() ? "Aren CRM" : HttpFetcher.toPersianDigits(title))
                .setContentText(HttpFetcher.toPersianDigits(body == null ? "" : body))
                .setAutoCancel(true)
                .setContentIntent(openIntent(context, url, requestCode, false));
        boolean tagged = tag != null && !tag.trim().isEmpty();
        try {
            manager.notify(tagged ? tag : "live", tagged ? 7322 : requestCode, builder.build());
        } catch (SecurityException e) {
        }
    }

    /** Ends the ring of the live call notification (missed, or declined by the user). */
    public static void dismissCall(Context context, boolean declined) {
        LiveService.activeCallTag = "";
        NotificationManagerCompat.from(context).cancel(null, 7301);
    }

    /** "12.5 MB" for the update's size, "" when the size is unknown. */
    public static String formatSizeMb(UpdateInfo info) {
        if (info == null || info.size <= 0) {
            return "";
        }
        return HttpFetcher.toPersianDigits(String.format(Locale.US, "%.1f MB", info.size / 1048576.0));
    }

    /** A small rounded label, as used for the current and new version in the update dialog. */
    public static View createBadgeView(Context context, String text, int background, int textColor) {
        float density = context.getResources().getDisplayMetrics().density;
        TextView badge = new TextView(context);
        badge.setText(text);
        badge.setTextColor(textColor);
        badge.setTextSize(13);
        int padH = (int) (10 * density);
        int padV = (int) (4 * density);
        badge.setPadding(padH, padV, padH, padV);
        badge.setBackground(ViewFactory.roundedRect(background, 12 * density, 0, 0));
        return badge;
    }
}

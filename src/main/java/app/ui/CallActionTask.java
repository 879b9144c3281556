package app.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.content.FileProvider;

import ir.rennoza.crm.ArenApp;
import ir.rennoza.crm.CallActionReceiver;
import ir.rennoza.crm.CallActivity;
import ir.rennoza.crm.MainActivity;
import ir.rennoza.crm.R;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;
import app.functions.CallStateListener;
import util.FileNameUtil;

/**
 * Mode 0 applies a call state change, mode 1 shares two text parts,
 * any other mode saves a base64 encoded file to the downloads folder.
 */
public final class CallActionTask implements Runnable {
    public CallActionTask(WebBridge activity, String value, String url, String fileName, int mode) {
        this.host = activity;
        this.value = value;
        this.first = url;
        this.second = fileName;
        this.mode = mode;
    }

    public final WebBridge host;
    public final String value;
    public final String first;
    public final String second;
    public final int mode;

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                String action = value;
                CallActionTask callStateChange = this;
                MainActivity activity = host.activity;
                String name = callStateChange.first;
                String avatarUrl = callStateChange.second;
                NotificationHelper.callerName = action;
                // Subtitle and avatar change only for "incoming" or when either text is non-blank;
                // a later state with both blank keeps the previous values.
                boolean isCallChange = action.equals("incoming") || !StringsKt.isBlank(name) || !StringsKt.isBlank(avatarUrl);
                if (isCallChange) {
                    NotificationHelper.callerSubtitle = name;
                    NotificationHelper.callerAvatarUrl = avatarUrl;
                }
                // The set is copy-on-write, so a listener may add or remove listeners during this
                // callback without breaking the loop.
                for (CallStateListener listener : (CopyOnWriteArraySet<CallStateListener>) NotificationHelper.listeners) {
                    listener.invoke(action);
                }
                // Routing starts only on "busy" or an action beginning with "active"
                // (case-sensitive), and only while not already enabled, so repeated active states
                // do not re-register.
                boolean requiresRouting = action.equals("busy") || StringsKt.startsWith(action, "active", false);
                if (!requiresRouting || AudioRouter.enabled) {
                    // An empty action means the call ended; teardown runs only if routing was
                    // enabled.
                    if (action.length() == 0 && AudioRouter.enabled) {
                        AudioRouter.enabled = false;
                        // The pending route callback is dropped first so it cannot reapply a route
                        // after teardown.
                        AudioRouter.mainHandler.removeCallbacks(AudioRouter.routeLock);
                        AudioRouter.registerDeviceCallback(false);
                        AudioManager audio = AudioRouter.getAudioManager();
                        if (audio != null) {
                            try {
                                if (Build.VERSION.SDK_INT >= 31) {
                                    audio.clearCommunicationDevice();
                                } else {
                                    audio.setSpeakerphoneOn(false);
                                }
                                audio.setMode(0);
                            } catch (Exception unused) {
                            }
                        }
                        AudioRouter.useCommunicationMode = false;
                        AudioRouter.notifyRouteChanged();
                    }
                } else {
                    // The application context is kept in the static field rather than the activity
                    // itself.
                    AudioRouter.appContext = activity.getApplicationContext();
                    AudioRouter.enabled = true;
                    SharedPreferences prefs = activity.getSharedPreferences("aren", 0);
                    AudioRouter.useCommunicationMode = prefs.getBoolean("callSpeaker", false);
                    AudioRouter.applyRouteWithRetries();
                    Handler handler = AudioRouter.mainHandler;
                    PollingRunnable runnable = AudioRouter.routeLock;
                    // Removing before posting leaves one pending callback, due 4 s after the
                    // latest activation.
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, 4000L);
                    AudioRouter.registerDeviceCallback(true);
                    AudioRouter.notifyRouteChanged();
                }
                if (action.equals("incoming")) {
                    if (ArenApp.visibleActivityCount > 0) {
                        return;
                    }
                    // Without notification permission on API 33+, only the notification is
                    // skipped; the overlay launch below is still tried.
                    if (Build.VERSION.SDK_INT >= 33 && FileNameUtil.checkPermission(activity, "android.permission.POST_NOTIFICATIONS") != 0) {
                        // no permission to post notifications
                    } else {
                        // Shows the name, else the second text, else the fallback label; the
                        // subtitle uses the second text only when both are present.
                        String display = StringsKt.isBlank(name) ? avatarUrl : name;
                        if (StringsKt.isBlank(display)) {
                            display = "ناشناس";
                        }
                        String subtitle = !StringsKt.isBlank(name) && !StringsKt.isBlank(avatarUrl) ? HttpFetcher.toPersianDigits(avatarUrl) : "سافت‌فون نوریک";
                        // Request codes 7302 to 7305 differ so these PendingIntents do not replace
                        // each other.
                        PendingIntent declineIntent = PendingIntent.getBroadcast(
                                activity,
                                7303,
                                new Intent(activity, CallActionReceiver.class).setAction("ir.rennoza.crm.CALL_DECLINE"),
                                201326592);
                        Person caller = new Person.Builder()
                                .setName(HttpFetcher.toPersianDigits(display))
                                .setImportant(true)
                                .build();
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, "aren.calls");
                        builder.setSmallIcon(R.drawable.ic_phone);
                        builder.setColor(-14326805);
                        builder.setContentTitle("تماس ورودی");
                        builder.setContentText(subtitle);
                        builder.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declineIntent,
                                NotificationHelper.createCallPendingIntent(7302, activity, "answer")));
                        builder.setCategory("call");
                        builder.setPriority(2);
                        builder.setVisibility(1);
                        builder.setOngoing(true);
                        builder.setOnlyAlertOnce(true);
                        // The notification removes itself after 90 s if nothing cancels it
                        // earlier.
                        builder.setTimeoutAfter(90000L);
                        builder.setContentIntent(NotificationHelper.createCallPendingIntent(7304, activity, "open"));
                        builder.setFullScreenIntent(NotificationHelper.createCallPendingIntent(7305, activity, "open"), true);
                        Notification notification = builder.build();
                        try {
                            NotificationManagerCompat.from(activity).notify((String) null, 7301, notification);
                            // Set only after a successful post; a SecurityException leaves it
                            // unchanged.
                            NotificationHelper.callNotificationShown = true;
                        } catch (SecurityException unused2) {
                        }
                    }
                    // Only with overlay permission is the call screen started directly; otherwise
                    // only the notification's full-screen intent can open it.
                    if (Settings.canDrawOverlays(activity)) {
                        try {
                            Intent backgroundIntent = new Intent(activity, CallActivity.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                    .putExtra("voipCall", "open");
                            activity.startActivity(backgroundIntent);
                        } catch (Exception unused3) {
                        }
                    }
                    if (!NotificationHelper.canUseFullScreenIntent2(activity)) {
                        ((SharedPreferences) activity.getPrefs().target).edit().putBoolean("fsiNeeded", true).apply();
                    }
                } else {
                    NotificationHelper.cancelCallNotification(activity);
                    if (action.length() == 0 && activity.voipCallActive) {
                        activity.voipCallActive = false;
                        // The biometric lock is shown only if the app was locked and biometrics
                        // are enabled; voipLocked is cleared either way.
                        if (activity.voipLocked && ((SharedPreferences) activity.getPrefs().target).getBoolean("biometric", false)) {
                            activity.showBiometricLock();
                        }
                        activity.voipLocked = false;
                    }
                }
            }
            case 1 -> {
                String title = value;
                CallActionTask self = this;
                MainActivity activity = host.activity;
                ArrayList<String> parts = new ArrayList<>();
                // Blank parts are dropped, so "a" and " " share as "a"; if both are blank the
                // shared text is empty.
                for (String part : ArraysKt.asIterable(new String[]{self.first, self.second})) {
                    if (!StringsKt.isBlank(part)) {
                        parts.add(part);
                    }
                }
                // A limit of -1 means the joined text is never truncated.
                String text = CollectionsKt.joinToString(parts, "\n", "", "", -1, "...", null);
                Intent shareIntent = new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.TEXT", text);
                if (!StringsKt.isBlank(title)) {
                    shareIntent.putExtra("android.intent.extra.SUBJECT", title);
                }
                // Set before every external launch in this class.
                activity.ignoreLockOnResume = true;
                Intent chooser = Intent.createChooser(shareIntent, StringsKt.isBlank(title) ? "اشتراک‌گذاری" : title);
                activity.startActivity(chooser);
            }
            default -> {
                String responseBody = value;
                CallActionTask self = this;
                MainActivity activity = host.activity;
                String fileName = self.first;
                try {
                    // Malformed base64 throws here and ends in the failure toast below.
                    byte[] data = Base64.decode(responseBody, 0);
                    String sanitized = FileNameUtil.buildFileName(fileName, self.second);
                    String mime = StringsKt.isBlank(self.second) ? "application/octet-stream" : self.second;
                    // Below API 29 the file goes to the app-specific downloads directory and is
                    // opened through FileProvider; the authority must match the manifest provider.
                    if (Build.VERSION.SDK_INT < 29) {
                        File dir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "");
                        dir.mkdirs();
                        File file = new File(dir, sanitized);
                        // A file with the same name is overwritten.
                        FilesKt.writeBytes(file, data);
                        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file);
                        try {
                            // The success toast is shown before the viewer launch, and a missing
                            // viewer is ignored.
                            Toast.makeText(activity, "«" + sanitized + "» در پوشه‌ی دانلود ذخیره شد", Toast.LENGTH_SHORT).show();
                            activity.ignoreLockOnResume = true;
                            activity.startActivity(new Intent("android.intent.action.VIEW").setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                        } catch (ActivityNotFoundException ignored) {
                        }
                    } else {
                        ContentValues metadata = new ContentValues();
                        metadata.put("_display_name", sanitized);
                        metadata.put("mime_type", mime);
                        metadata.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/Norvik");
                        android.content.ContentResolver resolver = activity.getContentResolver();
                        Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                        Uri inserted = resolver.insert(collection, metadata);
                        // A failed insert is turned into the failure toast by the outer catch.
                        if (inserted == null) {
                            throw new IllegalStateException();
                        }
                        OutputStream out = activity.getContentResolver().openOutputStream(inserted);
                        if (out != null) {
                            OutputStream stream = out;
                            Throwable stage1Throwable = null;
                            // A write error is rethrown after closing and reaches the outer catch;
                            // a close error alone is caught below. Either way the entry is deleted
                            // and one failure toast is shown.
                            try {
                                stream.write(data);
                            } catch (Throwable first) {
                                stage1Throwable = first;
                                throw first;
                            } finally {
                                try {
                                    CloseableKt.closeFinally(stream, stage1Throwable);
                                    if (stage1Throwable != null) {
                                        resolver.delete(inserted, null, null);
                                    }
                                } catch (Exception e) {
                                    resolver.delete(inserted, null, null);
                                    Toast.makeText(activity, "ذخیره‌ی فایل انجام نشد", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        }
                        // Reached only after the stream has been written and closed.
                        Toast.makeText(activity, "«" + sanitized + "» در پوشه‌ی دانلود ذخیره شد", Toast.LENGTH_SHORT).show();
                        try {
                            activity.ignoreLockOnResume = true;
                            activity.startActivity(new Intent("android.intent.action.VIEW")
                                    .setDataAndType(inserted, mime)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(activity, "ذخیره‌ی فایل انجام نشد", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}

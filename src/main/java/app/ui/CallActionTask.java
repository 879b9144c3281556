/*
 * Runs one UI-side action chosen by `mode`, using the activity held by `WebBridge`. For a call
 * state change it updates the static `CallState` fields, notifies its listeners, and starts or
 * tears down `AudioRouter` routing. For an incoming call it may also post a call-style
 * notification and open `CallActivity`. The share branch builds a plain-text send chooser. The
 * save branch decodes base64 bytes into a download and then tries to open it with a VIEW intent.
 */
package app.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
    /**
     * The meaning of the three strings depends on `mode`: state, caller name and number for 0;
     * title and two text parts for 1; base64 data, file name and MIME type otherwise.
     */
    public CallActionTask(WebBridge bridge, String value, String first, String second, int mode) {
        this.bridge = bridge;
        this.value = value;
        this.first = first;
        this.second = second;
        this.mode = mode;
    }

    /**
     * Each branch reads `bridge.activity` for its context, preferences and activity launches.
     */
    public final WebBridge bridge;
    public final String value;
    public final String first;
    public final String second;
    public final int mode;

    @Override
    public final void run() {
        // Arrow cases do not fall through, so exactly one branch runs per task.
        switch (mode) {
            case 0 -> {
                String action = value;
                MainActivity activity = bridge.activity;
                String name = first;
                String number = second;
                // The state is stored before listeners run, so a listener reading `CallState` sees
                // the new state and caller fields.
                CallState.callState = action;
                // Name and number change only for "incoming" or when either text is non-blank;
                // a later state with both blank keeps the previous values.
                boolean isCallChange = action.equals("incoming") || !StringsKt.isBlank(name) || !StringsKt.isBlank(number);
                if (isCallChange) {
                    CallState.callerDisplayName = name;
                    CallState.callerNumber = number;
                }
                for (CallStateListener listener : CallState.listeners) {
                    listener.invoke(action);
                }
                // The prefix check is case-sensitive, so "active" and any longer state beginning
                // with it need routing, while "Active" does not.
                boolean requiresRouting = action.equals("busy") || StringsKt.startsWith(action, "active", false);
                // Routing is set up only when a routing state arrives while the router is
                // disabled. Later routing states change nothing here. An empty action while
                // enabled tears routing down; for example, "busy", then "active", then "" enables
                // once and disables once.
                if (!requiresRouting || AudioRouter.enabled) {
                    // An empty action marks the end of the call for both the audio teardown and
                    // the lock handling below.
                    if (action.length() == 0 && AudioRouter.enabled) {
                        AudioRouter.enabled = false;
                        AudioRouter.mainHandler.removeCallbacks(AudioRouter.delayedRouteCheck);
                        AudioRouter.registerDeviceCallback(false);
                        AudioManager audio = AudioRouter.getAudioManager();
                        if (audio != null) {
                            // Audio errors are swallowed so the router flags and route
                            // notification below are still reset.
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    audio.clearCommunicationDevice();
                                } else {
                                    audio.setSpeakerphoneOn(false);
                                }
                                audio.setMode(AudioManager.MODE_NORMAL);
                            } catch (Exception ignored) {
                            }
                        }
                        AudioRouter.speakerOn = false;
                        AudioRouter.notifyRouteChanged();
                    }
                } else {
                    // The application context is stored rather than the activity, so the static
                    // router does not keep the activity alive.
                    AudioRouter.appContext = activity.getApplicationContext();
                    AudioRouter.enabled = true;
                    SharedPreferences prefs = activity.getSharedPreferences("aren", Context.MODE_PRIVATE);
                    // The speaker choice starts from the saved "callSpeaker" preference,
                    // defaulting to earpiece (false).
                    AudioRouter.speakerOn = prefs.getBoolean("callSpeaker", false);
                    AudioRouter.applyRouteWithRetries();
                    Handler handler = AudioRouter.mainHandler;
                    RouteRecheckRunnable runnable = AudioRouter.delayedRouteCheck;
                    // Removing the callback before posting leaves at most one pending route
                    // recheck, run 4 seconds after the latest enable.
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, 4000L);
                    AudioRouter.registerDeviceCallback(true);
                    AudioRouter.notifyRouteChanged();
                }
                if (action.equals("incoming")) {
                    // When any app activity is visible, the notification, overlay launch and
                    // full-screen flag are all skipped; routing above has already been applied.
                    if (ArenApp.visibleActivityCount > 0) {
                        return;
                    }
                    // On Android 13 and later, posting needs the runtime POST_NOTIFICATIONS grant;
                    // without it only the notification is skipped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && FileNameUtil.checkPermission(activity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                        // no permission to post notifications
                    } else {
                        // The title prefers the name, then the number, then a fixed fallback
                        // label.
                        String display = StringsKt.isBlank(name) ? number : name;
                        if (StringsKt.isBlank(display)) {
                            display = "ناشناس";
                        }
                        // The number becomes the subtitle only when both fields are set; otherwise
                        // it is already the title. For example, a blank name with a number gives
                        // the number as title and a fixed label as subtitle.
                        String subtitle = !StringsKt.isBlank(name) && !StringsKt.isBlank(number) ? HttpFetcher.toPersianDigits(number) : "سافت‌فون نوریک";
                        // Request codes 7302 to 7305 are distinct, so the decline, answer, content
                        // and full-screen PendingIntents do not replace one another. Both "open"
                        // intents need their own codes. FLAG_IMMUTABLE is required for
                        // PendingIntents on Android 12 and later.
                        PendingIntent declineIntent = PendingIntent.getBroadcast(
                                activity,
                                7303,
                                new Intent(activity, CallActionReceiver.class).setAction("ir.rennoza.crm.CALL_DECLINE"),
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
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
                                CallState.createCallPendingIntent(7302, activity, "answer")));
                        builder.setCategory("call");
                        builder.setPriority(NotificationCompat.PRIORITY_MAX);
                        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                        builder.setOngoing(true);
                        builder.setOnlyAlertOnce(true);
                        // The notification is removed automatically after 90 seconds if nothing
                        // cancels it first.
                        builder.setTimeoutAfter(90000L);
                        builder.setContentIntent(CallState.createCallPendingIntent(7304, activity, "open"));
                        builder.setFullScreenIntent(CallState.createCallPendingIntent(7305, activity, "open"), true);
                        Notification notification = builder.build();
                        try {
                            // Notification id 7301 is the one later cancelled for this call. If
                            // notify throws SecurityException, `callNotificationShown` keeps its
                            // previous value.
                            NotificationManagerCompat.from(activity).notify(null, 7301, notification);
                            CallState.callNotificationShown = true;
                        } catch (SecurityException ignored) {
                        }
                    }
                    // The call screen is launched directly only when the overlay permission is
                    // granted; launch failures are ignored.
                    if (Settings.canDrawOverlays(activity)) {
                        try {
                            Intent callScreenIntent = new Intent(activity, CallActivity.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                    .putExtra("voipCall", "open");
                            activity.startActivity(callScreenIntent);
                        } catch (Exception ignored) {
                        }
                    }
                    // When `CallState.canUseFullScreenIntent` returns false, a "fsiNeeded" flag is
                    // stored in the app preferences.
                    if (!CallState.canUseFullScreenIntent(activity)) {
                        ((SharedPreferences) activity.getPrefs().target).edit().putBoolean("fsiNeeded", true).apply();
                    }
                } else {
                    // Every non-incoming state, including the empty end state, goes through
                    // `CallState.cancelCallNotification`.
                    CallState.cancelCallNotification(activity);
                    if (action.length() == 0 && activity.voipCallActive) {
                        activity.voipCallActive = false;
                        // The biometric lock is shown only if the call had set `voipLocked` and
                        // the "biometric" preference is on. `voipLocked` is cleared either way.
                        if (activity.voipLocked && ((SharedPreferences) activity.getPrefs().target).getBoolean("biometric", false)) {
                            activity.showBiometricLock();
                        }
                        activity.voipLocked = false;
                    }
                }
            }
            case 1 -> {
                String title = value;
                MainActivity activity = bridge.activity;
                ArrayList<String> parts = new ArrayList<>();
                // Blank parts are dropped before joining. For example, "Hi" and " " give "Hi", and
                // two blank parts give an empty text.
                for (String part : ArraysKt.asIterable(new String[]{first, second})) {
                    if (!StringsKt.isBlank(part)) {
                        parts.add(part);
                    }
                }
                // A limit of -1 means no truncation, so the "..." marker is never used.
                String text = CollectionsKt.joinToString(parts, "\n", "", "", -1, "...", null);
                Intent shareIntent = new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.TEXT", text);
                // A non-blank title serves as both the subject extra and the chooser title;
                // otherwise a fixed chooser label is used.
                if (!StringsKt.isBlank(title)) {
                    shareIntent.putExtra("android.intent.extra.SUBJECT", title);
                }
                // `ignoreLockOnResume` is raised before each external activity launch in this
                // class.
                activity.ignoreLockOnResume = true;
                Intent chooser = Intent.createChooser(shareIntent, StringsKt.isBlank(title) ? "اشتراک‌گذاری" : title);
                activity.startActivity(chooser);
            }
            default -> {
                String base64Data = value;
                MainActivity activity = bridge.activity;
                String fileName = first;
                try {
                    // Invalid base64 throws IllegalArgumentException, which the outer catch turns
                    // into the failure toast.
                    byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
                    String sanitized = FileNameUtil.buildFileName(fileName, second);
                    String mime = StringsKt.isBlank(second) ? "application/octet-stream" : second;
                    // Below Android 10, the file goes under the app's external files Downloads
                    // directory and is opened through a FileProvider content URI.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        File dir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "");
                        dir.mkdirs();
                        File file = new File(dir, sanitized);
                        FilesKt.writeBytes(file, data);
                        // The authority string must match a FileProvider declared for this
                        // package, or `getUriForFile` throws IllegalArgumentException into the
                        // outer catch.
                        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file);
                        try {
                            Toast.makeText(activity, "«" + sanitized + "» در پوشه‌ی دانلود ذخیره شد", Toast.LENGTH_SHORT).show();
                            activity.ignoreLockOnResume = true;
                            activity.startActivity(new Intent("android.intent.action.VIEW").setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                        } catch (ActivityNotFoundException ignored) {
                        }
                    } else {
                        // From Android 10, the file is inserted through MediaStore.Downloads under
                        // a subfolder of the public Downloads directory.
                        ContentValues metadata = new ContentValues();
                        metadata.put("_display_name", sanitized);
                        metadata.put("mime_type", mime);
                        metadata.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/Norvik");
                        ContentResolver resolver = activity.getContentResolver();
                        Uri inserted = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, metadata);
                        // A null insert result becomes an exception so the outer catch shows the
                        // failure toast.
                        if (inserted == null) {
                            throw new IllegalStateException();
                        }
                        OutputStream out = activity.getContentResolver().openOutputStream(inserted);
                        if (out != null) {
                            Throwable writeError = null;
                            // A write error is rethrown after closing and reaches the outer catch;
                            // a close error alone is caught below. Either way the entry is deleted
                            // and one failure toast is shown.
                            try {
                                out.write(data);
                            } catch (Throwable error) {
                                writeError = error;
                                throw error;
                            } finally {
                                try {
                                    CloseableKt.closeFinally(out, writeError);
                                    if (writeError != null) {
                                        resolver.delete(inserted, null, null);
                                    }
                                } catch (Exception e) {
                                    resolver.delete(inserted, null, null);
                                    Toast.makeText(activity, "ذخیره‌ی فایل انجام نشد", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        }
                        // After a successful write the file is announced, then opened. With no
                        // viewer installed, ActivityNotFoundException is ignored and the file
                        // stays saved.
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

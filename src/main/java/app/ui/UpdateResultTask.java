/*
 * Runs on the UI thread to act on the two update outcomes, with one set of fields whose meaning
 * depends on kind. For a finished check it clears the in-progress flag and records the check time
 * and system version. It then either reports that no update is available or, for a newer version
 * code, posts a notification when permitted and builds a custom dialog whose install button is
 * wired to UpdateDialogListener. For a finished download it dismisses the progress dialog, then
 * either deletes the file and warns or opens the package installer on a FileProvider URI. Static
 * fields of UpdateNotifier carry state between checks.
 */
package app.ui;

import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import ir.rennoza.crm.MainActivity;
import ir.rennoza.crm.R;
import views.ViewFactory;

import java.io.File;

import kotlin.text.StringsKt;

import util.FileNameUtil;

/**
 * Kind 0 handles the result of an update check, kind 1 the result of an APK download.
 */
public final class UpdateResultTask implements Runnable {
    /**
     * Chooses the branch in run: 0 for the check result, and 1 or any other value for the download
     * result.
     */
    public final int kind;
    /**
     * Holds AppPrefs for kind 0 and the progress dialog for kind 1, and run casts it back
     * according to kind.
     */
    public final Object owner;
    /**
     * Holds the manual-check flag for kind 0 and the verified-download flag for kind 1.
     */
    public final boolean flag;
    /**
     * Holds the UpdateInfo, possibly null, for kind 0 and the downloaded APK file for kind 1.
     */
    public final Object payload;
    public final MainActivity activity;

    /**
     * Used after an update check. With manualCheck true every outcome is shown to the user, while
     * automatic checks stay silent unless they find a version not already offered.
     */
    public UpdateResultTask(MainActivity mainActivity, AppPrefs appPrefs, UpdateInfo updateInfo, boolean manualCheck) {
        this.kind = 0;
        this.activity = mainActivity;
        this.owner = appPrefs;
        this.payload = updateInfo;
        this.flag = manualCheck;
    }

    /**
     * Built by UpdateDownloader, where downloaded is true only when the SHA-256 of the saved file
     * matched.
     */
    public UpdateResultTask(AlertDialog progressDialog, boolean downloaded, File file, MainActivity mainActivity) {
        this.kind = 1;
        this.owner = progressDialog;
        this.flag = downloaded;
        this.payload = file;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                SharedPreferences sharedPreferences = (SharedPreferences) ((AppPrefs) this.owner).target;
                UpdateInfo updateInfo = (UpdateInfo) this.payload;
                boolean manualCheck = this.flag;
                // Cleared before the finishing check so that a later check can start even when
                // this activity has gone away.
                UpdateNotifier.updateInProgress = false;
                // A finishing or destroyed activity can't host toasts or dialogs, so nothing else
                // happens, and not even the timestamp is stored.
                if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                    return;
                }
                // The check time is stored even when no info came back, so a failed check still
                // counts as a check.
                sharedPreferences.edit().putLong("updCheck", System.currentTimeMillis()).apply();
                if (updateInfo != null) {
                    String systemVersion = updateInfo.systemVersion;
                    // The system version is saved only when StringsKt.isBlank is false for it;
                    // otherwise the earlier stored value is kept.
                    if (!StringsKt.isBlank(systemVersion)) {
                        sharedPreferences.edit().putString("systemVersion", systemVersion).apply();
                    }
                }
                // With no info, manual checks get an error toast and automatic ones end silently.
                if (updateInfo == null) {
                    if (manualCheck) {
                        Toast.makeText(mainActivity, "اطلاعات نسخه از سامانه دریافت نشد", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    return;
                }
                String versionName = updateInfo.versionName;
                String notes = updateInfo.notes;
                int versionCode = updateInfo.versionCode;
                // A usable update needs a positive version code and a URL for which
                // StringsKt.isBlank is false. Otherwise control falls through to the same error
                // toast as missing info.
                if (versionCode > 0 && !StringsKt.isBlank(updateInfo.apkUrl)) {
                    // 26 is the version code of this build
                    if (versionCode <= 26) {
                        // Cancels notification 7301, the id the update notification is posted
                        // under below, so a stale prompt disappears once the installed build is
                        // current.
                        NotificationManagerCompat.from(mainActivity).cancel(null, 7301);
                        if (manualCheck) {
                            Toast.makeText(mainActivity, "برنامه به‌روز است (نسخه‌ی " + HttpFetcher.toPersianDigits("1.7.0") + ')', Toast.LENGTH_SHORT).show();
                            return;
                        }
                        return;
                    }
                    // lastOfferedVersion remembers the last version offered. If two background checks
                    // both see 27, only the first prompts and the second returns here, while a
                    // manual check always prompts again.
                    if (!manualCheck && UpdateNotifier.lastOfferedVersion == versionCode) {
                        return;
                    }
                    UpdateNotifier.lastOfferedVersion = versionCode;
                    // Below API 33 notifications need no runtime permission; from 33 on they are
                    // posted only when the POST_NOTIFICATIONS check returns PERMISSION_GRANTED. The
                    // dialog further down is shown either way.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || FileNameUtil.checkPermission(mainActivity, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(mainActivity, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Tapping the notification reopens MainActivity with the update extra set,
                        // and the request code matches the notification id.
                        intent.putExtra("update", true);
                        PendingIntent contentIntent = PendingIntent.getActivity(mainActivity, 7301, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        StringBuilder contentBuilder = new StringBuilder("برای نصب نسخه‌ی ");
                        contentBuilder.append(HttpFetcher.toPersianDigits(versionName));
                        contentBuilder.append(" بزنید");
                        // The size suffix is appended only when formatSizeMb returns a non-empty
                        // string.
                        String sizeText = UpdateNotifier.formatSizeMb(updateInfo);
                        contentBuilder.append(sizeText.length() == 0 ? "" : " · ".concat(sizeText));
                        String contentText = contentBuilder.toString();
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mainActivity, "aren.notify");
                        notificationBuilder.setSmallIcon(R.drawable.ic_download);
                        notificationBuilder.setColor(-14326805);
                        notificationBuilder.setContentTitle("نسخه‌ی جدید Sample App آماده است");
                        notificationBuilder.setContentText(contentText);
                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                        StringBuilder bigTextBuilder = new StringBuilder();
                        bigTextBuilder.append(contentText);
                        bigTextBuilder.append('\n');
                        // Falls back to a stock notes line when StringsKt.isBlank is true for the
                        // notes, and the dialog below uses the same fallback.
                        bigTextBuilder.append(StringsKt.isBlank(notes) ? "بهبودها و رفع اشکال‌ها" : notes);
                        bigTextStyle.bigText(bigTextBuilder.toString());
                        notificationBuilder.setStyle(bigTextStyle);
                        notificationBuilder.setOnlyAlertOnce(true);
                        notificationBuilder.setAutoCancel(true);
                        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                        notificationBuilder.setContentIntent(contentIntent);
                        Notification notification = notificationBuilder.build();
                        // A SecurityException from posting is ignored so that the in-app dialog is
                        // still built.
                        try {
                            NotificationManagerCompat.from(mainActivity).notify(null, 7301, notification);
                        } catch (SecurityException ignored) {
                        }
                    }
                    // The dialog layout is built in code: logo, title, a row of current and new
                    // version badges, notes, an optional size line, then the install and later
                    // buttons.
                    int textColor = mainActivity.getColor(R.color.text);
                    int mutedColor = mainActivity.getColor(R.color.muted);
                    LinearLayout rootLayout = new LinearLayout(mainActivity);
                    rootLayout.setOrientation(LinearLayout.VERTICAL);
                    rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    rootLayout.setPadding(ViewFactory.dp(mainActivity, 24), ViewFactory.dp(mainActivity, 22), ViewFactory.dp(mainActivity, 24), ViewFactory.dp(mainActivity, 18));
                    ImageView logoView = new ImageView(mainActivity);
                    logoView.setImageResource(R.drawable.aren_logo);
                    logoView.setBackground(ViewFactory.roundedBackground(-16049357, ViewFactory.dpFloat(mainActivity, 26), 0, 0));
                    logoView.setPadding(ViewFactory.dp(mainActivity, 4), ViewFactory.dp(mainActivity, 4), ViewFactory.dp(mainActivity, 4), ViewFactory.dp(mainActivity, 4));
                    rootLayout.addView(logoView, new LinearLayout.LayoutParams(ViewFactory.dp(mainActivity, 84), ViewFactory.dp(mainActivity, 84)));
                    TextView titleView = new TextView(mainActivity);
                    titleView.setText("نسخه‌ی جدید آماده‌ی نصب است");
                    titleView.setTextColor(textColor);
                    titleView.setTextSize(18);
                    titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
                    titleView.setGravity(Gravity.CENTER);
                    titleView.setPadding(0, ViewFactory.dp(mainActivity, 14), 0, ViewFactory.dp(mainActivity, 10));
                    rootLayout.addView(titleView);
                    LinearLayout versionRow = new LinearLayout(mainActivity);
                    versionRow.setOrientation(LinearLayout.HORIZONTAL);
                    versionRow.setGravity(Gravity.CENTER);
                    // The current version shown here is the same fixed string used in the
                    // up-to-date toast and is not read from the package.
                    versionRow.addView(UpdateNotifier.createBadgeView(mainActivity, "فعلی " + HttpFetcher.toPersianDigits("1.7.0"), -1117449, mutedColor));
                    TextView arrowView = new TextView(mainActivity);
                    arrowView.setText("←");
                    arrowView.setTextColor(mutedColor);
                    arrowView.setTextSize(15);
                    arrowView.setPadding(ViewFactory.dp(mainActivity, 8), 0, ViewFactory.dp(mainActivity, 8), 0);
                    versionRow.addView(arrowView);
                    versionRow.addView(UpdateNotifier.createBadgeView(mainActivity, "جدید " + HttpFetcher.toPersianDigits(versionName), -2036481, -14856488));
                    rootLayout.addView(versionRow);
                    TextView notesView = new TextView(mainActivity);
                    notesView.setText(StringsKt.isBlank(notes) ? "بهبودها و رفع اشکال‌ها" : notes);
                    notesView.setTextColor(textColor);
                    notesView.setTextSize(14);
                    notesView.setLineSpacing(ViewFactory.dpFloat(mainActivity, 3), 1.0f);
                    notesView.setGravity(Gravity.START);
                    notesView.setBackground(ViewFactory.roundedBackground(-591363, ViewFactory.dpFloat(mainActivity, 14), ViewFactory.dp(mainActivity, 1), -2300431));
                    notesView.setPadding(ViewFactory.dp(mainActivity, 14), ViewFactory.dp(mainActivity, 12), ViewFactory.dp(mainActivity, 14), ViewFactory.dp(mainActivity, 12));
                    LinearLayout.LayoutParams notesParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    notesParams.topMargin = ViewFactory.dp(mainActivity, 14);
                    rootLayout.addView(notesView, notesParams);
                    // An empty size string is turned into null so that the whole size line is
                    // skipped.
                    String downloadSize = UpdateNotifier.formatSizeMb(updateInfo);
                    if (!(downloadSize.length() > 0)) {
                        downloadSize = null;
                    }
                    if (downloadSize != null) {
                        TextView sizeView = new TextView(mainActivity);
                        sizeView.setText("حجم دریافت: ".concat(downloadSize));
                        sizeView.setTextColor(mutedColor);
                        sizeView.setTextSize(12.5f);
                        sizeView.setPadding(0, ViewFactory.dp(mainActivity, 8), 0, 0);
                        rootLayout.addView(sizeView);
                    }
                    TextView installButton = new TextView(mainActivity);
                    installButton.setText("نصب نسخه‌ی جدید");
                    installButton.setTextColor(Color.WHITE);
                    installButton.setTextSize(15.5f);
                    installButton.setTypeface(installButton.getTypeface(), Typeface.BOLD);
                    installButton.setGravity(Gravity.CENTER);
                    installButton.setBackgroundResource(R.drawable.bg_btn_primary);
                    installButton.setClickable(true);
                    installButton.setFocusable(true);
                    LinearLayout.LayoutParams installParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewFactory.dp(mainActivity, 52));
                    installParams.topMargin = ViewFactory.dp(mainActivity, 18);
                    rootLayout.addView(installButton, installParams);
                    TextView laterButton = new TextView(mainActivity);
                    laterButton.setText("بعداً");
                    laterButton.setTextColor(mutedColor);
                    laterButton.setTextSize(14);
                    laterButton.setGravity(Gravity.CENTER);
                    laterButton.setClickable(true);
                    laterButton.setFocusable(true);
                    laterButton.setBackground(ViewFactory.ripple(ViewFactory.roundedBackground(Color.TRANSPARENT, ViewFactory.dpFloat(mainActivity, 16), 0, 0)));
                    LinearLayout.LayoutParams laterParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewFactory.dp(mainActivity, 44));
                    laterParams.topMargin = ViewFactory.dp(mainActivity, 6);
                    rootLayout.addView(laterButton, laterParams);
                    // The custom layout is handed to the builder through setView before the
                    // dialog is created and shown.
                    MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(mainActivity);
                    dialogBuilder.setView(rootLayout);
                    Dialog dialog = ViewFactory.show(dialogBuilder);
                    // The window can be null, so the rounded inset background is applied only when
                    // a window exists.
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new InsetDrawable(ViewFactory.roundedBackground(Color.WHITE, ViewFactory.dpFloat(mainActivity, 28), 0, 0), ViewFactory.dp(mainActivity, 22)));
                    }
                    // The listeners are attached after creation because both need the Dialog
                    // instance, and the install listener also receives the activity and the update
                    // info.
                    installButton.setOnClickListener(new UpdateDialogListener(dialog, mainActivity, updateInfo, 1));
                    laterButton.setOnClickListener(new ToggleOrDismissListener(9, dialog));
                    return;
                }
                // Reached when the version code or the URL is unusable.
                if (manualCheck) {
                    Toast.makeText(mainActivity, "اطلاعات نسخه از سامانه دریافت نشد", Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            default:
                AlertDialog progressDialog = (AlertDialog) this.owner;
                File file = (File) this.payload;
                // The progress dialog is dismissed first on both outcomes.
                progressDialog.dismiss();
                boolean downloaded = this.flag;
                MainActivity targetActivity = this.activity;
                // A failed or mismatched download is deleted so that it isn't handed to the
                // installer.
                if (!downloaded) {
                    file.delete();
                    Toast.makeText(targetActivity, "دریافت نسخه‌ی جدید کامل نشد؛ دوباره تلاش کنید", Toast.LENGTH_LONG).show();
                    return;
                }
                // The authority is the package name plus .files and must match a FileProvider
                // declared for the app. getUriForFile throws if the file lies outside that
                // provider's configured paths.
                Uri apkUri = FileProvider.getUriForFile(targetActivity, targetActivity.getPackageName() + ".files", file);
                // Set before control passes to the installer activity, just as PrintCallback sets
                // it before printing.
                targetActivity.ignoreLockOnResume = true;
                targetActivity.startActivity(new Intent("android.intent.action.VIEW").setDataAndType(apkUri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
                return;
        }
    }
}

/*
 * Handles the install click of the update offer by first closing that dialog. If the app may not
 * install packages, it shows a prompt whose positive button hands the UpdateInfo to
 * DialogActionListener. Otherwise it builds a non-cancelable progress dialog and passes its
 * indicator, percent text and dialog to an UpdateDownloader. That downloader then runs on a new
 * thread.
 */
package app.ui;

import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import ir.rennoza.crm.MainActivity;
import ir.rennoza.crm.R;

/**
 * The update dialog's install button (kind 1): closes the offer, then either asks for the
 * permission to install from this app or downloads the APK with a progress dialog.
 */
public final class UpdateDialogListener implements View.OnClickListener {
    public final int kind;
    public final Dialog dialog;
    public final MainActivity activity;
    public final UpdateInfo updateInfo;

    public UpdateDialogListener(Dialog dialog, MainActivity activity, UpdateInfo updateInfo, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        this.activity = activity;
        this.updateInfo = updateInfo;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        // The offer closes before the branch, so it is gone on both the permission path and the
        // download path.
        this.dialog.dismiss();
        // From API 26 the user must allow this app to install packages; DialogActionListener opens
        // that screen and keeps the update for the offer after it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !mainActivity.getPackageManager().canRequestPackageInstalls()) {
            new MaterialAlertDialogBuilder(mainActivity)
                    .setTitle("اجازه‌ی نصب")
                    .setMessage("برای نصب نسخه‌ی جدید، نصب برنامه از این منبع را در تنظیمات گوشی مجاز کنید.")
                    .setPositiveButton("رفتن به تنظیمات", new DialogActionListener(this.updateInfo, 1, mainActivity))
                    .setNegativeButton("انصراف", null)
                    .show();
            // Returning here means no download starts until the user comes back through the
            // settings flow.
            return;
        }
        LinearLayout layout = new LinearLayout(mainActivity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 24 dp converted to pixels. At density 2.0 this gives 48 px on the sides and top and 24
        // px at the bottom.
        int pad = Math.round(24 * mainActivity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad / 2);
        TextView title = new TextView(mainActivity);
        title.setText("در حال دریافت نسخه‌ی جدید…");
        title.setTextColor(mainActivity.getColor(R.color.text));
        title.setTextSize(15);
        layout.addView(title);
        LinearProgressIndicator indicator = new LinearProgressIndicator(mainActivity);
        // The indicator runs from 0 to 100, so whoever updates it must pass a percentage.
        indicator.setMax(100);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = pad / 2;
        layout.addView(indicator, params);
        TextView percent = new TextView(mainActivity);
        // The initial label is zero plus the Arabic percent sign, converted to Persian digits.
        percent.setText(HttpFetcher.toPersianDigits("0\u066a"));
        percent.setTextColor(mainActivity.getColor(R.color.muted));
        layout.addView(percent);
        // Not cancelable, so back or an outside tap cannot hide the dialog while the download
        // runs.
        AlertDialog progressDialog = new MaterialAlertDialogBuilder(mainActivity).setView(layout).setCancelable(false).create();
        progressDialog.show();
        UpdateDownloader downloader = new UpdateDownloader(mainActivity, this.updateInfo, indicator, percent, progressDialog);
        // The download runs off the UI thread. The new thread is not marked as a daemon.
        new Thread(downloader::invoke, "aren-update").start();
    }
}

/*
 * Runs as a background job that streams the update APK from the URL in UpdateInfo into the app's
 * external Download folder. Every chunk is fed to a SHA-256 digest as it is written, so the file
 * is read only once. Progress percentages are pushed to the progress indicator and text on the UI
 * thread through the activity. When the stream ends or anything throws, the outcome and the file
 * go to an UpdateResultTask of kind 1, which dismisses the dialog and either deletes the file or
 * opens the installer.
 */
package app.ui;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import ir.rennoza.crm.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

/**
 * Downloads the update APK while hashing it, then reports on the UI thread
 * whether the SHA-256 of the file matches the expected one.
 */
public final class UpdateDownloader implements Function0 {
    public final MainActivity activity;
    public final UpdateInfo updateInfo;
    public final LinearProgressIndicator progressIndicator;
    public final TextView progressText;
    public final AlertDialog dialog;

    public UpdateDownloader(MainActivity mainActivity, UpdateInfo updateInfo, LinearProgressIndicator linearProgressIndicator, TextView textView, AlertDialog progressDialog) {
        this.activity = mainActivity;
        this.updateInfo = updateInfo;
        this.progressIndicator = linearProgressIndicator;
        this.progressText = textView;
        this.dialog = progressDialog;
    }

    /**
     * Failures inside the try block become verified being false rather than an exception, and the
     * method returns kotlin.Unit.INSTANCE on both outcomes.
     */
    @Override
    public final Object invoke() {
        boolean verified;
        MainActivity mainActivity = this.activity;
        File externalFilesDir = mainActivity.getExternalFilesDir("Download");
        String sha256 = this.updateInfo.sha256;
        // The file name carries the version code, so versionCode 27 gives sampleapp-27.apk, and a
        // retry for the same version truncates and overwrites the earlier file.
        File apkFile = new File(externalFilesDir, "sampleapp-" + this.updateInfo.versionCode + ".apk");
        try {
            HttpURLConnection connection = HttpFetcher.openConnection(this.updateInfo.apkUrl, mainActivity.getPrefs(), false, 30000);
            connection.setInstanceFollowRedirects(true);
            // getContentLengthLong returns -1 when the server sends no length, and the percent
            // step below handles that case.
            long contentLength = connection.getContentLengthLong();
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            try (InputStream inputStream = connection.getInputStream()) {
                try (FileOutputStream fileOutputStream = new FileOutputStream(apkFile)) {
                    byte[] buffer = new byte[65536];
                    long totalRead = 0;
                    int lastPercent = -1;
                    while (true) {
                        int read = inputStream.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        fileOutputStream.write(buffer, 0, read);
                        // The digest sees exactly the bytes written to disk, so the hash describes
                        // the saved file.
                        messageDigest.update(buffer, 0, read);
                        totalRead += read;
                        // For example, with contentLength 10,000,000 and 196,608 bytes read,
                        // 19,660,800 / 10,000,000 gives 1. The long multiply keeps large files
                        // from overflowing, and without a known length the percent stays 0.
                        int percent = contentLength > 0 ? (int) ((totalRead * 100) / contentLength) : 0;
                        // Posting only when the value changes limits UI work to about one post per
                        // percent instead of one per 64 KB read.
                        if (percent != lastPercent) {
                            mainActivity.runOnUiThread(new DownloadProgressUpdate(this.progressIndicator, percent, this.progressText, 1));
                            lastPercent = percent;
                        }
                    }
                }
            }
            connection.disconnect();
            // SHA-256 yields 32 bytes, which the loop turns into 64 lowercase hex characters with
            // no separators for comparison with the expected hash.
            byte[] digestBytes = messageDigest.digest();
            StringBuilder hexBuilder = new StringBuilder();
            int length = digestBytes.length;
            for (int index = 0; index < length; index++) {
                byte b = digestBytes[index];
                hexBuilder.append(String.format(Locale.ROOT, "%02x", b));
            }
            String hex = hexBuilder.toString();
            // The download counts as verified only when StringsKt.isBlank is false for the expected
            // hash and StringsKt.equals, ignoring case, accepts the computed hex against it.
            verified = !StringsKt.isBlank(sha256) && StringsKt.equals(hex, sha256, true);
        } catch (Exception e) {
            verified = false;
        }
        // This is posted whether the try succeeded or failed, so the progress dialog gets
        // dismissed in both cases.
        mainActivity.runOnUiThread(new UpdateResultTask(this.dialog, verified, apkFile, mainActivity));
        return Unit.INSTANCE;
    }
}

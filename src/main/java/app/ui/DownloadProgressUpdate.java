package app.ui;

import android.widget.TextView;

import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * UI-thread step of a download, picked by kind. Kind 1 shows the update download's percent on the
 * progress indicator and as Persian digits in the text under it.
 */
public final class DownloadProgressUpdate implements Runnable {
    public final int kind;
    public final LinearProgressIndicator indicator;
    public final int percent;
    public final TextView text;

    public DownloadProgressUpdate(LinearProgressIndicator indicator, int percent, TextView text, int kind) {
        this.kind = kind;
        this.indicator = indicator;
        this.percent = percent;
        this.text = text;
    }

    @Override
    public final void run() {
        this.indicator.setProgressCompat(this.percent, true);
        this.text.setText(HttpFetcher.toPersianDigits(this.percent + "\u066a"));
    }
}

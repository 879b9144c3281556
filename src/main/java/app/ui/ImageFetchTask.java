package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ir.rennoza.crm.MainActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Fetches the image at url (with the page's cookies) off the UI thread and hands the decoded
 * bitmap to mapper on the UI thread. A failed fetch or an undecodable body hands nothing.
 */
public final class ImageFetchTask implements Runnable {
    public final MainActivity activity;
    public final String url;
    public final ValueMapper mapper;

    public ImageFetchTask(MainActivity activity, String url, ValueMapper mapper) {
        this.activity = activity;
        this.url = url;
        this.mapper = mapper;
    }

    @Override
    public final void run() {
        Bitmap bitmap = null;
        try {
            HttpURLConnection connection = HttpFetcher.openConnection(url, activity.getPrefs(), true, 15000);
            try {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            bitmap = null;
        }
        if (bitmap != null) {
            final Bitmap image = bitmap;
            activity.runOnUiThread(() -> mapper.invoke(image));
        }
    }
}

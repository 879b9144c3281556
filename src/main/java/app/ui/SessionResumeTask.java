package app.ui;

import android.net.Uri;

import ir.rennoza.crm.MainActivity;

import java.util.HashMap;

/**
 * Kind 2: the server's resume link was followed; the session is
 * resumed on the server's /MobileApp/Resume with the stored device token (the same headers the
 * live service sends), and the server then forwards to the page path `to`.
 */
public final class SessionResumeTask implements Runnable {
    public final MainActivity activity;
    public final String path;
    public final String token;
    public final int kind;

    public SessionResumeTask(MainActivity activity, String path, String token, int kind) {
        this.activity = activity;
        this.path = path;
        this.token = token;
        this.kind = kind;
    }

    @Override
    public final void run() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Aren-Device", this.token);
        headers.put("X-Aren-Device-Model", DeviceTokenStore.deviceName());
        this.activity.web.loadUrl(this.activity.getPrefs().getServer() + "/MobileApp/Resume?to=" + Uri.encode(this.path), headers);
    }
}

/*
 * Posted task that loads the server's root page into a WebView, taking the server address from the
 * activity's preferences; both mode values take identical paths.
 */
package app.ui;

import android.webkit.WebView;

import ir.rennoza.crm.MainActivity;

public final class LoadHomeRunnable implements Runnable {

    public final int mode;

    public final WebView webView;

    public final MainActivity activity;

    public LoadHomeRunnable(WebView webView , MainActivity activity , int mode) {
        this.mode = mode;
        this.webView = webView;
        this.activity = activity;
    }

    @Override
    public final void run() {

        switch (this.mode){
            case 0:
                // A server value "S" becomes "S/"; a value already ending in "/" gets a doubled
                // slash.
                webView.loadUrl(activity.getPrefs().getServer().concat("/"));
                break;

            default:
                webView.loadUrl(activity.getPrefs().getServer().concat("/"));
                break;

        }

    }
}

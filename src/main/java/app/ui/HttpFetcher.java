package app.ui;

import android.content.SharedPreferences;
import android.webkit.CookieManager;

import http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Plain HTTP GET helper used by the app's own network code.
 */
public final class HttpFetcher {
    /**
     * An SSL context that accepts any certificate. It is used only for the hosts the user chose to
     * trust (the "insecure" set), and made once on first use.
     */
    public static final Lazy sslContextLazy = LazyKt.lazy(() -> {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    });

    private HttpFetcher() {
    }

    /**
     * Opens a GET connection. Hosts in the "insecure" set get the trust-all context; withCookies
     * forwards the WebView's cookies for the url, so the request carries the page's session.
     */
    public static HttpURLConnection open(String url, AppPrefs prefs, boolean withCookies, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setUseCaches(false);
        if (connection instanceof HttpsURLConnection && prefs != null) {
            Set<String> insecure = ((SharedPreferences) prefs.target).getStringSet("insecure", Collections.emptySet());
            String host = connection.getURL().getHost();
            if (insecure != null && insecure.contains(host)) {
                HttpsURLConnection https = (HttpsURLConnection) connection;
                https.setSSLSocketFactory(((SSLContext) sslContextLazy.getValue()).getSocketFactory());
                https.setHostnameVerifier((name, session) -> name.equalsIgnoreCase(host));
            }
        }
        if (withCookies) {
            try {
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) {
                    connection.setRequestProperty("Cookie", cookie);
                }
            } catch (Exception ignored) {
            }
        }
        return connection;
    }

    public static HttpURLConnection openConnection(String url, AppPrefs prefs, boolean withCookies, int timeout) throws IOException {
        return open(url, prefs, withCookies, timeout);
    }

    /**
     * GETs url and reads the whole answer; an error status still returns its body.
     */
    public static HttpResponse fetch(String url, AppPrefs prefs, boolean withCookies, int timeout) throws IOException {
        HttpURLConnection connection = open(url, prefs, withCookies, timeout);
        try {
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = stream.read(buffer)) >= 0) {
                        out.write(buffer, 0, read);
                    }
                }
            }
            return new HttpResponse(status, connection.getContentType(), out.toString(StandardCharsets.UTF_8.name()));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Latin digits to Persian ones (U+06F0..U+06F9), for numbers shown to the user.
     */
    public static String toPersianDigits(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            sb.append(c >= '0' && c <= '9' ? (char) (c - '0' + 1776) : c);
        }
        return sb.toString();
    }

    /**
     * Text for notifications: the same digit mapping as toPersianDigits.
     */
    public static String sanitize(String text) {
        return toPersianDigits(text);
    }
}

package util;

import android.content.Context;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import app.ui.AppPrefs;
import app.ui.HttpFetcher;
import app.ui.UpdateInfo;

import http.HttpResponse;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * File name, MIME type and update-info fetch helpers.
 */
public final class FileNameUtil {
    /**
     * Where the server answers with the update info, below the server's address.
     */
    public static final String UPDATE_PATH = "/MobileApp/Version";

    private FileNameUtil() {
    }

    /**
     * Reads the update info of server. A network or certificate failure throws; an answer that is
     * not a JSON object (not the system) gives null.
     */
    public static UpdateInfo fetch(String server, AppPrefs prefs) throws Exception {
        HttpResponse response = HttpFetcher.fetch(server + UPDATE_PATH, prefs, false, 15000);
        if (response.status != HttpURLConnection.HTTP_OK) {
            return null;
        }
        JSONObject json;
        try {
            json = new JSONObject(response.body.trim());
        } catch (Exception e) {
            return null;
        }
        String apk = json.optString("url");
        // A relative APK address is taken from the server itself.
        String updUrl = apk.isEmpty() ? "" : new URL(new URL(server + "/"), apk).toString();
        return new UpdateInfo(server, json.optString("title"), json.optInt("versionCode"), json.optString("versionName"),
                json.optString("notes"), updUrl, json.optString("sha256"), json.optLong("size"), json.optString("systemVersion"));
    }

    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return checkPermission(context, permission);
    }

    /**
     * A safe file name: characters a file system rejects become '_', a blank name becomes "file",
     * and a name without extension gets the one of its MIME type.
     */
    public static String buildFileName(String name, String mimeType) {
        String clean = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        if (clean.isEmpty()) {
            clean = "file";
        }
        if (clean.lastIndexOf('.') <= 0) {
            String extension = extensionFor(mimeType);
            if (!extension.isEmpty()) {
                clean = clean + "." + extension;
            }
        }
        return clean;
    }

    public static String extensionFor(String mimeType) {
        if (mimeType == null || mimeType.trim().isEmpty()) {
            return "";
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType.trim());
        return extension == null ? "" : extension;
    }
}

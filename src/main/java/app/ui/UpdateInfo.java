package app.ui;

/**
 * The server's update info as FileNameUtil.fetch reads it: the server address it came from, the
 * system's title and version, and the app build it offers (version, notes, APK url, size, SHA-256).
 */
public final class UpdateInfo {
    public final String url;
    public final String title;
    public final int versionCode;
    public final String versionName;
    public final String notes;
    public final String apkUrl;
    public final String sha256;
    public final long size;
    public final String systemVersion;

    public UpdateInfo(String url, String title, int versionCode, String versionName, String notes, String apkUrl, String sha256, long size, String systemVersion) {
        this.url = url;
        this.title = title;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.notes = notes;
        this.apkUrl = apkUrl;
        this.sha256 = sha256;
        this.size = size;
        this.systemVersion = systemVersion;
    }
}

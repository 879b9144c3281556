/*
 * Thin static pass-throughs to AudioManager.setCommunicationDevice and the platform
 * ContentInfo.Builder. Callers check the API level once and then call these. A builder is created
 * from a clip and source, then given its link URI, extras and flags before it is built.
 */
package app.work;

import android.content.ClipData;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

/**
 * Calls that exist only from API 31, kept apart so older devices never load them.
 */
public abstract class AudioRouteHelper {
    public static boolean setCommunicationDevice(AudioManager audioManager, AudioDeviceInfo device) {
        // Returns the platform's answer on whether the device was accepted for communication
        // audio.
        return audioManager.setCommunicationDevice(device);
    }

    public static ContentInfo.Builder createContentBuilder(ClipData clipData, int source) {
        return new ContentInfo.Builder(clipData, source);
    }

    public static void setLinkUri(ContentInfo.Builder builder, Uri uri) {
        builder.setLinkUri(uri);
    }

    public static void setExtras(ContentInfo.Builder builder, Bundle bundle) {
        builder.setExtras(bundle);
    }

    public static void setFlags(ContentInfo.Builder builder, int flags) {
        builder.setFlags(flags);
    }
}

package app.support;

import android.content.ClipDescription;
import android.net.Uri;

/**
 * Input content below API 25: the three values are only kept.
 */
public final class InputContentBase {
    public final Uri contentUri;
    public final ClipDescription description;
    public final Uri linkUri;

    public InputContentBase(Uri contentUri, ClipDescription description, Uri linkUri) {
        this.contentUri = contentUri;
        this.description = description;
        this.linkUri = linkUri;
    }
}

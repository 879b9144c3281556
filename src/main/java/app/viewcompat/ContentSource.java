package app.viewcompat;

import android.content.ClipData;
import android.view.ContentInfo;

/** Read side of a content-info compat wrapper. */
public interface ContentSource {
    ClipData getClip();

    int getFlags();

    int getSource();

    ContentInfo getWrapped();
}

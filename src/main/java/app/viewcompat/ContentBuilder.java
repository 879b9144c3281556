package app.viewcompat;

import android.net.Uri;
import android.os.Bundle;

/** Builder side of a content-info compat wrapper. */
public interface ContentBuilder {
    void setLinkUri(Uri uri);

    void setExtras(Bundle bundle);

    void setFlags(int flags);

    ContentInfoWrapper build();
}

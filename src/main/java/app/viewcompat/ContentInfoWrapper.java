package app.viewcompat;

/**
 * Content received by a view (clip, source, flags), over the platform ContentInfo it wraps.
 */
public final class ContentInfoWrapper {
    public final ContentSource compat;

    public ContentInfoWrapper(ContentSource compat) {
        this.compat = compat;
    }

    @Override
    public String toString() {
        return this.compat.toString();
    }
}

/*
 * Value type holding a page URL and an optional title, with equality, hash and string form over
 * both fields. url is checked and throws when null, while title may be null.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class SavedPage {

    public final String url;

    public final String title;

    public SavedPage(String url, String title) {
        Intrinsics.checkNotNullParameter(url, "url");

        this.url = url;
        this.title = title;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SavedPage)) {
            return false;
        }
        SavedPage that = (SavedPage) other;
        if (!Intrinsics.areEqual(this.url, that.url)) {
            return false;
        }

        if (!Intrinsics.areEqual(this.title, that.title)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int n = this.url.hashCode() * 31;

        // 31 times the url hash plus the title hash, with a null title counting as 0, so pages
        // that are equal under equals get equal hashes.
        return (this.title == null ? 0 : this.title.hashCode()) + n;
    }

    @Override
    public final String toString() {
        return "Saved(url=" + this.url + ", title=" + this.title + ')';
    }
}

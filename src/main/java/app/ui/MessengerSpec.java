package app.ui;

import java.util.List;

/**
 * One messenger: its app packages, the web hosts of its links and the names a page may call it by.
 */
public final class MessengerSpec {
    public final List packageNames;
    public final List hosts;
    public final List aliases;

    public MessengerSpec(List packageNames, List hosts, List aliases) {
        this.packageNames = packageNames;
        this.hosts = hosts;
        this.aliases = aliases;
    }
}

/*
 * Routes a link and optional share text to a messenger app on the device. For http and https
 * links, openLink first looks for an installed non-browser app that claims the link and opens it
 * directly. Otherwise it picks a target package in three stages: the link's host against the
 * messengers list, then the given app name against the list's aliases, then the labels and package
 * names of installed plain-text share targets. It sends a text to that target and falls back to
 * the target's launcher entry. queryActivities hides the API-level split of the package query,
 * normalize gives names and labels a common form for comparison, and parseQueryParams supplies
 * message parts when no fallback text is given.
 */
package app.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import ir.rennoza.crm.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * Holds only static members; the abstract modifier keeps it from being instantiated.
 */
public abstract class MessengerRouter {
    /**
     * Entries are searched in list order, and the first match wins in both the host loop and the
     * alias loop, so an earlier entry takes precedence when two could match. Within an entry,
     * package names are also tried in order, and the first installed one is used.
     */
    public static final List messengers = CollectionsKt.listOf(new MessengerSpec(CollectionsKt.listOf("ir.nasim"), CollectionsKt.listOf("bale.ai", ""), CollectionsKt.listOf("", "bale")), new MessengerSpec(CollectionsKt.listOf(""), CollectionsKt.listOf("", ""), CollectionsKt.listOf("", "")), new MessengerSpec(CollectionsKt.listOf("app.rbmain.a"), CollectionsKt.listOf("rubika.ir"), CollectionsKt.listOf("", "rubika")), new MessengerSpec(CollectionsKt.listOf("mobi.mmdt.ottplus"), CollectionsKt.listOf("splus.ir", "sapp.ir"), CollectionsKt.listOf("", "", "", "")), new MessengerSpec(CollectionsKt.listOf("net.iGap"), CollectionsKt.listOf("igap.net"), CollectionsKt.listOf("", "", "")), new MessengerSpec(CollectionsKt.listOf("org.telegram.messenger", "org.telegram.messenger.web", "org.thunderdog.challegram"), CollectionsKt.listOf("", "telegram.me", "telegram.org"), CollectionsKt.listOf("", "telegram")), new MessengerSpec(CollectionsKt.listOf("com.whatsapp", "com.whatsapp.w4b"), CollectionsKt.listOf("", "whatsapp.com"), CollectionsKt.listOf("", "", "")));

    // Lower-cases, maps Arabic yeh/kaf to their Persian forms and strips spaces, ZWNJ, dashes and underscores.
    public static String normalize(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        // ZWNJ becomes a space first so that the following space removal drops it too; for example
        // "Chat-App_X" becomes "chatappx".
        return lower.replace((char) 1610, (char) 1740).replace((char) 1603, (char) 1705).replace((char) 8204, ' ').replace(" ", "").replace("-", "").replace("_", "");
    }

    /**
     * Returns true only when an activity was started: the dedicated app, the chosen messenger's
     * share target or its launcher entry. Returns false when parsing throws, no target is found or
     * the start attempts throw. An empty appName skips every name-based step. A non-blank
     * fallbackText is sent as is instead of a message built from the link's parameters.
     */
    public static boolean openLink(MainActivity activity, String link, String appName, String fallbackText) {
        // Stays empty unless the link carries a url or link parameter, whose value is then joined
        // to the message.
        String sharedUrl = "";
        Uri uri;
        try {
            uri = Uri.parse(link);
        } catch (Exception e) {
            // A link that cannot be parsed is reported as not opened, and no app is tried.
            return false;
        }
        String scheme = uri.getScheme();
        String lowerScheme = scheme != null ? scheme.toLowerCase(Locale.ROOT) : null;
        String appPackage = null;
        // The scheme is compared lowercased, so HTTPS also qualifies. Only web links get the
        // dedicated-app search; other schemes go straight to the messenger matching below with
        // appPackage still null.
        if (Objects.equals(lowerScheme, "http") || Objects.equals(lowerScheme, "https")) {
            PackageManager packageManager = activity.getPackageManager();
            // Apps that handle an arbitrary web link are browsers; a dedicated app handles this link only.
            Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://no-app.example/")).addCategory("android.intent.category.BROWSABLE");
            List<ResolveInfo> browserActivities = queryActivities(packageManager, browserIntent);
            ArrayList<String> browserPackages = new ArrayList<>(browserActivities.size());
            Iterator<ResolveInfo> browserIterator = browserActivities.iterator();
            while (browserIterator.hasNext()) {
                browserPackages.add(browserIterator.next().activityInfo.packageName);
            }
            // A set makes the membership test in the loop below a cheap lookup.
            Set<String> browsers = CollectionsKt.toSet(browserPackages);
            Intent linkIntent = new Intent("android.intent.action.VIEW", uri).addCategory("android.intent.category.BROWSABLE");
            // Packages come in the resolver's order, so the first non-browser one wins when
            // several apps claim the link.
            List<ResolveInfo> linkActivities = queryActivities(packageManager, linkIntent);
            ArrayList<String> linkPackages = new ArrayList<>(linkActivities.size());
            Iterator<ResolveInfo> linkIterator = linkActivities.iterator();
            while (linkIterator.hasNext()) {
                linkPackages.add(linkIterator.next().activityInfo.packageName);
            }
            Iterator<String> packageIterator = linkPackages.iterator();
            while (true) {
                if (!packageIterator.hasNext()) {
                    break;
                }
                String packageName = packageIterator.next();
                // Skipping this app's own package keeps the link from being routed back into it. A
                // package that also answers the placeholder query counts as a browser and is
                // passed over.
                if (!browsers.contains(packageName) && !Objects.equals(packageName, activity.getPackageName())) {
                    appPackage = packageName;
                    break;
                }
            }
        }
        if (appPackage != null) {
            Intent viewIntent = new Intent("android.intent.action.VIEW", uri).setPackage(appPackage).addCategory("android.intent.category.BROWSABLE");
            try {
                // The flag is set on every launch path just before startActivity is called.
                activity.ignoreLockOnResume = true;
                // NEW_TASK starts the other app in its own task rather than on top of this
                // activity's stack.
                activity.startActivity(viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            } catch (Exception e) {
                // A failed direct launch returns false here and does not fall back to the
                // messenger search below.
                return false;
            }
        }
        String host = uri.getHost();
        if (host == null) {
            host = "";
        }
        // The host is lowercased only; normalize is kept for names and labels.
        String lowerHost = host.toLowerCase(Locale.ROOT);
        String normalizedName = normalize(appName);
        // Messenger whose domain is the link's host or a parent domain of it.
        MessengerSpec hostMatch = null;
        Iterator specIterator = messengers.iterator();
        specLoop:
        while (specIterator.hasNext()) {
            MessengerSpec spec = (MessengerSpec) specIterator.next();
            List hosts = spec.hosts;
            if (hosts.isEmpty()) {
                continue;
            }
            Iterator hostIterator = hosts.iterator();
            while (hostIterator.hasNext()) {
                String specHost = (String) hostIterator.next();
                // Matching the host itself or a dot-prefixed suffix accepts subdomains but not
                // look-alikes. With a listed host example.org, both example.org and
                // web.example.org match, but badexample.org does not.
                if (lowerHost.equals(specHost) || lowerHost.endsWith("." + specHost)) {
                    hostMatch = spec;
                    break specLoop;
                }
            }
        }
        String target = null;
        // A host match whose packages are all missing leaves target null, so the name-based search
        // still runs.
        if (hostMatch != null) {
            Iterator installedIterator = hostMatch.packageNames.iterator();
            while (installedIterator.hasNext()) {
                String packageName = (String) installedIterator.next();
                try {
                    // getPackageInfo throws when the package is not installed, so reaching the
                    // next line means it is present; the empty catch moves on to the next package.
                    activity.getPackageManager().getPackageInfo(packageName, 0);
                    target = packageName;
                    break;
                } catch (Exception e) {
                }
            }
        }
        // normalizedName is empty when appName is empty or holds only stripped characters such as
        // "- _", and then no alias lookup is tried.
        if (target == null && normalizedName.length() > 0) {
            // Messenger whose known name matches the given app name.
            MessengerSpec nameMatch = null;
            Iterator nameSpecIterator = messengers.iterator();
            nameLoop:
            while (nameSpecIterator.hasNext()) {
                MessengerSpec spec = (MessengerSpec) nameSpecIterator.next();
                List aliases = spec.aliases;
                if (aliases.isEmpty()) {
                    continue;
                }
                Iterator aliasIterator = aliases.iterator();
                while (aliasIterator.hasNext()) {
                    // Aliases are normalized the same way as the app name, so case, spaces, dashes
                    // and underscores do not affect the comparison.
                    if (normalize((String) aliasIterator.next()).equals(normalizedName)) {
                        nameMatch = spec;
                        break nameLoop;
                    }
                }
            }
            if (nameMatch != null) {
                Iterator installedIterator = nameMatch.packageNames.iterator();
                while (installedIterator.hasNext()) {
                    String packageName = (String) installedIterator.next();
                    try {
                        activity.getPackageManager().getPackageInfo(packageName, 0);
                        target = packageName;
                        break;
                    } catch (Exception e) {
                    }
                }
            }
        }
        // The two-character minimum keeps a one-letter name from matching almost any label in the
        // containment test below.
        if (target == null && normalizedName.length() >= 2) {
            // Fall back to any installed share target whose label or package resembles the app.
            PackageManager shareManager = activity.getPackageManager();
            Intent shareQuery = new Intent("android.intent.action.SEND").setType("text/plain");
            List<ResolveInfo> shareActivities = queryActivities(shareManager, shareQuery);
            ArrayList<ResolveInfo> shareTargets = new ArrayList<>();
            Iterator<ResolveInfo> shareIterator = shareActivities.iterator();
            while (shareIterator.hasNext()) {
                ResolveInfo info = shareIterator.next();
                // This app's own share target is dropped so that a message is never sent back to
                // it.
                if (!Objects.equals(info.activityInfo.packageName, activity.getPackageName())) {
                    shareTargets.add(info);
                }
            }
            ArrayList<Pair<String, String>> labeledTargets = new ArrayList<>(shareTargets.size());
            Iterator<ResolveInfo> targetIterator = shareTargets.iterator();
            while (targetIterator.hasNext()) {
                ResolveInfo resolveInfo = targetIterator.next();
                // Each entry pairs a package with its normalized visible label, computed once and
                // reused by both passes below.
                labeledTargets.add(new Pair<>(resolveInfo.activityInfo.packageName, normalize(resolveInfo.loadLabel(activity.getPackageManager()).toString())));
            }
            // An exact label match anywhere in the list is preferred over a partial match that
            // appears earlier.
            Pair<String, String> exactMatch = null;
            Iterator<Pair<String, String>> exactIterator = labeledTargets.iterator();
            while (exactIterator.hasNext()) {
                Pair<String, String> candidate = exactIterator.next();
                if (Objects.equals(candidate.getSecond(), normalizedName)) {
                    exactMatch = candidate;
                    break;
                }
            }
            if (exactMatch != null) {
                target = exactMatch.getFirst();
            } else {
                Pair<String, String> partialMatch = null;
                Iterator<Pair<String, String>> partialIterator = labeledTargets.iterator();
                while (partialIterator.hasNext()) {
                    Pair<String, String> candidate = partialIterator.next();
                    String label = candidate.getSecond();
                    // Containment is tested in both directions: with name "chat", the label
                    // "chatplus" matches, and with name "chatplus", the label "chat" matches.
                    // Labels shorter than two characters are ignored.
                    if (label.length() >= 2 && (label.contains(normalizedName) || normalizedName.contains(label))) {
                        partialMatch = candidate;
                        break;
                    }
                }
                if (partialMatch != null) {
                    target = partialMatch.getFirst();
                } else {
                    // Reached only when no label matched. The leading "web." is removed, so a host
                    // like web.example.com yields the key example.
                    String bareHost = StringsKt.removePrefix(StringsKt.removePrefix(lowerHost, ""), "web.");
                    // When there is no dot, substringBefore returns the whole string, so a dotless
                    // host becomes its own key.
                    String hostKey = StringsKt.substringBefore(bareHost, '.', bareHost);
                    // Keys of one or two characters skip this step, leaving target null.
                    if (hostKey.length() >= 3) {
                        ArrayList<String> sharePackages = new ArrayList<>(shareTargets.size());
                        Iterator<ResolveInfo> packageIterator = shareTargets.iterator();
                        while (packageIterator.hasNext()) {
                            sharePackages.add(packageIterator.next().activityInfo.packageName);
                        }
                        Iterator<String> sharePackageIterator = sharePackages.iterator();
                        while (sharePackageIterator.hasNext()) {
                            String packageName = sharePackageIterator.next();
                            String lowerPackage = packageName.toLowerCase(Locale.ROOT);
                            // The key must equal a whole dot-separated segment, so example matches
                            // com.example.chat but not com.examples.chat.
                            if (StringsKt.split(lowerPackage, new char[]{'.'}, false, 0).contains(hostKey)) {
                                target = packageName;
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (target != null) {
            // Non-blank fallback text is sent unchanged; otherwise the message is derived from the
            // link's parameters below.
            String message = fallbackText;
            if (StringsKt.isBlank(fallbackText)) {
                // Build the message from the text and url parameters of the link.
                LinkedHashMap params = parseQueryParams(uri);
                String nested = (String) params.get("");
                if (nested != null) {
                    Uri nestedUri = Uri.parse(nested);
                    params = parseQueryParams(nestedUri);
                }
                String text = (String) params.get("text");
                // text, body and message are tried in that order, and the first one present is
                // used. parseQueryParams never stores empty values, so any value found here is
                // non-empty.
                if (text == null && (text = (String) params.get("body")) == null && (text = (String) params.get("message")) == null) {
                    text = "";
                }
                // url takes precedence over link when both are present.
                String url = (String) params.get("url");
                if (url == null) {
                    String linkParam = (String) params.get("link");
                    if (linkParam != null) {
                        sharedUrl = linkParam;
                    }
                } else {
                    sharedUrl = url;
                }
                List<String> parts = CollectionsKt.listOf(text, sharedUrl);
                ArrayList<String> keptParts = new ArrayList<>();
                for (String part : parts) {
                    // Blank parts are dropped, and so is the url part when the text already
                    // contains it. For text "see x.io" and url "x.io", the message is just "see
                    // x.io"; for text "hi", it is "hi", a line break and "x.io".
                    if (!StringsKt.isBlank(part) && (part.equals(text) || !text.contains(sharedUrl))) {
                        keptParts.add(part);
                    }
                }
                // When the url equals the text, both pass the filter, and distinct keeps the line
                // from being sent twice.
                message = String.join("\n", CollectionsKt.distinct(keptParts));
            }
            // With neither fallback text nor usable parameters, the raw link itself is shared.
            if (StringsKt.isBlank(message)) {
                message = link;
            }
            // setPackage sends the text straight to the chosen app instead of showing a chooser.
            Intent sendIntent = new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.TEXT", message).setPackage(target);
            try {
                activity.ignoreLockOnResume = true;
                activity.startActivity(sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            } catch (Exception e) {
                // If the app rejects the share intent, its launcher activity is opened instead,
                // without the message. A null result means the package has no launcher entry, and
                // false is returned.
                Intent launchIntentForPackage = activity.getPackageManager().getLaunchIntentForPackage(target);
                if (launchIntentForPackage != null) {
                    try {
                        activity.ignoreLockOnResume = true;
                        activity.startActivity(launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        return true;
                    } catch (Exception launchError) {
                        return false;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Both branches ask for MATCH_ALL. API 33 and later take the flags wrapped in
     * ResolveInfoFlags, while older releases only have the int overload.
     */
    public static List queryActivities(PackageManager manager, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return manager.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL));
        }
        return manager.queryIntentActivities(intent, PackageManager.MATCH_ALL);
    }

    // Collects parameters from the query and from the part of the fragment after '?'; first value per key wins.
    public static final LinkedHashMap parseQueryParams(Uri uri) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        String encodedQuery = uri.getEncodedQuery();
        String encodedFragment = uri.getEncodedFragment();
        // The fragment contributes only what follows its first '?'. The query comes first in the
        // list, so for a key present in both, the query's value wins.
        List<String> sources = CollectionsKt.listOfNotNull(encodedQuery, encodedFragment != null ? StringsKt.substringAfter(encodedFragment, '?', "") : null);
        ArrayList<String> pairs = new ArrayList<>();
        Iterator<String> sourceIterator = sources.iterator();
        while (sourceIterator.hasNext()) {
            pairs.addAll(StringsKt.split(sourceIterator.next(), new char[]{'&'}, false, 0));
        }
        Iterator<String> pairIterator = pairs.iterator();
        while (pairIterator.hasNext()) {
            String pair = pairIterator.next();
            // Keys are lowercased, so TEXT and text collide. A pair without '=' becomes a key with
            // an empty value and is skipped.
            String key = StringsKt.substringBefore(pair, '=', pair).toLowerCase(Locale.ROOT);
            // '+' becomes a space before Uri.decode, as in form encoding, while an encoded %2B
            // still yields a literal plus; for example text=a+b%2Bc gives "a b+c".
            String value = Uri.decode(StringsKt.substringAfter(pair, '=', "").replace('+', ' '));
            if (key.length() > 0) {
                // Empty values are skipped before the first-wins check, so text=&text=hi yields
                // hi.
                if (value.length() > 0 && !params.containsKey(key)) {
                    params.put(key, value);
                }
            }
        }
        return params;
    }
}

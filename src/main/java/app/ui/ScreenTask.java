/*
 * Builds a Kotlin Function0 whose invoke() branches on an integer fixed at construction. Two
 * branches are short: one returns a new WebBridge and the other opens a screen. Every other value
 * builds a right-to-left bottom sheet from the activity's theme, page state and preferences. A new
 * PageListBuilder holds the scroll view, the dialog and the page selection, and child tasks
 * (SheetActionTask codes, SettingsToggleListener, InputWatcher, DismissListener) call back into
 * it. The order matters: the scroller is assigned before it is read, the selection fields are set
 * before renderPages, and the WebTask is posted only after the sheet is shown.
 */
package app.ui;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ir.rennoza.crm.MainActivity;
import ir.rennoza.crm.R;
import views.ViewFactory;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import kotlin.Triple;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * This task's single method does one of three things depending on kind: build a WebBridge,
 * open the notification screen, or build and show the bottom sheet menu.
 */
public final class ScreenTask implements Function0<Object> {
    /**
     * Selects the branch of invoke(): 0 and 1 are handled directly, and any other value, negatives
     * included, builds the sheet.
     */
    public final int kind;
    /**
     * Serves as the Context for every view created here, and supplies the theme, the page state
     * (uiState) and the preferences.
     */
    public final MainActivity activity;

    /**
     * Nothing is validated here, so any int is accepted and every call to invoke() reuses the same
     * pair of values.
     */
    public ScreenTask(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    /**
     * kind 0 returns a new WebBridge. kind 1 opens "notif" and returns the shared empty
     * result. Every other value builds the sheet, shows it and returns the same empty result.
     */
    @Override
    public final Object invoke() {
        // Unit.INSTANCE is the value given back by every branch that has no object of its own to
        // return.
        Unit emptyResult = Unit.INSTANCE;
        final MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                // The caller receives the bridge typed only as Object and has to cast it.
                return new WebBridge(mainActivity);
            case 1:
                mainActivity.openScreen("notif");
                Boolean enabled = Boolean.TRUE;
                if (!enabled.equals(enabled)) {
                    mainActivity.loadPath("/Notifications");
                }
                return emptyResult;
            default:
                ThemeColors themeColors = mainActivity.theme;
                PageInfo pageInfo = mainActivity.uiState;
                // A fresh builder is made on each invocation, so per-sheet state such as the
                // scroller, selection and dialog is never shared between openings; state carried
                // across openings lives in its static savedPath and savedCategory.
                PageListBuilder pageListBuilder = new PageListBuilder(mainActivity, themeColors, pageInfo);
                String userName = pageInfo.user;

                ScrollView scrollView = new ScrollView(mainActivity);
                // fillViewport stretches the single child to the sheet's height when the content
                // is shorter, so the white background still reaches the bottom.
                scrollView.setFillViewport(true);
                scrollView.setVerticalScrollBarEnabled(false);
                // The builder's scroller is set first so that the read a few steps later finds a
                // value and never hits the uninitialized-property path.
                pageListBuilder.scroller = scrollView;
                LinearLayout content = new LinearLayout(mainActivity);
                content.setOrientation(LinearLayout.VERTICAL);
                // Right-to-left is applied whatever the device locale is.
                // Start margins and horizontal rows therefore begin at the right edge.
                content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                // Padding is 18dp on both sides, 10dp on top above the handle and 28dp at the
                // bottom below the footer.
                content.setPadding(ViewFactory.dp(mainActivity, 18), ViewFactory.dp(mainActivity, 10), ViewFactory.dp(mainActivity, 18), ViewFactory.dp(mainActivity, 28));
                int themeColor = themeColors.accent;
                GradientDrawable sheetBackground = ViewFactory.roundedRect(Color.WHITE, 0.0f, 0, 0);
                // GradientDrawable takes eight radii as x/y pairs, in order top-left, top-right,
                // bottom-right, bottom-left; the first four values round only the top corners to
                // 30dp, and the bottom stays square against the screen edge.
                sheetBackground.setCornerRadii(new float[]{ViewFactory.dpFloat(mainActivity, 30.0f), ViewFactory.dpFloat(mainActivity, 30.0f), ViewFactory.dpFloat(mainActivity, 30.0f), ViewFactory.dpFloat(mainActivity, 30.0f), 0.0f, 0.0f, 0.0f, 0.0f});
                content.setBackground(sheetBackground);
                ScrollView scroll = pageListBuilder.scroller;
                // This is Kotlin's lateinit guard: if the field were null the helper throws
                // UninitializedPropertyAccessException, so the line after it is never reached.
                if (scroll == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("scroll");
                    throw null;
                }
                // A ScrollView accepts one direct child, so every later element is added to
                // content rather than to the scroller.
                scroll.addView(content);
                View handle = new View(mainActivity);
                handle.setBackground(ViewFactory.roundedRect(-2300431, ViewFactory.dpFloat(mainActivity, 3.0f), 0, 0));
                // The drag handle is 42dp by 5dp, centred horizontally, and it sits
                // 14dp above the header row.
                LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(ViewFactory.dp(mainActivity, 42), ViewFactory.dp(mainActivity, 5));
                handleParams.gravity = Gravity.CENTER_HORIZONTAL;
                handleParams.bottomMargin = ViewFactory.dp(mainActivity, 14);
                handle.setLayoutParams(handleParams);
                content.addView(handle);
                LinearLayout headerRow = new LinearLayout(mainActivity);
                headerRow.setOrientation(LinearLayout.HORIZONTAL);
                // The avatar block and the close button are centred vertically within the
                // header row.
                headerRow.setGravity(Gravity.CENTER_VERTICAL);

                FrameLayout avatar = new FrameLayout(mainActivity);
                // A 48dp square with a 24dp corner radius is a full circle, filled with a
                // two-colour gradient behind the initial.
                avatar.setBackground(ViewFactory.gradient(ViewFactory.dpFloat(mainActivity, 24.0f), -13344897, -11566429));
                avatar.setLayoutParams(new LinearLayout.LayoutParams(ViewFactory.dp(mainActivity, 48), ViewFactory.dp(mainActivity, 48)));
                TextView initialText = new TextView(mainActivity);
                String path = pageInfo.path;
                Set features = pageInfo.has;
                String photo = pageInfo.photo;
                // Trims the user name and keeps at most its first character, for example "  admin"
                // becomes "a"; an empty or all-space name yields an empty string, which the blank
                // check below replaces with a fixed placeholder character.
                String initial = StringsKt.take(StringsKt.trim((CharSequence) pageInfo.user).toString(), 1);
                if (StringsKt.isBlank(initial)) {
                    initial = "\u061f";
                }
                initialText.setText(initial);
                Typeface typeface = pageListBuilder.fontVazir;
                initialText.setTypeface(typeface);
                initialText.setTypeface(initialText.getTypeface(), Typeface.BOLD);
                initialText.setTextColor(Color.WHITE);
                initialText.setTextSize(19.0f);
                initialText.setGravity(Gravity.CENTER);
                // The initial fills the whole avatar and is centred, so it stays visible whenever
                // no photo covers it.
                avatar.addView(initialText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                // The photo layer is added only for a non-blank photo value; because it is added
                // after the letter, it draws above the initial in the same frame.
                if (!StringsKt.isBlank(photo)) {
                    ImageView photoView = new ImageView(mainActivity);
                    photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Clipping to the background outline, which is a 24dp rounded rect inside a
                    // 48dp box, crops the picture to the same circle as the avatar.
                    photoView.setClipToOutline(true);
                    photoView.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
                    photoView.setBackground(ViewFactory.roundedRect(0, ViewFactory.dpFloat(mainActivity, 24.0f), 0, 0));
                    avatar.addView(photoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // The download runs on a new thread started on every sheet opening, and the
                    // image view is passed to a ValueMapper with code 2 as the target for the
                    // result.
                    new Thread(new ImageFetchTask(mainActivity, photo, new ValueMapper(2, photoView))).start();
                }

                LinearLayout infoColumn = new LinearLayout(mainActivity);
                infoColumn.setOrientation(LinearLayout.VERTICAL);
                // Zero width with weight 1 gives the text column all the space the 48dp avatar
                // leaves in the profile block.
                LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                // Under the right-to-left direction set on content, the start margin is on the
                // right, so it puts 12dp between the avatar and the text.
                infoParams.setMarginStart(ViewFactory.dp(mainActivity, 12));
                infoColumn.setLayoutParams(infoParams);
                // The listener is attached before any child is added, so it is notified of each of
                // the three text views added below.
                infoColumn.setOnHierarchyChangeListener(new TextAlignListener());
                TextView nameText = new TextView(mainActivity);
                // A blank name shows a fixed label in place of the user's name.
                nameText.setText(StringsKt.isBlank(userName) ? "کاربر سامانه" : userName);
                nameText.setTypeface(typeface);
                nameText.setTypeface(nameText.getTypeface(), Typeface.BOLD);
                nameText.setTextSize(16.5f);
                nameText.setTextColor(-16049357);
                infoColumn.addView(nameText);
                TextView detailText = new TextView(mainActivity);
                String role = pageInfo.role;
                // The server title comes from the preferences behind getPrefs(), with an empty
                // string when the key is absent; a null read is then treated as empty.
                String storedTitle = ((SharedPreferences) mainActivity.getPrefs().target).getString("serverTitle", "");
                String serverTitle = storedTitle == null ? "" : storedTitle;
                ArrayList details = new ArrayList();
                // Keeps only the non-blank parts, in the order role then server title: role
                // "admin" with a blank title gives "admin", both present give "admin · title", and
                // both blank leave the line empty.
                for (Object part : ArraysKt.asList(new String[]{role, serverTitle})) {
                    if (!StringsKt.isBlank((String) part)) {
                        details.add(part);
                    }
                }
                // A limit of -1 means no limit, so the "..." truncation marker is never appended;
                // length is controlled only by the single-line ellipsis below.
                detailText.setText(CollectionsKt.joinToString(details, " · ", "", "", -1, "...", null));
                detailText.setTypeface(typeface);
                detailText.setTextSize(12.5f);
                detailText.setTextColor(-10785918);
                detailText.setMaxLines(1);
                detailText.setEllipsize(TextUtils.TruncateAt.END);
                infoColumn.addView(detailText);
                TextView profileLink = new TextView(mainActivity);
                profileLink.setText("مشاهده و ویرایش پروفایل \u203a");
                profileLink.setTypeface(typeface);
                profileLink.setTypeface(profileLink.getTypeface(), Typeface.BOLD);
                profileLink.setTextSize(11.5f);
                profileLink.setTextColor(themeColor);
                infoColumn.addView(profileLink);

                LinearLayout profileBlock = new LinearLayout(mainActivity);
                profileBlock.setOrientation(LinearLayout.HORIZONTAL);
                profileBlock.setGravity(Gravity.CENTER_VERTICAL);
                // The ripple draws over a transparent 18dp rounded shape, so the touch feedback
                // matches the block's corners without a visible fill.
                profileBlock.setBackground(ViewFactory.ripple(ViewFactory.roundedRect(0, ViewFactory.dpFloat(mainActivity, 18.0f), 0, 0)));
                profileBlock.setPadding(ViewFactory.dp(mainActivity, 4), ViewFactory.dp(mainActivity, 4), ViewFactory.dp(mainActivity, 4), ViewFactory.dp(mainActivity, 4));
                profileBlock.setContentDescription("پروفایل من");
                profileBlock.setClickable(true);
                // Code 10 is the same action used by the profile row in the settings card, so both
                // open the same target.
                profileBlock.setOnClickListener(new ClickAction(new SheetActionTask(pageListBuilder, 10), 0));
                profileBlock.addView(avatar);
                profileBlock.addView(infoColumn);
                // Weight 1 lets the profile block take all the width except the close button's
                // 40dp, which pushes the button to the far end: the left edge in right-to-left
                // order.
                headerRow.addView(profileBlock, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

                // Code 9 is the close action, wrapped in a ClickAction below just like every other
                // tappable element in the sheet.
                SheetActionTask closeAction = new SheetActionTask(pageListBuilder, 9);
                FrameLayout closeButton = new FrameLayout(mainActivity);
                closeButton.setContentDescription("بستن");
                closeButton.setBackground(ViewFactory.ripple(ViewFactory.roundedRect(-591363, ViewFactory.dpFloat(mainActivity, 14.0f), 0, 0)));
                ImageView closeIcon = new ImageView(mainActivity);
                closeIcon.setImageResource(R.drawable.ic_close);
                closeIcon.setColorFilter(-10785918);
                // An 18dp icon is centred in a 40dp touch area, so the tap target is larger than
                // the drawn glyph.
                closeButton.addView(closeIcon, new FrameLayout.LayoutParams(ViewFactory.dp(mainActivity, 18), ViewFactory.dp(mainActivity, 18), Gravity.CENTER));
                closeButton.setLayoutParams(new LinearLayout.LayoutParams(ViewFactory.dp(mainActivity, 40), ViewFactory.dp(mainActivity, 40)));
                closeButton.setOnClickListener(new ClickAction(closeAction, 0));
                headerRow.addView(closeButton);

                content.addView(headerRow);

                // Each entry is an (icon resource, label, action) triple; four entries depend on
                // feature names in pageInfo.has and refresh is always appended last, so the row
                // holds between one and five tiles.
                ArrayList shortcuts = new ArrayList();
                if (features.contains("search")) {
                    shortcuts.add(new Triple(Integer.valueOf(R.drawable.ic_search), "جستجو", new SheetActionTask(pageListBuilder, 4)));
                }
                if (features.contains("chat")) {
                    shortcuts.add(new Triple(Integer.valueOf(R.drawable.ic_chat), "گفتگو", new SheetActionTask(pageListBuilder, 5)));
                }
                if (features.contains("forms")) {
                    shortcuts.add(new Triple(Integer.valueOf(R.drawable.ic_form), "فرم\u200cها", new SheetActionTask(pageListBuilder, 6)));
                }
                if (features.contains("phone")) {
                    shortcuts.add(new Triple(Integer.valueOf(R.drawable.ic_phone), "تماس", new SheetActionTask(pageListBuilder, 7)));
                }
                shortcuts.add(new Triple(Integer.valueOf(R.drawable.ic_refresh), "تازه\u200cسازی", new SheetActionTask(pageListBuilder, 8)));

                LinearLayout shortcutRow = new LinearLayout(mainActivity);
                shortcutRow.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowParams.topMargin = ViewFactory.dp(mainActivity, 16);
                shortcutRow.setLayoutParams(rowParams);
                // The counter decides whether a tile gets a leading gap; it mirrors Kotlin's
                // indexed iteration.
                int index = 0;
                for (Object entry : shortcuts) {
                    int nextIndex = index + 1;
                    // The index can turn negative only after int overflow, which Kotlin's indexed
                    // loop reports by throwing, so ordinary lists never take this branch.
                    if (index < 0) {
                        CollectionsKt.throwIndexOverflow();
                        throw null;
                    }
                    Triple menuItem = (Triple) entry;
                    int iconRes = ((Number) menuItem.getFirst()).intValue();
                    String label = (String) menuItem.getSecond();
                    Function0 action = (Function0) menuItem.getThird();
                    LinearLayout tile = new LinearLayout(mainActivity);
                    tile.setOrientation(LinearLayout.VERTICAL);
                    tile.setGravity(Gravity.CENTER);
                    tile.setBackground(ViewFactory.ripple(ViewFactory.roundedRect(-591363, ViewFactory.dpFloat(mainActivity, 18.0f), ViewFactory.dp(mainActivity, 1), -2300431)));
                    tile.setPadding(0, ViewFactory.dp(mainActivity, 10), 0, ViewFactory.dp(mainActivity, 8));
                    // Zero width with equal weights splits the row evenly; for example three tiles
                    // each get a third of the width left after the two 8dp gaps.
                    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                    // Only tiles after the first get an 8dp start margin, so gaps appear between
                    // tiles and the first tile sits flush at the right edge under right-to-left
                    // order.
                    if (index > 0) {
                        itemParams.setMarginStart(ViewFactory.dp(mainActivity, 8));
                    }
                    tile.setLayoutParams(itemParams);
                    tile.setOnClickListener(new ClickAction(action, 0));
                    ImageView tileIcon = new ImageView(mainActivity);
                    tileIcon.setImageResource(iconRes);
                    tileIcon.setColorFilter(themeColor);
                    tileIcon.setLayoutParams(new LinearLayout.LayoutParams(ViewFactory.dp(mainActivity, 22), ViewFactory.dp(mainActivity, 22)));
                    tile.addView(tileIcon);
                    TextView tileLabel = new TextView(mainActivity);
                    tileLabel.setText(label);
                    tileLabel.setTypeface(typeface);
                    tileLabel.setTextSize(11.5f);
                    tileLabel.setTextColor(-16049357);
                    tileLabel.setGravity(Gravity.CENTER);
                    tileLabel.setPadding(0, ViewFactory.dp(mainActivity, 5), 0, 0);
                    tileLabel.setMaxLines(1);
                    tile.addView(tileLabel);
                    shortcutRow.addView(tile);
                    index = nextIndex;
                }
                content.addView(shortcutRow);

                EditText searchField = new EditText(mainActivity);
                searchField.setHint("جستجو در منو…");
                searchField.setTypeface(typeface);
                searchField.setTextSize(14.0f);
                searchField.setTextColor(-16049357);
                searchField.setHintTextColor(-10785918);
                searchField.setBackground(ViewFactory.roundedRect(-591363, ViewFactory.dpFloat(mainActivity, 16.0f), ViewFactory.dp(mainActivity, 1), -2300431));
                searchField.setPadding(ViewFactory.dp(mainActivity, 16), 0, ViewFactory.dp(mainActivity, 16), 0);
                // Single-line mode keeps the field at its fixed 48dp height and stops Enter from
                // inserting new lines.
                searchField.setSingleLine();
                LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewFactory.dp(mainActivity, 48));
                searchParams.topMargin = ViewFactory.dp(mainActivity, 14);
                searchField.setLayoutParams(searchParams);
                // Every edit is routed to the same builder through InputWatcher, so typing acts on
                // the list that builder renders.
                searchField.addTextChangedListener(new InputWatcher(pageListBuilder));
                content.addView(searchField);
                // The builder's root layout takes its place here, between the search field and the
                // settings section; its rows are filled later by renderPages.
                content.addView(pageListBuilder.rootLayout);

                // Pick the module whose path best matches the current page; an exact match wins, otherwise the longest prefix.
                String currentPath = PageListBuilder.normalizePath(path);
                Iterator it = pageInfo.mods.iterator();
                ModuleItem moduleItem = null;
                int bestScore = -1;
                while (it.hasNext()) {
                    ModuleItem candidate = (ModuleItem) it.next();
                    String candidatePath = PageListBuilder.normalizePath(candidate.url);
                    // Modules whose normalized URL is the root "/" are skipped entirely, so they
                    // are never chosen, even on the root page.
                    if (!candidatePath.equals("/")) {
                        int score;
                        if (candidatePath.equals(currentPath)) {
                            // 10000 beats any prefix score, because a prefix score is a path
                            // length and real paths stay shorter than that.
                            score = 10000;
                        } else if (StringsKt.startsWith(currentPath, candidatePath.concat("/"), false)) {
                            score = candidatePath.length();
                        } else {
                            score = -1;
                        }
                        // The strict comparison means that on a tie the earlier module in mods is
                        // kept.
                        if (score > bestScore) {
                            moduleItem = candidate;
                            bestScore = score;
                        }
                    }
                }
                // savedPath and savedCategory are static, so they carry the selection of a
                // previous sheet into this one.
                String savedPath = PageListBuilder.savedPath;
                // The saved path is compared with the normalized current path, so the saved state
                // counts only when the sheet is reopened on the same page.
                boolean samePath = savedPath != null && savedPath.equals(PageListBuilder.normalizePath(path));
                // The module's raw URL is stored, not its normalized form; null means no module
                // matched.
                pageListBuilder.selectedPageId = moduleItem != null ? moduleItem.url : null;
                // Prefer the saved category on the same page, then the module's own, then the saved one if it still exists.
                String category;
                selection: {
                    if (samePath) {
                        String savedCategory = PageListBuilder.savedCategory;
                        // On the same page a saved null category is accepted as is, and a saved
                        // non-null one is accepted only while hasPage still finds it.
                        if (savedCategory == null || PageListBuilder.hasPage(pageListBuilder, savedCategory)) {
                            category = PageListBuilder.savedCategory;
                            break selection;
                        }
                    }
                    if (moduleItem != null) {
                        category = moduleItem.category;
                        // The matched module's category is used only if the builder still has that
                        // page; otherwise selection falls through to the last fallback.
                        if (PageListBuilder.hasPage(pageListBuilder, category)) {
                            break selection;
                        }
                    }
                    // The last fallback reuses the saved category even when the page has changed,
                    // as long as it still exists; otherwise no category is selected.
                    if (PageListBuilder.hasPage(pageListBuilder, PageListBuilder.savedCategory)) {
                        category = PageListBuilder.savedCategory;
                    } else {
                        category = null;
                    }
                }
                pageListBuilder.selectedCategory = category;
                // Scroll is restored only when the page is the same and the chosen category equals
                // the saved one; areEqual also treats two nulls as equal.
                boolean restoreScroll = samePath && Intrinsics.areEqual(category, PageListBuilder.savedCategory);
                // Rendering runs after both selection fields are set, with an empty filter so the
                // full list is drawn first.
                pageListBuilder.renderPages("");
                content.addView(pageListBuilder.createSectionHeader("برنامه"));
                LinearLayout settingsCard = new LinearLayout(mainActivity);
                settingsCard.setOrientation(LinearLayout.VERTICAL);
                settingsCard.setBackground(ViewFactory.roundedRect(-591363, ViewFactory.dpFloat(mainActivity, 20.0f), ViewFactory.dp(mainActivity, 1), -2300431));
                settingsCard.setPadding(ViewFactory.dp(mainActivity, 6), ViewFactory.dp(mainActivity, 4), ViewFactory.dp(mainActivity, 6), ViewFactory.dp(mainActivity, 4));
                LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                settingsParams.topMargin = ViewFactory.dp(mainActivity, 8);
                settingsCard.setLayoutParams(settingsParams);
                settingsCard.addView(pageListBuilder.createNavRow(R.drawable.ic_customers, "پروفایل من", false, new SheetActionTask(pageListBuilder, 10)));
                settingsCard.addView(pageListBuilder.createDivider());
                // Each switch starts from its stored preference, with these defaults: biometric
                // off, callSpeaker off, notify on. Toggles go to SettingsToggleListener with codes
                // 0, 1 and 2 in that order.
                settingsCard.addView(pageListBuilder.createSwitchRow(R.drawable.ic_fingerprint, "قفل با اثر انگشت", "هنگام باز کردن برنامه هویت شما تأیید شود", ((SharedPreferences) mainActivity.getPrefs().target).getBoolean("biometric", false), new SettingsToggleListener(pageListBuilder, 0)));
                settingsCard.addView(pageListBuilder.createDivider());
                settingsCard.addView(pageListBuilder.createSwitchRow(R.drawable.ic_speaker, "پخش صدای تماس از بلندگو", "خاموش: صدای تماس از گوشی (یا هدست) شنیده می\u200cشود", ((SharedPreferences) mainActivity.getPrefs().target).getBoolean("callSpeaker", false), new SettingsToggleListener(pageListBuilder, 1)));
                settingsCard.addView(pageListBuilder.createDivider());
                settingsCard.addView(pageListBuilder.createSwitchRow(R.drawable.ic_bell, "اعلان روی گوشی", "اعلان\u200cهای تازه وقتی برنامه بسته است", ((SharedPreferences) mainActivity.getPrefs().target).getBoolean("notify", true), new SettingsToggleListener(pageListBuilder, 2)));
                settingsCard.addView(pageListBuilder.createDivider());
                // The remaining navigation rows use SheetActionTask codes 11, 0, 1 and 2, in the
                // order they appear.
                settingsCard.addView(pageListBuilder.createNavRow(R.drawable.ic_lock, "دسترسی\u200cهای گوشی", false, new SheetActionTask(pageListBuilder, 11)));
                settingsCard.addView(pageListBuilder.createDivider());
                settingsCard.addView(pageListBuilder.createNavRow(R.drawable.ic_download, "بررسی نسخه\u200cی جدید", false, new SheetActionTask(pageListBuilder, 0)));
                settingsCard.addView(pageListBuilder.createDivider());
                settingsCard.addView(pageListBuilder.createNavRow(R.drawable.ic_trash, "پاک کردن حافظه\u200cی موقت", false, new SheetActionTask(pageListBuilder, 1)));
                settingsCard.addView(pageListBuilder.createDivider());
                settingsCard.addView(pageListBuilder.createNavRow(R.drawable.ic_globe, "تغییر سامانه", false, new SheetActionTask(pageListBuilder, 2)));

                // The logout row appears only when "logout" is in the feature set, and it is the
                // only navigation row built with true as its third argument.
                if (features.contains("logout")) {
                    settingsCard.addView(pageListBuilder.createDivider());
                    settingsCard.addView(pageListBuilder.createNavRow(R.drawable.ic_logout, "خروج از حساب", true, new SheetActionTask(pageListBuilder, 3)));
                }
                content.addView(settingsCard);

                TextView footerText = new TextView(mainActivity);
                String persianDigits = HttpFetcher.toPersianDigits("1.7.0");
                String storedVersion = ((SharedPreferences) mainActivity.getPrefs().target).getString("systemVersion", "");
                String systemVersion = storedVersion == null ? "" : storedVersion;
                // The system part is added only when a non-blank systemVersion is stored, so the
                // footer may show just the app version.
                String systemPart = StringsKt.isBlank(systemVersion) ? "" : " · سامانه " + HttpFetcher.toPersianDigits(systemVersion);
                String host = StringsKt.removePrefix(StringsKt.removePrefix(mainActivity.getPrefs().getBaseUrl(), "https://"), "http://");
                footerText.setText("Sample Portal · نسخه\u200cی برنامه " + persianDigits + systemPart + "\n" + host);
                footerText.setTypeface(typeface);
                footerText.setTextSize(11.5f);
                footerText.setTextColor(-10785918);
                footerText.setGravity(Gravity.CENTER);
                footerText.setPadding(0, ViewFactory.dp(mainActivity, 18), 0, 0);
                content.addView(footerText);

                BottomSheetDialog sheet = pageListBuilder.sheet;
                // The scroller, not content, becomes the dialog's view, so the whole sheet scrolls
                // as one.
                sheet.setContentView(scroll);
                Window window = sheet.getWindow();
                if (window != null) {
                    // Opaque white for the navigation bar.
                    window.setNavigationBarColor(Color.WHITE);
                }
                // The scroll view's container is cleared to transparent so that nothing
                // fills the square area behind the sheet's rounded top corners.
                ViewParent parent = scroll.getParent();
                View parentView = parent instanceof View ? (View) parent : null;
                if (parentView != null) {
                    parentView.setBackgroundColor(Color.TRANSPARENT);
                }
                // On tablets the sheet is capped at 680dp wide and does not span the whole screen.
                if (ViewFactory.isTablet(mainActivity)) {
                    sheet.getBehavior().setMaxWidth(ViewFactory.dp(mainActivity, 680));
                }
                // It opens fully expanded, and skipping the collapsed state means a downward drag
                // dismisses the sheet without first stopping at a peek height.
                sheet.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                sheet.getBehavior().setSkipCollapsed(true);
                // The dismiss listener gets the same builder, so closing the sheet by any route
                // passes through code 0 with this sheet's state.
                sheet.setOnDismissListener(new DismissListener(0, pageListBuilder));
                sheet.show();

                // Posting to the scroller's queue defers the WebTask until after show() and the
                // layout that follows, handing it the restore flag and the content view.
                scroll.post(new WebTask(restoreScroll, pageListBuilder, content));
                return emptyResult;
        }
    }
}

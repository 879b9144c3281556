package app.ui;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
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
 * This task's single method does one of three things depending on kind: build an ActivityHolder,
 * open the notification screen, or build and show the bottom sheet menu.
 */
public final class ScreenTask implements Function0<Object> {
    public final int kind;
    public final MainActivity activity;

    public ScreenTask(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    /**
     * kind 0 returns a new ActivityHolder. kind 1 opens "notif" and returns the shared empty
     * result. Every other value builds the sheet, shows it and returns the same empty result.
     */
    @Override
    public final Object invoke() {
        int kind = this.kind;
        Unit emptyResult = Unit.INSTANCE;
        final MainActivity mainActivity = this.activity;
        switch (kind) {
            case 0:
                int noFlags = MainActivity.NO_FLAGS;
                return new WebBridge(mainActivity);
            case 1:
                int flags = MainActivity.NO_FLAGS;
                mainActivity.openScreen("notif");
                Boolean enabled = Boolean.TRUE;
                if (!enabled.equals(enabled)) {
                    mainActivity.loadPath("/Notifications");
                }
                return emptyResult;
            default:
                ThemeColors themeColors = mainActivity.theme;
                PageInfo pageInfo = mainActivity.uiState;
                PageListBuilder pageListBuilder = new PageListBuilder(mainActivity, themeColors, pageInfo);
                String userName = pageInfo.user;

                ScrollView scrollView = new ScrollView(mainActivity);
                scrollView.setFillViewport(true);
                scrollView.setVerticalScrollBarEnabled(false);
                pageListBuilder.scroller = scrollView;
                LinearLayout linearLayout = new LinearLayout(mainActivity);
                linearLayout.setOrientation(1);
                // Layout direction 1 is right-to-left, applied whatever the device locale is.
                // Start margins and horizontal rows therefore begin at the right edge.
                linearLayout.setLayoutDirection(1);
                linearLayout.setPadding(ViewFactory.dp(mainActivity, 18), ViewFactory.dp(mainActivity, 10), ViewFactory.dp(mainActivity, 18), ViewFactory.dp(mainActivity, 28));
                int themeColor = themeColors.background;
                GradientDrawable sheetBackground = ViewFactory.roundedRect(-1, 0.0f, 0, 0);
                // The radii come in x/y pairs for top-left, top-right, bottom-right and
                // bottom-left. Only the two top corners get 30dp, and the bottom stays square.
                sheetBackground.setCornerRadii(new float[]{ViewFactory.dpFloat(mainActivity, 30.0f), ViewFactory.dpFloat(mainActivity, 30.0f), ViewFactory.dpFloat(mainActivity, 30.0f), ViewFactory.dpFloat(mainActivity, 30.0f), 0.0f, 0.0f, 0.0f, 0.0f});
                linearLayout.setBackground(sheetBackground);
                ScrollView scrollView2 = pageListBuilder.scroller;
                if (scrollView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("scroll");
                    throw null;
                }
                scrollView2.addView(linearLayout);
                View view = new View(mainActivity);
                view.setBackground(ViewFactory.roundedRect(-2300431, ViewFactory.dpFloat(mainActivity, 3.0f), 0, 0));
                // The drag handle is 42dp by 5dp. Gravity 1 centres it horizontally, and it sits
                // 14dp above the header row.
                LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(ViewFactory.dp(mainActivity, 42), ViewFactory.dp(mainActivity, 5));
                handleParams.gravity = 1;
                handleParams.bottomMargin = ViewFactory.dp(mainActivity, 14);
                view.setLayoutParams(handleParams);
                linearLayout.addView(view);
                LinearLayout linearLayout2 = new LinearLayout(mainActivity);
                linearLayout2.setOrientation(0);
                // Gravity 16 centres the avatar block and the close button vertically within the
                // header row.
                linearLayout2.setGravity(16);

                FrameLayout frameLayout = new FrameLayout(mainActivity);
                frameLayout.setBackground(ViewFactory.gradient(ViewFactory.dpFloat(mainActivity, 24.0f), -13344897, -11566429));
                frameLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewFactory.dp(mainActivity, 48), ViewFactory.dp(mainActivity, 48)));
                TextView textView = new TextView(mainActivity);
                String path = pageInfo.path;
                Set features = pageInfo.has;
                String photo = pageInfo.photo;
                String initial = StringsKt.take(StringsKt.trim((CharSequence) pageInfo.user).toString(), 1);
                if (StringsKt.isBlank(initial)) {
                    initial = "\u061f";
                }
                textView.setText(initial);
                Typeface typeface = pageListBuilder.fontVazir;
                textView.setTypeface(typeface);
                textView.setTypeface(textView.getTypeface(), 1);
                textView.setTextColor(-1);
                textView.setTextSize(19.0f);
                textView.setGravity(17);
                frameLayout.addView(textView, new FrameLayout.LayoutParams(-1, -1));

                // The photo view is added after the letter, so it draws over the letter and the
                // letter stays visible until an image arrives. The 24dp corner radius on a 48dp
                // square, clipped to the outline, gives a circle.
                if (!StringsKt.isBlank(photo)) {
                    ImageView imageView = new ImageView(mainActivity);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setClipToOutline(true);
                    imageView.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
                    imageView.setBackground(ViewFactory.roundedRect(0, ViewFactory.dpFloat(mainActivity, 24.0f), 0, 0));
                    frameLayout.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
                    new Thread(new ImageFetchTask(mainActivity, photo, new ValueMapper(2, imageView))).start();
                }

                LinearLayout linearLayout3 = new LinearLayout(mainActivity);
                linearLayout3.setOrientation(1);
                // Width 0 with weight 1 lets the text column take whatever space the 48dp avatar
                // leaves.
                LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
                infoParams.setMarginStart(ViewFactory.dp(mainActivity, 12));
                linearLayout3.setLayoutParams(infoParams);
                linearLayout3.setOnHierarchyChangeListener(new TextAlignListener());
                TextView textView2 = new TextView(mainActivity);
                textView2.setText(StringsKt.isBlank(userName) ? "کاربر سامانه" : userName);
                textView2.setTypeface(typeface);
                textView2.setTypeface(textView2.getTypeface(), 1);
                textView2.setTextSize(16.5f);
                textView2.setTextColor(-16049357);
                linearLayout3.addView(textView2);
                TextView textView3 = new TextView(mainActivity);
                String role = pageInfo.role;
                String string = ((SharedPreferences) mainActivity.getPrefs().store).getString("serverTitle", "");
                // A null from the preference store becomes "", so the later join and checks never
                // receive null.
                String serverTitle = string == null ? "" : string;
                ArrayList arrayList = new ArrayList();
                for (Object part : ArraysKt.asList(new String[]{role, serverTitle})) {
                    if (!StringsKt.isBlank((String) part)) {
                        arrayList.add(part);
                    }
                }
                textView3.setText(CollectionsKt.joinToString(arrayList, " · ", "", "", -1, "...", null));
                textView3.setTypeface(typeface);
                textView3.setTextSize(12.5f);
                textView3.setTextColor(-10785918);
                textView3.setMaxLines(1);
                textView3.setEllipsize(TextUtils.TruncateAt.END);
                linearLayout3.addView(textView3);
                TextView textView4 = new TextView(mainActivity);
                textView4.setText("مشاهده و ویرایش پروفایل \u203a");
                textView4.setTypeface(typeface);
                textView4.setTypeface(textView4.getTypeface(), 1);
                textView4.setTextSize(11.5f);
                textView4.setTextColor(themeColor);
                linearLayout3.addView(textView4);

                LinearLayout linearLayout4 = new LinearLayout(mainActivity);
                linearLayout4.setOrientation(0);
                linearLayout4.setGravity(16);
                linearLayout4.setBackground(ViewFactory.ripple(ViewFactory.roundedRect(0, ViewFactory.dpFloat(mainActivity, 18.0f), 0, 0)));
                linearLayout4.setPadding(ViewFactory.dp(mainActivity, 4), ViewFactory.dp(mainActivity, 4), ViewFactory.dp(mainActivity, 4), ViewFactory.dp(mainActivity, 4));
                linearLayout4.setContentDescription("پروفایل من");
                linearLayout4.setClickable(true);
                linearLayout4.setOnClickListener(new ClickAction(new SheetActionTask(pageListBuilder, 10), 0));
                linearLayout4.addView(frameLayout);
                linearLayout4.addView(linearLayout3);
                // Weight 1 gives the profile block all the width not used by the fixed 40dp close
                // button.
                linearLayout2.addView(linearLayout4, new LinearLayout.LayoutParams(0, -2, 1.0f));

                SheetActionTask sheetActionTask = new SheetActionTask(pageListBuilder, 9);
                FrameLayout frameLayout2 = new FrameLayout(mainActivity);
                frameLayout2.setContentDescription("بستن");
                frameLayout2.setBackground(ViewFactory.ripple(ViewFactory.roundedRect(-591363, ViewFactory.dpFloat(mainActivity, 14.0f), 0, 0)));
                ImageView imageView2 = new ImageView(mainActivity);
                imageView2.setImageResource(R.drawable.ic_close);
                imageView2.setColorFilter(-10785918);
                frameLayout2.addView(imageView2, new FrameLayout.LayoutParams(ViewFactory.dp(mainActivity, 18), ViewFactory.dp(mainActivity, 18), 17));
                frameLayout2.setLayoutParams(new LinearLayout.LayoutParams(ViewFactory.dp(mainActivity, 40), ViewFactory.dp(mainActivity, 40)));
                frameLayout2.setOnClickListener(new ClickAction(sheetActionTask, 0));
                linearLayout2.addView(frameLayout2);

                linearLayout.addView(linearLayout2);

                ArrayList arrayList2 = new ArrayList();
                // The shortcut tiles for search, chat, forms and phone appear only when the
                // matching feature is in pageInfo.has. Refresh is always added, and always last.
                if (features.contains("search")) {
                    arrayList2.add(new Triple(Integer.valueOf(R.drawable.ic_search), "جستجو", new SheetActionTask(pageListBuilder, 4)));
                }
                if (features.contains("chat")) {
                    arrayList2.add(new Triple(Integer.valueOf(R.drawable.ic_chat), "گفتگو", new SheetActionTask(pageListBuilder, 5)));
                }
                if (features.contains("forms")) {
                    arrayList2.add(new Triple(Integer.valueOf(R.drawable.ic_form), "فرم\u200cها", new SheetActionTask(pageListBuilder, 6)));
                }
                if (features.contains("phone")) {
                    arrayList2.add(new Triple(Integer.valueOf(R.drawable.ic_phone), "تماس", new SheetActionTask(pageListBuilder, 7)));
                }
                arrayList2.add(new Triple(Integer.valueOf(R.drawable.ic_refresh), "تازه\u200cسازی", new SheetActionTask(pageListBuilder, 8)));

                LinearLayout linearLayout5 = new LinearLayout(mainActivity);
                linearLayout5.setOrientation(0);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                rowParams.topMargin = ViewFactory.dp(mainActivity, 16);
                linearLayout5.setLayoutParams(rowParams);
                int index = 0;
                // Each tile has width 0 and weight 1, so the 1 to 5 tiles share the row equally.
                // Refresh is always present.
                for (Object entry : arrayList2) {
                    int nextIndex = index + 1;
                    // The index can only go negative through int overflow.
                    if (index < 0) {
                        CollectionsKt.throwIndexOverflow();
                        throw null;
                    }
                    Triple menuItem = (Triple) entry;
                    int iconRes = ((Number) menuItem.getFirst()).intValue();
                    String label = (String) menuItem.getSecond();
                    Function0 action = (Function0) menuItem.getThird();
                    LinearLayout linearLayout6 = new LinearLayout(mainActivity);
                    linearLayout6.setOrientation(1);
                    linearLayout6.setGravity(17);
                    linearLayout6.setBackground(ViewFactory.ripple(ViewFactory.roundedRect(-591363, ViewFactory.dpFloat(mainActivity, 18.0f), ViewFactory.dp(mainActivity, 1), -2300431)));
                    linearLayout6.setPadding(0, ViewFactory.dp(mainActivity, 10), 0, ViewFactory.dp(mainActivity, 8));
                    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
                    // Only tiles after the first get an 8dp start gap, so there are gaps between
                    // tiles but none before the first one.
                    if (index > 0) {
                        itemParams.setMarginStart(ViewFactory.dp(mainActivity, 8));
                    }
                    linearLayout6.setLayoutParams(itemParams);
                    linearLayout6.setOnClickListener(new ClickAction(action, 0));
                    ImageView imageView3 = new ImageView(mainActivity);
                    imageView3.setImageResource(iconRes);
                    imageView3.setColorFilter(themeColor);
                    imageView3.setLayoutParams(new LinearLayout.LayoutParams(ViewFactory.dp(mainActivity, 22), ViewFactory.dp(mainActivity, 22)));
                    linearLayout6.addView(imageView3);
                    TextView textView5 = new TextView(mainActivity);
                    textView5.setText(label);
                    textView5.setTypeface(typeface);
                    textView5.setTextSize(11.5f);
                    textView5.setTextColor(-16049357);
                    textView5.setGravity(17);
                    textView5.setPadding(0, ViewFactory.dp(mainActivity, 5), 0, 0);
                    textView5.setMaxLines(1);
                    linearLayout6.addView(textView5);
                    linearLayout5.addView(linearLayout6);
                    index = nextIndex;
                }
                linearLayout.addView(linearLayout5);

                EditText editText = new EditText(mainActivity);
                editText.setHint("جستجو در منو…");
                editText.setTypeface(typeface);
                editText.setTextSize(14.0f);
                editText.setTextColor(-16049357);
                editText.setHintTextColor(-10785918);
                editText.setBackground(ViewFactory.roundedRect(-591363, ViewFactory.dpFloat(mainActivity, 16.0f), ViewFactory.dp(mainActivity, 1), -2300431));
                editText.setPadding(ViewFactory.dp(mainActivity, 16), 0, ViewFactory.dp(mainActivity, 16), 0);
                editText.setSingleLine();
                LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, ViewFactory.dp(mainActivity, 48));
                searchParams.topMargin = ViewFactory.dp(mainActivity, 14);
                editText.setLayoutParams(searchParams);
                editText.addTextChangedListener(new InputWatcher(pageListBuilder));
                linearLayout.addView(editText);
                // The search field is added before rootLayout, so it stays above the rendered page
                // list.
                linearLayout.addView(pageListBuilder.rootLayout);

                // Pick the module whose path best matches the current page; an exact match wins, otherwise the longest prefix.
                String currentPath = PageListBuilder.normalizePath(path);
                Iterator it = pageInfo.mods.iterator();
                ModuleItem moduleItem = null;
                int bestScore = -1;
                while (it.hasNext()) {
                    ModuleItem candidate = (ModuleItem) it.next();
                    String normalizePath = PageListBuilder.normalizePath(candidate.url);
                    if (!normalizePath.equals("/")) {
                        int score;
                        if (normalizePath.equals(currentPath)) {
                            score = 10000;
                        } else if (StringsKt.startsWith(currentPath, normalizePath.concat("/"), false)) {
                            score = normalizePath.length();
                        } else {
                            score = -1;
                        }
                        // The comparison is strict, so on equal scores the earlier module in mods
                        // keeps the selection. A score of -1 never beats the starting -1, so when
                        // nothing matches, moduleItem stays null and selectedPageId becomes null.
                        if (score > bestScore) {
                            moduleItem = candidate;
                            bestScore = score;
                        }
                    }
                }
                String savedPath = PageListBuilder.savedPath;
                // A missing saved path (null) counts as a different page. The saved path is
                // compared with the normalized form of the current path, not the raw one.
                boolean samePath = savedPath != null && savedPath.equals(PageListBuilder.normalizePath(path));
                pageListBuilder.selectedPageId = moduleItem != null ? moduleItem.url : null;
                // Prefer the saved category on the same page, then the module's own, then the saved one if it still exists.
                String category;
                selection: {
                    if (samePath) {
                        String savedCategory = PageListBuilder.savedCategory;
                        // On the same page a saved category of null is accepted as is, so "no
                        // category" is restored as well. A non-null saved category is reused only
                        // while hasPage still accepts it.
                        if (savedCategory == null || PageListBuilder.hasPage(pageListBuilder, savedCategory)) {
                            category = PageListBuilder.savedCategory;
                            break selection;
                        }
                    }
                    // If the module's category fails hasPage, the value written to category here
                    // is overwritten by the fallback below.
                    if (moduleItem != null) {
                        category = moduleItem.category;
                        if (PageListBuilder.hasPage(pageListBuilder, category)) {
                            break selection;
                        }
                    }
                    if (PageListBuilder.hasPage(pageListBuilder, PageListBuilder.savedCategory)) {
                        category = PageListBuilder.savedCategory;
                    } else {
                        category = null;
                    }
                }
                // The page and category selections are both assigned before the first renderPages
                // call.
                pageListBuilder.selectedCategory = category;
                boolean restoreScroll = samePath && Intrinsics.areEqual(category, PageListBuilder.savedCategory);
                pageListBuilder.renderPages("");
                linearLayout.addView(pageListBuilder.createSectionHeader("برنامه"));
                LinearLayout linearLayout7 = new LinearLayout(mainActivity);
                linearLayout7.setOrientation(1);
                linearLayout7.setBackground(ViewFactory.roundedRect(-591363, ViewFactory.dpFloat(mainActivity, 20.0f), ViewFactory.dp(mainActivity, 1), -2300431));
                linearLayout7.setPadding(ViewFactory.dp(mainActivity, 6), ViewFactory.dp(mainActivity, 4), ViewFactory.dp(mainActivity, 6), ViewFactory.dp(mainActivity, 4));
                LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(-1, -2);
                settingsParams.topMargin = ViewFactory.dp(mainActivity, 8);
                linearLayout7.setLayoutParams(settingsParams);
                linearLayout7.addView(pageListBuilder.createNavRow(R.drawable.ic_customers, "پروفایل من", false, new SheetActionTask(pageListBuilder, 10)));
                linearLayout7.addView(pageListBuilder.createDivider());
                // When a key is unset, the switches start off for "biometric" and "callSpeaker"
                // and on for "notify".
                linearLayout7.addView(pageListBuilder.createSwitchRow(R.drawable.ic_fingerprint, "قفل با اثر انگشت", "هنگام باز کردن برنامه هویت شما تأیید شود", ((SharedPreferences) mainActivity.getPrefs().store).getBoolean("biometric", false), new SettingsToggleListener(pageListBuilder, 0)));
                linearLayout7.addView(pageListBuilder.createDivider());
                linearLayout7.addView(pageListBuilder.createSwitchRow(R.drawable.ic_speaker, "پخش صدای تماس از بلندگو", "خاموش: صدای تماس از گوشی (یا هدست) شنیده می\u200cشود", ((SharedPreferences) mainActivity.getPrefs().store).getBoolean("callSpeaker", false), new SettingsToggleListener(pageListBuilder, 1)));
                linearLayout7.addView(pageListBuilder.createDivider());
                linearLayout7.addView(pageListBuilder.createSwitchRow(R.drawable.ic_bell, "اعلان روی گوشی", "اعلان\u200cهای تازه وقتی برنامه بسته است", ((SharedPreferences) mainActivity.getPrefs().store).getBoolean("notify", true), new SettingsToggleListener(pageListBuilder, 2)));
                linearLayout7.addView(pageListBuilder.createDivider());
                linearLayout7.addView(pageListBuilder.createNavRow(R.drawable.ic_lock, "دسترسی\u200cهای گوشی", false, new SheetActionTask(pageListBuilder, 11)));
                linearLayout7.addView(pageListBuilder.createDivider());
                linearLayout7.addView(pageListBuilder.createNavRow(R.drawable.ic_download, "بررسی نسخه\u200cی جدید", false, new SheetActionTask(pageListBuilder, 0)));
                linearLayout7.addView(pageListBuilder.createDivider());
                linearLayout7.addView(pageListBuilder.createNavRow(R.drawable.ic_trash, "پاک کردن حافظه\u200cی موقت", false, new SheetActionTask(pageListBuilder, 1)));
                linearLayout7.addView(pageListBuilder.createDivider());
                linearLayout7.addView(pageListBuilder.createNavRow(R.drawable.ic_globe, "تغییر سامانه", false, new SheetActionTask(pageListBuilder, 2)));

                // The divider is added together with the logout row, so the list never ends with a
                // divider.
                if (features.contains("logout")) {
                    linearLayout7.addView(pageListBuilder.createDivider());
                    linearLayout7.addView(pageListBuilder.createNavRow(R.drawable.ic_logout, "خروج از حساب", true, new SheetActionTask(pageListBuilder, 3)));
                }
                linearLayout.addView(linearLayout7);

                TextView textView6 = new TextView(mainActivity);
                String persianDigits = HttpFetcher.toPersianDigits("1.7.0");
                String string2 = ((SharedPreferences) mainActivity.getPrefs().store).getString("systemVersion", "");
                // A null from the preference store becomes "". An empty version leaves the system
                // part out of the footer line.
                String systemVersion = string2 == null ? "" : string2;
                String systemPart = StringsKt.isBlank(systemVersion) ? "" : " · سامانه " + HttpFetcher.toPersianDigits(systemVersion);
                String host = StringsKt.removePrefix(StringsKt.removePrefix(mainActivity.getPrefs().getBaseUrl(), "https://"), "http://");
                textView6.setText("Sample Portal · نسخه\u200cی برنامه " + persianDigits + systemPart + "\n" + host);
                textView6.setTypeface(typeface);
                textView6.setTextSize(11.5f);
                textView6.setTextColor(-10785918);
                textView6.setGravity(17);
                textView6.setPadding(0, ViewFactory.dp(mainActivity, 18), 0, 0);
                linearLayout.addView(textView6);

                ScrollView scrollView3 = pageListBuilder.scroller;
                if (scrollView3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("scroll");
                    throw null;
                }
                BottomSheetDialog pageStore = pageListBuilder.pageStore;
                pageStore.setContentView(scrollView3);
                Window window = pageStore.getWindow();
                if (window != null) {
                    // Colour -1 is opaque white for the navigation bar.
                    window.setNavigationBarColor(-1);
                }
                // The scroll view's container is cleared to transparent (colour 0) so that nothing
                // fills the square area behind the sheet's rounded top corners.
                ViewParent parent = scrollView3.getParent();
                View parentView = parent instanceof View ? (View) parent : null;
                if (parentView != null) {
                    parentView.setBackgroundColor(0);
                }
                if (ViewFactory.isTablet(mainActivity)) {
                    pageStore.getBehavior().setMaxWidth(ViewFactory.dp(mainActivity, 680));
                }
                pageStore.getBehavior().setState(3);
                pageStore.getBehavior().setSkipCollapsed(true);
                pageStore.setOnDismissListener(new DismissListener(0, pageListBuilder));
                pageStore.show();

                View view3 = pageListBuilder.scroller;
                if (view3 != null) {
                    // The task is posted so that it runs after show() and the work already queued
                    // on the UI thread. restoreScroll is true only when the page and category both
                    // match the saved state.
                    view3.post(new WebTask(restoreScroll, pageListBuilder, linearLayout));
                    return emptyResult;
                }
                Intrinsics.throwUninitializedPropertyAccessException("scroll");
                throw null;
        }
    }
}

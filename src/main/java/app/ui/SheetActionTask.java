package app.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.permissions.PermissionListHelper;
import kotlin.jvm.internal.Intrinsics;
import views.ViewFactory;
import ir.rennoza.crm.MainActivity;
import ir.rennoza.crm.SetupActivity;

/**
 * Runs one action from the page sheet, chosen by action. Codes 0 to 10 each have their own branch.
 * Any other value, negative or larger, falls to default and opens the phone permissions sheet.
 * Every branch dismisses pageStore first, so the sheet is already closing when the next screen or
 * dialog appears.
 */
public final class SheetActionTask implements kotlin.jvm.functions.Function0 {
    public final int action;
    public final PageListBuilder holder;

    public SheetActionTask(PageListBuilder holder, int action) {
        this.action = action;
        this.holder = holder;

    }

    @Override
    public final Object invoke() {
        switch (this.action) {
            case 0:
                PageListBuilder holder0 = this.holder;
                holder0.pageStore.dismiss();
                SessionManager.checkForUpdates(holder0.activity, true, false);
                break;
            case 1:
                PageListBuilder holder1 = this.holder;
                holder1.pageStore.dismiss();
                final MainActivity activity2 = holder1.activity;
                WebView web = activity2.web;
                // web is required here. When it is null this branch throws instead of going on to
                // clear a cache that does not exist.
                if (web == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("web");
                    throw null;
                }
                // true also removes the disk cache, not only memory, so the retry below reloads
                // the page without cached files.
                web.clearCache(true);
                Toast.makeText(activity2, "حافظه‌ی موقت پاک شد", 0).show();
                activity2.retryConnection();
                break;
            case 2:
                PageListBuilder holder2 = this.holder;
                holder2.pageStore.dismiss();
                PageListBuilder splash = holder2;
                MainActivity activity1 = splash.activity;
                Intent intent2 = new Intent(activity1, SetupActivity.class);
                activity1.startActivity(intent2);
                break;
            case 3:
                PageListBuilder holder3 = this.holder;
                holder3.pageStore.dismiss();
                // Cases 3 to 7 differ only in the name they pass to runPageAction.
                holder3.activity.runPageAction("logout");
                break;
            case 4:
                PageListBuilder holder4 = this.holder;
                holder4.pageStore.dismiss();
                holder4.activity.runPageAction("search");
                break;
            case 5:
                PageListBuilder holder5 = this.holder;
                holder5.pageStore.dismiss();
                holder5.activity.runPageAction("chat");
                break;
            case 6:
                PageListBuilder holder6 = this.holder;
                holder6.pageStore.dismiss();
                holder6.activity.runPageAction("forms");
                break;
            case 7:
                PageListBuilder holder7 = this.holder;
                holder7.pageStore.dismiss();
                holder7.activity.runPageAction("phone");
                break;
            case 8:
                PageListBuilder holder8 = this.holder;
                holder8.pageStore.dismiss();
                holder8.activity.retryConnection();
                break;
            case 9:
                this.holder.pageStore.dismiss();
                break;
            case 10:
                PageListBuilder holder9 = this.holder;
                holder9.pageStore.dismiss();
                holder9.activity.loadPath("/Profile");
                break;
            default:
                // Phone permissions bottom sheet
                PageListBuilder holder10 = this.holder;
                holder10.pageStore.dismiss();
                MainActivity activity = holder10.activity;
                ThemeColors th = activity.theme;
                final PermissionListHelper ui = new PermissionListHelper(activity, th);

                LinearLayout root = new LinearLayout(activity);
                root.setOrientation(LinearLayout.VERTICAL);
                // Right-to-left, so the Persian labels and the rows start from the right edge.
                root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                root.setBackground(ViewFactory.roundedRect(-1, ViewFactory.dpFloat(activity, 26), 0, 0));
                root.setPadding(ViewFactory.dp(activity, 16), ViewFactory.dp(activity, 10), ViewFactory.dp(activity, 16), ViewFactory.dp(activity, 18));

                View handle = new View(activity);
                handle.setBackground(ViewFactory.roundedRect(0xFFDCE5F1, ViewFactory.dpFloat(activity, 3), 0, 0));
                LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(ViewFactory.dp(activity, 42), ViewFactory.dp(activity, 5));
                hlp.gravity = Gravity.CENTER_HORIZONTAL;
                hlp.bottomMargin = ViewFactory.dp(activity, 12);
                root.addView(handle, hlp);

                TextView title = new TextView(activity);
                title.setText("دسترسی‌های گوشی");
                Typeface typeface = (Typeface) ui.fn;
                title.setTypeface(typeface);
                // Bold is applied on top of the custom typeface. Swapping these two calls would
                // replace the bold face with the plain one.
                title.setTypeface(title.getTypeface(), Typeface.BOLD);
                title.setTextSize(17);
                title.setTextColor(0xFF0B1B33);
                root.addView(title);

                TextView sub = new TextView(activity);
                sub.setText("برای کار کامل برنامه (تماس، اعلان، دوربین و موقعیت) این دسترسی‌ها را فعال کنید.");
                sub.setTypeface(typeface);
                sub.setTextSize(12.5f);
                sub.setTextColor(0xFF5B6B82);
                sub.setPadding(0, ViewFactory.dp(activity, 4), 0, ViewFactory.dp(activity, 10));
                root.addView(sub);


                TextView allBtn = new TextView(activity);
                allBtn.setText("فعال کردن همه");
                allBtn.setTypeface(typeface);
                allBtn.setTypeface(allBtn.getTypeface(), Typeface.BOLD);
                allBtn.setTextSize(14);
                allBtn.setGravity(Gravity.CENTER);
                allBtn.setTextColor(0xFFFFFFFF);

                GradientDrawable abg = ViewFactory.gradient(ViewFactory.dpFloat(activity, 16), 0xFF345F7F, 0xFF4F82A3);

                // With no mask layer the ripple is clipped to the gradient, so it stays inside the
                // 16dp rounded corners.
                allBtn.setBackground(new RippleDrawable(android.content.res.ColorStateList.valueOf(0x33FFFFFF), abg, null));

                allBtn.setOnClickListener(new SheetClickListener(ui, 0));
                LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-1, ViewFactory.dp(activity, 46));
                alp.bottomMargin = ViewFactory.dp(activity, 10);
                root.addView(allBtn, alp);

                ScrollView sv = new ScrollView(activity);
                // ui.container must not have a parent yet, because ScrollView.addView throws if it
                // is already attached elsewhere.
                sv.addView((LinearLayout) ui.container);
                root.addView(sv, new LinearLayout.LayoutParams(-1, -2));

                TextView openSys = new TextView(activity);
                openSys.setText("باز کردن تنظیمات برنامه در گوشی");
                openSys.setTypeface(typeface);
                openSys.setTextSize(13);
                openSys.setGravity(Gravity.CENTER);
                openSys.setTextColor(th.background);
                openSys.setPadding(0, ViewFactory.dp(activity, 12), 0, 0);
                openSys.setOnClickListener(new SheetClickListener(ui, 1));
                root.addView(openSys);

                // Fills the list after the sheet views exist, so the rows go into the container
                // already placed inside sv.
                ui.renderPermissionList();

                com.google.android.material.bottomsheet.BottomSheetDialog d2 = (com.google.android.material.bottomsheet.BottomSheetDialog) ui.dispatcher;
                // The content must be set before the parent lookup below. Before this call root
                // has no parent and the background stays as it is.
                d2.setContentView(root);
                // Let the sheet's rounded background show through its container
                ViewParent parent = root.getParent();
                if (parent instanceof View) {
                    ((View) parent).setBackgroundColor(Color.TRANSPARENT);
                }

                d2.setOnDismissListener(new DismissListener(1, ui));
                // The activity keeps a reference to the sheet before it is shown, so it holds it
                // for as long as the sheet is visible.
                activity.dialog = ui;
                d2.show();

        }
        return kotlin.Unit.INSTANCE;
    }
}

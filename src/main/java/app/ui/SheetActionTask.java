/*
 * Implements Kotlin's Function0, so invoke() performs the chosen action and then returns Unit from
 * every branch. All of its state comes through pageList: its sheet is the one dismissed, and its
 * activity receives the follow-up call. The default branch builds a second bottom sheet around a
 * PermissionListHelper. The helper supplies the typeface, the list container and the dialog, and
 * the helper is stored on the activity before the dialog is shown.
 */
package app.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.permissions.PermissionListHelper;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import kotlin.jvm.internal.Intrinsics;
import views.ViewFactory;
import ir.rennoza.crm.MainActivity;
import ir.rennoza.crm.SetupActivity;

/**
 * Runs one action from the page sheet, chosen by action. Codes 0 to 10 each have their own branch.
 * Any other value, negative or larger, falls to default and opens the phone permissions sheet.
 * Every branch dismisses sheet first, so the sheet is already closing when the next screen or
 * dialog appears.
 */
public final class SheetActionTask implements kotlin.jvm.functions.Function0 {
    /**
     * Fixed at construction, so one instance always performs the same action.
     */
    public final int action;
    public final PageListBuilder pageList;

    public SheetActionTask(PageListBuilder pageList, int action) {
        this.action = action;
        this.pageList = pageList;

    }

    @Override
    public final Object invoke() {
        switch (this.action) {
            case 0:
                this.pageList.sheet.dismiss();
                SessionManager.checkForUpdates(this.pageList.activity, true, false);
                break;
            case 1:
                this.pageList.sheet.dismiss();
                // The sheet is already dismissed before this check, so an uninitialized WebView
                // throws after the sheet has started closing.
                WebView web = this.pageList.activity.web;
                if (web == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("web");
                    throw null;
                }
                // Passing true also deletes the cached files on disk, not only the in-memory
                // cache. The toast and retryConnection run after that, so the reload starts with
                // an empty cache.
                web.clearCache(true);
                Toast.makeText(this.pageList.activity, "حافظه‌ی موقت پاک شد", Toast.LENGTH_SHORT).show();
                this.pageList.activity.retryConnection();
                break;
            case 2:
                this.pageList.sheet.dismiss();
                this.pageList.activity.startActivity(new Intent(this.pageList.activity, SetupActivity.class));
                break;
            case 3:
                this.pageList.sheet.dismiss();
                this.pageList.activity.runPageAction("logout");
                break;
            case 4:
                this.pageList.sheet.dismiss();
                this.pageList.activity.runPageAction("search");
                break;
            case 5:
                this.pageList.sheet.dismiss();
                this.pageList.activity.runPageAction("chat");
                break;
            case 6:
                this.pageList.sheet.dismiss();
                this.pageList.activity.runPageAction("forms");
                break;
            case 7:
                this.pageList.sheet.dismiss();
                this.pageList.activity.runPageAction("phone");
                break;
            case 8:
                this.pageList.sheet.dismiss();
                this.pageList.activity.retryConnection();
                break;
            case 9:
                this.pageList.sheet.dismiss();
                break;
            case 10:
                this.pageList.sheet.dismiss();
                this.pageList.activity.loadPath("/Profile");
                break;
            default:
                // Phone permissions bottom sheet
                this.pageList.sheet.dismiss();
                MainActivity activity = this.pageList.activity;
                ThemeColors theme = activity.theme;
                // The helper is created before any views, because its typeface, container and
                // dialog are read while the layout is built.
                final PermissionListHelper sheet = new PermissionListHelper(activity, theme);

                LinearLayout root = new LinearLayout(activity);
                root.setOrientation(LinearLayout.VERTICAL);
                root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                root.setBackground(ViewFactory.roundedRect(Color.WHITE, ViewFactory.dpFloat(activity, 26), 0, 0));
                root.setPadding(ViewFactory.dp(activity, 16), ViewFactory.dp(activity, 10), ViewFactory.dp(activity, 16), ViewFactory.dp(activity, 18));

                // A small centered bar, 42 by 5, with a bottom margin that sits at the top of the
                // sheet above the title.
                View handle = new View(activity);
                handle.setBackground(ViewFactory.roundedRect(0xFFDCE5F1, ViewFactory.dpFloat(activity, 3), 0, 0));
                LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(ViewFactory.dp(activity, 42), ViewFactory.dp(activity, 5));
                handleParams.gravity = Gravity.CENTER_HORIZONTAL;
                handleParams.bottomMargin = ViewFactory.dp(activity, 12);
                root.addView(handle, handleParams);

                TextView title = new TextView(activity);
                title.setText("دسترسی‌های گوشی");
                // The helper's fn field carries the Typeface used by every text view in this
                // sheet.
                Typeface typeface = (Typeface) sheet.fn;
                title.setTypeface(typeface);
                // Passing the current typeface back with BOLD derives the bold form of the same
                // face, so the base typeface must be set first, as the line above does.
                title.setTypeface(title.getTypeface(), Typeface.BOLD);
                title.setTextSize(17);
                title.setTextColor(0xFF0B1B33);
                root.addView(title);

                TextView subtitle = new TextView(activity);
                subtitle.setText("برای کار کامل برنامه (تماس، اعلان، دوربین و موقعیت) این دسترسی‌ها را فعال کنید.");
                subtitle.setTypeface(typeface);
                subtitle.setTextSize(12.5f);
                subtitle.setTextColor(0xFF5B6B82);
                subtitle.setPadding(0, ViewFactory.dp(activity, 4), 0, ViewFactory.dp(activity, 10));
                root.addView(subtitle);


                TextView allBtn = new TextView(activity);
                allBtn.setText("فعال کردن همه");
                allBtn.setTypeface(typeface);
                allBtn.setTypeface(allBtn.getTypeface(), Typeface.BOLD);
                allBtn.setTextSize(14);
                allBtn.setGravity(Gravity.CENTER);
                allBtn.setTextColor(0xFFFFFFFF);

                GradientDrawable allBackground = ViewFactory.gradient(ViewFactory.dpFloat(activity, 16), 0xFF345F7F, 0xFF4F82A3);

                // The ripple colour 0x33FFFFFF is white at about 20 percent opacity (0x33 is 51 of
                // 255). With a null mask, the ripple is clipped to the gradient's rounded shape.
                allBtn.setBackground(new RippleDrawable(android.content.res.ColorStateList.valueOf(0x33FFFFFF), allBackground, null));

                allBtn.setOnClickListener(new SheetClickListener(sheet, 0));
                // The full-width button is 46 high with 10 below it before the scrolling list.
                LinearLayout.LayoutParams allParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewFactory.dp(activity, 46));
                allParams.bottomMargin = ViewFactory.dp(activity, 10);
                root.addView(allBtn, allParams);

                ScrollView scroll = new ScrollView(activity);
                // sheet.container must not have a parent yet, because ScrollView.addView throws if it
                // is already attached elsewhere.
                scroll.addView((LinearLayout) sheet.container);
                // With WRAP_CONTENT height, the scroll area takes only as much room as the list
                // needs.
                root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                TextView openSys = new TextView(activity);
                openSys.setText("باز کردن تنظیمات برنامه در گوشی");
                openSys.setTypeface(typeface);
                openSys.setTextSize(13);
                openSys.setGravity(Gravity.CENTER);
                openSys.setTextColor(theme.accent);
                openSys.setPadding(0, ViewFactory.dp(activity, 12), 0, 0);
                openSys.setOnClickListener(new SheetClickListener(sheet, 1));
                root.addView(openSys);

                // Fills the list after the sheet views exist, so the rows go into the container
                // already placed inside scroll.
                sheet.renderPermissionList();

                // The helper's dispatcher field is the BottomSheetDialog that will show this
                // layout.
                BottomSheetDialog dialog = (BottomSheetDialog) sheet.dispatcher;
                // setContentView must run before root.getParent(), because root has no parent
                // until the dialog adopts it.
                dialog.setContentView(root);
                // Let the sheet's rounded background show through its container
                ViewParent parent = root.getParent();
                if (parent instanceof View) {
                    ((View) parent).setBackgroundColor(Color.TRANSPARENT);
                }

                // Registered before show(), so a dismissal right after opening is still delivered
                // to the listener.
                dialog.setOnDismissListener(new DismissListener(1, sheet));
                // The activity keeps a reference to the open helper, assigned before the dialog
                // appears.
                activity.permissionsSheet = sheet;
                dialog.show();

        }
        return kotlin.Unit.INSTANCE;
    }
}

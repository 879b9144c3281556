/*
 * Builds drawables, dialogs and sizes for views made in code, as static helpers on a class that
 * cannot be instantiated. Sizes in dp are scaled by the display density. Shaped backgrounds are
 * GradientDrawables, which the ripple helper can wrap. iconFor maps a module's text to a drawable
 * resource by keyword. The dialog helpers create a dialog from a builder and may also show it, and
 * the trace helpers check whether tracing is on and trim section names. No state is kept between
 * calls.
 */
package views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import app.ui.ModuleItem;
import ir.rennoza.crm.R;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Small helpers that build the app's views in code.
 */
public final class ViewFactory {

    /**
     * Private, so the class is only used through its static methods.
     */
    private ViewFactory() {
    }

    /**
     * Rounds the scaled value to the nearest pixel: 10 dp at density 2.75 is 27.5 px, which rounds
     * to 28.
     */
    public static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Left unrounded, for sizes such as corner radii that take a float.
     */
    public static float dpFloat(Context context, float value) {
        return value * context.getResources().getDisplayMetrics().density;
    }

    /** A rectangle filled with fill, corners of radius, and a stroke when strokeWidth is above 0. */
    public static GradientDrawable roundedRect(int fill, float radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        // A width of 0 or less leaves the shape without a border, and strokeColor is then ignored.
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    /**
     * Same arguments and result as roundedRect; rounded and roundedBackground below are further
     * names for the same call.
     */
    public static GradientDrawable roundRect(int fill, float radius, int strokeWidth, int strokeColor) {
        return roundedRect(fill, radius, strokeWidth, strokeColor);
    }

    public static GradientDrawable rounded(int fill, float radius, int strokeWidth, int strokeColor) {
        return roundedRect(fill, radius, strokeWidth, strokeColor);
    }

    public static GradientDrawable roundedBackground(int fill, float radius, int strokeWidth, int strokeColor) {
        return roundedRect(fill, radius, strokeWidth, strokeColor);
    }

    /** A diagonal two-colour gradient with rounded corners. */
    public static GradientDrawable gradient(float radius, int startColor, int endColor) {
        // TL_BR runs startColor at the top-left corner to endColor at the bottom-right.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{startColor, endColor});
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /** Wraps content in a light touch ripple; with no mask the ripple keeps to the content's shape. */
    public static Drawable ripple(Drawable content) {
        // ColorStateList.valueOf gives the ripple the same colour in every view state.
        return new RippleDrawable(ColorStateList.valueOf(0x1F345F7F), content, null);
    }

    public static boolean isTablet(Context context) {
        // Uses the smallest width, so the answer does not change on rotation: a 411 by 891 dp
        // screen is not a tablet in either orientation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Picks a module's icon from its icon name, address and title. */
    public static int iconFor(ModuleItem item) {
        // Joins the three fields with spaces and lower-cases them with Locale.ROOT, so matching
        // ignores case whatever the device locale is. A null field becomes the text "null" rather
        // than throwing, but item itself must not be null.
        String key = (item.icon + " " + item.url + " " + item.title).toLowerCase(Locale.ROOT);
        // Checks run in order and the first match wins: a title such as "Customer chat" gets
        // ic_customers, not ic_chat. Each check also tests a Persian keyword, so titles in that
        // language match too.
        if (key.contains("customer") || key.contains("contact") || key.contains("مشتری")) {
            return R.drawable.ic_customers;
        }
        if (key.contains("chat") || key.contains("message") || key.contains("گفتگو")) {
            return R.drawable.ic_chat;
        }
        if (key.contains("form") || key.contains("فرم")) {
            return R.drawable.ic_form;
        }
        if (key.contains("call") || key.contains("phone") || key.contains("voip") || key.contains("تماس")) {
            return R.drawable.ic_phone;
        }
        // "notif" is a prefix, so it matches both "notify" and "notifications".
        if (key.contains("notif") || key.contains("اعلان")) {
            return R.drawable.ic_bell;
        }
        if (key.contains("search") || key.contains("جستجو")) {
            return R.drawable.ic_search;
        }
        // Settings modules get the theme icon.
        if (key.contains("setting") || key.contains("تنظیم")) {
            return R.drawable.ic_theme;
        }
        // Anything unmatched falls back to the generic apps icon, including an item whose fields
        // are all empty.
        return R.drawable.ic_apps;
    }

    /**
     * Only creates the dialog; the caller decides when to show it.
     */
    public static AlertDialog create(AlertDialog.Builder builder) {
        return builder.create();
    }

    public static AlertDialog show(AlertDialog.Builder builder) {
        // Created and then shown, and the dialog is returned so callers can reach its buttons or
        // dismiss it.
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Same as show.
     */
    public static AlertDialog showDialog(AlertDialog.Builder builder) {
        return show(builder);
    }

    public static <T> List<T> listOf(T item) {
        // The list is immutable, so add or remove on it throws UnsupportedOperationException.
        return Collections.singletonList(item);
    }

    public static boolean isTraceEnabled() {
        // Trace.isEnabled exists only from API 29 (Q). The version check runs first, so older
        // devices get false without making that call.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && android.os.Trace.isEnabled();
    }

    /** Trace section names are limited to 127 characters. */
    public static String traceLabel(String label) {
        // Keeps the first 127 characters; a label of 127 characters or fewer is returned
        // unchanged. A null label throws.
        return label.length() <= 127 ? label : label.substring(0, 127);
    }
}

/*
 * Keeps five untyped final fields whose contents depend on which of three constructors built the
 * object, and each method casts them to the types it expects. Built with an activity and theme
 * colors, it assembles permission rows, reads each row's grant state and renders icon, text and
 * action views into a vertical layout, with helpers that launch intents and fall back to the app
 * details settings screen. Built with an adapter callback, it keeps a pool of update ops plus a
 * pending list and a postponed list, maps positions through postponed ops of types 1, 2, 4 and 8
 * (add, remove, update and move in the exception messages and callback calls), splits remove and
 * update ops into contiguous runs and reports everything to the callback. Built with a context and
 * task executor, it only creates WorkManager constraint trackers. A method called on an object
 * whose constructor stored other types fails with a ClassCastException.
 */
package app.permissions;

import java.util.ArrayList;

public final class PermissionListHelper {
    /**
     * Every field is typed Object, so the chosen constructor decides what it holds; context, for
     * example, is the activity, an update-op pool or a plain Context.
     */
    public final Object context;
    public final Object p;
    public final Object fn;
    public final Object container;
    public final Object dispatcher;

    /**
     * Stores the activity and colors, loads the font resource once so every rendered row shares
     * it, and creates the vertical layout that renderPermissionList clears and refills.
     */
    public PermissionListHelper(ir.rennoza.crm.MainActivity context, app.ui.ThemeColors colors) {
        this.context = context;
        this.p = colors;
        fn = androidx.core.content.res.ResourcesCompat.getFont(context, ir.rennoza.crm.R.font.vazir);
        dispatcher = new com.google.android.material.bottomsheet.BottomSheetDialog(context);
        android.widget.LinearLayout layout = new android.widget.LinearLayout(context);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        container = layout;
    }

    /** Builds the permission rows to show; some rows depend on the Android version or on a stored token. */
    public java.util.ArrayList buildPermissionItems() {
        java.util.ArrayList items = new java.util.ArrayList();
        // The SDK level is read once and gates three rows: POST_NOTIFICATIONS needs TIRAMISU, the
        // ic_phone row UPSIDE_DOWN_CAKE and the ic_download row O; the mic, camera, location,
        // battery and overlay rows are always added, so the list holds five to nine items.
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Rows naming runtime permissions pass them as the fifth argument with a null last
            // argument; every later non-runtime row passes null permissions and a second
            // PermissionCheck instead, so each item carries one or the other.
            items.add(new app.ui.PermissionItem(ir.rennoza.crm.R.drawable.ic_bell, "اعلان‌ها",
                    "پیام‌ها، تماس‌ها و یادآوری‌ها روی گوشی",
                    new app.ui.PermissionCheck(this, 8), new String[]{"android.permission.POST_NOTIFICATIONS"}, null));
        }
        items.add(new app.ui.PermissionItem(ir.rennoza.crm.R.drawable.ic_mic, "میکروفون",
                "تماس صوتی، تماس ویپ و پیام صوتی",
                new app.ui.PermissionCheck(this, 0), new String[]{"android.permission.RECORD_AUDIO"}, null));
        items.add(new app.ui.PermissionItem(ir.rennoza.crm.R.drawable.ic_theme, "دوربین",
                "تماس تصویری و گرفتن عکس برای پیوست",
                new app.ui.PermissionCheck(this, 1), new String[]{"android.permission.CAMERA"}, null));
        // Fine and coarse location share one row and are listed together in its permission array.
        items.add(new app.ui.PermissionItem(ir.rennoza.crm.R.drawable.ic_globe, "موقعیت مکانی",
                "ثبت محل بازدید و حضور",
                new app.ui.PermissionCheck(this, 2), new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, null));
        // The token row is added only when the store returns a non-null token.
        String pushToken = app.ui.DeviceTokenStore.instance.loadToken((ir.rennoza.crm.MainActivity)this.context);
        boolean haveToken = pushToken != null;
        if (haveToken) {
            // Unlike the other rows, this one's grant check is a ValueSupplier rather than a
            // PermissionCheck.
            items.add(new app.ui.PermissionItem(ir.rennoza.crm.R.drawable.ic_globe, "اتصال زنده در پس‌زمینه",
                    "تماس‌ها و پیام‌ها مثل پیام‌رسان‌ها فوراً برسند، حتی وقتی برنامه بسته است",
                    new app.ui.ValueSupplier(2), null, new app.ui.PermissionCheck(this, 3)));
        }
        items.add(new app.ui.PermissionItem(ir.rennoza.crm.R.drawable.ic_refresh, "اجرا در پس‌زمینه (باتری)",
                "Acme Desk را در فهرست باتری «بهینه‌سازی نشود» کنید تا تماس‌ها برسد",
                new app.ui.PermissionCheck(this, 4), null, new app.ui.PermissionCheck(this, 5)));
        if (sdk >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            items.add(new app.ui.PermissionItem(ir.rennoza.crm.R.drawable.ic_phone, "نمایش تماس روی صفحه‌ی قفل",
                    "صفحه‌ی تماس ورودی فوراً و تمام‌صفحه باز شود",
                    new app.ui.PermissionCheck(this, 6), null, new app.ui.PermissionCheck(this, 7)));
        }
        items.add(new app.ui.PermissionItem(ir.rennoza.crm.R.drawable.ic_apps, "نمایش روی برنامه‌های دیگر",
                "سافت‌فون هنگام تماس روی هر برنامه‌ای باز شود",
                new app.ui.PermissionCheck(this, 9), null, new app.ui.PermissionCheck(this, 10)));
        if (sdk >= android.os.Build.VERSION_CODES.O) {
            items.add(new app.ui.PermissionItem(ir.rennoza.crm.R.drawable.ic_download, "نصب به‌روزرسانی",
                    "نسخه‌ی جدید برنامه از داخل خود برنامه نصب شود",
                    new app.ui.PermissionCheck(this, 11), null, new app.ui.PermissionCheck(this, 12)));
        }
        // List order is the on-screen order, since renderPermissionList adds views in iteration
        // order.
        return items;
    }

    /** لیست مجوزهای مرتبط را بازسازی می‌کند و هر سطر را با علائم وضعیت نمایش می‌دهد. */
    public void renderPermissionList() {
        // Needs the activity-and-colors constructor, because context, p and container are cast to
        // MainActivity, ThemeColors and LinearLayout.
        app.ui.ThemeColors colors = (app.ui.ThemeColors)this.p;
        ir.rennoza.crm.MainActivity ctx = (ir.rennoza.crm.MainActivity)this.context;
        android.widget.LinearLayout container = (android.widget.LinearLayout)this.container;
        // Clearing first makes a repeat call rebuild the rows instead of appending, so it can be
        // called again to refresh every row after a grant changes.
        container.removeAllViews();
        // Items are rebuilt on each call, so the SDK and token conditions are evaluated anew every
        // time.
        java.util.ArrayList items = this.buildPermissionItems();
        // شاخص ضمن تکرار، تعیین می‌کند آیا خطِ جداکننده پس از سطر فعلی لازم است یا نه
        int index = 0;
        for (Object entry : items) {
            int i = index;
            index++;
            app.ui.PermissionItem item = (app.ui.PermissionItem)entry;
            // The font loaded once in the constructor is reused by every label, description and
            // action view.
            android.graphics.Typeface font = (android.graphics.Typeface)this.fn;
            // وضعیت مجوز را از بررسی‌کننده‌ی مربوط به همین سطر می‌خوانیم
            boolean granted = ((Boolean)item.isGranted.invoke()).booleanValue();
            // پیکربندی ردیف: آیکون + متن + دکمه‌ی اقدام
            android.widget.LinearLayout row = new android.widget.LinearLayout(ctx);
            row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setPadding(views.ViewFactory.dp(ctx, 4), views.ViewFactory.dp(ctx, 11), views.ViewFactory.dp(ctx, 4), views.ViewFactory.dp(ctx, 11));
            // آیکون در یک کانتینر مَربّعی با گوشهٔ گردِ رنگ‌دار
            android.widget.FrameLayout iconBox = new android.widget.FrameLayout(ctx);
            // The grant state picks both the icon box background and the icon tint, so a granted
            // row swaps the theme accent for a fixed colour.
            iconBox.setBackground(views.ViewFactory.roundedRect(granted ? 0x1F16A34A : 0x1F2563EB, views.ViewFactory.dpFloat(ctx, 12.0f), 0, 0));
            android.widget.ImageView icon = new android.widget.ImageView(ctx);
            icon.setImageResource(item.iconRes);
            icon.setColorFilter(granted ? 0xFF16A34A : colors.accent);
            iconBox.addView(icon, new android.widget.FrameLayout.LayoutParams(views.ViewFactory.dp(ctx, 20), views.ViewFactory.dp(ctx, 20), android.view.Gravity.CENTER));
            row.addView(iconBox, new android.widget.LinearLayout.LayoutParams(views.ViewFactory.dp(ctx, 38), views.ViewFactory.dp(ctx, 38)));
            android.widget.LinearLayout textCol = new android.widget.LinearLayout(ctx);
            textCol.setOrientation(android.widget.LinearLayout.VERTICAL);
            android.widget.TextView label = new android.widget.TextView(ctx);
            label.setText(item.label);
            label.setTypeface(font);
            label.setTextSize(14.5f);
            label.setTextColor(0xFF0B1B33);
            textCol.addView(label);
            android.widget.TextView desc = new android.widget.TextView(ctx);
            desc.setText(item.description);
            desc.setTypeface(font);
            desc.setTextSize(11.5f);
            desc.setTextColor(0xFF5B6B82);
            textCol.addView(desc);
            // Zero width with weight 1 lets the text column take whatever horizontal space the
            // icon box and the action button leave.
            android.widget.LinearLayout.LayoutParams textLp = new android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            textLp.setMarginStart(views.ViewFactory.dp(ctx, 12));
            textLp.setMarginEnd(views.ViewFactory.dp(ctx, 8));
            row.addView(textCol, textLp);
            // دکمه‌ی اقدام: فعال یا فعال‌سازی
            android.widget.TextView action = new android.widget.TextView(ctx);
            action.setTypeface(font);
            // Bold is layered on the loaded font, so this call must follow setTypeface(font), which
            // would otherwise replace it.
            action.setTypeface(action.getTypeface(), android.graphics.Typeface.BOLD);
            action.setTextSize(12.0f);
            action.setGravity(android.view.Gravity.CENTER);
            action.setPadding(views.ViewFactory.dp(ctx, 12), 0, views.ViewFactory.dp(ctx, 12), 0);
            if (granted) {
                action.setText("فعال ✓");
                action.setTextColor(0xFF15803D);
                action.setBackground(views.ViewFactory.roundedRect(0x1A16A34A, views.ViewFactory.dpFloat(ctx, 14.0f), views.ViewFactory.dp(ctx, 1), 0x4016A34A));
            } else {
                action.setText("فعال‌سازی");
                action.setTextColor(0xFFFFFFFF);
                // Ungranted rows get a ripple over the rounded background; with a null mask the
                // ripple is clipped by the content drawable.
                android.graphics.drawable.GradientDrawable bg = views.ViewFactory.roundedRect(0xFF345F7F, views.ViewFactory.dpFloat(ctx, 14.0f), 0, 0);
                android.content.res.ColorStateList tint = android.content.res.ColorStateList.valueOf(0x33FFFFFF);
                android.graphics.drawable.RippleDrawable ripple = new android.graphics.drawable.RippleDrawable(tint, bg, null);
                action.setBackground(ripple);
            }
            // Wrap-content width with a fixed 32 dp height keeps every action button the same
            // height whatever its text length.
            row.addView(action, new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, views.ViewFactory.dp(ctx, 32)));
            // فقط ردیف‌های فعال‌سازی‌نشده پاسخ ضربه دارند؛ ردیف‌های فعال صرف نمایش هستند
            if (!granted) {
                // One handler instance serves both the button and the whole row, so tapping either
                // runs the same action for this item.
                app.ui.ClickHandler handler = new app.ui.ClickHandler(item, 3, this);
                action.setOnClickListener(handler);
                row.setOnClickListener(handler);
            }
            container.addView(row);
            // جداکنندهٔ ظریف میان ردیف‌ها، جز ردیف آخر
            if (i < (items.size() - 1)) {
                android.view.View divider = new android.view.View(ctx);
                divider.setBackgroundColor(0xFFDCE5F1);
                // Height 1 is in raw pixels, not dp, so the line stays one pixel thick on every
                // density; the start margin indents it past the icon column.
                android.widget.LinearLayout.LayoutParams divLp = new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1);
                divLp.setMarginStart(views.ViewFactory.dp(ctx, 52));
                container.addView(divider, divLp);
            }
        }
    }

    /** Whether a postponed add or move op ends up at the given position. */
    public boolean hasUpdateAt(int position) {
        // Each postponed add or move is mapped only through the ops queued after it, starting at
        // index i + 1, so only later ops shift its positions.
        java.util.ArrayList updates = (java.util.ArrayList)this.fn;
        int size = updates.size();
        for (int i = 0; i < size; i++) {
            recycler.UpdateOp op = (recycler.UpdateOp)updates.get(i);
            int type = op.type;
            if (type == 8) {
                // Example: a move from 2 to 5 followed by a remove of 1 item at 0 maps target 5 to
                // 4, so hasUpdateAt(4) is true.
                if (this.findPositionOffset(op.itemCount, i + 1) == position) return true;
            } else if (type == 1) {
                // Each added position is checked separately; one removed by a later op maps to -1
                // and so never matches a non-negative position.
                int end = op.positionStart + op.itemCount;
                for (int p = op.positionStart; p < end; ++p) {
                    if (this.findPositionOffset(p, i + 1) == position) return true;
                }
            }
        }
        return false;
    }

    /**
     * Any pending op whose type is not 1, 2, 4 or 8 skips the switch, yet every op in both lists
     * is still returned to the pool.
     */
    public void dispatchUpdates() {
        recycler.AdapterCallback adapterCallback = (recycler.AdapterCallback)this.dispatcher;
        // hands the postponed ops to the callback, then applies the pending ones
        java.util.ArrayList updates = (java.util.ArrayList)this.fn;
        // Postponed ops only get onDispatch here, because addUpdateOp already applied their
        // offsets when it queued them.
        for (int i = 0; i < updates.size(); ++i) {
            adapterCallback.onDispatch((recycler.UpdateOp)updates.get(i));
        }
        // Recycling also clears the list, so the same ops cannot be released to the pool twice.
        this.recycleUpdateOps(updates);
        java.util.ArrayList pendingUpdates = (java.util.ArrayList)this.p;
        for (int i = 0; i < pendingUpdates.size(); ++i) {
            recycler.UpdateOp op = (recycler.UpdateOp)pendingUpdates.get(i);
            switch (op.type) {
                case 1: {
                    adapterCallback.onDispatch(op);
                    adapterCallback.offsetForAdd(op.positionStart, op.itemCount);
                    break;
                }
                case 2: {
                    adapterCallback.onDispatch(op);
                    // Removals here use the invisible-item offset, unlike addUpdateOp, which uses
                    // the laid-out-or-new-view variant.
                    adapterCallback.offsetPositionsForRemovingInvisible(op.positionStart, op.itemCount);
                    break;
                }
                case 4: {
                    adapterCallback.onDispatch(op);
                    adapterCallback.markItemsChanged(op.positionStart, op.itemCount);
                    break;
                }
                case 8: {
                    adapterCallback.onDispatch(op);
                    adapterCallback.offsetForMove(op.positionStart, op.itemCount);
                    break;
                }
            }
        }
        this.recycleUpdateOps(pendingUpdates);
    }

    /**
     * Applies a remove (2) or update (4) op for pre-layout: each item is mapped back through the
     * postponed ops, the mapped positions are grouped into contiguous runs, each run goes through
     * dispatchFirstPassOp and back to the pool, and the incoming op is released too.
     */
    public void preProcessOp(recycler.UpdateOp updateOp) {
        androidx.core.util.Pools.SimplePool updatePool = (androidx.core.util.Pools.SimplePool)this.context;
        // Adds and moves are rejected before anything is mapped, so no postponed op is changed for
        // them.
        if (updateOp.type == 1 || updateOp.type == 8) {
            throw new IllegalArgumentException("should not dispatch add or move for pre layout");
        }
        // offsetPositionForUpdates also edits the postponed ops, so this call and each call in the
        // loop change that list as a side effect.
        int runStart = this.offsetPositionForUpdates(updateOp.positionStart, updateOp.type);
        int positionStart = updateOp.positionStart;
        int step;
        switch (updateOp.type) {
            // For removals step is 0 because once an item is gone the next one sits at the same
            // original position; updates step forward one item at a time.
            case 2: {
                step = 0;
                break;
            }
            case 4: {
                step = 1;
                break;
            }
            default: {
                throw new IllegalArgumentException("op should be remove or update." + updateOp);
            }
        }
        int dispatchStart = positionStart;
        int count = 1;
        int index = 1;
        // Example, a remove of 3 items at 4 with no postponed ops: every item maps to 4, which
        // equals runStart, so a single run remove(4, 3) is sent.
        while (index < updateOp.itemCount) {
            int mappedPosition = this.offsetPositionForUpdates(positionStart + step * index, updateOp.type);
            boolean contiguous = false;
            switch (updateOp.type) {
                case 2: {
                    contiguous = (mappedPosition == runStart);
                    break;
                }
                case 4: {
                    if (mappedPosition == runStart + 1) {
                        contiguous = true;
                        break;
                    }
                    break;
                }
            }
            if (contiguous) {
                ++count;
            }
            else {
                // A break in contiguity closes the current run: it is dispatched at dispatchStart
                // and released, and a new run starts at this item's mapped position.
                final recycler.UpdateOp run = this.obtainUpdateOp(updateOp.type, runStart, count);
                this.dispatchFirstPassOp(run, dispatchStart);
                updatePool.release(run);
                // Only updates advance dispatchStart by the finished run's length; for removals
                // the later items shift down into the same start, so it stays put.
                if (updateOp.type == 4) {
                    dispatchStart += count;
                }
                runStart = mappedPosition;
                count = 1;
            }
            index++;
        }
        // The incoming op is released before the last run is obtained, so the pool may hand back
        // the same instance; its type argument is read before the acquire, and the run's other
        // values come from runStart and count.
        updatePool.release(updateOp);
        if (count > 0) {
            final recycler.UpdateOp run = this.obtainUpdateOp(updateOp.type, runStart, count);
            this.dispatchFirstPassOp(run, dispatchStart);
            updatePool.release(run);
        }
    }

    /**
     * Tracker setup: three trackers (battery charging, battery not low, storage not low) plus the
     * network-state tracker, all built on the application context. The first goes to p, the second
     * to container and the third to dispatcher.
     */
    public PermissionListHelper(android.content.Context context, androidx.work.impl.utils.taskexecutor.TaskExecutor taskExecutor) {
        androidx.work.impl.constraints.trackers.ConstraintTracker batteryChargingTracker = new androidx.work.impl.constraints.trackers.BatteryChargingTracker(context.getApplicationContext(), taskExecutor);
        androidx.work.impl.constraints.trackers.ConstraintTracker batteryNotLowTracker = new androidx.work.impl.constraints.trackers.BatteryNotLowTracker(context.getApplicationContext(), taskExecutor);
        // read only; the value is not used here
        String tag = androidx.work.Logger.tagWithPrefix("NetworkStateTracker");
        // The network tracker comes from a Kotlin top-level factory function rather than a
        // constructor, and it is stored in fn.
        androidx.work.impl.constraints.trackers.ConstraintTracker networkTracker = androidx.work.impl.constraints.trackers.NetworkStateTrackerKt.NetworkStateTracker(context.getApplicationContext(), taskExecutor);
        androidx.work.impl.constraints.trackers.ConstraintTracker storageNotLowTracker = new androidx.work.impl.constraints.trackers.StorageNotLowTracker(context.getApplicationContext(), taskExecutor);
        // The trackers hold the application context, while the context field keeps the value
        // passed in.
        this.context = context;
        this.p = batteryChargingTracker;
        this.container = batteryNotLowTracker;
        this.fn = networkTracker;
        this.dispatcher = storageNotLowTracker;
    }

    /**
     * context becomes a pool keeping at most 30 recycled ops, p the pending list, fn the postponed
     * list that the mapping methods read and edit, and dispatcher the callback that receives every
     * op.
     */
    public PermissionListHelper(recycler.AdapterCallback dispatcher) {
        context = new androidx.core.util.Pools.SimplePool(30);
        p = new ArrayList<>();
        fn = new ArrayList<>();
        this.dispatcher = dispatcher;
        container = new app.ui.AppPrefs(10, this);
    }

    /**
     * Launches the intent and, if that throws, tries this app's details settings screen instead; a
     * second failure is swallowed, so the caller never sees an exception from either start.
     */
    public final void startIntentSafely(android.content.Intent intent) {
        ir.rennoza.crm.MainActivity activity = (ir.rennoza.crm.MainActivity)this.context;
        // The flag is set before either attempt and stays set even if both fail.
        activity.ignoreLockOnResume = true;
        try {
            activity.startActivity(intent);
        } catch(Exception e) {
            try {
                activity.startActivity(this.createAppSettingsIntent());
            } catch(Exception ignored) {}
        }
    }

    /**
     * Builds the system app-details settings intent with a package: URI naming this app, which
     * startIntentSafely uses as its fallback.
     */
    public final android.content.Intent createAppSettingsIntent() {
        return new android.content.Intent("android.settings.APPLICATION_DETAILS_SETTINGS", android.net.Uri.parse("package:" + ((ir.rennoza.crm.MainActivity)this.context).getPackageName()));
    }

    /**
     * True only when the check returns PERMISSION_GRANTED; any other result gives false.
     */
    public final boolean isPermissionGranted(String permission) {
        ir.rennoza.crm.MainActivity activity = (ir.rennoza.crm.MainActivity)this.context;
        return util.FileNameUtil.checkPermission(activity, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns every op to the pool, then empties the list; callers must not keep using these ops,
     * since obtainUpdateOp can hand them out again.
     */
    public final void recycleUpdateOps(java.util.ArrayList opList) {
        for(int i = 0; i < opList.size(); ++i) {
            recycler.UpdateOp op = (recycler.UpdateOp)opList.get(i);
            ((androidx.core.util.Pools.SimplePool)this.context).release(op);
        }
        opList.clear();
    }

    /**
     * True when at least one pending op waits for dispatchUpdates; postponed ops are not counted.
     */
    public final boolean hasPendingUpdates() {
        return ((java.util.ArrayList)this.p).size() > 0;
    }

    /**
     * Maps a position through the postponed ops from index onward, in queue order; a remove that
     * covers the position returns -1 at once.
     */
    public final int findPositionOffset(int position, int index) {
        java.util.ArrayList updates = (java.util.ArrayList)this.fn;
        int n = position;
        for(int i = index; i < updates.size(); ++i) {
            recycler.UpdateOp op = (recycler.UpdateOp)updates.get(i);
            if(op.type == 8) {
                // Example, a move from 2 to 5: position 2 becomes 5, while position 4 drops to 3
                // because 2 is before it, and 5 is not at or before 3.
                if(op.positionStart == n) {
                    n = op.itemCount;
                } else {
                    if(op.positionStart < n) {
                        n--;
                    }
                    if(op.itemCount <= n) {
                        n++;
                    }
                }
            } else {
                // Example: a postponed remove of 2 at 3 maps 6 to 4, while 4 lies inside 3 to 4
                // and returns -1.
                if(op.positionStart <= n) {
                    if(op.type == 2) {
                        if(n < op.positionStart + op.itemCount) {
                            return -1;
                        }
                        n -= op.itemCount;
                    } else if(op.type == 1) {
                        n += op.itemCount;
                    }
                }
            }
        }
        return n;
    }

    public final void dispatchFirstPassOp(recycler.UpdateOp op, int position) {
        recycler.AdapterCallback adapterCallback = (recycler.AdapterCallback)this.dispatcher;
        adapterCallback.onDispatch(op);
        int type = op.type;
        // Nested switch: type 2 is the outer case, type 4 the inner one, and any other type throws
        // only after onDispatch has already reported it.
        switch (type) {
            default: {
                switch (type) {
                    default: {
                        throw new IllegalArgumentException("only remove and update ops can be dispatched in first pass");
                    }
                    case 4: {
                        // update
                        adapterCallback.markItemsChanged(position, op.itemCount);
                        return;
                    }
                }
            }
            case 2: {
                // remove
                adapterCallback.offsetPositionsForRemovingInvisible(position, op.itemCount);
            }
        }
    }

    /**
     * Overwrites all three fields on a pooled op, so nothing from its earlier use survives; a new
     * op is created only when the pool is empty.
     */
    public final recycler.UpdateOp obtainUpdateOp(int type, int positionStart, int itemCount) {
        androidx.core.util.Pools.SimplePool updatePool = (androidx.core.util.Pools.SimplePool)this.context;
        recycler.UpdateOp op = (recycler.UpdateOp)updatePool.acquire();
        if (op == null) {
            recycler.UpdateOp created = new recycler.UpdateOp();
            created.type = type;
            created.positionStart = positionStart;
            created.itemCount = itemCount;
            return created;
        }
        op.type = type;
        op.positionStart = positionStart;
        op.itemCount = itemCount;
        return op;
    }

    /**
     * Maps a position back through the postponed ops, newest first, while editing those ops so
     * they stay correct once an op of the given type lands there: type 1 shifts them up, type 2
     * down, and any other type leaves them unchanged and only maps the position.
     */
    public final int offsetPositionForUpdates(int position, int type) {
        androidx.core.util.Pools.SimplePool updatePool = (androidx.core.util.Pools.SimplePool)this.context;
        java.util.ArrayList updates = (java.util.ArrayList)this.fn;
        // Example: postponed [add at 2, count 3] with position 1 and type 2; the add lies after 1,
        // so its start drops to 1 and 1 is returned unchanged.
        for(int i = updates.size() - 1; i >= 0; --i) {
            recycler.UpdateOp op = (recycler.UpdateOp)updates.get(i);
            if(op.type == 8) {
                int min;
                int max;
                // min and max span the move's source and target in either direction; a position
                // outside that span shifts the move only when it is below the source.
                if(op.positionStart < op.itemCount) {
                    min = op.positionStart;
                    max = op.itemCount;
                } else {
                    min = op.itemCount;
                    max = op.positionStart;
                }
                if(position < min || position > max) {
                    if(position < op.positionStart) {
                        if(type == 1) {
                            op.positionStart++;
                            op.itemCount++;
                        } else if(type == 2) {
                            op.positionStart--;
                            op.itemCount--;
                        }
                    }
                } else if(min == op.positionStart) {
                    if(type == 1) {
                        op.itemCount++;
                    } else if(type == 2) {
                        op.itemCount--;
                    }
                    position++;
                } else {
                    if(type == 1) {
                        op.positionStart++;
                    } else if(type == 2) {
                        op.positionStart--;
                    }
                    position--;
                }
            } else {
                // An add or remove at or before the position is undone from it, so an earlier add
                // of 3 turns 6 into 3; an op after the position is shifted instead.
                if(op.positionStart <= position) {
                    if(op.type == 1) {
                        position -= op.itemCount;
                    } else if(op.type == 2) {
                        position += op.itemCount;
                    }
                } else {
                    if(type == 1) {
                        op.positionStart++;
                    } else if(type == 2) {
                        op.positionStart--;
                    }
                }
            }
        }
        // A second backward pass drops ops the edits left empty, namely moves with equal source
        // and target or a negative target, and other ops with a count of zero or less; going
        // backwards keeps remove(i) from skipping entries.
        for(int i = updates.size() - 1; i >= 0; --i) {
            recycler.UpdateOp op = (recycler.UpdateOp)updates.get(i);
            if(op.type == 8) {
                if(op.itemCount == op.positionStart || op.itemCount < 0) {
                    updates.remove(i);
                    updatePool.release(op);
                }
            } else {
                if(op.itemCount <= 0) {
                    updates.remove(i);
                    updatePool.release(op);
                }
            }
        }
        return position;
    }

    /**
     * Queues the op as postponed and applies its position change to the callback at once;
     * dispatchUpdates later only reports it.
     */
    public final void addUpdateOp(recycler.UpdateOp op) {
        recycler.AdapterCallback adapterCallback = (recycler.AdapterCallback)this.dispatcher;
        ((java.util.ArrayList)this.fn).add(op);
        // The op is appended before its type is checked, so an unknown type is still in the list
        // when the exception is thrown.
        int type = op.type;
        switch (type) {
            default: {
                switch (type) {
                    default: {
                        throw new IllegalArgumentException("Unknown update op type for " + op);
                    }
                    case 8: {
                        adapterCallback.offsetForMove(op.positionStart, op.itemCount);
                        return;
                    }
                }
            }
            case 1: {
                adapterCallback.offsetForAdd(op.positionStart, op.itemCount);
                return;
            }
            case 2: {
                adapterCallback.offsetPositionsForRemovingLaidOutOrNewView(op.positionStart, op.itemCount);
                return;
            }
            case 4: {
                adapterCallback.markItemsChanged(op.positionStart, op.itemCount);
                return;
            }
        }
    }
}

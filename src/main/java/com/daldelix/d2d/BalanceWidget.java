package com.daldelix.d2d;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Locale;

import org.json.JSONObject;

/** Home widget showing the balance snapshot stored as JSON in prefs.
 *  Layout is size-aware: the header, pills, stats tiles and due line are
 *  hidden as the widget gets shorter. Taps open the app, with an action
 *  extra for income, expense, voice and dues. */
public class BalanceWidget extends AppWidgetProvider {
    static final String K_DATA = "widget_json";
    static final String EXTRA_ACTION = "com.daldelix.d2d.extra.WIDGET_ACTION";
    static final String ACT_IN = "in", ACT_OUT = "out", ACT_VOICE = "voice", ACT_DUES = "dues";
    /**
     * Heights in dp. Below 100 the header and pills go, below 120 the due line, below 140 the
     * stats, and below 180 the stats give way when a due line is showing.
     */
    static final int COMPACT_DP = 100, STATS_DP = 140, BOTH_DP = 180, DUE_DP = 120;

    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) mgr.updateAppWidget(id, build(ctx, mgr.getAppWidgetOptions(id)));
    }

    @Override public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, Bundle opts) {
        mgr.updateAppWidget(id, build(ctx, opts));
    }

    static void save(Context ctx, String json) {
        // Only persist well-formed JSON — a bad payload must never poison future builds.
        String clean = null;
        if (json != null && json.trim().length() > 0) {
            // Round-tripping through JSONObject keeps only parseable input. Any parse failure
            // clears the stored snapshot, so widgets fall back to the open-app prompt.
            try { clean = new JSONObject(json).toString(); } catch (Exception e) { clean = null; }
        }
        SharedPreferences.Editor ed = ReminderReceiver.prefs(ctx).edit();
        if (clean == null) ed.remove(K_DATA); else ed.putString(K_DATA, clean);
        ed.apply();
        // Pushes the string just persisted, so every widget shows what was saved without reading
        // prefs again.
        updateAll(ctx, clean);
    }

    static int[] ids(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        if (mgr == null) return new int[0];
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, BalanceWidget.class));
        return ids != null ? ids : new int[0];
    }

    static void updateAll(Context ctx) {
        updateAll(ctx, ReminderReceiver.prefs(ctx).getString(K_DATA, null));
    }

    /** Rebuild and push the views for every widget id, using each one's own size options. */
    private static void updateAll(Context ctx, String json) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        if (mgr == null) return;
        for (int id : ids(ctx)) mgr.updateAppWidget(id, build(ctx, mgr.getAppWidgetOptions(id), json));
    }

    private static RemoteViews build(Context ctx, Bundle opts) {
        return build(ctx, opts, ReminderReceiver.prefs(ctx).getString(K_DATA, null));
    }

    private static RemoteViews build(Context ctx, Bundle opts, String json) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), res(ctx, "layout", "widget_balance"));
        JSONObject d = null;
        if (json != null) { try { d = new JSONObject(json); } catch (Exception ignored) {} }

        // Brand — "RojmelPro" with "Pro" tinted, no markup parsing.
        SpannableString brand = new SpannableString("RojmelPro");
        // Characters 6 to 8 of "RojmelPro" are "Pro", and the end index 9 is exclusive. Changing
        // the brand text means moving both indexes.
        brand.setSpan(new ForegroundColorSpan(0xFFA5B4FC), 6, 9, 0);
        v.setTextViewText(id(ctx, "w_brand"), brand);

        // Active book name, hidden when absent.
        final String book = str(d, "book", "");
        v.setTextViewText(id(ctx, "w_book"), book);
        v.setViewVisibility(id(ctx, "w_book"), book.isEmpty() ? View.GONE : View.VISIBLE);

        String balance = str(d, "balance", "");
        boolean hasAmt = !balance.isEmpty();
        if (hasAmt) {
            v.setTextViewText(id(ctx, "w_balance"), balance);
            v.setTextViewText(id(ctx, "w_label"), str(d, "label", ReminderReceiver.res(ctx, "string", "widget_label", "Balance · Today")));
            v.setViewVisibility(id(ctx, "w_label"), View.VISIBLE);
            // Pre-formatted "updated" line, hidden when absent.
            final String minLine = str(d, "updated", "");
            v.setTextViewText(id(ctx, "w_updated"), minLine);
            v.setViewVisibility(id(ctx, "w_updated"), minLine.isEmpty() ? View.GONE : View.VISIBLE);

            // Each row is a label and value pair. A tile's visibility depends only on its value,
            // and the third tile has no default label.
            String[][] tiles = {
                {str(d, "incL", "Income"), str(d, "inc", "")},
                {str(d, "expL", "Expense"), str(d, "exp", "")},
                {str(d, "monL", ""), str(d, "mon", "")}
            };
            boolean any = false;
            // The view ids are w_s1 to w_s3 with "l" and "v" suffixes, so the bound of 3 must
            // match the rows in tiles.
            for (int i = 0; i < 3; i++) {
                boolean has = !tiles[i][1].isEmpty();
                any |= has;
                v.setTextViewText(id(ctx, "w_s" + (i + 1) + "l"), tiles[i][0]);
                v.setTextViewText(id(ctx, "w_s" + (i + 1) + "v"), tiles[i][1]);
                v.setViewVisibility(id(ctx, "w_s" + (i + 1)), has ? View.VISIBLE : View.GONE);
            }
            // Each divider shows only between rendered tiles, so a hidden
            // tile never leaves a divider dangling at the edge.
            v.setViewVisibility(id(ctx, "w_d1"), (!tiles[0][1].isEmpty() && !tiles[1][1].isEmpty()) ? View.VISIBLE : View.GONE);
            // With tiles 1 and 3 shown and 2 hidden, d1 hides and d2 separates 1 from 3.
            v.setViewVisibility(id(ctx, "w_d2"), (!tiles[2][1].isEmpty() && (!tiles[0][1].isEmpty() || !tiles[1][1].isEmpty())) ? View.VISIBLE : View.GONE);
            v.setViewVisibility(id(ctx, "w_stats"), any ? View.VISIBLE : View.GONE);

            // Due-today and overdue lines; only shown when dueDay is today or unset.
            final String due = dueText(d, "due"), over = dueText(d, "over");
            v.setTextViewText(id(ctx, "w_due_t"), due);
            v.setViewVisibility(id(ctx, "w_due_t"), due.isEmpty() ? View.GONE : View.VISIBLE);
            v.setTextViewText(id(ctx, "w_due_o"), over);
            v.setViewVisibility(id(ctx, "w_due_o"), over.isEmpty() ? View.GONE : View.VISIBLE);
            v.setViewVisibility(id(ctx, "w_due"), (due.isEmpty() && over.isEmpty()) ? View.GONE : View.VISIBLE);
        } else {
            // No balance yet: prompt to open the app and hide the rest.
            v.setViewVisibility(id(ctx, "w_due"), View.GONE);
            // The balance view is reused for the prompt text. Everything else in the body is
            // hidden.
            v.setTextViewText(id(ctx, "w_balance"), ReminderReceiver.res(ctx, "string", "widget_open", "Open RojmelPro"));
            v.setViewVisibility(id(ctx, "w_label"), View.GONE);
            v.setViewVisibility(id(ctx, "w_updated"), View.GONE);
            v.setViewVisibility(id(ctx, "w_stats"), View.GONE);
        }

        // Pill labels come from resources unless the data overrides them.
        v.setTextViewText(id(ctx, "w_in"), str(d, "in", ReminderReceiver.res(ctx, "string", "widget_in", "+ Income")));
        v.setTextViewText(id(ctx, "w_out"), str(d, "out", ReminderReceiver.res(ctx, "string", "widget_out", "− Expense")));

        // Progressive collapse: each layer is hidden below its height, so the
        // smallest size shows only the balance. Unknown size (0) hides nothing.
        int h = heightDp(ctx, opts);
        // Height 0 means the size is unknown, so nothing collapses.
        boolean compact = h > 0 && h < COMPACT_DP;
        v.setViewVisibility(id(ctx, "w_header"), compact ? View.GONE : View.VISIBLE);
        v.setViewVisibility(id(ctx, "w_pills"), compact ? View.GONE : View.VISIBLE);
        // The size rules run after the content rules and only ever hide views, so a tile hidden
        // for lack of data never reappears here.
        if (compact || (h > 0 && h < STATS_DP)) v.setViewVisibility(id(ctx, "w_stats"), View.GONE);
        // Uses the same dueText rules as the due line. hasAmt is required because the no-balance
        // branch already hid the due line.
        boolean hasDue = hasAmt && (!dueText(d, "due").isEmpty() || !dueText(d, "over").isEmpty());
        // The due line outranks the stats. At h=150 the stats would fit on their own but are
        // hidden while a due line shows. At h=110 both are hidden.
        if (compact || (h > 0 && h < DUE_DP)) v.setViewVisibility(id(ctx, "w_due"), View.GONE);
        else if (hasDue && h > 0 && h < BOTH_DP) v.setViewVisibility(id(ctx, "w_stats"), View.GONE);

        // Each element opens the app, with an action extra where it has one.
        v.setOnClickPendingIntent(id(ctx, "w_root"), open(ctx, null, 100));
        v.setOnClickPendingIntent(id(ctx, "w_main"), open(ctx, null, 100));
        v.setOnClickPendingIntent(id(ctx, "w_in"), open(ctx, ACT_IN, 101));
        v.setOnClickPendingIntent(id(ctx, "w_out"), open(ctx, ACT_OUT, 102));
        v.setOnClickPendingIntent(id(ctx, "w_voice"), open(ctx, ACT_VOICE, 103));
        v.setOnClickPendingIntent(id(ctx, "w_due"), open(ctx, ACT_DUES, 104));
        return v;
    }

    private static int heightDp(Context ctx, Bundle opts) {
        if (opts == null) return 0;
        // Per AppWidgetManager's options, portrait height is the max height and landscape height
        // is the min height. A missing option yields 0, which hides nothing.
        boolean landscape = ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return opts.getInt(landscape ? AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
                : AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
    }

    private static PendingIntent open(Context ctx, String action, int req) {
        Intent i = new Intent(ctx, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (action == null) {
            i.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            // A distinct action per button keeps the intents unequal. Locale.US keeps the
            // uppercasing independent of the device language.
            i.setAction("com.daldelix.d2d.WIDGET_" + action.toUpperCase(Locale.US))
             .putExtra(EXTRA_ACTION, action);
        }
        return PendingIntent.getActivity(ctx, req, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** A due/overdue line only shows when its dueDay is today or not set. */
    private static String dueText(JSONObject d, String key) {
        String day = str(d, "dueDay", "");
        // A set dueDay that is not today blanks the line, so yesterday's dues never show on a
        // stale snapshot.
        if (!day.isEmpty() && !day.equals(ReminderReceiver.today())) return "";
        return str(d, key, "");
    }

    private static String str(JSONObject d, String key, String def) {
        // Only a missing key or JSON null yields def. An explicit "" is kept and hides the element
        // rather than restoring the default.
        String v = d == null || !d.has(key) || d.isNull(key) ? null : d.optString(key, def);
        return v != null ? v : def;
    }

    private static int res(Context ctx, String t, String n) {
        // Views are looked up by name at runtime, and getIdentifier returns 0 for unknown names.
        return ctx.getResources().getIdentifier(n, t, ctx.getPackageName());
    }
    private static int id(Context ctx, String n) { return res(ctx, "id", n); }
}

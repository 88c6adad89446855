/*
 * Renders the single-habit home screen widget. For each widget id it reads one habit's id, emoji,
 * title, progress text, streak and done flag from the shared widget data and fills the layout.
 * Tapping the widget opens the app. When an id is stored, the action button sends a toggle
 * broadcast for that habit to the home_widget background receiver, whether or not the habit is
 * done; without an id, the button also opens the app.
 */
package com.qualatec.app.hobbits;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import es.antonborri.home_widget.HomeWidgetBackgroundReceiver;

import unnamed.WidgetIntents;
import unnamed.WidgetProviderBase;

public final class HobbitsSingleWidgetProvider extends WidgetProviderBase {
    @Override
    public final void onUpdate(
            final Context context,
            final AppWidgetManager appWidgetManager,
            final int[] appWidgetIds,
            final SharedPreferences widgetData
    ) {
        // Each widget id gets its own try block, so an exception is printed and only that widget
        // is left without an update.
        for (final int appWidgetId : appWidgetIds) {
            try {
                final var views = new RemoteViews(
                        context.getPackageName(),
                        R.layout.hobbits_single_widget
                );

                // An empty id, the default when nothing is stored, means the button falls back to
                // opening the app.
                final String habitId = widgetData.getString("habit_id", "");
                String emoji = widgetData.getString("habit_emoji", "💧");
                // If null is read, the same default is used, so no text view is given null. The
                // title and progress fields below follow the same rule.
                if (emoji == null) {
                    emoji = "💧";
                }
                String title = widgetData.getString("habit_title", "Alışkanlık Seçin");
                if (title == null) {
                    title = "Alışkanlık Seçin";
                }
                String progress = widgetData.getString("habit_progress", "Uygulamayı açın");
                if (progress == null) {
                    progress = "Uygulamayı açın";
                }
                final int streak = widgetData.getInt("habit_streak", 0);
                final boolean isDone = widgetData.getBoolean("habit_is_done", false);

                views.setTextViewText(R.id.widget_habit_emoji, emoji);
                views.setTextViewText(R.id.widget_habit_title, title);
                views.setTextViewText(R.id.widget_habit_progress, progress);
                // A streak of 0 or below shows the fresh-start text instead of a count. A streak
                // of 5 renders the chain emoji, then 5, then the day label.
                views.setTextViewText(
                        R.id.widget_habit_streak,
                        streak > 0 ? "⛓️ " + streak + " gün zincir" : "Yeni başlangıç ✨"
                );
                // Only the label reflects the done flag. The click handler below stays a toggle
                // either way.
                views.setTextViewText(R.id.widget_action_button, isDone ? "Yapıldı ✓" : "Tamamla");

                final PendingIntent launchPendingIntent = WidgetIntents.createLaunchIntent(context, null);
                views.setOnClickPendingIntent(R.id.widget_container, launchPendingIntent);

                if (habitId != null && habitId.length() > 0) {
                    final Uri toggleUri = Uri.parse("hobbits://toggle?id=" + habitId);
                    final var backgroundIntent = new Intent(context, HomeWidgetBackgroundReceiver.class);
                    backgroundIntent.setData(toggleUri);
                    backgroundIntent.setAction("es.antonborri.home_widget.action.BACKGROUND");

                    // Request code 0 is the same one the other widget types use, but intents with
                    // different data URIs are distinct. FLAG_UPDATE_CURRENT only replaces a toggle
                    // for the same habit id.
                    final PendingIntent bgPendingIntent = PendingIntent.getBroadcast(
                            context,
                            0,
                            backgroundIntent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    );
                    views.setOnClickPendingIntent(R.id.widget_action_button, bgPendingIntent);
                } else {
                    // Without an id there is nothing to toggle, so the button opens the app like
                    // the container does.
                    views.setOnClickPendingIntent(R.id.widget_action_button, launchPendingIntent);
                }

                appWidgetManager.updateAppWidget(appWidgetId, views);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

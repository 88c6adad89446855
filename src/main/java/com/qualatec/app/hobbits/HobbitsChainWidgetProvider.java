/*
 * Renders the chain-style home screen widget for one habit. For each widget id it reads the
 * habit's id, emoji, title, streak and done flag from the shared widget data, fills the layout's
 * text views and sets up the click handlers. Tapping the widget opens the app. The action button
 * sends a toggle broadcast to the home_widget background receiver only while the habit has an id
 * and is not yet done.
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

public final class HobbitsChainWidgetProvider extends WidgetProviderBase {
    @Override
    public final void onUpdate(
            final Context context,
            final AppWidgetManager appWidgetManager,
            final int[] appWidgetIds,
            final SharedPreferences widgetData
    ) {
        // Each widget id is built and pushed on its own. Because each id has its own try block, an
        // exception for one widget is printed and skipped without stopping the others.
        for (final int appWidgetId : appWidgetIds) {
            try {
                final var views = new RemoteViews(
                        context.getPackageName(),
                        R.layout.hobbits_chain_widget
                );

                // An empty id is the default when nothing was stored, and an empty id later turns
                // off the toggle.
                final String habitId = widgetData.getString("habit_id", "");
                String emoji = widgetData.getString("habit_emoji", "⛓️");
                // If null is read, the same default is used, so no text view ever receives null.
                if (emoji == null) {
                    emoji = "⛓️";
                }
                String title = widgetData.getString("habit_title", "Zinciri Kırma");
                if (title == null) {
                    title = "Zinciri Kırma";
                }
                final int streak = widgetData.getInt("habit_streak", 0);
                final boolean isDone = widgetData.getBoolean("habit_is_done", false);

                views.setTextViewText(R.id.widget_chain_emoji, emoji);
                views.setTextViewText(R.id.widget_chain_title, title);
                // A streak of 7 renders as the chain emoji followed by "7 GÜN". A missing value
                // shows 0.
                views.setTextViewText(R.id.widget_chain_streak, "⛓️ " + streak + " GÜN");
                views.setTextViewText(
                        R.id.widget_chain_status_text,
                        isDone ? "Altın halka eklendi! ✨" : "Zincir tehlikede, tamamla!"
                );
                views.setTextViewText(
                        R.id.widget_chain_action_button,
                        isDone ? "Kilitlendi 🔒" : "Halka Ekle ⛓️"
                );

                // Passing null as the URI gives a plain launch intent. It is reused below for the
                // button whenever toggling is not allowed.
                final PendingIntent launchPendingIntent = WidgetIntents.createLaunchIntent(context, null);
                views.setOnClickPendingIntent(R.id.widget_chain_container, launchPendingIntent);

                // Once the habit is done, the button stops toggling and only opens the app, so the
                // widget itself cannot reverse completion.
                if (habitId != null && habitId.length() > 0 && !isDone) {
                    final Uri toggleUri = Uri.parse("hobbits://toggle?id=" + habitId);
                    final var backgroundIntent = new Intent(context, HomeWidgetBackgroundReceiver.class);
                    backgroundIntent.setData(toggleUri);
                    // The receiver is addressed explicitly and tagged with the home_widget
                    // background action, with the toggle URI as its data.
                    backgroundIntent.setAction("es.antonborri.home_widget.action.BACKGROUND");

                    // Request code 0 is shared, but the URI data makes each intent distinct.
                    // FLAG_UPDATE_CURRENT therefore only replaces a pending toggle for the same
                    // habit id.
                    final PendingIntent bgPendingIntent = PendingIntent.getBroadcast(
                            context,
                            0,
                            backgroundIntent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    );
                    views.setOnClickPendingIntent(R.id.widget_chain_action_button, bgPendingIntent);
                } else {
                    views.setOnClickPendingIntent(R.id.widget_chain_action_button, launchPendingIntent);
                }

                // The layout is pushed to this widget id only after every view and click handler
                // is set.
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

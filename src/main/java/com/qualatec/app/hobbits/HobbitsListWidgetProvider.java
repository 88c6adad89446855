/*
 * Renders the list home screen widget. For each widget id it reads the overall completion counts
 * and up to five habit entries from the shared widget data, draws a ratio text and a progress bar,
 * then fills five fixed rows. Habit data is keyed by one-based row number (habit_1_id,
 * habit_1_title and so on), and habits_count decides how many rows are shown. Each shown row with
 * an id gets two click targets: its check mark sends a toggle broadcast to the home_widget
 * background receiver, and the row itself opens the app on that habit.
 */
package com.qualatec.app.hobbits;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import es.antonborri.home_widget.HomeWidgetBackgroundReceiver;

import unnamed.WidgetIntents;
import unnamed.WidgetProviderBase;

public final class HobbitsListWidgetProvider extends WidgetProviderBase {
    @Override
    public final void onUpdate(
            final Context context,
            final AppWidgetManager appWidgetManager,
            final int[] appWidgetIds,
            final SharedPreferences widgetData
    ) {
        // Each widget gets its own try block, so a failure while building one widget is printed
        // and the loop moves on to the next id.
        for (final int appWidgetId : appWidgetIds) {
            try {
                final var views = new RemoteViews(
                        context.getPackageName(),
                        R.layout.hobbits_list_widget
                );

                final int completedCount = widgetData.getInt("completed_count", 0);
                final int totalCount = widgetData.getInt("total_count", 0);
                // The percent uses integer division and is capped at 100. For example, 3 of 4
                // gives 300/4 = 75, and 5 of 4 gives 125, which is clamped to 100. A total of zero
                // skips the division and shows 0.
                final int progressPercent;
                if (totalCount > 0) {
                    progressPercent = Math.min((completedCount * 100) / totalCount, 100);
                } else {
                    progressPercent = 0;
                }

                final int habitsCount = widgetData.getInt("habits_count", 0);

                // With 3 of 4 done, the label reads "3/4 (%75)".
                views.setTextViewText(
                        R.id.widget_list_ratio,
                        completedCount + "/" + totalCount + " (%" + progressPercent + ")"
                );
                // The max is fixed at 100 so the bar matches the percent computed above. Passing
                // false keeps the bar determinate.
                views.setProgressBar(R.id.widget_progress_bar, 100, progressPercent, false);

                final PendingIntent headerPendingIntent = WidgetIntents.createLaunchIntent(context, null);
                views.setOnClickPendingIntent(R.id.widget_list_header, headerPendingIntent);

                // The empty-state view is shown for a zero or negative count. Rows are shown or
                // hidden separately by the loop below.
                if (habitsCount <= 0) {
                    views.setViewVisibility(R.id.widget_list_empty, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.widget_list_empty, View.GONE);
                }

                // The five id arrays are parallel: index idx in each one names a view of the same
                // row, so they must keep the same order and length. rows.length caps the widget at
                // five habits, whatever habits_count says.
                final int[] rows = {
                        R.id.widget_row_1,
                        R.id.widget_row_2,
                        R.id.widget_row_3,
                        R.id.widget_row_4,
                        R.id.widget_row_5,
                };

                final int[] emojis = {
                        R.id.widget_row_1_emoji,
                        R.id.widget_row_2_emoji,
                        R.id.widget_row_3_emoji,
                        R.id.widget_row_4_emoji,
                        R.id.widget_row_5_emoji,
                };

                final int[] titles = {
                        R.id.widget_row_1_title,
                        R.id.widget_row_2_title,
                        R.id.widget_row_3_title,
                        R.id.widget_row_4_title,
                        R.id.widget_row_5_title,
                };

                final int[] infos = {
                        R.id.widget_row_1_info,
                        R.id.widget_row_2_info,
                        R.id.widget_row_3_info,
                        R.id.widget_row_4_info,
                        R.id.widget_row_5_info,
                };

                final int[] checks = {
                        R.id.widget_row_1_check,
                        R.id.widget_row_2_check,
                        R.id.widget_row_3_check,
                        R.id.widget_row_4_check,
                        R.id.widget_row_5_check,
                };

                for (int idx = 0; idx < rows.length; idx++) {
                    // Stored keys are one-based while the arrays are zero-based, so idx 0 reads
                    // the habit_1_* keys.
                    final int rowIndex = idx + 1;
                    // Rows past habits_count are hidden. With habits_count 2, rows 3 to 5 are set
                    // to GONE.
                    if (idx < habitsCount) {
                        views.setViewVisibility(rows[idx], View.VISIBLE);

                        final String id = widgetData.getString("habit_" + rowIndex + "_id", "");
                        String title = widgetData.getString("habit_" + rowIndex + "_title", "");
                        // A null read falls back to an empty title, so setTextViewText never
                        // receives null. The emoji and info fields below follow the same rule.
                        if (title == null) {
                            title = "";
                        }
                        String iconEmoji = widgetData.getString("habit_" + rowIndex + "_emoji", "✨");
                        if (iconEmoji == null) {
                            iconEmoji = "✨";
                        }
                        String progressDesc = widgetData.getString("habit_" + rowIndex + "_info", "");
                        if (progressDesc == null) {
                            progressDesc = "";
                        }
                        final boolean done = widgetData.getBoolean("habit_" + rowIndex + "_done", false);

                        views.setTextViewText(emojis[idx], iconEmoji);
                        views.setTextViewText(titles[idx], title);
                        views.setTextViewText(infos[idx], progressDesc);

                        // Both the done and pending branches set the text, color and background. A
                        // row that changes state on a later update is therefore fully redrawn.
                        if (done) {
                            views.setTextViewText(checks[idx], "✓");
                            views.setTextColor(checks[idx], Color.WHITE);
                            // RemoteViews calls setBackgroundResource on the check view by name,
                            // passing the drawable id.
                            views.setInt(checks[idx], "setBackgroundResource", R.drawable.widget_check_done_bg);
                        } else {
                            views.setTextViewText(checks[idx], "○");
                            views.setTextColor(checks[idx], Color.parseColor("#94A3B8"));
                            views.setInt(checks[idx], "setBackgroundResource", R.drawable.widget_check_pending_bg);
                        }

                        // A row without an id still shows its text, but no toggle or open handler
                        // is set for it here.
                        if (id != null && id.length() > 0) {
                            // Set click intent for toggle checkbox
                            final Uri toggleUri = Uri.parse("hobbits://toggle?id=" + id);
                            final var backgroundIntent = new Intent(context, HomeWidgetBackgroundReceiver.class);
                            backgroundIntent.setData(toggleUri);
                            backgroundIntent.setAction("es.antonborri.home_widget.action.BACKGROUND");

                            // All toggles use request code 0, but each intent's data URI holds a
                            // different habit id. The intents are therefore not equal, and
                            // FLAG_UPDATE_CURRENT does not merge one row's toggle into another's.
                            final PendingIntent togglePendingIntent = PendingIntent.getBroadcast(
                                    context,
                                    0,
                                    backgroundIntent,
                                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                            );
                            views.setOnClickPendingIntent(checks[idx], togglePendingIntent);

                            // Set click intent for opening the habit in the app
                            final Uri detailsUri = Uri.parse("hobbits://open?id=" + id);
                            // Unlike the header, which passes null, the row passes an open URI
                            // naming its habit to the launch intent helper.
                            final PendingIntent rowPendingIntent = WidgetIntents.createLaunchIntent(context, detailsUri);
                            views.setOnClickPendingIntent(rows[idx], rowPendingIntent);
                        }
                    } else {
                        views.setViewVisibility(rows[idx], View.GONE);
                    }
                }

                // All five rows, the header and the progress bar are set before the update is
                // pushed to this widget id.
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

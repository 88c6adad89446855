/*
 * Checks the three home screen widgets under Robolectric. Each test first writes values into
 * HomeWidgetPreferences with save, then places a widget with createWidget, which runs the
 * provider's update; that update reads the saved values and fills the inflated view. The test then
 * reads texts, visibility and colours from that view, or taps views through tap. Each tap is
 * judged by its outcome: an activity start is caught by getNextStartedActivity, a background
 * toggle by the receiver's HomeWidgetBackground log line, and nothing at all by the absence of
 * both. Saving must come before placing, because the view is built only on placement.
 */
package com.qualatec.app.hobbits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

/** Places each widget as a home screen would, with data where the app's other side saves it. */
@RunWith(RobolectricTestRunner.class)
public class HobbitsWidgetsTest {
    /**
     * JUnit creates a new instance for each test, so these fields always refer to that test's own
     * Robolectric application, whose preferences and logs start empty.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final ShadowAppWidgetManager widgets = shadowOf(manager);

    /**
     * The arguments alternate key and value: Integer goes to putInt, Boolean to putBoolean, and
     * anything else is cast to String, so save("habit_streak", 5) stores the int 5; an odd count
     * of arguments fails at i + 1.
     */
    private void save(final Object... keysAndValues) {
        final SharedPreferences.Editor editor =
                app.getSharedPreferences("HomeWidgetPreferences", 0).edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            final String key = (String) keysAndValues[i];
            final Object value = keysAndValues[i + 1];
            if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else {
                editor.putString(key, (String) value);
            }
        }
        // commit writes synchronously, so the values are in place before the widget is placed.
        editor.commit();
    }

    private View place(final Class<? extends AppWidgetProvider> provider, final int layout) {
        return widgets.getViewFor(widgets.createWidget(provider, layout));
    }

    private View single() {
        return place(HobbitsSingleWidgetProvider.class, R.layout.hobbits_single_widget);
    }

    private View chain() {
        return place(HobbitsChainWidgetProvider.class, R.layout.hobbits_chain_widget);
    }

    private View list() {
        return place(HobbitsListWidgetProvider.class, R.layout.hobbits_list_widget);
    }

    private static String text(final View widget, final int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static int visibility(final View widget, final int id) {
        return widget.findViewById(id).getVisibility();
    }

    private static void tap(final View widget, final int id) {
        widget.findViewById(id).performClick();
        // Idling the main looper delivers what the click's pending intent queued before the
        // assertions look.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent assertOpened(final String data) {
        // The returned intent is removed from the queue, so each call checks the next start, and a
        // data argument of null means the intent carried no data URI.
        final Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(data, started.getDataString());
        return started;
    }

    private void assertToggled(final String habitId) {
        assertNull(shadowOf(app).getNextStartedActivity());
        final var logs = ShadowLog.getLogsForTag("HomeWidgetBackground");
        // Exactly one entry is expected, because the logs start empty in each test and only this
        // tap may have logged.
        assertEquals(1, logs.size());
        assertEquals("hobbits://toggle?id=" + habitId, logs.get(0).msg);
    }

    private void assertNothingHappened() {
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("HomeWidgetBackground").isEmpty());
    }

    @Test
    public void singleWidgetShowsSavedHabit() {
        save("habit_id", "h1", "habit_emoji", "🏃", "habit_title", "Koşu",
                "habit_progress", "2/3 km", "habit_streak", 5, "habit_is_done", true);
        final View widget = single();
        assertEquals("🏃", text(widget, R.id.widget_habit_emoji));
        assertEquals("Koşu", text(widget, R.id.widget_habit_title));
        assertEquals("2/3 km", text(widget, R.id.widget_habit_progress));
        // A streak of 5 fills the Turkish template, and habit_is_done true turns the button label
        // into the done text.
        assertEquals("⛓️ 5 gün zincir", text(widget, R.id.widget_habit_streak));
        assertEquals("Yapıldı ✓", text(widget, R.id.widget_action_button));
    }

    @Test
    public void singleWidgetTapsOpenAppAndToggleDoneHabit() {
        save("habit_id", "h1", "habit_is_done", true);
        final View widget = single();
        tap(widget, R.id.widget_container);
        assertOpened(null);
        // On the single widget a habit that is already done still toggles; the chain widget locks
        // in that case.
        tap(widget, R.id.widget_action_button);
        assertToggled("h1");
    }

    @Test
    public void singleWidgetWithoutDataShowsDefaultsAndButtonOpensApp() {
        final View widget = single();
        assertEquals("💧", text(widget, R.id.widget_habit_emoji));
        assertEquals("Alışkanlık Seçin", text(widget, R.id.widget_habit_title));
        assertEquals("Uygulamayı açın", text(widget, R.id.widget_habit_progress));
        assertEquals("Yeni başlangıç ✨", text(widget, R.id.widget_habit_streak));
        assertEquals("Tamamla", text(widget, R.id.widget_action_button));
        // With no habit_id saved, the button opens the app instead of toggling.
        tap(widget, R.id.widget_action_button);
        assertOpened(null);
        assertNothingHappened();
    }

    @Test
    public void chainWidgetShowsUnfinishedChain() {
        // habit_is_done is not saved, so the habit counts as unfinished and the status warns that
        // the chain is at risk.
        save("habit_id", "c1", "habit_emoji", "📚", "habit_title", "Oku", "habit_streak", 12);
        final View widget = chain();
        assertEquals("📚", text(widget, R.id.widget_chain_emoji));
        assertEquals("Oku", text(widget, R.id.widget_chain_title));
        assertEquals("⛓️ 12 GÜN", text(widget, R.id.widget_chain_streak));
        assertEquals("Zincir tehlikede, tamamla!", text(widget, R.id.widget_chain_status_text));
        assertEquals("Halka Ekle ⛓️", text(widget, R.id.widget_chain_action_button));
    }

    @Test
    public void chainWidgetTapsOpenAppAndToggleUnfinishedHabit() {
        save("habit_id", "c1");
        final View widget = chain();
        tap(widget, R.id.widget_chain_container);
        assertOpened(null);
        tap(widget, R.id.widget_chain_action_button);
        assertToggled("c1");
    }

    @Test
    public void chainWidgetOnceDoneIsLockedAndButtonOpensApp() {
        save("habit_id", "c1", "habit_is_done", true);
        final View widget = chain();
        assertEquals("Altın halka eklendi! ✨", text(widget, R.id.widget_chain_status_text));
        assertEquals("Kilitlendi 🔒", text(widget, R.id.widget_chain_action_button));
        // Once done, the chain button opens the app and leaves the receiver untouched.
        tap(widget, R.id.widget_chain_action_button);
        assertOpened(null);
        assertNothingHappened();
    }

    @Test
    public void listWidgetShowsRatioProgressAndRows() {
        save("completed_count", 3, "total_count", 8, "habits_count", 2,
                "habit_1_id", "a", "habit_1_emoji", "💧", "habit_1_title", "Su",
                "habit_1_info", "8/8 bardak", "habit_1_done", true, "habit_2_id", "b");
        final View widget = list();
        // 3 of 8 is 37.5 percent, shown and set on the bar as 37, so the fraction is dropped
        // rather than rounded up.
        assertEquals("3/8 (%37)", text(widget, R.id.widget_list_ratio));
        assertEquals(37, ((ProgressBar) widget.findViewById(R.id.widget_progress_bar)).getProgress());
        assertEquals(View.GONE, visibility(widget, R.id.widget_list_empty));
        assertEquals("💧", text(widget, R.id.widget_row_1_emoji));
        assertEquals("Su", text(widget, R.id.widget_row_1_title));
        assertEquals("8/8 bardak", text(widget, R.id.widget_row_1_info));
        final TextView done = widget.findViewById(R.id.widget_row_1_check);
        assertEquals("✓", done.getText().toString());
        assertEquals(Color.WHITE, done.getCurrentTextColor());
        // The backgrounds are compared by the drawable resource they were created from; a done row
        // gets a white check, a pending row the grey #94A3B8.
        assertEquals(R.drawable.widget_check_done_bg, shadowOf(done.getBackground()).getCreatedFromResId());
        final TextView pending = widget.findViewById(R.id.widget_row_2_check);
        assertEquals("○", pending.getText().toString());
        assertEquals(Color.parseColor("#94A3B8"), pending.getCurrentTextColor());
        assertEquals(R.drawable.widget_check_pending_bg, shadowOf(pending.getBackground()).getCreatedFromResId());
        // habits_count is 2, so rows past the second are GONE.
        assertEquals(View.GONE, visibility(widget, R.id.widget_row_3));
    }

    @Test
    public void listWidgetTapsOpenAppToggleRowAndOpenHabit() {
        save("habits_count", 2, "habit_1_id", "a", "habit_2_id", "b");
        final View widget = list();
        tap(widget, R.id.widget_list_header);
        assertOpened(null);
        // The check toggles its own row's habit, while a tap on the row itself opens the app with
        // that habit's id as data.
        tap(widget, R.id.widget_row_2_check);
        assertToggled("b");
        tap(widget, R.id.widget_row_1);
        assertOpened("hobbits://open?id=a");
    }

    @Test
    public void listWidgetWithZeroTotalAndNoHabitsShowsEmptyState() {
        final View widget = list();
        // A total of 0 gives 0 percent rather than a division error, and with no habits the empty
        // view replaces the rows.
        assertEquals("0/0 (%0)", text(widget, R.id.widget_list_ratio));
        assertEquals(View.VISIBLE, visibility(widget, R.id.widget_list_empty));
        assertEquals(View.GONE, visibility(widget, R.id.widget_row_1));
    }

    @Test
    public void listWidgetCapsPercentAndShowsAtMostFiveRows() {
        save("completed_count", 10, "total_count", 8, "habits_count", 7);
        final View widget = list();
        // 10 of 8 would be 125 percent, capped to 100; habits_count 7 still shows row 5, the last
        // row, even with no row data saved.
        assertEquals("10/8 (%100)", text(widget, R.id.widget_list_ratio));
        assertEquals(100, ((ProgressBar) widget.findViewById(R.id.widget_progress_bar)).getProgress());
        assertEquals(View.VISIBLE, visibility(widget, R.id.widget_row_5));
    }

    @Test
    public void listRowWithoutIdReactsToNothing() {
        save("habits_count", 1, "habit_1_title", "Yürü");
        final View widget = list();
        assertEquals("Yürü", text(widget, R.id.widget_row_1_title));
        // A row with a title but no id neither toggles nor opens on either tap.
        tap(widget, R.id.widget_row_1_check);
        tap(widget, R.id.widget_row_1);
        assertNothingHappened();
    }

    @Test
    public void widgetTapStartsMainActivityWithItsData() {
        save("habits_count", 1, "habit_1_id", "a");
        tap(list(), R.id.widget_row_1);
        final Intent launch = assertOpened("hobbits://open?id=a");
        // The launcher category comes from getLaunchIntentForPackage in
        // WidgetIntents.createLaunchIntent.
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("hobbits://open?id=a", activity.getIntent().getDataString());
    }

    @Test
    public void failingWidgetIdDoesNotStopTheOthers() {
        // The widget is created before save, so its first update saw no streak; only the explicit
        // onUpdate below can show 4.
        final int id = widgets.createWidget(HobbitsChainWidgetProvider.class, R.layout.hobbits_chain_widget);
        save("habit_streak", 4);
        // id + 100 is not a placed widget and is updated first; the streak check then shows that
        // the real id is still updated after that one fails.
        new HobbitsChainWidgetProvider().onUpdate(app, manager, new int[] {id + 100, id});
        assertEquals("⛓️ 4 GÜN", text(widgets.getViewFor(id), R.id.widget_chain_streak));
    }
}

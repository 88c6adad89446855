// The start command: plays a home screen's part under Robolectric. It copies a SharedPreferences
// file into the app, places one widget, prints the widget's views, then taps the views named.
// Arguments: single|chain|list, the SharedPreferences XML file, then view id names to tap.

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
    /**
     * Autoflush and UTF-8 keep the output in order and print non-ASCII widget texts, such as
     * emoji, intact whatever the platform's default charset is.
     */
    private static final PrintStream OUT = new PrintStream(System.out, true, StandardCharsets.UTF_8);

    public static void main(final String[] args) {
        // Robolectric loads this class again in its own class loader; a system property crosses it.
        System.setProperty("homescreen.args", String.join("\n", args));
        // runClasses runs the one @Test under RobolectricTestRunner and returns only when it ends,
        // so any exception in run becomes a failure whose trace is printed below and turns the
        // exit status into 1.
        final Result result = JUnitCore.runClasses(HomeScreen.class);
        result.getFailures().forEach(failure -> OUT.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Splitting on newline undoes the join in main, so an argument that holds a newline
        // arrives as two, and fewer than two arguments fails at args[1].
        final String[] args = System.getProperty("homescreen.args").split("\n");
        final Application app = RuntimeEnvironment.getApplication();
        final File prefs = new File(args[1]);
        // The provider reads its data through getSharedPreferences, which loads the file of that
        // name from this folder, so the copy keeps the file's name and must come before the widget
        // is placed; a provider reading HomeWidgetPreferences needs a file named
        // HomeWidgetPreferences.xml.
        final File folder = new File(app.getDataDir(), "shared_prefs");
        folder.mkdirs();
        Files.copy(prefs.toPath(), new File(folder, prefs.getName()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);

        // single, chain or list: HobbitsSingleWidgetProvider with layout hobbits_single_widget, and so on.
        final String name = Character.toUpperCase(args[0].charAt(0)) + args[0].substring(1);
        final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget runs the provider's update at once; a mode with no matching provider class
        // throws ClassNotFoundException, and an unknown layout name gives getIdentifier 0.
        final int widgetId = widgets.createWidget(
                Class.forName("com.qualatec.app.hobbits.Hobbits" + name + "WidgetProvider")
                        .asSubclass(AppWidgetProvider.class),
                app.getResources().getIdentifier("hobbits_" + args[0] + "_widget", "layout", app.getPackageName())
        );
        final View widget = widgets.getViewFor(widgetId);
        // Passing true lets the root's own visibility decide whether it counts as shown.
        print(widget, true);

        for (int i = 2; i < args.length; i++) {
            // ShadowLog keeps entries from earlier taps, so only growth past this count shows that
            // this tap reached the background receiver.
            final int logsBefore = ShadowLog.getLogsForTag("HomeWidgetBackground").size();
            OUT.println("tap " + args[i] + ":");
            // getIdentifier returns 0 for an id name the app does not define.
            widget.findViewById(app.getResources().getIdentifier(args[i], "id", app.getPackageName()))
                    .performClick();
            // Idling the main looper runs the work the click queued, such as the broadcast to the
            // receiver, before the results are read.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so each tap sees only its own
            // start; a start is reported ahead of any new receiver log.
            final Intent started = shadowOf(app).getNextStartedActivity();
            final var logs = ShadowLog.getLogsForTag("HomeWidgetBackground");
            if (started != null) {
                OUT.println("  activity start: " + started.getComponent().getClassName()
                        + ", data " + started.getDataString());
                // Building the started activity from the same intent and running setup checks that
                // it really opens, and the data printed next is read back from that activity.
                final Activity activity = Robolectric.buildActivity(
                        Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class),
                        started
                ).setup().get();
                OUT.println("  " + activity.getClass().getSimpleName() + " opened, data "
                        + activity.getIntent().getDataString());
            } else if (logs.size() > logsBefore) {
                OUT.println("  background receiver: " + logs.get(logs.size() - 1).msg);
            } else {
                OUT.println("  nothing happened");
            }
        }
    }

    /** Prints each view that has an id; a view is shown when it and all its parents are visible. */
    private static void print(final View view, final boolean parentShown) {
        // A hidden parent marks its whole subtree hidden, even children whose own visibility is
        // VISIBLE.
        final boolean shown = parentShown && view.getVisibility() == View.VISIBLE;
        // Views without an id are not printed, but their children are still visited below.
        if (view.getId() != View.NO_ID) {
            String line = view.getResources().getResourceEntryName(view.getId())
                    + (shown ? " (shown)" : " (hidden)");
            if (view instanceof TextView) {
                line += ": " + ((TextView) view).getText();
            }
            if (view instanceof ProgressBar) {
                // Printed as progress over max, for example 37/100 for a bar at 37 with max 100.
                line += ": " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax();
            }
            OUT.println(line);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}

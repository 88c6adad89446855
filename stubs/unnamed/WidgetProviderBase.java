// Stand-in for the home-widget plugin's provider base class: it hands each update the widgets'
// SharedPreferences, where the app's other side saves the widget data.
package unnamed;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;

public abstract class WidgetProviderBase extends AppWidgetProvider {
    @Override
    public void onUpdate(
            final Context context,
            final AppWidgetManager appWidgetManager,
            final int[] appWidgetIds
    ) {
        onUpdate(
                context,
                appWidgetManager,
                appWidgetIds,
                context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        );
    }

    public abstract void onUpdate(
            Context context,
            AppWidgetManager appWidgetManager,
            int[] appWidgetIds,
            SharedPreferences widgetData
    );
}

// Stand-in for the home-widget plugin's launch intent: opens the app's launcher activity.
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class WidgetIntents {
    private WidgetIntents() { }

    /** Opens the launcher activity with the given data URI, or with none when it is null. */
    public static PendingIntent createLaunchIntent(final Context context, final Uri uri) {
        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.setData(uri);
        return PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }
}

// Stand-in for the home-widget plugin's hand-over to the app's background code: it logs the
// intent's data URI, such as hobbits://toggle?id=ID.
package es.antonborri.home_widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HomeWidgetBackgroundReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Unlike the plugin's receiver, which queues the intent for the app's background callback,
        // this only logs the data URI under a tag the tests count.
        Log.i("HomeWidgetBackground", String.valueOf(intent.getData()));
    }
}

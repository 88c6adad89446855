// Plain stand-in for the app framework's activity, whose screens are not in this repo.
package unnamed;

import android.app.Activity;

public class BaseActivity extends Activity { }

package base;

import android.app.Activity;

/**
 * The base of the app's activities: the plain Activity, whose framework fragment manager the
 * dialogs use.
 */
public class BaseActivity extends Activity {
}

package base;

import android.app.Activity;

/**
 * The common superclass of the tab screens and a few others; they use only Activity's own API.
 */
public class BaseActivity extends Activity {
}

/*
 * Declares an empty activity with no behaviour of its own.
 */
package misarel;

import android.app.Activity;

public class SplashActivity extends Activity {
}

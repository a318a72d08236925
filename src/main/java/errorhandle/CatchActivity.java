/*
 * An activity with no behaviour of its own beyond the platform Activity.
 */
package errorhandle;

import android.app.Activity;

public class CatchActivity extends Activity {
}

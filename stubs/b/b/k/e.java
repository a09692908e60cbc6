/*
 * Stand-in for the app-compat activity base class (under its shrunk name): a plain Activity, which
 * is all that the screens extending it use.
 */
package b.b.k;

import android.app.Activity;

public class e extends Activity {
}

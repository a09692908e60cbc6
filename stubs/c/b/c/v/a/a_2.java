/*
 * Stand-in for the barcode intent integrator: a the calling activity, b the extras for the scan
 * intent, c the capture activity class, d the request code.
 */
package c.b.c.v.a;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class a_2 {
    public final Activity a;
    public final Map<String, Object> b = new HashMap<>();
    public Class<?> c;
    public int d = 49374;

    public a_2(Activity activity) {
        this.a = activity;
    }
}

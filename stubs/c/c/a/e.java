/*
 * Stand-in for TedPermission's entry point: a(ctx) starts a request builder.
 */
package c.c.a;

import android.content.Context;

public class e {
    public static a_2 a(Context context) {
        return new a_2(context);
    }
}

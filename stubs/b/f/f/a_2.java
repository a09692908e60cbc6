/*
 * Stand-in for the context compat class: a(ctx, permission) checks a permission, a(ctx, colorRes)
 * reads a colour.
 */
package b.f.f;

import android.content.Context;

public class a_2 {
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static int a(Context context, int colorRes) {
        return context.getColor(colorRes);
    }
}

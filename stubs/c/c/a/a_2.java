/*
 * Stand-in for TedPermission's request builder: a listener, b permissions, c_4 deny message,
 * d setting button, e close text, f confirm text, g orientation, h context.
 */
package c.c.a;

import android.content.Context;

public class a_2 {
    public b_2 a;
    public String[] b;
    public CharSequence c_4;
    public boolean d;
    public CharSequence e = "닫기";
    public CharSequence f = "확인";
    public int g = -1;
    public final Context h;

    public a_2(Context context) {
        this.h = context;
    }
}

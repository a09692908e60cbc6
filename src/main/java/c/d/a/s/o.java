/*
 * An abstract pair of measures over two q values: a returns a float score, which n uses for
 * ordering, and b returns a Rect.
 */
package c.d.a.s;

import android.graphics.Rect;

import c.d.a.q;

public abstract class o {
    public abstract float a(q first, q second);

    public abstract Rect b(q first, q second);
}

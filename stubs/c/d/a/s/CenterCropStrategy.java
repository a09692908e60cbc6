/*
 * Stand-in for the scanner library's preview scaling: the preview fills the view (centre crop).
 * a(size, view) scores a camera size by the share of its frame left visible, less when it has to
 * be enlarged; b(size, view) gives the rect the scaled preview takes in the view.
 */
package c.d.a.s;

import android.graphics.Rect;

import c.d.a.q;

public class CenterCropStrategy extends o {
    private static float scale(q size, q view) {
        return Math.max((float) view.a / size.a, (float) view.b / size.b);
    }

    @Override
    public float a(q size, q view) {
        float scale = scale(size, view);
        float visible = (float) view.a * view.b / (size.a * scale * size.b * scale);
        return scale > 1 ? visible / scale : visible;
    }

    @Override
    public Rect b(q size, q view) {
        float scale = scale(size, view);
        int width = Math.round(size.a * scale);
        int height = Math.round(size.b * scale);
        int left = (view.a - width) / 2;
        int top = (view.b - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }
}

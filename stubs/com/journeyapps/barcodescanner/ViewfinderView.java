/*
 * Stand-in for the scanner library's viewfinder: a() takes the framing rect (l_2) and preview size
 * (m) from the scanner view that holds it; b is the paint and c_4 the bitmap a subclass draws with.
 */
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import c.d.a.q;

public class ViewfinderView extends View {
    public final Paint b = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Bitmap c_4;
    public Rect l_2;
    public q m;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void a() {
        // Values come from the parent view here; the real viewfinder reads them from the camera
        // preview set on it.
        if (getParent() instanceof DecoratedBarcodeView) {
            DecoratedBarcodeView scanner = (DecoratedBarcodeView) getParent();
            l_2 = scanner.framingRect;
            m = scanner.previewSize;
        }
    }
}

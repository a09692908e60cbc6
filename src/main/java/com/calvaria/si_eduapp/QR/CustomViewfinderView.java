/*
 * Replaces the default viewfinder drawing with the qr_box image stretched over the scanner frame
 * at alpha 160; nothing is drawn while the frame or m is null.
 */
package com.calvaria.si_eduapp.QR;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.ViewfinderView;
import com.calvaria.si_eduapp.R;

public class CustomViewfinderView extends ViewfinderView {

    public CustomViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        a(); // 프레임 사이즈 초기화
        Rect frame = this.l_2; // 스캐너의 프레임 값 가져옴
        if(frame == null || m == null){
            return;
        }

        // The bitmap is decoded on every draw, and invalidate() schedules the next one, so drawing
        // repeats frame after frame while the view is shown.
        c_4 = BitmapFactory.decodeResource(getResources(), R.drawable.qr_box);

        invalidate();

        if(c_4 != null){
            // b gets alpha 160 of 255 and serves as the paint, so the box image is drawn partly
            // see-through.
            b.setAlpha(160);
            canvas.drawBitmap(c_4, null, frame, b);
        }

    }

}

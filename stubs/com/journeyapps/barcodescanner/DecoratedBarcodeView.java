/*
 * Stand-in for the scanner library's camera view. The camera is a device: android.hardware.Camera
 * stands for it. resume() opens it, picks the preview size with c.d.a.s.n and the centre-crop
 * strategy, and places the framing rect in the middle of the preview; each preview frame is
 * decoded with zxing core while a capture manager waits for a code (decodeSingle), which it then
 * gets once. pause() closes the camera.
 */
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import c.d.a.b_2;
import c.d.a.f;
import c.d.a.q;
import c.d.a.s.CenterCropStrategy;
import c.d.a.s.n;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DecoratedBarcodeView extends FrameLayout implements Camera.PreviewCallback {
    public Camera camera;
    public q previewSize;
    public Rect framingRect;

    private Camera.Size frameSize;
    private f waiting;

    public DecoratedBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void decodeSingle(f manager) {
        waiting = manager;
    }

    public void resume() {
        if (camera != null) {
            return;
        }
        DisplayMetrics screen = getResources().getDisplayMetrics();
        q view = getWidth() > 0 ? new q(getWidth(), getHeight()) : new q(screen.widthPixels, screen.heightPixels);
        boolean portrait = view.b > view.a;

        // The camera is opened and set up on the calling thread; the real view does its camera
        // work on a background thread.
        camera = Camera.open();
        camera.setDisplayOrientation(portrait ? 90 : 0);
        Camera.Parameters parameters = camera.getParameters();
        // camera sizes are landscape: turned to the view's orientation before they are ranked
        List<q> sizes = new ArrayList<>();
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            sizes.add(portrait ? new q(size.height, size.width) : new q(size.width, size.height));
        }
        CenterCropStrategy strategy = new CenterCropStrategy();
        Collections.sort(sizes, new n(strategy, view));
        previewSize = sizes.get(0);
        if (portrait) {
            parameters.setPreviewSize(previewSize.b, previewSize.a);
        } else {
            parameters.setPreviewSize(previewSize.a, previewSize.b);
        }
        camera.setParameters(parameters);
        frameSize = camera.getParameters().getPreviewSize();

        Rect preview = strategy.b(previewSize, view);
        // The square is three fifths of the smaller side, where the real view insets by a margin
        // fraction; for a 1080x1920 view with a 1080x1920 preview, the side is 1080*3/5 = 648,
        // giving 216..864 by 636..1284.
        int side = Math.min(Math.min(preview.width(), preview.height()), Math.min(view.a, view.b)) * 3 / 5;
        framingRect = new Rect(preview.centerX() - side / 2, preview.centerY() - side / 2,
                preview.centerX() + side / 2, preview.centerY() + side / 2);

        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    public void pause() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (waiting == null) {
            return;
        }
        Result result;
        try {
            // The whole frame is decoded as it comes, not rotated and not cropped to the framing
            // rect, whereas the real decoder crops and rotates the source first.
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, frameSize.width, frameSize.height, 0, 0, frameSize.width, frameSize.height, false))));
        } catch (NotFoundException e) {
            return; // no code in this frame: wait for the next
        }
        f manager = waiting;
        waiting = null;
        manager.a(new b_2(result.getText()));
    }
}

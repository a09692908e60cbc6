/*
 * Stand-in for the scanner library's capture manager: it runs the scanner view with its activity.
 * a(intent, savedState) restores the orientation lock, b() asks for one decoded code, which comes
 * to a(result); d() pauses and e() resumes the camera; a() closes it and finishes the activity.
 * e_2 marks it destroyed, f closes the scanner after five idle minutes (a() cancels), h is its
 * handler and c_4 the orientation lock.
 */
package c.d.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class f {
    public boolean e_2;
    public final InactivityTimer f = new InactivityTimer();
    public final Handler h = new Handler(Looper.getMainLooper());
    public int c_4 = -1;

    private final Activity host;
    private final DecoratedBarcodeView view;

    public class InactivityTimer implements Runnable {
        @Override
        public void run() {
            f.this.a();
        }

        public void a() {
            h.removeCallbacks(this);
        }
    }

    public f(Activity activity, DecoratedBarcodeView view) {
        this.host = activity;
        this.view = view;
    }

    public void a(Intent intent, Bundle savedState) {
        if (savedState != null) {
            c_4 = savedState.getInt("SAVED_ORIENTATION_LOCK", -1);
        }
        if (c_4 != -1) {
            host.setRequestedOrientation(c_4);
        }
    }

    public void b() {
        view.decodeSingle(this);
    }

    public void d() {
        f.a();
        view.pause();
    }

    public void e() {
        view.resume();
        h.postDelayed(f, 5 * 60 * 1000);
    }

    public void a() {
        view.pause();
        host.finish();
    }

    /**
     * The body is empty, so a decoded code is dropped here. The library's capture manager returns
     * it to the calling activity and finishes.
     */
    public void a(b_2 result) {
    }
}

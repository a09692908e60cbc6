/*
 * Full-screen QR scanning activity that wires the layout's DecoratedBarcodeView into a
 * ScanResultHandler and passes the activity's lifecycle calls on to it; the close button just
 * finishes the activity.
 */
package com.calvaria.si_eduapp.QR;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.core.TamperCheckActivity;
import app.scan.result.ScanResultHandler;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.calvaria.si_eduapp.R;

public class CustomScanner extends TamperCheckActivity {
    public ScanResultHandler capture;
    public DecoratedBarcodeView barcodeView;
    public ImageView closeButton;

    @Override
    public void onDestroy() {
        // Runs after super.onDestroy and works on capture's members directly, so capture must
        // exist from onCreate.
        super.onDestroy();
        // 캡처 매니저 정리
        capture.e_2 = true;
        capture.f.a();
        capture.h.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves capture.c_4 under SAVED_ORIENTATION_LOCK; on recreation the same bundle is passed
        // to capture.a in onCreate.
        outState.putInt("SAVED_ORIENTATION_LOCK", capture.c_4);
    }

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        setContentView(R.layout.activity_custom_scanner);

        barcodeView = findViewById(R.id.barcodeView);

        // capture is created only here, and onPause, onResume, onSaveInstanceState and onDestroy
        // all use it, so they depend on onCreate having run.
        capture = new ScanResultHandler(this, barcodeView);
        capture.a(getIntent(), bundle);
        capture.b(); // 스캐너 화면에 표시 시작

        closeButton = findViewById(R.id.qr_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        capture.d();
    }

    @Override
    public void onResume() {
        super.onResume();
        capture.e();
    }

}

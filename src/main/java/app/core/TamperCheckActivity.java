/*
 * An activity base that runs DeviceGuard's root check on every resume, so returning to the screen
 * repeats it. When the check reports a rooted device, it shows a dialog that cannot be cancelled,
 * and its only button kills the app's own process.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.device.DeviceGuard;

public class TamperCheckActivity extends b.b.k.e {

    @Override
    public void onResume() {
        super.onResume();
        // Check root status
        if(DeviceGuard.isRooted()){
            int theme = android.R.style.Theme_DeviceDefault_Light_Dialog;
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, theme);
            // With no cancel path, the confirm button is the only way out of the dialog, so the
            // app cannot be used past this point.
            alertBuilder.setCancelable(false);
            alertBuilder.setTitle("운영체제 변조 검출");
            alertBuilder.setMessage("안전한 학습 및 고객님의 정보보호를 위해 순정상태 운영체제를 탑재한 단말기에 한해 서비스 이용이 가능합니다.");
            alertBuilder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Finish application
                    android.os.Process.killProcess(android.os.Process.myPid());

                }
            });
            alertBuilder.show();
        }
    }
}

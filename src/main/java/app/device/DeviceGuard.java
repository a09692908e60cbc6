/*
 * Root check that counts a successful launch of the su command as root, plus a shared static slot
 * for a progress dialog that a handler message can dismiss and clear.
 */
package app.device;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

public class DeviceGuard {
    // su 실행이 가능하면 루팅된 기기로 판단
    public static boolean isRooted()
    {

        try {
            // The started process is destroyed at once, because only whether exec threw matters;
            // any exception, such as a missing su binary, gives false.
            Runtime.getRuntime().exec("su").destroy();
            return true;
        }catch(Exception e) {
            return false;
        }
    }


    public static ProgressDialog progressDialog = null;

    static {
        // 진행 다이얼로그를 닫는 핸들러 (참조는 보관하지 않음)
        new Handler(){
            @Override
            public void handleMessage(Message message) {
                if ( progressDialog != null ) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        };
    }
}

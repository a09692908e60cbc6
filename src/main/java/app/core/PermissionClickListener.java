/*
 * A click handler that requests the camera permission through the TedPermission screen. It fills
 * the builder from e.a(activity) with the activity's permissionCallback, a deny message and the
 * permission list, and then builds the launch intent itself. It pushes the callback onto the
 * static deque TedPermissionActivity.C, starts the screen, and marks each requested permission as
 * already asked in shared preferences.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.security.CryptoUtil;

import c.c.a.a_2;
import c.c.a.b_2;
import c.c.a.e;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.calvaria.si_eduapp.SplashActivity;

import java.util.ArrayDeque;

public class PermissionClickListener implements View.OnClickListener {
    public final SplashActivity activity;

    public PermissionClickListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        a_2 permissionBuilder = e.a(activity);
        b_2 permissionCallback = activity.permissionCallback;
        permissionBuilder.a = permissionCallback;
        permissionBuilder.c_4 = "이 앱의 권한을 거부시 서비스를 사용할 수 없습니다.\n[설정] > [어플리케이션] 권한 설정을 부탁드립니다.";
        String[] permissionArr = {"android.permission.CAMERA",
        };
        permissionBuilder.b = permissionArr;
        // The check runs after the callback is stored in the builder, so a null permissionCallback
        // on the activity throws here instead of launching the screen.
        if (permissionCallback == null) {
            throw new IllegalArgumentException("You must setPermissionListener() on TedPermission");
        } else if (CryptoUtil.isEmpty(permissionArr)) {
            throw new IllegalArgumentException("You must setPermissions() on TedPermission");
        } else {
            // The rationale title and message, the deny title and the setting button text are
            // passed as null; d, e, f and g are copied from the builder unchanged.
            Intent mainIntent = new Intent(permissionBuilder.h, TedPermissionActivity.class);
            mainIntent.putExtra("permissions", permissionBuilder.b);
            mainIntent.putExtra("rationale_title", (CharSequence) null);
            mainIntent.putExtra("rationale_message", (CharSequence) null);
            mainIntent.putExtra("deny_title", (CharSequence) null);
            mainIntent.putExtra("deny_message", permissionBuilder.c_4);
            mainIntent.putExtra("package_name", permissionBuilder.h.getPackageName());
            mainIntent.putExtra("setting_button", permissionBuilder.d);
            mainIntent.putExtra("denied_dialog_close_text", permissionBuilder.e);
            mainIntent.putExtra("rationale_confirm_text", permissionBuilder.f);
            mainIntent.putExtra("setting_button_text", (CharSequence) null);
            mainIntent.putExtra("screen_orientation", permissionBuilder.g);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            Context context = permissionBuilder.h;
            // The deque is created on first use and then kept across clicks, so each click pushes
            // one more callback onto it.
            if (TedPermissionActivity.C == null) {
                TedPermissionActivity.C = new ArrayDeque<>();
            }
            TedPermissionActivity.C.push(permissionBuilder.a);
            context.startActivity(mainIntent);
            // This runs right after startActivity, so the flags are written whatever the user
            // answers; the single entry in the list sets one key,
            // IS_FIRST_REQUEST_android.permission.CAMERA, to false.
            for (String permission : permissionBuilder.b) {
                context.getSharedPreferences("PREFS_NAME_PERMISSION", Context.MODE_PRIVATE).edit().putBoolean("IS_FIRST_REQUEST_" + permission, false).apply();
            }
        }
    }
}

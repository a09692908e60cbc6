/*
 * Stand-in for TedPermission's request screen: asks the system for the permissions in its extras,
 * shows the deny message (with the close text) when some are denied, then answers the listener on
 * top of C.
 */
package com.gun0912.tedpermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import c.c.a.b_2;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class TedPermissionActivity extends Activity {
    public static Deque<b_2> C;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every listed permission is requested, including ones already granted, and no rationale
        // dialog comes first; the real TedPermission asks only for those not yet granted and can
        // show a rationale.
        requestPermissions(getIntent().getStringArrayExtra("permissions"), 10);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final List<String> denied = new ArrayList<>();
        for (int k = 0; k < permissions.length; k++) {
            if (grantResults[k] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[k]);
            }
        }
        CharSequence denyMessage = getIntent().getCharSequenceExtra("deny_message");
        if (denied.isEmpty() || TextUtils.isEmpty(denyMessage)) {
            answer(denied);
            return;
        }
        // This deny dialog has only the close button, while the real one can also offer a button
        // that opens the app's settings.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(denyMessage)
                .setNegativeButton(getIntent().getCharSequenceExtra("denied_dialog_close_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(denied);
                    }
                })
                .show();
    }

    private void answer(List<String> denied) {
        b_2 listener = C.pop();
        if (denied.isEmpty()) {
            listener.a();
        } else {
            listener.a(denied);
        }
        finish();
    }
}

/*
 * Shows a push message as a dialog built from the title, body, linkurl and moveurl intent extras.
 * 확인 always closes the activity. An 이동 button is added when a link or move URL is present, and
 * linkurl takes precedence over moveurl. A link opens through ACTION_VIEW, while a move URL is
 * only stored in AuthState.pushKey before the activity finishes.
 */
package com.calvaria.si_eduapp.fcm;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.startup.state.AuthState;

import b.b.k.e;

public class FCMAlert extends e {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String _title = getIntent().getStringExtra("title");
        String _body = getIntent().getStringExtra("body");
        String _linkurl = getIntent().getStringExtra("linkurl");
        String _moveurl = getIntent().getStringExtra("moveurl");

        AlertDialog.Builder builder = new AlertDialog.Builder(FCMAlert.this);
        // Not cancelable, so back presses and outside taps do nothing and the activity ends only
        // through a button.
        builder.setCancelable(false);
        builder.setTitle(_title);
        builder.setMessage(_body);
        builder.setNegativeButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        // An empty or missing linkurl falls through to moveurl; when both are empty, only 확인 is
        // shown.
        if (!TextUtils.isEmpty(_linkurl)) {
            builder.setPositiveButton("이동", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_linkurl));
                        startActivity(intent);
                        finish();
                    } catch (ActivityNotFoundException e) {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(FCMAlert.this);
                        builder1.setCancelable(false);
                        builder1.setMessage("연결을 처리할 수 없는 주소입니다.");
                        builder1.setNegativeButton("확인", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                FCMAlert.this.finish();
                            }
                        });
                        builder1.show();
                    }
                }
            });
        } else if (!TextUtils.isEmpty(_moveurl)) {
            builder.setPositiveButton("이동", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Only stores the value and finishes; nothing in this class reads pushKey
                    // back.
                    AuthState.pushKey = _moveurl;
                    finish();
                }
            });
        }
        builder.show();
    }

}

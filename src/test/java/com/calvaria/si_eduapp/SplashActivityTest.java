package com.calvaria.si_eduapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import app.startup.state.AuthState;
import app.web.WebViewStack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        WebViewStack.instance = null;
        AuthState.pushKey = "";
        AuthState.fcmToken = "";
    }

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void launchWithCameraGrantedReachesMainActivity() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Device.start(launcher());
        // the update server can't be reached from here: the failed check still goes on
        MainActivity main = Device.start(Device.nextStarted());
        assertEquals("https://m.campus.example/attend/checkSession.asp", main.webView.getUrl());
    }
}

package de.pelmelin.scanviewapp;

import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here (README): the stand-in server, then the launcher screen under Robolectric,
 * driven as a user does: storage allowed, the server entered in profile 1 with sign-on, user and
 * password typed on the login screen. Each screen reached is printed. Not part of the test run.
 */
@RunWith(AppTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppDriver.profile(true, "", "");
        System.out.println("Stand-in server on 127.0.0.1:" + AppDriver.server().port());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("Screen: " + splash.getClass().getSimpleName());
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AppDriver.idle();

        LoginActivity login = AppDriver.next(splash, LoginActivity.class);
        System.out.println("Screen: " + login.getClass().getSimpleName());
        ((EditText) login.findViewById(R.id.et_username)).setText("demo");
        ((EditText) login.findViewById(R.id.et_password)).setText("demo");
        login.findViewById(R.id.btn_login).performClick();
        AppDriver.idle();

        MainActivity main = AppDriver.next(login, MainActivity.class);
        AppDriver.idle();
        System.out.println("Screen: " + main.getClass().getSimpleName() + " - "
                + ((TextView) main.findViewById(R.id.user_info)).getText());
    }
}

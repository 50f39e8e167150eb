/*
 * Checks start-up and sign-in with Robolectric: the splash screen hands over either to the login
 * form or to the home screen, and the login form either moves on or keeps the user. Each test sets
 * the profile through AppDriver.profile first, builds its first activity with setup(), and calls
 * AppDriver.idle before asking which screen was started next.
 */
package de.pelmelin.scanviewapp;

import android.Manifest;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up and sign in: splash, login screen and home screen against the stand-in server. */
@RunWith(AppTestRunner.class)
public class StartTest {

    /**
     * Both storage permissions are granted to the test application before every test, so the
     * screens are built with them already allowed.
     */
    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void splashOpensLoginWhenSignOnIsOn() throws Exception {
        // With true as the first profile argument the splash is expected to open LoginActivity,
        // and the user name field must already hold demo.
        AppDriver.profile(true, "demo", "demo");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppDriver.idle();
        LoginActivity login = AppDriver.next(splash, LoginActivity.class);
        assertEquals("demo", ((EditText) login.findViewById(R.id.et_username)).getText().toString());
    }

    @Test
    public void splashLogsInInTheBackgroundWhenSignOnIsOff() throws Exception {
        // With false the splash goes to MainActivity instead of the login form.
        AppDriver.profile(false, "demo", "demo");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppDriver.idle();
        MainActivity main = AppDriver.next(splash, MainActivity.class);
        AppDriver.idle();
        // A missing fromStartup extra would read as the default false and fail the check.
        assertTrue(main.getIntent().getBooleanExtra("fromStartup", false));
    }

    @Test
    public void signingInReachesTheHomeScreen() throws Exception {
        LoginActivity login = signIn("demo");
        AppDriver.next(login, MainActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void aWrongPasswordKeepsTheUserOnTheLoginScreen() throws Exception {
        LoginActivity login = signIn("wrong");
        // Nothing started and the screen not finishing together show that the wrong password kept
        // the user on the form.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void theLoginProgressGoesWithTheScreen() throws Exception {
        AppDriver.profile(true, "", "");
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) screen.get().findViewById(R.id.et_username)).setText("demo");
        ((EditText) screen.get().findViewById(R.id.et_password)).setText("demo");
        screen.get().findViewById(R.id.btn_login).performClick();
        // The screen is torn down right after the click, before AppDriver.idle; its progress
        // dialog must already be hidden by then.
        screen.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        AppDriver.idle();
    }

    private static LoginActivity signIn(String password) throws Exception {
        // The profile holds an empty user and password, so the sign-in uses only what is typed
        // into the two fields.
        AppDriver.profile(true, "", "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText("demo");
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        AppDriver.idle();
        return login;
    }
}

/*
 * Startup screen that initialises Realm, makes sure storage permission is granted, then after a
 * two-second delay routes to either the login screen or the main screen. The same delayed block
 * runs when the check passes in onCreate or when onRequestPermissionsResult later finds the
 * permission granted. That block sets up a ScanviewCaller and chooses LoginActivity if the user
 * logged out or sign-on is enabled. Otherwise it starts a background login and opens MainActivity
 * immediately. The splash finishes itself after starting the next screen.
 */
package de.pelmelin.scanviewapp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.pelmelin.scanviewapp.helpers.ScanviewAsyncTask;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;

import io.realm.Realm;

public class SplashActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds before the splash navigates away.
     */
    private static final int SPLASH_TIME_OUT = 2000;
    /**
     * Sent with the permission request; the result handler does not compare it.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 2123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Realm.init must precede any use of Realm, so it runs before the delayed navigation.
        Realm.init(this);

        String[] permissions = {
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        if ( ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED ) {
            // The Handler is created on the UI thread and bound to its looper, so the block runs
            // on the UI thread after SPLASH_TIME_OUT milliseconds.
            new Handler().postDelayed( () -> {
                ScanviewCaller caller = new ScanviewCaller();
                caller.setupScanview(SplashActivity.this);

                Intent i;
                if ( caller.getUserLoggedOut( SplashActivity.this ) ||  caller.isSignOnOptionEnabled( SplashActivity.this ) ) {
                    i = new Intent( SplashActivity.this, LoginActivity.class);
                    // The stored username is passed to the login screen as the "Username" extra.
                    i.putExtra( "Username", caller.getUsername( SplashActivity.this ) );
                } else {
                    // The login runs on the thread pool while MainActivity starts without waiting
                    // for it; the toast appears whenever the task finishes. The "fromStartup"
                    // extra marks a launch from here.
                    ScanviewLoginTask task = new ScanviewLoginTask();
                    task.setContext( SplashActivity.this );
                    task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
                    i = new Intent( SplashActivity.this, MainActivity.class );
                    i.putExtra( "fromStartup", true );
                }

                startActivity(i);
                finish();

            }, SPLASH_TIME_OUT);
        } else {
            // No navigation is scheduled on this path; everything waits for the permission result.
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
        }
    }

    private class ScanviewLoginTask extends ScanviewAsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... string) {
            // scanviewCaller is inherited from ScanviewAsyncTask and is set up again on the worker
            // thread before login() is called.
            scanviewCaller.setupScanview(SplashActivity.this);
            return scanviewCaller.scanview.login();
        }

        @Override
        protected void onPostExecute(String sessionId) {
            // A non-empty session ID counts as success. A null or empty one shows the same message
            // with "not" appended, and both cases show as a toast: the task has no view to hold a
            // snackbar, as the splash has finished.
            if (sessionId != null && !sessionId.equals("")) {
                Toast.makeText(context, SplashActivity.this.getString(R.string.msg_sign_on_successful), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, SplashActivity.this.getString(R.string.msg_sign_on_successful) + "not", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If the check fails, nothing is scheduled and the splash stays on screen.
        if ( ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED ) {
            new Handler().postDelayed( () -> {
                ScanviewCaller caller = new ScanviewCaller();
                caller.setupScanview(SplashActivity.this);

                Intent i;
                if ( caller.getUserLoggedOut( SplashActivity.this ) ||  caller.isSignOnOptionEnabled( SplashActivity.this ) ) {
                    i = new Intent( SplashActivity.this, LoginActivity.class);
                    i.putExtra( "Username", caller.getUsername( SplashActivity.this ) );
                } else {
                    ScanviewLoginTask task = new ScanviewLoginTask();
                    task.setContext( SplashActivity.this );
                    task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
                    i = new Intent( SplashActivity.this, MainActivity.class );
                    i.putExtra( "fromStartup", true );
                }

                startActivity(i);
                finish();

            }, SPLASH_TIME_OUT);
        }
    }
}

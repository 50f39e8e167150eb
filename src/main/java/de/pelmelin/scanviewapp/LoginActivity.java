/*
 * Collects a username and password, checks that neither is blank, and logs in with a
 * ScanviewLoginTask while an indeterminate progress dialog shows. The button, the keyboard's Enter
 * or Done action and the failure dialog's Retry button all lead to startLogin, which reads the
 * trimmed fields at the moment it is called. On a non-empty session the task stores the
 * credentials and login flags, opens MainActivity marked as coming from startup and finishes this
 * screen. Otherwise showAlertDialog offers Retry or Cancel, and Cancel clears the password.
 * mProgressDialog is shared between the task and onDestroy.
 */
package de.pelmelin.scanviewapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import de.pelmelin.scanviewapp.helpers.ScanviewAsyncTask;
import de.pelmelin.scanviewapp.preferences.SettingsActivity;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";

    private TextInputLayout mTilUsername;
    private TextInputLayout mTilPassword;
    private EditText mEtUsername;
    private EditText mEtPassword;
    /**
     * Created anew by each login task in onPreExecute, then dismissed in onPostExecute and, if
     * still set, in onDestroy.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Main container view, handed to the login task and used as the click source when the keyboard
     * triggers login.
     */
    private View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mTilUsername = findViewById(R.id.til_username);
        mTilPassword = findViewById(R.id.til_password);
        mEtUsername = findViewById(R.id.et_username);
        mEtPassword = findViewById(R.id.et_password);
        Button btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(mOnLoginClickListener);

        FloatingActionButton fabSettings = findViewById(R.id.btn_settings);
        fabSettings.setOnClickListener(v -> {
            Intent settingsIntent = new Intent();
            settingsIntent.setClass(getApplicationContext(), SettingsActivity.class);
            // SettingsActivity gets EnableHomeMenu set to false from this entry point, while the
            // drawer route in ScanviewBaseActivity passes no such extra.
            settingsIntent.putExtra("EnableHomeMenu", false);
            startActivityForResult(settingsIntent, 0);
        });

        view = findViewById(R.id.container_main);

        // Set by ScanviewLogoutTask after a logout so the last username is prefilled; absent on a
        // normal start.
        String username = getIntent().getStringExtra("Username");
        if (username != null)
            mEtUsername.setText(username);

        // Enter or IME Done runs the same validation and login as the button. The lambda's own
        // view parameter shadows the field, hence LoginActivity.this.view. Returning false also
        // leaves the event to the default handling.
        mEtPassword.setOnEditorActionListener((view, actionId, event) -> {

            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                mOnLoginClickListener.onClick(LoginActivity.this.view);
            }
            return false;
        });
    }

    @Override
    protected void onDestroy() {
        // A login still running when the screen goes takes no window with it.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        super.onDestroy();
    }

    private final View.OnClickListener mOnLoginClickListener = view -> {

        Utilities.hideSoftKeyboard(LoginActivity.this);

        // Both fields are checked before deciding, so each blank field shows its own error at
        // once, and errors from an earlier attempt are cleared first. Whitespace-only input counts
        // as blank, e.g. "  " trims to empty.
        boolean hasError = false;
        mTilUsername.setError(null);
        mTilPassword.setError(null);

        if (mEtUsername.getText().toString().trim().isEmpty()) {
            mTilUsername.setError(getString(R.string.error_field_cannot_be_empty));
            hasError = true;
        }

        if (mEtPassword.getText().toString().trim().isEmpty()) {
            mTilPassword.setError(getString(R.string.error_field_cannot_be_empty));
            hasError = true;
        }

        if (!hasError) {
            startLogin();
        }
    };

    /**
     * Retry re-reads the current fields, so edits made before the failure dialog appeared are
     * used.
     */
    private final DialogInterface.OnClickListener mOnRetryClickListener = (dialog, which) -> startLogin();

    /**
     * Cancel clears only the password and keeps the username for the next attempt.
     */
    private final DialogInterface.OnClickListener mOnCancelClickListener = (dialog, which) -> mEtPassword.setText("");

    private void startLogin() {

        ScanviewLoginTask task = new ScanviewLoginTask();

        task.setActivity(LoginActivity.this);
        task.setContext(LoginActivity.this);
        task.setView(view);

        // Order matters: doInBackground reads index 0 as the username and index 1 as the password.
        task.execute(mEtUsername.getText().toString().trim(), mEtPassword.getText().toString().trim());

        // the login result is handled in ScanviewLoginTask.onPostExecute, on success MainActivity is opened
    }

    /**
     * Shows dialog with specific title and message to user
     *
     * @param title           to show
     * @param message         to show
     * @param positiveButton  positive button text
     * @param positiveOnClick what positive button should do or null
     * @param negativeButton  negative button text
     * @param negativeOnClick what negative button should do or null
     */
    public Dialog showAlertDialog(CharSequence title, CharSequence message, CharSequence positiveButton,
                                  DialogInterface.OnClickListener positiveOnClick, CharSequence negativeButton,
                                  DialogInterface.OnClickListener negativeOnClick) {

        Dialog dialog;

        // If both title and message are null, no dialog is built and null is returned.
        if (message != null || title != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this, R.style.AlertDialogTheme);

            builder.setTitle(title);
            builder.setMessage(message);

            if (positiveButton != null) {
                builder.setPositiveButton(positiveButton, positiveOnClick);
            }

            if (negativeButton != null) {
                builder.setNegativeButton(negativeButton, negativeOnClick);
            }

            // Showing a dialog on a finishing or destroyed activity would leak its window, so null
            // is returned in that case too. Callers must handle null.
            if (!isFinishing() && !isDestroyed()) {

                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                return dialog;
            }
        }

        return null;
    }

    /**
     * Logs the user in and opens MainActivity on success, otherwise offers to retry
     */
    private class ScanviewLoginTask extends ScanviewAsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(LoginActivity.this);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage(getString(R.string.progress_message_logging_in));
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... credentials) {

            // The credentials are set on the freshly prepared scanview object, and its login
            // result is the session string passed to onPostExecute.
            scanviewCaller.setupScanview(LoginActivity.this);
            scanviewCaller.scanview.setUsername(credentials[0]);
            scanviewCaller.scanview.setPassword(credentials[1]);

            return scanviewCaller.scanview.login();
        }

        @Override
        protected void onPostExecute(String session) {
            super.onPostExecute(session);

            mProgressDialog.dismiss();

            // Success means a non-null, non-empty session; both null and "" lead to the retry
            // dialog.
            if ((session != null) && !session.equals("")) {

                scanviewCaller.setUserLoggedOut(LoginActivity.this, false);
                scanviewCaller.setLoggedInForActiveProfile(LoginActivity.this, true);

                // Stores the fields as trimmed now. They match what was sent unless they were
                // edited while the login ran.
                scanviewCaller.saveScanviewUsername(LoginActivity.this, mEtUsername.getText().toString().trim());
                scanviewCaller.saveScanviewPassword(LoginActivity.this, mEtPassword.getText().toString().trim());

                Intent newIntent = new Intent(LoginActivity.this, MainActivity.class);
                // fromStartup makes MainActivity run its server version check.
                newIntent.putExtra("fromStartup", true);
                startActivity(newIntent);
                // Finishing removes the login screen, so back from MainActivity does not return to
                // it.
                finish();
            }
            else {

                showAlertDialog(getString(R.string.error_title),
                        getString(R.string.alert_message_sign_on_failed),
                        getString(R.string.btn_title_retry),
                        mOnRetryClickListener,
                        getString(R.string.btn_title_cancel),
                        mOnCancelClickListener);
            }
        }
    }
}

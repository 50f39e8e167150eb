/*
 * Displays the log file named by the launching intent's data URI in an embedded WebView with
 * network loads and JavaScript disabled, and lets the user mail the file as an attachment or
 * delete it. onCreate configures the view, stores the intent in mIntent and calls
 * requestPermissionAndLoad. For file: URIs that method first asks for storage read permission, so
 * the load happens either there or later in onRequestPermissionsResult. Clearing goes through a
 * confirm dialog whose positive button deletes the file at the URI path and reloads. mIntent is
 * read by every later step.
 */
package de.pelmelin.scanviewapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.pelmelin.scanviewapp.content.DrawerAdapter;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;

import java.io.File;

/**
 * @brief Activity used to show the connected logger file in an intern webview.
 */
public class ShowLogActivity extends ScanviewBaseActivity {
    private WebView mWebView;
    private Intent mIntent;
    private ProgressBar mLoading;
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_log);
        initializeNavigationDrawer();
        setCurrentPosInMenu(DrawerAdapter.LOGGING);

        mWebView = findViewById(R.id.webview);

        ScanviewCaller caller = new ScanviewCaller();
        // Returning here leaves the page empty and leaves mIntent and mLoading unassigned.
        if ( caller.isSignOnOptionEnabled(this) && ! caller.isLoggedIn(this) )
            return;

        ProgressBar progressBar = findViewById(R.id.loading);
        mLoading = progressBar;
        // The spinner stays visible until ViewClient.onPageFinished hides it.
        if ( progressBar != null )
            progressBar.setVisibility(View.VISIBLE);
        mWebView.setBackgroundColor(this.getResources().getColor(R.color.metasonic_background));

        // set to callback class to avoid automatic opening an other browser
        mWebView.setWebViewClient(new ViewClient());

        // security set some settings
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        // With network loads blocked, only local URIs such as the log's own file: or content:
        // address can be fetched.
        webSettings.setBlockNetworkLoads(true);
        webSettings.setJavaScriptEnabled(false);
        // Used to decode the log when the page itself declares no charset.
        webSettings.setDefaultTextEncodingName("utf-8");

        mIntent = getIntent();

        requestPermissionAndLoad();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_show_log, menu);
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        int id = item.getItemId();

        switch ( id ) {
            case R.id.action_email_log:
                emailLogFile();
                return true;
            case R.id.action_clear:
                showCLearConfirmDialog(this);
                return true;
        }

        return super.onOptionsItemSelected( item );
    }

    private class ViewClient extends WebViewClient {
        /**
         * Returning true consumes every link click, so the WebView neither follows it nor hands it
         * to an external browser.
         */
        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String url ) {
            // do nothing
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Returning null lets the WebView load every resource itself without substitution.
            return null;
        }

        @Override
        public void onPageFinished( WebView view, String url ) {
            // Hides the spinner once a page has rendered, including the blank page loaded after an
            // error.
            mLoading.setVisibility( View.GONE );
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            //load blank page
            view.loadUrl("about:blank");
        }
    }

    private void clearLogFile() {
        // Deletes through the URI's path component; with no intent (the screen left empty before
        // sign-in) or no URI nothing is deleted. A false result, for example when the file is
        // missing or cannot be removed, skips the reload.
        if ( mIntent != null && mIntent.getData() != null && new File( mIntent.getData().getPath() ).delete() ) {
            loadLogFile();
        }
    }

    private void emailLogFile() {
        // Before sign-in the screen shows no log, and none is mailed.
        if ( mIntent == null )
            return;
        // The same URI that is shown here goes in EXTRA_STREAM, so the mail app the user picks
        // attaches this log file.
        Intent emailIntent = new Intent( Intent.ACTION_SEND );
        emailIntent.setType( "text/html" );
        String to[] = { "logs@mail.example" };
        // the recipients
        emailIntent.putExtra( Intent.EXTRA_EMAIL, to );
        // the mail subject
        emailIntent.putExtra( Intent.EXTRA_SUBJECT, "Log File" );
        emailIntent.putExtra( Intent.EXTRA_TEXT, "Android log file." );
        // the attachment
        emailIntent.putExtra( Intent.EXTRA_STREAM, mIntent.getData() );
        emailIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        // The chooser lets the user pick the sending app each time.
        startActivity( Intent.createChooser( emailIntent, "Send log" ) );
    }

    /**
     * Show the warning dialog.
     * @param context context used to build the dialog
     */
    private void showCLearConfirmDialog( Context context ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.logging_msg_clear_log));

        builder.setPositiveButton(
                context.getResources().getString(R.string.logging_msg_clear_log_yes), ( dialog, which ) -> {
                    // The dialog is dismissed before deletion and reload begin.
                    dialog.cancel();
                    clearLogFile();
                } );

        builder.setNegativeButton(
                context.getResources().getString(R.string.logging_msg_clear_log_no), ( dialog, which ) -> dialog.cancel() );

        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        alertDialog.show();

        // The buttons are read after show(), when the dialog's views exist, and both are given the
        // same dark grey text colour.
        Button button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setTextColor(getResources().getColor(R.color.metasonic_background_darkgrey));
        button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(getResources().getColor(R.color.metasonic_background_darkgrey));
    }

    private void loadLogFile() {
        // loadUrl receives the URI's string form, so whatever scheme the intent carries is loaded
        // directly by the WebView.
        mWebView.loadUrl( String.valueOf( mIntent.getData() ) );
    }

    private void requestPermissionAndLoad() {

        Uri uri = mIntent.getData();
        // Without a data URI nothing is loaded and the spinner stays visible.
        if ( uri == null )
            return;

        // request permission to read file
        if ( "file".equals(uri.getScheme())) {
            int permCheck = ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permCheck == PackageManager.PERMISSION_DENIED) {
                // The load now waits for onRequestPermissionsResult. Request code 0 is not
                // examined there.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        0);

                return;
            }
        }

        loadLogFile();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {

        // Exactly one granted result loads the log. A denial, or a cancelled request that returns
        // an empty array, closes the screen instead.
        if ( grantResults.length == 1 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED ) {

            loadLogFile();

        } else {

            // close activity
            ShowLogActivity.this.finish();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed after super.onDestroy to release its resources along with the
        // activity.
        mWebView.destroy();
    }

}

/*
 * Home screen shown after login: it sets up logging and the shared navigation drawer with the home
 * entry selected, starts a feature info task, and adds a HomeFragment to container_main on first
 * creation. When opened from login with fromStartup, it also fetches the server version on the
 * thread pool and compares it with the minimum in resources, logging the user out if the server is
 * older. Scanner results that arrive in onActivityResult are passed to the HomeFragment's search
 * field.
 */
package de.pelmelin.scanviewapp;

import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import de.pelmelin.scanviewapp.content.DrawerAdapter;
import de.pelmelin.scanviewapp.helpers.ScanviewAsyncTask;
import de.pelmelin.scanviewlib.Logger;

import java.util.Arrays;

import me.sudar.zxingorient.ZxingOrient;
import me.sudar.zxingorient.ZxingOrientResult;

public class MainActivity extends ScanviewBaseActivity {

    private static final String TAG = ScanviewBaseActivity.class.getSimpleName();
    Menu menu;
    /**
     * True from onResume until the window first gains focus or the activity pauses.
     */
    private boolean onResumeCalled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Logger.updateLoggerType(MainActivity.this);

        initializeNavigationDrawer();
        // Must follow initializeNavigationDrawer, which creates the adapter that stores the
        // position.
        setCurrentPosInMenu(DrawerAdapter.HOME);

        // no logo for this activity
        Toolbar toolbar = findViewById(R.id.tool_bar);
        ImageView imageView = toolbar.findViewById(R.id.toolbar_logo);
        imageView.setVisibility(View.INVISIBLE);

        GetFeatureInfoAsyncTask getFeatureInfo = new GetFeatureInfoAsyncTask();
        getFeatureInfo.setContext(this);
        getFeatureInfo.execute();

        Boolean fromStartup = getIntent().getBooleanExtra("fromStartup", false);
        if (fromStartup == null) {
            fromStartup = false;
        }
        if (fromStartup) {

            Toast.makeText(MainActivity.this, getString(R.string.metasonic_server_url_testing),
                    Toast.LENGTH_SHORT).show();

            ScanviewServerVersionTask scanviewServerVersionTask = new ScanviewServerVersionTask();
            scanviewServerVersionTask.setContext(getApplicationContext());
            // Runs on the thread pool so it does not wait behind other tasks on AsyncTask's
            // default serial executor.
            scanviewServerVersionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // After recreation the fragment manager restores the fragment itself, so adding it here
        // again would stack a second HomeFragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container_main, new HomeFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Fragment fragment = getFragmentManager().findFragmentById(R.id.container_main);
        ZxingOrientResult zoResult = ZxingOrient.parseActivityResult(requestCode, resultCode, intent);

        // The scanned text is used only if a scan result was parsed and the fragment in
        // container_main is a HomeFragment; otherwise it is dropped here.
        if ((zoResult != null) && fragment instanceof HomeFragment) {
            ((HomeFragment) fragment).updateSearchField(zoResult.getContents());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        onResumeCalled = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        onResumeCalled = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && onResumeCalled) {
            onResumeCalled = false;
        }
    }

    private class ScanviewServerVersionTask extends ScanviewAsyncTask<Void, Boolean, String> {

        private String scanviewUrl;

        @Override
        protected void onPreExecute() {
            scanviewCaller.setupScanview(MainActivity.this);
            scanviewUrl = scanviewCaller.scanview.getScanviewServerUrl();
            // Strips all whitespace, including inner spaces, from the configured URL before it is
            // used.
            scanviewUrl = scanviewUrl.replaceAll("\\s+", "");
        }

        @Override
        protected String doInBackground(Void... params) {
            scanviewCaller.setupScanview(MainActivity.this);
            try {
                return scanviewCaller.scanview.getServerVersion(scanviewUrl);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {

            if (result == null || result.equals("")) {
                Toast.makeText(MainActivity.this, getString(R.string.metasonic_server_check_error),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Quotes are removed before splitting on dots, e.g. a quoted reply 5.2.1 becomes the
            // parts 5, 2 and 1.
            String resultSplit[] = result.replace("\"", "").split("\\.");
            String[] minVersionSplit = getResources().getStringArray(R.array.min_webservice_version);

            // Compares parts from left to right and never the last part of either array. With a
            // minimum of 5, 3, 0: server 5.2.1 is equal at 5 and lower at 2 versus 3, so it is too
            // old; 6.0.0 is higher at 6 and passes; 5.3.9 compares only 5 and 3, both equal, and
            // passes.
            for (int i = 0; i < resultSplit.length - 1; i++) {
                if (i >= minVersionSplit.length - 1) { // skip last element of arrays
                    break;
                }
                else if (Integer.parseInt(resultSplit[i]) < Integer.parseInt(minVersionSplit[i])) {
                    Toast.makeText(MainActivity.this, getString(R.string.metasonic_server_check_too_old),
                            Toast.LENGTH_LONG).show();
                    Log.e(TAG, "minimum supported version is: " + Arrays.toString(minVersionSplit) + ", your current version is: " + Arrays.toString(resultSplit));
                    // A server that is too old ends the session, which sends the user back to
                    // LoginActivity.
                    logout();
                    return;
                }
                else if (Integer.parseInt(resultSplit[i]) > Integer.parseInt(minVersionSplit[i])) {
                    break;
                }
            }

            Toast.makeText(MainActivity.this, getString(R.string.metasonic_server_check_ok),
                    Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Base activity for the app's drawer screens: it builds the navigation drawer, the toolbar toggle
 * and a hidden action bar progress bar, sends drawer and menu choices to other screens, and
 * handles logout. Subclasses call setContentView with a layout that has drawer_layout, left_drawer
 * and tool_bar, then initializeNavigationDrawer, then setCurrentPosInMenu with their own entry.
 * The click listener compares taps against the adapter's currentPosition and ignores the current
 * screen. Logout runs ScanviewLogoutTask, which on success wipes the stored credentials and
 * restarts LoginActivity in a new, cleared task.
 */
package de.pelmelin.scanviewapp;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.snackbar.Snackbar;

import de.pelmelin.scanviewapp.addItem.FileUploadActivity;
import de.pelmelin.scanviewapp.content.DrawerAdapter;
import de.pelmelin.scanviewapp.docclasses.DocClassesActivity;
import de.pelmelin.scanviewapp.helpers.ScanviewAsyncTask;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;
import de.pelmelin.scanviewapp.imprint.ImprintActivity;
import de.pelmelin.scanviewapp.localdocs.LocalDocsActivity;
import de.pelmelin.scanviewapp.preferences.SettingsActivity;
import de.pelmelin.scanviewapp.userfolders.UserFoldersActivity;
import de.pelmelin.scanviewapp.workflow.WorkSpace;
import de.pelmelin.scanviewlib.Logger;

public class ScanviewBaseActivity extends AppCompatActivity {

    private static final String TAG = "ScanviewBaseActivity";

    /**
     * Set only in initializeNavigationDrawer when a support action bar exists.
     * onOptionsItemSelected and onConfigurationChanged use it without a null check, so that call
     * must come first.
     */
    public ActionBarDrawerToggle mDrawerToggle;
    /**
     * Title captured when the drawer opens and put back when it closes.
     */
    public String savedTitle = "";
    private DrawerLayout mDrawerLayout;
    /**
     * Held by the running logout task from onPreExecute until onPostExecute dismisses it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Null until initializeNavigationDrawer runs. The click listener that reads it exists only
     * once it is set.
     */
    private DrawerAdapter drawerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.all, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the list on return so the highlighted entry matches currentPosition.
        if (drawerAdapter != null) {
            drawerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getFragmentManager();

        // Entries on the fragment back stack are popped one at a time before back leaves the
        // activity.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle may consume the item first. Otherwise the home button acts as back,
        // and settings opens with request code 0.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        Intent intent;

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_settings:
                // Respond to the action bar icon here
                intent = new Intent();
                intent.setClass(ScanviewBaseActivity.this, SettingsActivity.class);
                startActivityForResult(intent, 0);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Used to initialize the  navigation drawer which is common to all activities and fragments.
     */
    public void initializeNavigationDrawer() {

        final String[] drawerItems = getResources().getStringArray(R.array.drawer_nav_items);
        mDrawerLayout = findViewById(R.id.drawer_layout);

        final ListView mDrawerListView = findViewById(R.id.left_drawer);

        // The adapter is built with the application context, and the list is left alone if the
        // layout has no left_drawer.
        drawerAdapter = new DrawerAdapter(getApplicationContext(), drawerItems);
        if (mDrawerListView != null) {
            mDrawerListView.setAdapter(drawerAdapter);
            mDrawerListView.setOnItemClickListener(new DrawerItemClickListener());
        }

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setVisibility(View.GONE);
            progressBar.setIndeterminate(true);
            getSupportActionBar().setCustomView(progressBar);

            mDrawerToggle = new ActionBarDrawerToggle(ScanviewBaseActivity.this, mDrawerLayout, toolbar,
                    R.string.open, R.string.close) {

                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    getSupportActionBar().setTitle(savedTitle);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);

                    // Bringing the list to the front and laying out again keeps the drawer drawn
                    // above the content.
                    mDrawerListView.bringToFront();
                    mDrawerLayout.requestLayout();

                    // The current title is saved here and restored in onDrawerClosed.
                    savedTitle = getTitle().toString();

                    getSupportActionBar().setTitle(savedTitle);
                }
            };

            mDrawerLayout.addDrawerListener(mDrawerToggle);
            mDrawerToggle.syncState();

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }

            // With the built-in indicator off, the toolbar shows the hamburger icon. Its clicks go
            // to the listener below, which opens or closes the start drawer by hand.
            mDrawerToggle.setDrawerIndicatorEnabled(false);

            mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_hamburger);

            mDrawerToggle.setToolbarNavigationClickListener(view -> {
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                }
                else {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
            });
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            // Runs again after state restore so the icon matches whether the drawer was open.
            mDrawerToggle.syncState();
        }
    }

    @Override
    // Pass any configuration change to the drawer toggle
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    protected void logout() {

        ScanviewLogoutTask task = new ScanviewLogoutTask();

        task.setActivity(ScanviewBaseActivity.this);
        task.setContext(ScanviewBaseActivity.this);
        task.setView(this.getWindow().getDecorView().findViewById(android.R.id.content));

        task.execute();
    }

    public void setCurrentPosInMenu(int position) { //needed to blend in the correct selected drawer item
        // Has no effect before initializeNavigationDrawer, because the adapter is still null.
        if (drawerAdapter != null) drawerAdapter.currentPosition = position;
    }

    private boolean isCurrentPosInMenu(int position, int currentPosition) { // needed to determine currently selected item in menu
        return position == currentPosition;
    }

    /**
     * Logs the user out, clears the stored Scanview credentials and returns to the login screen
     */
    private class ScanviewLogoutTask extends ScanviewAsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(ScanviewBaseActivity.this);
            mProgressDialog.setMessage(getString(R.string.progress_message_logging_out));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Logs in with the stored settings before logging out, and returns the logout result.
            scanviewCaller.setupScanview(ScanviewBaseActivity.this);
            scanviewCaller.scanview.login();
            return scanviewCaller.scanview.logout();
        }

        @Override
        protected void onPostExecute(Boolean loggedOut) {
            super.onPostExecute(loggedOut);

            mProgressDialog.dismiss();

            // On failure, or when the inherited doCancel flag is set, the stored data stays and
            // only an error toast appears.
            if (!loggedOut || doCancel) {
                showToastError(getString(R.string.error_logging_out));
                return;
            }

            // Delete local Scanview information
            scanviewCaller.saveScanviewUsername(ScanviewBaseActivity.this, "");
            scanviewCaller.saveScanviewPassword(ScanviewBaseActivity.this, "");
            scanviewCaller.saveScanviewSession(ScanviewBaseActivity.this, "");

            // Marks the user as logged out and turns off the sign-on option, which the LOGOUT
            // drawer entry checks.
            scanviewCaller.setUserLoggedOut(ScanviewBaseActivity.this, true);
            scanviewCaller.setSignOnOptionEnabled(ScanviewBaseActivity.this, false);

            Intent newIntent = new Intent(ScanviewBaseActivity.this, LoginActivity.class);
            // The username still held by scanview prefills the field in LoginActivity.
            newIntent.putExtra("Username", scanviewCaller.scanview.getUserName());
            // Clearing the task removes every earlier screen, so back from the login screen cannot
            // return into the app.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(newIntent);
        }
    }

    /**
     * Handles most of drawer selected items
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {

            // The drawer closes on every tap, even when the current screen is picked and nothing
            // else happens.
            mDrawerLayout.closeDrawers();

            // check if selecting the current tab/view clicked in menu, if yes don't react
            if (isCurrentPosInMenu(position, drawerAdapter.currentPosition)) {
                return;
            }

            switch (position) {
                case DrawerAdapter.HOME:
                    // Started without fromStartup, so MainActivity skips the server version check.
                    Intent intentMainActivity = new Intent(ScanviewBaseActivity.this.getApplicationContext(), MainActivity.class);
                    startActivity(intentMainActivity);
                    break;
                case DrawerAdapter.DOC_CLASSES:
                    Intent intentDocClassesActivity = new Intent(ScanviewBaseActivity.this.getApplicationContext(), DocClassesActivity.class);
                    startActivity(intentDocClassesActivity);
                    break;
                case DrawerAdapter.USER_FOLDERS:
                    Intent intentUserFoldersActivity = new Intent(ScanviewBaseActivity.this.getApplicationContext(), UserFoldersActivity.class);
                    startActivity(intentUserFoldersActivity);
                    break;
                case DrawerAdapter.MAILBOX:
                    Intent intentWorkflow = new Intent(ScanviewBaseActivity.this.getApplicationContext(), WorkSpace.class);
                    startActivity(intentWorkflow);
                    break;
                case DrawerAdapter.LOCAL_DOCS:
                    Intent intentLocalDocsActivity = new Intent(ScanviewBaseActivity.this.getApplicationContext(), LocalDocsActivity.class);
                    startActivity(intentLocalDocsActivity);
                    break;
                case DrawerAdapter.SETTINGS:
                    Intent intentSettings = new Intent();
                    intentSettings.setClass(ScanviewBaseActivity.this.getApplicationContext(), SettingsActivity.class);
                    startActivityForResult(intentSettings, 0);
                    break;
                case DrawerAdapter.IMPRINT:
                    Intent intentImprint = new Intent(ScanviewBaseActivity.this.getApplicationContext(), ImprintActivity.class);
                    startActivity(intentImprint);
                    break;
                case DrawerAdapter.LOGGING:
                    Intent intentShowLog = new Intent(ScanviewBaseActivity.this, ShowLogActivity.class);
                    // The log file becomes the intent data, typed as plain/text, for
                    // ShowLogActivity.
                    intentShowLog.setDataAndType(Uri.fromFile(Logger.getFilePath()), "plain/text");

                    startActivity(intentShowLog);
                    break;
                case DrawerAdapter.LOGOUT:

                    // With the sign-on option on, logout runs only if the user is logged in;
                    // otherwise a snackbar shows the error. With the option off, logout runs
                    // directly.
                    ScanviewCaller scanviewCaller = new ScanviewCaller();
                    if (scanviewCaller.isSignOnOptionEnabled(ScanviewBaseActivity.this)) {
                        if (scanviewCaller.isLoggedIn(ScanviewBaseActivity.this)) {
                            logout();
                        } else {
                            Snackbar snackbar = Snackbar.make(ScanviewBaseActivity.this.getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.error_logging_out), Snackbar.LENGTH_LONG);
                            snackbar.setAction(R.string.button_ok, v -> {
                                snackbar.dismiss();
                            });
                            snackbar.show();
                        }
                        break;
                    }

                    logout();
                    break;
                case DrawerAdapter.ADD_ITEM:
                    Intent intentFileUpload = new Intent(ScanviewBaseActivity.this.getApplicationContext(), FileUploadActivity.class);
                    startActivity(intentFileUpload);
                    break;
                default:
                    break;
            }
        }
    }
}

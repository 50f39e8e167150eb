/*
 * Drives the signed-in parts of the app with Robolectric against a StubServer: sign-in refusals
 * and logout, the server check on the home screen, the home tiles, quick search and code scan, the
 * drawer entries, the log screen, crash reporting, and the settings screens. Tests begin with
 * AppDriver.profile, build an activity, and read results from started intents, toasts, dialogs and
 * the app's SharedPreferences. The private helpers at the end open the home screen, click drawer
 * positions, and reach preference entries and their dialogs through the fragment in R.id.settings.
 * Logger's static switches are reset after every test so that one test's logging does not carry
 * over.
 */
package de.pelmelin.scanviewapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.pelmelin.scanviewapp.addItem.FileUploadActivity;
import de.pelmelin.scanviewapp.adddocument.AddDocumentActivity;
import de.pelmelin.scanviewapp.docclasses.DocClassesActivity;
import de.pelmelin.scanviewapp.documents.DocumentsActivity;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;
import de.pelmelin.scanviewapp.imprint.ImprintActivity;
import de.pelmelin.scanviewapp.localdocs.LocalDocsActivity;
import de.pelmelin.scanviewapp.preferences.SettingsActivity;
import de.pelmelin.scanviewapp.userfolders.UserFoldersActivity;
import de.pelmelin.scanviewapp.workflow.WorkSpace;
import de.pelmelin.scanviewlib.Logger;
import de.pelmelin.stubserver.StubServer;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSenderFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.sudar.zxingorient.ZxingOrientScanActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign out, home, drawer, settings, log and imprint against the stand-in server. */
@RunWith(AppTestRunner.class)
public class StartUpSettingsTest {

    /**
     * The Robolectric application of the running test; it serves strings, preferences and the
     * permission shadow for every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grant() {
        // Unlike the start-up tests, CAMERA is granted here too, next to both storage permissions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @After
    public void loggingOff() {
        // Both flags are static, so a test that turns logging on would leave it on for later tests
        // in the same JVM.
        Logger.DO_INFO = false;
        Logger.DO_ERROR = false;
    }

    // ---------------------------------------------------------------- sign in and out, server checks

    @Test
    public void anEmptyPasswordIsRefused() throws Exception {
        AppDriver.profile(true, "demo", "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText("demo");
        ((EditText) login.findViewById(R.id.et_password)).setText(" ");
        // A single space was typed, and the form must still treat it as empty: the error appears
        // on til_password and no screen starts.
        login.findViewById(R.id.btn_login).performClick();
        AppDriver.idle();
        assertEquals(login.getString(R.string.error_field_cannot_be_empty),
                ((com.google.android.material.textfield.TextInputLayout) login.findViewById(R.id.til_password)).getError());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void theBackgroundSignInAtStartSaysThatTheServerRefusedIt() throws Exception {
        // The profile holds a wrong password, so the sign-in that follows the splash is refused by
        // the server.
        AppDriver.profile(false, "demo", "wrong");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppDriver.idle();
        AppDriver.next(splash, MainActivity.class);
        AppDriver.idle();
        // The expected toast is the success text with "not" appended, the exact string the refused
        // case is checked against.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_sign_on_successful) + "not"));
    }

    @Test
    public void drawerLogoutClearsTheCredentialsAndShowsTheLogin() throws Exception {
        MainActivity main = home();
        // A session id is stored first so the test can see logout blank it.
        new ScanviewCaller().saveScanviewSession(app, "stale");
        // Position 9 of the drawer list is the entry whose click this test expects to sign out.
        drawer(main, 9);
        AppDriver.idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // The login screen gets the old user name as the Username extra.
        assertEquals("demo", intent.getStringExtra("Username"));
        // Logout writes empty strings under the profile-1 keys rather than removing them: with
        // null as the default, a removed key would fail these checks.
        assertEquals("", AppDriver.prefs().getString("scanview_server_username_1", null));
        assertEquals("", AppDriver.prefs().getString("scanview_server_password_1", null));
        assertEquals("", AppDriver.prefs().getString("ScanviewSessionId_1", null));
        assertTrue(AppDriver.prefs().getBoolean("ScanviewIsUserLoggedOut_1", false));
    }

    @Test
    public void homeStoresTheServerFeaturesAndAcceptsItsVersion() throws Exception {
        AppDriver.profile(false, "demo", "demo");
        // Started with fromStartup as the splash starts it; the test then expects the server check
        // toast.
        Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("fromStartup", true)).setup();
        AppDriver.idle();
        SharedPreferences features = app.getSharedPreferences("de.pelmelin.scanviewapp", Context.MODE_PRIVATE);
        assertTrue(features.getBoolean("AnnotationSupport", false));
        // ViewerSupport is read with true as its default, so the false result proves the value was
        // written.
        assertFalse(features.getBoolean("ViewerSupport", true));
        assertEquals("", features.getString("LeadtoolsServiceUrl", null));
        assertEquals(app.getString(R.string.metasonic_server_check_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTooOldServerLogsOut() throws Exception {
        // A second StubServer is built from a copy of the default data file whose Version is
        // 4.9.9; the items folder is linked rather than copied, so both servers read the same item
        // files.
        Path start = Path.of(StubServer.DEFAULT_DATA_FILE).toAbsolutePath();
        Path dir = Files.createTempDirectory("old-server");
        Files.createSymbolicLink(dir.resolve("items"), start.resolveSibling("items"));
        JsonObject data = JsonParser.parseString(Files.readString(start)).getAsJsonObject();
        data.addProperty("Version", "4.9.9");
        // Port 0 is passed and the port actually used is read back through old.port().
        StubServer old = StubServer.start(0, Files.writeString(dir.resolve("data.json"), data.toString()));
        try {
            AppDriver.profile(false, "demo", "demo");
            // Profile 1 is pointed at the old server after AppDriver.profile, so the home screen
            // checks that server.
            AppDriver.prefs().edit().putString("scanview_server_1", "127.0.0.1:" + old.port()).commit();
            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    new Intent(app, MainActivity.class).putExtra("fromStartup", true)).setup().get();
            AppDriver.idle();
            // A version the app refuses sends the user to LoginActivity and marks profile 1 as
            // logged out.
            assertEquals(LoginActivity.class.getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertTrue(AppDriver.prefs().getBoolean("ScanviewIsUserLoggedOut_1", false));
        } finally {
            old.stop();
            Files.delete(dir.resolve("items"));
            Files.delete(dir.resolve("data.json"));
            Files.delete(dir);
        }
    }

    // ---------------------------------------------------------------- home

    @Test
    public void homeTilesOpenTheirScreensAndShowTheUser() throws Exception {
        MainActivity main = home();
        assertEquals("Server: 127.0.0.1:" + AppDriver.server().port() + ", demo",
                ((TextView) main.findViewById(R.id.user_info)).getText().toString());
        // tiles and screens are parallel arrays: clicking tiles[i] must start screens[i], so both
        // change together and keep the same order.
        int[] tiles = {R.id.container_user_folder, R.id.container_documentclass, R.id.container_workflow,
                R.id.container_local_documents, R.id.container_add_item, R.id.container_add_document};
        Class<?>[] screens = {UserFoldersActivity.class, DocClassesActivity.class, WorkSpace.class,
                LocalDocsActivity.class, FileUploadActivity.class, AddDocumentActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            main.findViewById(tiles[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void quickSearchShowsTheServersResults() throws Exception {
        MainActivity main = home();
        EditText box = main.findViewById(com.arlib.floatingsearchview.R.id.search_bar_text);
        box.setText("blue sky");
        // An Enter key-down in the floating search bar's text field starts the search.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        DocumentsActivity documents = AppDriver.next(main, DocumentsActivity.class);
        AppDriver.idle();
        android.app.ListFragment list = (android.app.ListFragment) documents.getFragmentManager()
                .findFragmentById(R.id.container_documents);
        List<String> ids = new ArrayList<>();
        // Each adapter item is a map; its ID is turned into text so the order of the list can be
        // compared as one string.
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            Object id = ((Map<?, ?>) list.getListAdapter().getItem(i)).get("ID");
            ids.add(String.valueOf(id));
        }
        // The server's data for "blue sky" matches documents 1002 and 1005, in that order.
        assertEquals("[1002, 1005]", ids.toString());
    }

    @Test
    public void aScannedCodeFillsTheSearchBox() throws Exception {
        MainActivity main = home();
        ViewGroup menu = main.findViewById(com.arlib.floatingsearchview.R.id.menu_view);
        // The scan icon is reached as the first visible ImageView in the search bar's menu view,
        // and only that one is clicked.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i) instanceof ImageView && menu.getChildAt(i).getVisibility() == View.VISIBLE) {
                menu.getChildAt(i).performClick();
                break;
            }
        }
        Intent scan = shadowOf(main).getNextStartedActivity();
        // The scan request carries the toolbar colour as a string extra.
        assertEquals("#FF1A3C6E", scan.getStringExtra("me.sudar.zxingorient.TOOLBAR_COLOR"));
        ZxingOrientScanActivity scanner = Robolectric.buildActivity(ZxingOrientScanActivity.class, scan).setup().get();
        // The code is typed into every EditText of the scanner's root layout and every Button of
        // it is clicked.
        ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof EditText) ((EditText) form.getChildAt(i)).setText("4711");
        }
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof Button) form.getChildAt(i).performClick();
        }
        // The scanner's result code and intent are handed to the home screen by hand, as the
        // answer to the request it started.
        shadowOf(main).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("4711", ((EditText) main.findViewById(com.arlib.floatingsearchview.R.id.search_bar_text))
                .getText().toString());
    }

    // ---------------------------------------------------------------- drawer, imprint, log

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        MainActivity main = home();
        // entries and screens are parallel; position 7 is put last so the loop, which stops one
        // short of the end, skips it, and the imprint is then opened on its own to check its text.
        int[] entries = {2, 3, 4, 5, 6, 8, 10, 7};
        Class<?>[] screens = {DocClassesActivity.class, UserFoldersActivity.class, WorkSpace.class,
                LocalDocsActivity.class, SettingsActivity.class, ShowLogActivity.class,
                FileUploadActivity.class, ImprintActivity.class};
        for (int i = 0; i < entries.length - 1; i++) {
            drawer(main, entries[i]);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        drawer(main, 7);
        ImprintActivity imprint = AppDriver.next(main, ImprintActivity.class);
        assertTrue(((TextView) imprint.findViewById(R.id.tv_imprint)).getText().toString().contains("Musterstr. 1"));
        // The imprint screen has the drawer too; its position 1 leads back to MainActivity.
        drawer(imprint, 1);
        assertEquals(MainActivity.class.getName(), shadowOf(imprint).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLogIsShownClearedAndMailed() throws Exception {
        MainActivity main = home();
        // A line is saved first so the log file exists when ShowLogActivity loads it.
        Logger.saveLog("a line of the log", true);
        drawer(main, 8);
        ShowLogActivity log = AppDriver.next(main, ShowLogActivity.class);
        Uri file = Uri.fromFile(Logger.getFilePath());
        // The log screen shows the file by loading its file URI into the web view.
        assertEquals(file.toString(), shadowOf((android.webkit.WebView) log.findViewById(R.id.webview)).getLastLoadedUrl());

        // Mailing the log starts a chooser that wraps an ACTION_SEND whose stream is the same log
        // file.
        shadowOf(log).clickMenuItem(R.id.action_email_log);
        Intent chooser = shadowOf(log).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(file, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Clearing asks for confirmation; after the positive button the log file must be gone.
        shadowOf(log).clickMenuItem(R.id.action_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertFalse(Logger.getFilePath().exists());
    }

    @Test
    public void theLogMenuBeforeSignInKeepsTheLog() throws Exception {
        AppDriver.profile(true, "demo", "demo");
        // is_logged_in_1 is set to false after AppDriver.profile, so the log screen is opened as
        // if no one had signed in.
        AppDriver.prefs().edit().putBoolean("is_logged_in_1", false).commit();
        Logger.saveLog("a line of the log", true);
        ShowLogActivity log = Robolectric.buildActivity(ShowLogActivity.class, new Intent(app, ShowLogActivity.class)
                .setData(Uri.fromFile(Logger.getFilePath()))).setup().get();
        shadowOf(log).clickMenuItem(R.id.action_email_log);
        shadowOf(log).clickMenuItem(R.id.action_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Before sign-in, mailing starts nothing and a confirmed clear keeps the file.
        assertNull(shadowOf(log).getNextStartedActivity());
        assertTrue(Logger.getFilePath().exists());
    }

    @Test
    public void aCrashIsWrittenToTheLog() throws Exception {
        // ACRA keeps the Application of the JVM's first test, so the report goes to the senders of
        // the configuration that AppData's annotation gave it rather than through its service
        ACRAConfiguration config = ACRA.getConfig();
        // The report holds only a stack trace; each sender factory class of the configuration is
        // created through its no-argument constructor, and its sender gets the report.
        CrashReportData report = new CrashReportData();
        report.putString(ReportField.STACK_TRACE, "java.lang.IllegalStateException: crash for the log");
        for (Class<? extends ReportSenderFactory> factory : config.reportSenderFactoryClasses()) {
            factory.newInstance().create(app, config).send(app, report);
        }
        String log = new String(Files.readAllBytes(Logger.getFilePath().toPath()), StandardCharsets.UTF_8);
        // The log is expected to hold the field as NAME=value; the log text is the failure message
        // so a mismatch shows what was written.
        assertTrue(log, log.contains("STACK_TRACE=java.lang.IllegalStateException: crash for the log"));
    }

    // ---------------------------------------------------------------- settings

    @Test
    public void theRequestLogFollowsTheLoggingSetting() throws Exception {
        AppDriver.profile(false, "demo", "demo");
        // The log file is removed first so everything read afterwards comes from this test.
        Logger.getFilePath().delete();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AlertDialog dialog = preferenceDialog(settings, "active_logging_type");
        // Item 0 of the logging type list is chosen and confirmed with the positive button.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        open(settings, "connection_test");
        String log = new String(Files.readAllBytes(Logger.getFilePath().toPath()), StandardCharsets.UTF_8);
        // The connection test's login request must appear in the log with its full address, while
        // the password must not appear in the JSON body form.
        assertTrue(log, log.contains("--> Start POST http://127.0.0.1:" + AppDriver.server().port() + "/sv/Login"));
        assertFalse(log, log.contains("\"Password\":\"demo\""));
    }

    @Test
    public void theConnectionTestUsesTheChosenProfileAndItsStoredPassword() throws Exception {
        // Profile 1 gets a wrong password, profile 2 the same server with base URL sv, user demo
        // and no password yet.
        AppDriver.profile(false, "demo", "wrong");
        AppDriver.prefs().edit().putString("scanview_server_2", "127.0.0.1:" + AppDriver.server().port())
                .putString("scanview_server_baseurl_2", "sv").putString("scanview_server_username_2", "demo").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // List item 1 stores the value "2" as active_profile.
        preferenceDialog(settings, "active_profile").getListView().performItemClick(null, 1, 1);
        AppDriver.idle();
        assertEquals("2", AppDriver.prefs().getString("active_profile", null));

        open(settings, "profile_2");
        edit(settings, "scanview_server_password_2", "demo");
        // loadScanviewPassword returns the typed text while the stored value starts with the
        // _###enc### marker; reading it a second time still gives demo.
        assertEquals("demo", new ScanviewCaller().loadScanviewPassword(settings, "2"));
        assertTrue(AppDriver.prefs().getString("scanview_server_password_2", "").startsWith("_###enc###"));
        assertEquals("demo", new ScanviewCaller().loadScanviewPassword(settings, "2"));
        // Popping the back stack returns to the header list, where connection_test is found.
        settings.getSupportFragmentManager().popBackStackImmediate();

        PreferenceFragmentCompat test = open(settings, "connection_test");
        // The success summary shows that profile 2 with its stored password was used, since
        // profile 1's password would be refused.
        assertEquals(app.getString(R.string.connection_test_success_pref), test.findPreference("test_server_pref").getSummary());
    }

    @Test
    public void aClearedBaseUrlIsStored() throws Exception {
        AppDriver.profile(false, "demo", "demo");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        open(settings, "profile_1");
        // An emptied base URL is kept as an empty string; with null as the default, a dropped key
        // would fail the check.
        edit(settings, "scanview_server_baseurl_1", "");
        assertEquals("", AppDriver.prefs().getString("scanview_server_baseurl_1", null));
    }

    @Test
    public void editingTheProfileChecksTheServerAndRetitlesIt() throws Exception {
        AppDriver.profile(false, "demo", "demo");
        // Profile 2 is made active with base URL sv/ before its server address is typed in.
        AppDriver.prefs().edit().putString("active_profile", "2").putString("scanview_server_baseurl_2", "sv/").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        open(settings, "profile_2");
        edit(settings, "scanview_server_2", "127.0.0.1:" + AppDriver.server().port());
        edit(settings, "scanview_server_baseurl_2", "sv/");
        // Editing the address and base URL triggers the server check, whose success toast is the
        // latest one.
        assertEquals(app.getString(R.string.metasonic_server_check_ok), ShadowToast.getTextOfLatestToast());
        settings.getSupportFragmentManager().popBackStackImmediate();
        Preference profile = header(settings).findPreference("profile_2");
        assertEquals("Profile 2:127.0.0.1:" + AppDriver.server().port(), profile.getTitle().toString());
    }

    @Test
    public void aFreshCallerReadsTheActiveProfile() throws Exception {
        // Only profile-2 keys are set, so new callers can return true only by reading the active
        // profile; logging out that profile then turns isLoggedIn false.
        AppDriver.profile(false, "demo", "demo");
        AppDriver.prefs().edit().putString("active_profile", "2").putBoolean("use_sign_on_data_2", true)
                .putBoolean("hide_index_fields_2", true).commit();
        assertTrue(new ScanviewCaller().isSignOnOptionEnabled(app));
        assertTrue(new ScanviewCaller().getIndexFieldPref(app));
        new ScanviewCaller().setLoggedInForActiveProfile(app, false);
        assertFalse(new ScanviewCaller().isLoggedIn(app));
    }

    // ---------------------------------------------------------------- helpers

    private static MainActivity home() throws Exception {
        // Sign-on off, and MainActivity built without the fromStartup extra.
        AppDriver.profile(false, "demo", "demo");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.idle();
        return main;
    }

    /**
     * position is the list index; the click is sent with a null view and the position as id.
     */
    private static void drawer(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.left_drawer);
        list.performItemClick(null, position, position);
    }

    /**
     * The same lookup returns whichever preference fragment R.id.settings holds now, so after
     * open() it yields the newly shown screen.
     */
    private static PreferenceFragmentCompat header(SettingsActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /**
     * Clicks the entry in the current fragment, waits, and returns the fragment shown after the
     * click.
     */
    private static PreferenceFragmentCompat open(SettingsActivity settings, String key) throws Exception {
        header(settings).findPreference(key).performClick();
        AppDriver.idle();
        return header(settings);
    }

    /**
     * Types text into the preference dialog's android.R.id.edit field and confirms it with the
     * positive button.
     */
    private static void edit(SettingsActivity settings, String key, String text) throws Exception {
        AlertDialog dialog = preferenceDialog(settings, key);
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    /**
     * Preference dialogs are found as the DialogFragment under the androidx preference dialog tag;
     * if the entry shows no dialog, findFragmentByTag gives null and the call fails.
     */
    private static AlertDialog preferenceDialog(SettingsActivity settings, String key) throws Exception {
        header(settings).findPreference(key).performClick();
        AppDriver.idle();
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        return (AlertDialog) dialog.getDialog();
    }
}

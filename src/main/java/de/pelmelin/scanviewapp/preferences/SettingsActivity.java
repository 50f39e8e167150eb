/*
 * Hosts a hierarchy of preference screens for choosing an active server profile, setting the
 * logging type and editing four server profiles. The header screen opens each profile screen
 * through onPreferenceStartFragment, which passes the tapped preference key as the "profile"
 * argument and makes the header the child's target fragment. The activity's activeProfile field is
 * state shared by every fragment, which reads it by casting getActivity(), so these fragments only
 * work inside SettingsActivity. Editing the active profile's host or base URL starts a server
 * version check, and a version below the minimum starts a logout that returns to the login screen.
 * The connection test screen builds a JSON login request from the active profile and posts it on a
 * background task, then shows the outcome in preference titles and summaries.
 */
package de.pelmelin.scanviewapp.preferences;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.pelmelin.scanviewapp.LoginActivity;
import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.ScanviewBaseActivity;
import de.pelmelin.scanviewapp.helpers.Encryptor;
import de.pelmelin.scanviewapp.helpers.ScanviewAsyncTask;
import de.pelmelin.scanviewlib.Logger;
import de.pelmelin.scanviewlib.Scanview;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.http.entity.StringEntity;

public class SettingsActivity extends ScanviewBaseActivity implements
        PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    private final static String TAG = "SettingsActivity";

    private final boolean isLogTypeChanged = false;

    /**
     * Profile number as a string, "1" to "4". onCreate reads it from the stored "active_profile"
     * value, and the header's list listener overwrites it, so screens opened later use the newly
     * chosen profile.
     */
    String activeProfile = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        activeProfile = PreferenceManager.getDefaultSharedPreferences(this).getString("active_profile", "1");
        // On a first start only; after recreation the FragmentManager restores its own fragments,
        // so replacing here again would throw away the restored screen and its back stack.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new HeaderFragment())
                    .commit();
        }

        setTitle(getResources().getString(R.string.settings));
        // onPreferenceStartFragment sets the title to the opened entry's title, so the generic
        // title is put back once the back stack is empty again, meaning the header is showing.
        getSupportFragmentManager().addOnBackStackChangedListener(
                () -> {
                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        setTitle(getResources().getString(R.string.settings));
                    }
                });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.settings));
            actionBar.setBackgroundDrawable(new ColorDrawable(0xFF595959));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // The title is reset before going back because the back stack listener only fires on an
        // actual stack change. Other items return false without calling super, so they are not
        // consumed here.
        if (itemId == android.R.id.home) {
            getSupportActionBar().setTitle(getResources().getString(R.string.settings));
            super.onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save current activity title
        outState.putCharSequence(TAG, getSupportActionBar().getTitle());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returns false when there is nothing to pop, which lets the caller fall back to its own
        // up handling.
        return getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // Instantiate the new Fragment
        Bundle args = pref.getExtras();
        // The key, for example "profile_2", is written into the preference's own extras bundle and
        // reaches the child as its "profile" argument, where ProfileFragment takes its last
        // character as the profile number.
        args.putString("profile", pref.getKey());
        // The class to show comes from the preference's fragment attribute and is built through
        // the fragment factory, so the fragment class needs the public no-argument constructor
        // that the factory requires.
        final Fragment fragment = getSupportFragmentManager()
                .getFragmentFactory()
                .instantiate(
                        getClassLoader(),
                        pref.getFragment());
        fragment.setArguments(args);
        // The header becomes the target so that setListenerListProfile in the child can rename the
        // header's "profile_N" entry when the host changes.
        fragment.setTargetFragment(caller, 0);

        // Replace the existing Fragment with the new Fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, fragment)
                .addToBackStack(null)
                .commit();
        // Set action bar title
        getSupportActionBar().setTitle(pref.getTitle());
        return true;
    }

    /**
     * Root screen, and also the base class of ProfileFragment, which reuses its listener helpers.
     */
    public static class HeaderFragment extends PreferenceFragmentCompat {

        private ListPreference listPreference;
        boolean isLogTypeChanged = false;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.header_preferences, rootKey);

            listPreference = findPreference("active_profile");
            // With nothing stored yet, setValueIndex(0) both selects and persists the first entry,
            // so "active_profile" holds a value from then on.
            if (listPreference.getValue() == null) {
                listPreference.setSummary(getString(R.string.choose_active_profile));
                listPreference.setValueIndex(0);
            } else {
                // For example, a stored value of "2" gives a title such as "Active profile: 2".
                listPreference.setTitle(getString(R.string.active_profile) + ": " + listPreference.getValue());
                listPreference.setSummary(getString(R.string.tab_to_change));
            }

            // Returning true lets the ListPreference persist newValue after the title and the
            // activity's field have been updated.
            listPreference.setOnPreferenceChangeListener(
                    (preference, newValue) -> {
                        preference.setTitle(getString(R.string.active_profile) + ": " + newValue);
                        ((SettingsActivity) getActivity()).activeProfile = newValue.toString();
                        return true;
                    });

            Preference loggingTypePreference = findPreference("active_logging_type");
            // newValue is the chosen Set<String>, so the summary shows its toString form, such as
            // "[a, b]".
            loggingTypePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                preference.setSummary(newValue.toString());
                ((MultiSelectListPreference) preference).setValues((Set<String>) newValue);
                setLogTypeChanged(true);
                return true;
            });

            // The header asks for every profile's keys, and setValueAndListener skips each key
            // that is not on the current screen.
            setListenerForProfile("1");
            setListenerForProfile("2");
            setListenerForProfile("3");
            setListenerForProfile("4");

            setListenerForServerSettings();
        }

        /**
         * Shows the stored text as the summary when it is non-empty, and attaches a listener that
         * may start a server version check.
         */
        private void setValueAndListener(String key) {
            EditTextPreference eTpreference = findPreference(key);
            if (eTpreference == null)
                return;
            if (eTpreference.getText() != null && !eTpreference.getText().equals("")) {
                eTpreference.setSummary(eTpreference.getText());
            }
            eTpreference.setOnPreferenceChangeListener(
                    (preference, newValue) -> {
                        // Both keys use the activity's active profile, so a version check runs
                        // only when the edited preference belongs to the active profile, whichever
                        // profile screen is showing.
                        String serverKey = "scanview_server_" + ((SettingsActivity) getActivity()).activeProfile;
                        String baseUrlKey = "scanview_server_baseurl_" + ((SettingsActivity) getActivity()).activeProfile;
                        // A non-empty base URL must end with '/'. For example, "api" only shows a
                        // warning toast, while "api/" goes on to the check. In both cases the
                        // summary is updated and true is returned, so the value is still saved.
                        if (preference.getKey().contains(baseUrlKey) && !newValue.toString().isEmpty() && newValue.toString().charAt(newValue.toString().length() - 1) != '/') {
                            Toast.makeText(getActivity(), R.string.metasonic_server_url_issue, Toast.LENGTH_LONG).show();
                        } else {
                            if (preference.getKey().contains(serverKey) || preference.getKey().contains(baseUrlKey)) {

                                String url = "";
                                // The edited value is not saved until the listener returns, so the
                                // new value is used for the edited field and the stored value for
                                // the other one.
                                if (preference.getKey().contains(serverKey)) {
                                    url = newValue.toString();
                                } else {
                                    EditTextPreference tmpPrefUrl = findPreference("scanview_server_" + ((SettingsActivity) getActivity()).activeProfile);
                                    url = tmpPrefUrl.getText();
                                    if (url == null)
                                        url = "";
                                }

                                String burl = "";
                                if (preference.getKey().contains(baseUrlKey)) {
                                    burl = newValue.toString();
                                } else {
                                    EditTextPreference tmpPrefBUrl = findPreference("scanview_server_baseurl_" + ((SettingsActivity) getActivity()).activeProfile);
                                    burl = tmpPrefBUrl.getText();
                                    if (burl == null)
                                        burl = "";
                                }

                                if (!url.contains("http")) {
                                    url = "http://" + url;
                                }

                                url += (url.charAt(url.length() - 1) != '/') ? "/" : "";
                                url += burl;
                                url += (url.charAt(url.length() - 1) != '/') ? "/" : "";

                                ScanviewServerVersionTask serverVersionTask =
                                        new ScanviewServerVersionTask(url,
                                                getActivity());
                                // The thread pool executor lets this check run alongside other
                                // AsyncTasks instead of queuing behind them on the default serial
                                // executor.
                                serverVersionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                        }
                        preference.setSummary(newValue.toString());
                        return true;
                    });
        }

        /**
         * Attaches the summary and listener to the five editable text fields of profile num.
         */
        void setListenerForProfile(String num) {
            setValueAndListener("scanview_server_port_" + num);
            setValueAndListener("scanview_server_baseurl_" + num);
            setValueAndListener("scanview_server_username_" + num);
            setValueAndListener("scanview_server_max_results_" + num);
            setValueAndListener("scanview_leadtool_baseurl_" + num);

        }

        /**
         * Handles the host field of profile no. It returns before touching the target fragment
         * when that key is not on the current screen.
         */
        void setListenerListProfile(String no) {
            EditTextPreference eTPref = findPreference("scanview_server_" + no);
            if (eTPref == null)
                return;

            Preference buttonPref = ((PreferenceFragmentCompat) getTargetFragment()).findPreference("profile_" + no);
            // A set host gives the header entry a title such as "Profile 3:myhost", and an empty
            // host gives plain "Profile 3".
            if (eTPref.getText() != null && !eTPref.getText().equals("")) {
                if (buttonPref != null)
                    buttonPref.setTitle(getString(R.string.profile) + " " + no + ":" + eTPref.getText());
                eTPref.setSummary(eTPref.getText());
            } else {
                if (buttonPref != null)
                    buttonPref.setTitle(getString(R.string.profile) + " " + no);
            }

            eTPref.setOnPreferenceChangeListener(
                    (preference, newValue) -> {
                        // The entry is looked up again on each change instead of being captured,
                        // so the listener works against whatever the target fragment holds at that
                        // moment.
                        Preference currentButtonPref = ((PreferenceFragmentCompat) getTargetFragment()).findPreference("profile_" + no);
                        if (currentButtonPref != null)
                            currentButtonPref.setTitle(getString(R.string.profile) + " " + no + ":" + newValue.toString());
                        preference.setSummary(newValue.toString());
                        return true;
                    });
        }

        void setListenerForServerSettings() {
            setListenerListProfile("1");
            setListenerListProfile("2");
            setListenerListProfile("3");
            setListenerListProfile("4");

        }

        /**
         * Stores the flag and then lets the Logger reload its type from the activity's context.
         */
        private void setLogTypeChanged(boolean isLogTypeChanged) {
            this.isLogTypeChanged = isLogTypeChanged;
            Logger.updateLoggerType(getActivity());
        }
    }

    /**
     * Overrides onCreatePreferences, so none of the header's own setup runs here; only the
     * inherited helpers are called, and only for this one profile.
     */
    public static class ProfileFragment extends HeaderFragment {

        /**
         * Separate from the activity's field of the same name: it only chooses which keys this
         * screen wires up.
         */
        String activeProfile;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            Bundle arguments = getArguments();
            String profileName = "";
            activeProfile = ((SettingsActivity) getActivity()).activeProfile;
            if (arguments != null) {
                profileName = arguments.getString("profile");
                if (profileName != null) {
                    // The profile number is the last character of the key, so "profile_3" gives
                    // "3". Without arguments the activity's active profile stays in use.
                    activeProfile = "" + profileName.charAt((profileName.length() - 1));
                }
            }
            // Only the four known keys load a layout, so any other profileName leaves the screen
            // empty.
            switch (profileName) {
                case "profile_1":
                    setPreferencesFromResource(R.xml.profile_1_preferences, rootKey);
                    break;
                case "profile_2":
                    setPreferencesFromResource(R.xml.profile_2_preferences, rootKey);
                    break;
                case "profile_3":
                    setPreferencesFromResource(R.xml.profile_3_preferences, rootKey);
                    break;
                case "profile_4":
                    setPreferencesFromResource(R.xml.profile_4_preferences, rootKey);
                    break;
            }
            setListenerForProfile(activeProfile);
            setListenerListProfile(activeProfile);
            EditTextPreference pass = findPreference("scanview_server_password_" + activeProfile);
            if (pass != null)
                pass.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
            EditTextPreference server = findPreference("scanview_server_" + activeProfile);
            if (server != null && server.getText() != null) {
                // Reads the host again each time the dialog opens, so the field shows the current
                // value with all whitespace removed.
                server.setOnBindEditTextListener(editText -> editText.setText(server.getText().replaceAll("\\s+", "")));
            }
            EditTextPreference baseURL = findPreference("scanview_server_baseurl_" + activeProfile);
            if (baseURL != null && baseURL.getText() != null) {
                // Unlike the host above, the base URL is stripped once here, so the dialog shows
                // the value as it was when this screen was built.
                String trimmedBaseUrl = baseURL.getText().replaceAll("\\s+", "");
                baseURL.setOnBindEditTextListener(editText -> editText.setText(trimmedBaseUrl));
            }
        }
    }

    /**
     * Runs a login test against the active profile as soon as the screen is created.
     */
    public static class ConnectionTestFragment extends PreferenceFragmentCompat {

        String activeProfile;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            // The active profile's preferences are added after the test layout so that the
            // username, password, sign-on checkbox and host can be read by key below.
            setPreferencesFromResource(R.xml.connection_test_preferences, rootKey);
            activeProfile = ((SettingsActivity) getActivity()).activeProfile;
            switch (activeProfile) {
                case "1":
                    addPreferencesFromResource(R.xml.profile_1_preferences);
                    break;
                case "2":
                    addPreferencesFromResource(R.xml.profile_2_preferences);
                    break;
                case "3":
                    addPreferencesFromResource(R.xml.profile_3_preferences);
                    break;
                case "4":
                    addPreferencesFromResource(R.xml.profile_4_preferences);
                    break;
            }

            PreferenceScreen testButtonPreference = findPreference("test_server_screen");
            EditTextPreference testPassword = findPreference("scanview_server_password_" + activeProfile);
            // Shows a separate text prompt, and OK echoes the typed text in a toast. Nothing in
            // this handler stores the text.
            testPassword.setOnPreferenceClickListener(preference -> {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                alert.setTitle("PASSWORD");
                alert.setMessage("Enter Password");

                // Set an EditText view to get user input
                final EditText input = new EditText(getActivity());
                input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                alert.setView(input);

                alert.setPositiveButton("OK", (dialog, whichButton) -> {
                    Editable value = input.getText();
                    Toast.makeText(getActivity(), value, Toast.LENGTH_SHORT).show();
                });
                alert.show();
                return true;
            });

            // stringEntity stays null when "use_sign_on_data_N" is checked, and the test task then
            // receives null instead of a body.
            StringEntity stringEntity = null;
            Map<String, Object> loginData = new LinkedHashMap<>();
            if (!((CheckBoxPreference) findPreference("use_sign_on_data_" + activeProfile)).isChecked()) {
                String username = ((EditTextPreference) findPreference("scanview_server_username_" + activeProfile)).getText();
                if (username == null)
                    username = "";
                loginData.put("Username", username);

                // A stored password is either plain text or text containing "###enc###". With one
                // part it is used as is; with more parts the second part is decrypted, so
                // "###enc###abc" splits into "" and "abc". If decryption fails, the method returns
                // and no test is started.
                String[] tmpPass = ((EditTextPreference) findPreference("scanview_server_password_" + activeProfile)).getText().split("###enc###");
                String pass = "";
                if (tmpPass.length == 1)
                    pass = tmpPass[0];
                else if (tmpPass.length > 1) {
                    try {
                        pass = new Encryptor().decrypt(tmpPass[1]);
                    } catch (Exception e) {
                        return;
                    }
                }

                loginData.put("Password", pass);
                // LinkedHashMap keeps insertion order, so Gson writes
                // {"loginData":{"Username":...,"Password":...,"NoSession":true,"AutoLogin":true}}
                // with the fields in this order.
                loginData.put("NoSession", true);
                loginData.put("AutoLogin", true);
                Map<String, Object> loginRequest = new LinkedHashMap<>();
                loginRequest.put("loginData", loginData);
                try {
                    // A failure while building the entity also ends setup without starting the
                    // test.
                    stringEntity = new StringEntity(new Gson().toJson(loginRequest), "UTF-8");
                } catch (Exception e) {
                    return;
                }
            }

            String uri = ((EditTextPreference) findPreference("scanview_server_" + activeProfile)).getText();
            if (uri == null)
                uri = "";

            String uridir = ((EditTextPreference) findPreference("scanview_server_baseurl_" + activeProfile)).getText();
            if (uridir == null)
                uridir = "";

            if (!uri.contains("http")) {
                uri = "http://" + uri;
            }

            uri += uri.charAt(uri.length() - 1) != '/' ? "/" : "";
            uri += uridir;
            uri += uri.charAt(uri.length() - 1) == '/' ? "Login" : "/Login";
            uri = uri.replaceAll("\\s+", "");

            // The constructor already sets the "waiting" title and summaries on the main thread,
            // before any network work.
            ScanviewLoginTestTask loginTestTask = new ScanviewLoginTestTask(
                    stringEntity,
                    uri);
            loginTestTask.setContext(getContext());
            loginTestTask.setActivity(getActivity());
            loginTestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            setPreferencesFromResource(R.xml.connection_test_preferences, rootKey);
        }

        /**
         * An inner class, not a static one, so it can call findPreference, getString and
         * requestPermissions on the enclosing fragment.
         */
        public class ScanviewLoginTestTask extends ScanviewAsyncTask<Void, Void, String> {

            private final StringEntity stringEntity;
            private final String url;

            ScanviewLoginTestTask(StringEntity stringEntity, String url) {
                this.stringEntity = stringEntity;
                this.url = url;
                findPreference("test_server_cat").setTitle(getString(R.string.connection_test_waiting_for_response));
                findPreference("test_server_pref").setSummary("...");
                findPreference("test_server_pref2").setSummary("");
                findPreference("test_server_pref3").setSummary("");
            }

            @Override
            protected String doInBackground(Void... params) {
                // The login is only tried once storage read permission is granted. Otherwise the
                // permission is requested with code 300 and "" is returned, which onPostExecute
                // reports as server not found, as it does after an IOException.
                if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED)
                    try {
                        return Scanview.getInstance().testLogin(
                                url,
                                stringEntity);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                else {
                    // Permission is not granted
                    String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
                    requestPermissions(permissions, 300);
                }
                return "";
            }

            @Override
            protected void onPostExecute(String resultJson) {
                // Expects a JSON object. "LoginResult" of "true" means success and any other value
                // means failure. With "StatusCode" instead, the code, reason phrase and response
                // body are shown. With neither key, nothing is updated.
                if (resultJson != null && !resultJson.equals("")) {
                    //call the JsonParser class and get the result
                    JsonParser parser = new JsonParser();
                    JsonObject result = parser.parse(resultJson).getAsJsonObject();

                    if (result.get("LoginResult") != null) {
                        if (Objects.equals(result.get("LoginResult").getAsString(), "true")) {
                            findPreference("test_server_cat").setTitle(getString(R.string.connection_test_success_cat));
                            findPreference("test_server_pref").setSummary(getString(R.string.connection_test_success_pref));
                        } else {
                            findPreference("test_server_cat").setTitle(getString(R.string.connection_test_failed_cat));
                            findPreference("test_server_pref").setSummary(getString(R.string.connection_test_failed_pref));
                        }
                    } else if (result.get("StatusCode") != null) {
                        findPreference("test_server_cat").setTitle(getString(R.string.connection_test_failed_cat));
                        findPreference("test_server_pref").setSummary(getString(R.string.connection_test_statuscode) + result.get("StatusCode").getAsString() +
                                "\n" + getString(R.string.connection_test_reasonphrase) + result.get("ReasonPhrase").getAsString());
                        String entity = result.get("Entity").getAsString();
                        // A body over 430 characters adds a note in the third entry, and the full
                        // body is still shown in the second.
                        if (entity.length() > 430) {
                            findPreference("test_server_pref3").setSummary(getString(R.string.connection_test_string_to_long));
                        }
                        findPreference("test_server_pref2").setSummary(entity);
                    }
                } else {
                    findPreference("test_server_cat").setTitle(getString(R.string.connection_test_failed_cat));
                    findPreference("test_server_pref").setSummary(getString(R.string.connection_test_could_not_find_server));
                }
            }
        }
    }

    /**
     * Static, so it holds only the activity it is given and not a fragment. It compares the
     * server's version with the minimum from resources.
     */
    public static class ScanviewServerVersionTask extends ScanviewAsyncTask<Void, Void, String> {
        private final String url;
        private Activity activity;

        private ScanviewServerVersionTask(String url) {
            this.url = url;
        }

        ScanviewServerVersionTask(String url, FragmentActivity activity) {
            this.url = url;
            this.activity = activity;
        }


        @Override
        protected void onPreExecute() {
            // setupScanview runs on both the main thread and the worker thread before the scanview
            // field is used in doInBackground.
            scanviewCaller.setupScanview(activity);
            Toast.makeText(activity, activity.getString(R.string.metasonic_server_url_testing), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected String doInBackground(Void... params) {
            scanviewCaller.setupScanview(activity);
            try {
                return scanviewCaller.scanview.getServerVersion(
                        url);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Any exception from the version call turns into "", and onPostExecute reports "" as a
            // check error.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null && result != "") {
                // The quotes are removed and the rest is split on dots, so "\"5.2.1\"" gives
                // ["5","2","1"].
                String[] version = result.replace("\"", "").split("\\.");
                String[] minimumVersion = activity.getResources().getStringArray(R.array.min_webservice_version);

                Log.e(TAG, "minimum supported version is: " + Arrays.toString(minimumVersion) + ", your current version is: " + Arrays.toString(version));

                // check if the current version is too low
                for (int i = 0; i < version.length - 1 && i < minimumVersion.length - 1; i++) {
                    if (Integer.valueOf(version[i]) < Integer.valueOf(minimumVersion[i])) {
                        Toast.makeText(activity, activity.getString(R.string.metasonic_server_check_too_old), Toast.LENGTH_LONG).show();
                        // A server that is too old starts a logout, which sends the user back to
                        // the login screen when it succeeds.
                        new ScanviewLogoutTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        return;
                    }
                    // a higher component makes the lower ones irrelevant
                    if (Integer.valueOf(version[i]) > Integer.valueOf(minimumVersion[i])) {
                        break;
                    }
                }

                // no error was found
                Toast.makeText(activity, activity.getString(R.string.metasonic_server_check_ok), Toast.LENGTH_SHORT).show();

            } else {
                Toast.makeText(activity, activity.getString(R.string.metasonic_server_check_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Logs the user out in the background, clears the stored credentials and restarts at the login
     * screen.
     */
    public static class ScanviewLogoutTask extends ScanviewAsyncTask<Void, Void, Boolean> {

        private final Activity activity;
        private ProgressDialog mProgressDialog;

        ScanviewLogoutTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The indeterminate dialog is shown on the main thread before the background logout
            // starts, and onPostExecute dismisses it in both branches.
            mProgressDialog = new ProgressDialog(activity);
            mProgressDialog.setMessage(activity.getString(R.string.progress_message_logging_out));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            scanviewCaller.setupScanview(activity);
            boolean success = scanviewCaller.scanview.logout();
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            mProgressDialog.dismiss();

            // The stored data is cleared only when the logout succeeded and the task was not
            // cancelled through doCancel.
            if (success && !doCancel) {
                scanviewCaller.saveScanviewUsername(activity, "");
                scanviewCaller.saveScanviewPassword(activity, "");
                scanviewCaller.saveScanviewSession(activity, "");
                scanviewCaller.setUserLoggedOut(activity, true);
                scanviewCaller.setSignOnOptionEnabled(activity, false);

                // reload the login activity
                Intent intent = new Intent(activity, LoginActivity.class);
                // CLEAR_TASK together with NEW_TASK clears the whole task, settings screen
                // included, so Back cannot return into the logged-out app.
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                );
                activity.startActivity(intent);
            } else {
                Log.e(TAG, "Logout Error");
                // A failed or cancelled logout leaves the stored credentials and the current
                // screen as they are.
                showToastError(activity.getString(R.string.error_logging_out));
            }
        }
    }


}

/*
 * Reads and writes per-profile connection settings and session state in the app's shared
 * preferences, and pushes them into the object returned by Scanview.getInstance(). Almost every
 * key is a fixed prefix plus a profile number, such as "scanview_server_" + "2". The active
 * profile comes from the "active_profile" key, which defaults to "1". getActiveProfile also caches
 * that value in a field, and several methods read the field right after calling it. setupScanview
 * or setupScanviewByProfile loads server, credentials and session into the Scanview object, and
 * saveScanviewSessionFromResponse writes the session id back to preferences afterwards.
 */
package de.pelmelin.scanviewapp.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.Utilities;
import de.pelmelin.scanviewlib.Logger;
import de.pelmelin.scanviewlib.Scanview;

import java.util.Objects;

public class ScanviewCaller {
    private static final String TAG = "ScanviewCalller";

    private static final String SCANVIEW_SERVER = "";
    private static final String SCANVIEW_BASEURL = "";
    private static final String SCANVIEW_USERNAME = "";
    private static final String SCANVIEW_PASSWORD = "";
    /**
     * Default for the per-profile maximum results key, kept as a string because the preference
     * itself is stored as a string and parsed in setupScanviewByProfile.
     */
    private static final String SCANVIEW_SERVER_MAX_RESULTS = "50";

    private final String filesDirectory = "items";
    /**
     * Cache of the value last read by getActiveProfile. It starts at "1" and is not refreshed on
     * its own, so methods that build keys from it call getActiveProfile first.
     */
    private String activeProfile = "1";
    
    /**
     * Set in the constructor. The setup methods configure this object, and
     * saveScanviewSessionFromResponse reads its session id back.
     */
    public Scanview scanview = null;

    public static final String PARAM_FROM_WORKFLOW = "from_workflow";
    public static final String PARAM_REFERENCE_ID = "referenceId";
    public static final String PARAM_DOC_TYPE = "docType";
    public static final String PARAM_SEARCH_FIELDS = "searchFields";
    public static final String PARAM_NOTES_TYPE = "notesType";
    public static final String PARAM_QUICK_SEARCH_VALUE = "quickSearchValue";

    /**
     * Written only by setupScanviewByProfile, so it stays 0 until that method has run.
     */
    public int nrOfDocsPerRequest;

    public static final Integer DOC_TYPE_USER_FOLDERS = 1;
    public static final Integer DOC_TYPE_DOC_CLASS = 2;
    public static final Integer DOC_TYPE_QUICK_SEARCH = 3;

    /**
     * Notes types reuse the document type values 1 and 2, so NOTES_TYPE_DOCUMENT_NOTES equals
     * DOC_TYPE_USER_FOLDERS and NOTES_TYPE_ITEM_NOTES equals DOC_TYPE_DOC_CLASS.
     */
    public static final Integer NOTES_TYPE_DOCUMENT_NOTES = DOC_TYPE_USER_FOLDERS;
    public static final Integer NOTES_TYPE_ITEM_NOTES = DOC_TYPE_DOC_CLASS;

    public ScanviewCaller() {
        this.scanview = Scanview.getInstance();
    }

    /**
     * Get the path in which the document file is saved
     * @param context
     * @return
     */
    public String getDocumentsDirectory(Context context) {
        // Relative path per profile: profile "2" gives "2/items/".
        return this.getActiveProfile(context) + "/" + filesDirectory + "/";
    }

    private SharedPreferences getSharedPreferences(Context context) {
        // "<package>_preferences" is the file that PreferenceManager.getDefaultSharedPreferences
        // uses, so values set on preference screens and in ScanviewAsyncTask are read from the
        // same store.
        String shareredPrefName = context.getPackageName() + "_preferences";
        return context.getSharedPreferences(shareredPrefName, Context.MODE_PRIVATE);
    }

    public int countColumns(Context context, String activeProfile) {
        SharedPreferences prefs = this.getSharedPreferences(context);
        // A missing key gives 1 column. A stored non-numeric string makes parseInt throw
        // NumberFormatException.
        String countColumnsString = prefs.getString("scanview_count_column_" + activeProfile, "1");
        return Integer.parseInt(Objects.requireNonNull(countColumnsString));
    }

    /**
     * File caching is off unless the profile has enabled it. ScanviewHelper.fileExistWithSameSize
     * deletes an existing file whenever this returns false.
     */
    public boolean isFileCacheEnabled(Context context, String activeProfile) {
        SharedPreferences prefs = this.getSharedPreferences(context);
        return prefs.getBoolean("file_cache_enabled_" + activeProfile, false);
    }

    public boolean isSignOnOptionEnabled(Context context) {
        SharedPreferences prefs = this.getSharedPreferences(context);
        return prefs.getBoolean("use_sign_on_data_" + this.getActiveProfile(context), false);
    }

    /**
     *  Gets the logged in parameter from SharedPreferences
     *
     * @param context
     * @return
     */
    public boolean isLoggedIn(Context context) {
        SharedPreferences settings = getSharedPreferences(context);
        // Defaults to true when the key was never written, so a profile counts as logged in until
        // setLoggedInForActiveProfile stores false.
        return settings.getBoolean("is_logged_in_" + this.getActiveProfile(context), true);
    }

    public void setSignOnOptionEnabled(Context context, Boolean enabled) {
        // Called only to refresh the activeProfile field used in the key below; its return value
        // is ignored.
        this.getActiveProfile(context);
        SharedPreferences settings = this.getSharedPreferences(context);
        SharedPreferences.Editor loggingEditor = settings.edit();
        loggingEditor.putBoolean("use_sign_on_data_" + this.activeProfile, enabled);
        loggingEditor.apply();
    }

    public boolean getIndexFieldPref(Context context) {
        SharedPreferences prefs = this.getSharedPreferences(context);
        return prefs.getBoolean("hide_index_fields_" + this.getActiveProfile(context), false);
    }

    /**
     * Return server info of profile
     * @param context Application Context
     * @param activeProfile
     * @return server info
     */
    public String getUserInfo(Context context, String activeProfile) {
        SharedPreferences prefs = this.getSharedPreferences(context);
        // A missing server or username key falls back to the string resource, and a null or empty
        // resource becomes an empty string.
        String scanviewServer = prefs.getString("scanview_server_" + activeProfile,
                this.getDefaultServer(
                        context.getResources().getString(R.string.metasonic_server_def_value)));
        String scanviewUsername = prefs.getString("scanview_server_username_" + activeProfile,
                this.getDefaultUsername(
                        context.getResources().getString(R.string.metasonic_server_username_def_value)));

        // For example, server "host" and user "user1" give "Server: host, user1".
        return "Server: " + scanviewServer + ", " + scanviewUsername;
    }

    /**
     * Return server info of profile
     * @param context Application Context
     * @return server info
     */
    public String getUserInfo(Context context) {
        return this.getUserInfo(context, this.getActiveProfile(context));
    }

    /**
     * Set up of the scanview connection by preferences
     */
    public void setupScanviewByProfile(Context context, String wantedProfile)
    {
        SharedPreferences prefs = this.getSharedPreferences(context);

        // get scanview enterprise server identification
        String scanviewServer = prefs.getString("scanview_server_" + wantedProfile,
                this.getDefaultServer(context.getResources().getString(R.string.metasonic_server_def_value)));
        String scanviewServerBaseUrl = prefs.getString("scanview_server_baseurl_" + wantedProfile,
                this.getDefaultBaseUrl(context.getResources().getString(R.string.metasonic_server_baseurl_def_value)));
        String scanviewUsername = prefs.getString("scanview_server_username_" + wantedProfile,
                this.getDefaultUsername(context.getResources().getString(R.string.metasonic_server_username_def_value)));

        // With no key the value is "50". A non-numeric value throws NumberFormatException before
        // any Scanview setter runs, leaving the Scanview object unchanged.
        nrOfDocsPerRequest = Integer.parseInt(prefs.getString("scanview_server_max_results_" + wantedProfile, SCANVIEW_SERVER_MAX_RESULTS));

        // TLS and certificate checking both default to false when the profile has not set them.
        this.scanview.setUseSSL(prefs.getBoolean("use_tls_" + wantedProfile, false));
        this.scanview.setVerifyCertificate(prefs.getBoolean("check_certificate_"+wantedProfile, false));
        this.scanview.setScanviewServer(scanviewServer);
        this.scanview.setBaseUrl(scanviewServerBaseUrl);
        this.scanview.setUsername(scanviewUsername);

        // This call may rewrite the stored password in encrypted form as a side effect. The
        // session id set next is loaded for the active profile, not for wantedProfile.
        String scanviewPassword = this.loadScanviewPassword(context, wantedProfile);
        this.scanview.setPassword(scanviewPassword);

        // set the session id for scanview
        this.scanview.setSessionId(this.loadScanviewSession(context));
    }

    public String getUsername(Context context) {
        // Unlike the setup methods, this has no resource fallback and returns an empty string when
        // the key is missing.
        return this.getSharedPreferences(context).getString("scanview_server_username_" + this.getActiveProfile(context), "");
    }

    private String getDefaultUsername(String s){
        return Utilities.stringIsNullOrEmpty(s) ? "" : s;
    }

    private String getDefaultBaseUrl(String s){
        return Utilities.stringIsNullOrEmpty(s) ? "" : s;
    }

    private String getDefaultServer(String s){
        return Utilities.stringIsNullOrEmpty(s) ? "" : s;
    }

    private String getDefaultPassword(String s){
        return Utilities.stringIsNullOrEmpty(s) ? "" : s;
    }

    /**
     * Set up of the scanview connection by preferences
     */
    public void setupScanview(Context context)
    {
        this.setupScanviewByProfile(context, this.getActiveProfile(context));
    }

    public String getActiveProfile(Context context) {
        SharedPreferences prefs = this.getSharedPreferences(context);
        // The field is overwritten on every call, so each caller sees the latest profile choice.
        this.activeProfile = prefs.getString("active_profile", "1");
        return this.activeProfile;
    }

    public void setLoggedInForActiveProfile(Context context, boolean loggedIn) {
        SharedPreferences settings = this.getSharedPreferences(context);
        SharedPreferences.Editor loggingEditor = settings.edit();
        loggingEditor.putBoolean("is_logged_in_" + this.getActiveProfile(context), loggedIn);
        loggingEditor.apply();
    }

    /**
     * Return the stored session ID of the active profile
     * @param context application context
     * @return SessionID as raw String
     */
    public String loadScanviewSession(Context context) {
            // Refreshes the activeProfile field that the key below is built from.
            this.getActiveProfile(context);
            SharedPreferences prefs = this.getSharedPreferences(context);
            return prefs.getString("ScanviewSessionId_" + this.activeProfile, "");
    }

    public void saveScanviewSession(Context context, String sessionId) {
        this.getActiveProfile(context);
        SharedPreferences settings = this.getSharedPreferences(context);
        SharedPreferences.Editor loggingEditor = settings.edit();
        loggingEditor.putString("ScanviewSessionId_" + this.activeProfile, sessionId);
        loggingEditor.apply();
    }

    public void setUserLoggedOut(Context context, Boolean isLoggedOut) {
        this.getActiveProfile(context);
        SharedPreferences settings = this.getSharedPreferences(context);
        SharedPreferences.Editor loggingEditor = settings.edit();
        loggingEditor.putBoolean("ScanviewIsUserLoggedOut_" + this.activeProfile, isLoggedOut);
        loggingEditor.apply();
    }

    public boolean getUserLoggedOut(Context context) {
        this.getActiveProfile(context);
        SharedPreferences prefs = this.getSharedPreferences(context);
        // This flag is separate from the is_logged_in_ key and defaults to false.
        return prefs.getBoolean("ScanviewIsUserLoggedOut_" + this.activeProfile,
                false);
    }

    public void saveScanviewPassword(Context context, String password){
        SharedPreferences settings = this.getSharedPreferences(context);
        SharedPreferences.Editor loggingEditor = settings.edit();
        // Always stored under the active profile's key, even when the password was loaded for
        // another profile.
        loggingEditor.putString("scanview_server_password_" + this.getActiveProfile(context), password);
        loggingEditor.apply();
    }

    public void saveScanviewUsername(Context context, String username){
        SharedPreferences settings = this.getSharedPreferences(context);
        SharedPreferences.Editor loggingEditor = settings.edit();
        loggingEditor.putString("scanview_server_username_" + this.getActiveProfile(context), username);
        loggingEditor.apply();
    }

    public String loadScanviewPassword(Context context, String wantedProfile){
        SharedPreferences prefs = this.getSharedPreferences(context);
        String scanviewPassword = prefs.getString("scanview_server_password_" + wantedProfile,
                this.getDefaultPassword(context.getResources().getString(R.string.metasonic_server_password_def_value)));

        // A value stored as "_###enc###" + ciphertext splits into two parts and takes the decrypt
        // branch. A plain password such as "secret" gives one part and is encrypted and stored.
        String[] pwdParts = scanviewPassword.split("###enc###");
        if (pwdParts.length < 2) {
            // save encrypted password in preferences
            String pwdEncr = scanviewPassword;
            Encryptor encr = new Encryptor();
            try {
                // If encrypt throws, pwdEncr keeps the plain password, which is saved unchanged
                // and encrypted again on the next load.
                pwdEncr = "_###enc###" + encr.encrypt(scanviewPassword);
            } catch (Exception e) {
                Logger.e(TAG, "Got exception: " + e.toString());
            }

            // Saved under the active profile's key. This branch still returns the plain password,
            // not pwdEncr.
            this.saveScanviewPassword(context, pwdEncr);
        } else {
            // set encrypted password to scanview engine
            Encryptor encr = new Encryptor();
            try
            {
                // Only the second split part is decrypted. Any failure yields an empty password
                // instead of an exception.
                scanviewPassword = encr.decrypt(pwdParts[1]);
            }
            catch(Exception e)
            {
                scanviewPassword = "";
                Logger.d(TAG, "Got exception: " + e.toString());
                e.printStackTrace();
            }
        }

        return scanviewPassword;
    }
    public void saveScanviewSessionFromResponse(Context context)
    {
        // Copies the session id the Scanview object now holds into the active profile's key.
        // ScanviewAsyncTask.onPostExecute calls this for every non-null result.
        this.saveScanviewSession(context, this.scanview.getSessionId());
    }

    public String getSelectedLogType(Context context) {
        SharedPreferences prefs = this.getSharedPreferences(context);
        // This key has no profile suffix, so one log type applies to all profiles; it defaults to
        // the error-level resource.
        return prefs.getString("active_log_type", context.getResources().getString(R.string.logging_loglevel_error));
    }
}

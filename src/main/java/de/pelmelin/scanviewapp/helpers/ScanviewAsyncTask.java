package de.pelmelin.scanviewapp.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.content.adapters.AbstractFieldListAdapter;

import java.util.Objects;

/**
 * This AsyncTask is intended to used for Fragments.
 * You set the activity by this class and the spinner are positioned in the activity.
 */
public abstract class ScanviewAsyncTask<Params, Progress, Result> extends AsyncTask<Params,Progress,Result> {
    public ProgressDialog progressDialog = null ;
    protected Activity activity;
    protected View view;
    public Context context = null;
    public ScanviewCaller scanviewCaller = new ScanviewCaller();
    public Boolean doCancel = false;
    public static Integer toastDuration = 5;

    // region Methods for Application Context
    public void setContext(Context context){
        this.context = context.getApplicationContext();
    }
    // endregion

    // region Methods for Activities
    /**
     * Need an activity for showing spinner and toasts
     * @param activity
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * View used for showing snackbars
     */
    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void cancelNetworkConnection(){
        doCancel = true;
        this.cancel(false);
        // try to cancel network connection immediately; all tasks share one Scanview, so a
        // finished task leaves the request of the task running now alone
        if (getStatus() != Status.FINISHED && this.scanviewCaller != null && this.scanviewCaller.scanview != null) {
            scanviewCaller.scanview.cancelCurrentNetworkRequest();
        }
    }

    public void showSpinner(Activity activity) {
        this.progressDialog = ProgressDialog.show(activity,
                activity.getString(R.string.wait), activity.getString(R.string.loading));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(true);
    }

    public void hideSpinner() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * Show the Action Bar spinner
     *
     * @deprecated There is a ui thread violation.
     */
    @Deprecated
    public void showActionBarSpinner(Activity activity) {
        Objects.requireNonNull(((AppCompatActivity) activity)
                .getSupportActionBar()).getCustomView().setVisibility(View.VISIBLE);
    }

    /**
     * Hide the Action Bar spinner
     * There is a ui thread violation.
     */
    @Deprecated
    public void hideActionBarSpinner(Activity activity) {
        ((AppCompatActivity) activity).getSupportActionBar().getCustomView().setVisibility(View.GONE);
    }

    /**
     * Show a long toast
     * @param message
     */
    public void showToastError(String message) {
        if (view != null) {
            Snackbar mySnackbar = Snackbar.make(view,
                    message
                    , Snackbar.LENGTH_LONG);
            mySnackbar.setAction(R.string.button_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mySnackbar.dismiss();
                }
            });
            mySnackbar.show();
        }
    }
    // endregion

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            int timeOut = 60;
            String activeProfile = scanviewCaller.getActiveProfile(context);
            int xmlFileRef = 0;
            switch (activeProfile) {
                case "1":
                    xmlFileRef = R.xml.profile_1_preferences;
                    break;
                case "2":
                    xmlFileRef = R.xml.profile_2_preferences;
                    break;
                case "3":
                    xmlFileRef = R.xml.profile_3_preferences;
                    break;
                case "4":
                    xmlFileRef = R.xml.profile_4_preferences;
                    break;
            }

            // get user settings from preferences
            PreferenceManager.setDefaultValues(this.context, xmlFileRef, false);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            if (prefs != null) {
                timeOut = Integer.parseInt(prefs.getString(
                        "scanview_timeout_" + scanviewCaller.getActiveProfile(this.context), "60"));
            }

            AbstractFieldListAdapter.setMostUsedNr(Integer.parseInt(prefs.getString(
                    "scanview_mostused_" + scanviewCaller.getActiveProfile(this.context), "10")));
            if (prefs != null) {
                scanviewCaller.scanview.setInternetTimeout(timeOut);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(this.getClass().getSimpleName(), "onPreExecute error");
            Log.e(this.getClass().getSimpleName(), e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);

        // save information after request
        if (result != null) {
            scanviewCaller.saveScanviewSessionFromResponse(context);
        }
    }

}

/*
 * Fetches the server's feature list off the main thread and stores it in the app's private
 * preferences file "de.pelmelin.scanviewapp". The work runs in doInBackground through the
 * inherited scanviewCaller, and onPostExecute writes each entry back on the main thread. A null
 * result turns both support flags off and leaves every other stored key as it was.
 */
package de.pelmelin.scanviewapp;

import android.content.Context;
import android.content.SharedPreferences;

import de.pelmelin.scanviewapp.helpers.ScanviewAsyncTask;

import java.util.ArrayList;
import java.util.Map;

public class GetFeatureInfoAsyncTask extends ScanviewAsyncTask<String, Void, ArrayList<Map<String, Object>>> {

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<Map<String, Object>> doInBackground(String... strings) {
        // The caller is set up with the inherited context on every run, before its scanview field
        // is read.
        scanviewCaller.setupScanview(context);
        return scanviewCaller.scanview.getFeatureInfo();
    }

    @Override
    protected void onPostExecute(ArrayList<Map<String, Object>> featureInfoList) {
        super.onPostExecute(featureInfoList);

        SharedPreferences prefs = context.getSharedPreferences("de.pelmelin.scanviewapp", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        // Each entry is a map with "Key" and "Value". Only the two support keys become booleans:
        // String.valueOf(null) gives "null", which parses as false, and "TRUE" in any case gives
        // true.
        if (featureInfoList != null) {
            for (Map<String, Object> info : featureInfoList) {
                String key = info.get("Key").toString();
                Object value = info.get("Value");
                switch (key) {
                    case "ViewerSupport":
                        boolean isViewerSupport = Boolean.parseBoolean(String.valueOf(value));
                        e.putBoolean("ViewerSupport", isViewerSupport);
                        break;
                    case "AnnotationSupport":
                        boolean isAnnotationSupport = Boolean.parseBoolean(String.valueOf(value));
                        e.putBoolean("AnnotationSupport", isAnnotationSupport);
                        break;
                    default:
                        // A null value reaches putString as null, which Editor treats like remove,
                        // so that key is deleted.
                        String valueStr = (value != null) ? value.toString() : null;
                        e.putString(key, valueStr);
                }
            }
        } else {
            e.putBoolean("AnnotationSupport", false);
            e.putBoolean("ViewerSupport", false);
        }
        // All edits go out in one asynchronous apply after the loop, so readers never see only
        // part of the list.
        e.apply();
    }
}

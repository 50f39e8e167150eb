/*
 * Fetches field properties with their data for one document class in the background, then hands
 * the result to a single listener together with a selected value. That selected value is set
 * beforehand and passed through unchanged. A spinner is shown before the call and hidden after
 * delivery. A null result is passed to the listener as is.
 */
package de.pelmelin.scanviewapp.helpers;

import java.util.Map;

/**
 * AsyncTask to create the list of field descriptions and related data of a document class
 */
public class GetFieldPropertiesWithDataAsyncTask extends ScanviewAsyncTask<GetFieldPropertiesWithDataRequest, Void, Map<String, Object>> {
    private static final String TAG = "de.pelmelin.scanviewapp.helpers.GetFieldPropertiesWithDataAsyncTask";
    /**
     * Not used in the request; it is only handed back to the listener so the caller can restore a
     * selection.
     */
    private String selectedValue;
    private FieldPropertiesLoadedListener fieldPropertiesLoadedListener;

    public void setSelectedValue(String selectedValue) {
        this.selectedValue = selectedValue;
    }

    /**
     * Only one listener is kept; a second call replaces the first.
     */
    public void addListener(FieldPropertiesLoadedListener listener) {
        this.fieldPropertiesLoadedListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showSpinner(activity);
    }
    /**
     * @param requests The request; only the first one is used
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Map<String, Object> doInBackground(GetFieldPropertiesWithDataRequest... requests) {
        scanviewCaller.setupScanview(context);
        GetFieldPropertiesWithDataRequest request = requests[0];
        // The action type is sent as its number: Search 1, Index 2, Create 3.
        return scanviewCaller.scanview.getFieldPropertiesWithData(request.getDocClassId(),
                request.getFieldId(),
                request.getType().getIndexValue(),
                request.getRequestFields());
    }

    @Override
    protected void onPostExecute(Map<String, Object> result) {
        super.onPostExecute(result);
        if (fieldPropertiesLoadedListener != null) {
            fieldPropertiesLoadedListener.loaded(result, selectedValue);
        }
        hideSpinner();
    }

    public interface FieldPropertiesLoadedListener {
        void loaded(Map<String, Object> result, String selectedValue);
    }
}

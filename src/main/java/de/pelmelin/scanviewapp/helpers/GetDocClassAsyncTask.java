/*
 * Loads a document class with its field properties in the background, then on the UI thread
 * filters its field list and delivers it. When the user preference says so, index fields are
 * removed. In editing mode with a listener, the result goes only to the listener. Otherwise the
 * field adapter gets the permissions and the fields, optionally only the normal and attribute
 * groups, and the listener is called afterwards. The action bar spinner is shown before the work
 * and hidden on every path.
 */
package de.pelmelin.scanviewapp.helpers;

import de.pelmelin.scanviewapp.content.adapters.AbstractFieldListAdapter;
import de.pelmelin.scanviewapp.utils.Constants;
import de.pelmelin.scanviewlib.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetDocClassAsyncTask extends ScanviewAsyncTask<String, String, Map<String, Object>> {

    private static final String TAG = "GetDocClassAsyncTask";
    private boolean mIsEditing = false;
    private AbstractFieldListAdapter mFieldListAdapter;
    private boolean showAllFieldGroups = true;
    private LoadDocClassAsyncTaskFinishedListener listener;

    public void setFieldListAdapter(AbstractFieldListAdapter adapter) {
        mFieldListAdapter = adapter;
    }

    public void setIsEditing(boolean value) {
        mIsEditing = value;
    }

    public void setShowAllFieldGroups(boolean value) {
        showAllFieldGroups = value;
    }

    public void setListener(LoadDocClassAsyncTaskFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showActionBarSpinner(activity);
    }

    @Override
    protected Map<String, Object> doInBackground(String... params) {
        scanviewCaller.setupScanview(context);

        // params[0] is the document class id; any other parameters are ignored.
        return scanviewCaller.scanview.getDocClassWithFieldProperties(params[0]);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(Map<String, Object> result) {
        super.onPostExecute(result);

        if (result == null) {
            Logger.i(TAG, "have no results");
        } else {
            // The same list object is filtered below and stays inside the result map.
            List<Map> fieldList = (List) result.get("FieldList");
            Boolean hideIndexFields = new ScanviewCaller().getIndexFieldPref(context);
            if (hideIndexFields) {
                // drop the index fields, their IDs start at 90000000
                List<Map> indexFields = new ArrayList<>();
                // Matches are collected first and removed afterwards, since removing from the list
                // while iterating over it would throw.
                for (Map<String, Object> item : fieldList) {
                    if (Integer.parseInt(item.get("ID").toString()) >= Constants.NORMAL_INDEX_FIELD_ID_LIMIT) {
                        indexFields.add(item);
                    }
                }
                fieldList.removeAll(indexFields);
                result.put("FieldList", fieldList);
            }
            // Editing needs a listener; with editing but no listener, the adapter path below is
            // taken.
            if ((mIsEditing) && (listener != null)) {
                listener.finished(result);
            } else {
                if (mFieldListAdapter != null) {
                    mFieldListAdapter.setPermissions((Map<String, Boolean>) result.get("Permissions"));

                    if (showAllFieldGroups) {
                        // Reads the field list back from the result, which is already filtered
                        // when index fields are hidden.
                        mFieldListAdapter.updateContent((List) result.get("FieldList"));
                    } else {
                        List<Map<String, Object>> normalFields = new ArrayList<>();
                        for (Map<String, Object> item : fieldList) {
                            // Parsed as a double and truncated, so a value such as "3.0" yields 3
                            // and is kept as an attribute field, while "2.0" (system field) is
                            // dropped.
                            int fieldGroupType = (int) Double.parseDouble(item.get("FieldGroup").toString());
                            if (fieldGroupType == FieldGroup.NormalField || fieldGroupType == FieldGroup.AttributeField) {
                                normalFields.add(item);
                            }
                        }

                        mFieldListAdapter.updateContent(normalFields);
                    }

                    mFieldListAdapter.notifyDataSetChanged();

                    if (listener != null) {
                        // Called only after the adapter holds the new content; when the adapter is
                        // missing, the listener is not called.
                        listener.finished(result);
                    }
                } else {
                    showToastError("mFieldListAdapter should not be null");
                }
            }
        }

        // Reached on every path, including a null result.
        hideActionBarSpinner(activity);
    }


    public interface LoadDocClassAsyncTaskFinishedListener {
        void finished(Map<String, Object> result);
    }
}

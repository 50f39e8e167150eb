/*
 * Shows the search fields of one document class in two grid lists, a full list and a most used
 * list, and gathers the values the user sets in them into a search or add-document request for the
 * host activity. Both adapters are filled on every onStart by one async task each, loaded with the
 * same class ID. A tap on a field stores its defaults and ID in the FieldPropertiesHolder
 * singleton and opens WordListActivity. A tap on a scan button starts a barcode scan. Values come
 * back through the two updateSearchField methods, which write to the full adapter and then copy
 * its content into the most used one.
 */
package de.pelmelin.scanviewapp.docclasses;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.Utilities;
import de.pelmelin.scanviewapp.content.adapters.FieldListAdapter;
import de.pelmelin.scanviewapp.content.adapters.MostUsedFieldListAdapter;
import de.pelmelin.scanviewapp.data.FieldPropertiesHolder;
import de.pelmelin.scanviewapp.documents.DocumentFragment;
import de.pelmelin.scanviewapp.helpers.DocClassTypes;
import de.pelmelin.scanviewapp.helpers.FieldPropertyTypes;
import de.pelmelin.scanviewapp.helpers.GetDocClassAsyncTask;
import de.pelmelin.scanviewapp.helpers.GetFieldPropertiesWithDataRequest;
import de.pelmelin.scanviewapp.helpers.IndexActionType;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;
import de.pelmelin.scanviewapp.helpers.SearchFieldUpdate;
import de.pelmelin.scanviewapp.helpers.views.RecyclerItemDecorator;
import de.pelmelin.scanviewapp.listeners.OnIndexFieldClickListener;
import de.pelmelin.scanviewapp.realm.FieldsDatabase;
import de.pelmelin.scanviewapp.utils.AppPermissionUtils;
import de.pelmelin.scanviewapp.wordlist.WordListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.sudar.zxingorient.ZxingOrient;

public class FieldListFragment extends Fragment implements SearchFieldUpdate, OnIndexFieldClickListener {

    /**
     * Bundle key under which newInstance stores a HashMap copy of the document class for onCreate
     * to read back.
     */
    private static final String ARG_FULL_DOC_CLASS = "FULL_DOC_CLASS";

    public static final String TAG = "FieldListFragment";
    public static final String EXECUTE_SQL_START_INDEX_KEY = "EXECUTE_SQL_START_INDEX_KEY";

    /**
     * The document class map as read from the arguments; it is handed unchanged to the listener on
     * search and add.
     */
    Map<String, Object> mDocClass;

    private String mDocCLassName;
    private String mDocClassId;
    /**
     * ID of the field that a scan or a word list result belongs to, set by onScanClick and
     * showWordList and read by updateSearchField(String).
     */
    private String currentIdForScan;
    private OnFragmentInteractionListener mListener;
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 101;

    private FieldListAdapter mFieldListAdapter;

    private RecyclerView fieldList;
    /**
     * Starts true while both lists are shown, so the first header tap hides the list and the next
     * one shows it again.
     */
    private boolean fieldListCollapsed = true;
    private ImageButton toogleFieldlist;

    private MostUsedFieldListAdapter mostusedFieldListAdapter;
    private RecyclerView mostUsedFieldList;
    private boolean mostUsedieldListCollapsed = true;
    private ImageButton toogleMostUsedFieldlist;
    int currentFieldGroup, currentFieldType;
    /**
     * Cast from the "DocClassType" double in onCreate; stays 0 when the fragment has no arguments.
     */
    private int docClassType;

    String fieldName;
    /**
     * Static, so it is shared by all instances and replaced by each newInstance call.
     */
    private static ScanviewCaller caller;

    /**
     * Use this instead of the constructor so the arguments survive a fragment re-creation; a map
     * that is not serializable as a HashMap value fails when the bundle is saved.
     */
    public static FieldListFragment newInstance(Map<String, Object> fullDocClass) {
        FieldListFragment fragment = new FieldListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_FULL_DOC_CLASS,new HashMap<String, Object>(fullDocClass));
        fragment.setArguments(args);
        caller = new ScanviewCaller();
        return fragment;
    }

    public FieldListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The field database is set up here, before any click can reach increaseFieldCounter.
        FieldsDatabase.getInstance().initiRealm(getActivity().getApplicationContext());

        HashMap<String, Object> fullDocClass = null;
        String docClassId = null;
        String docClassName = null;

        // Defaults to 1 when the map holds no class; a "DocClassType" value that is not a Double
        // throws ClassCastException on the cast.
        double docClassType = 1;
        if (getArguments() != null) {
            fullDocClass = (HashMap<String, Object>)getArguments().getSerializable(ARG_FULL_DOC_CLASS);
            if(fullDocClass != null) {
                // "ID" and "Name" must be present; a missing key throws NullPointerException on
                // toString.
                docClassId = fullDocClass.get("ID").toString();
                docClassName = fullDocClass.get("Name").toString();
            }
            if(fullDocClass != null)
                docClassType = (double)fullDocClass.get("DocClassType");

            this.mDocClassId = docClassId;
            this.mDocCLassName = docClassName;
            this.mDocClass = fullDocClass;
            this.docClassType = (int)docClassType;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_field_list, container, false);

        mFieldListAdapter = new FieldListAdapter(getActivity());
        mFieldListAdapter.setFieldPropertyTypes(FieldPropertyTypes.SearchingProperties);
        fieldList = view.findViewById(R.id.field_list);
        // Column count comes from the caller for the active profile, so both lists use the same
        // grid width.
        fieldList.setLayoutManager(new GridLayoutManager(getContext(),getCaller().countColumns(getContext(),getCaller().getActiveProfile(getContext()))));
        fieldList.setAdapter(mFieldListAdapter);
        mFieldListAdapter.setFieldClickListener(this);
        mFieldListAdapter.setDocClass(mDocCLassName);

        //set HorizontalDivider
        fieldList.addItemDecoration(new RecyclerItemDecorator(2));

        RelativeLayout fieldListHeader = view.findViewById(R.id.field_list_header);
        toogleFieldlist = view.findViewById(R.id.toogle_fieldlist);
        toogleFieldlist.setBackground(getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black));
        // Hides the list with a fade when it is shown and shows it again, sliding it by an offset
        // from the header's height, when it is hidden; the arrow icon follows the state.
        fieldListHeader.setOnClickListener(v -> {

                if(fieldListCollapsed){
                    fieldListCollapsed = false;
                    toogleFieldlist.setBackground(getResources().getDrawable(R.drawable.ic_keyboard_arrow_up));
                    fieldList.animate().translationY(0).alpha(0);
                    fieldList.setVisibility(View.GONE);

                }
                else{
                    fieldListCollapsed = true;
                    toogleFieldlist.setBackground(getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black));
                    fieldList.animate().translationY(v.getHeight() - 110).alpha(1);
                    fieldList.setVisibility(View.VISIBLE);
                }
        });

        // Most used fields get their own adapter but the same searching properties and grid as the
        // full list.
        mostusedFieldListAdapter = new MostUsedFieldListAdapter(getActivity());
        mostusedFieldListAdapter.setFieldPropertyTypes(FieldPropertyTypes.SearchingProperties);
        mostUsedFieldList = view.findViewById(R.id.mostused_field_list);
        mostUsedFieldList.setLayoutManager(new GridLayoutManager(getContext(),getCaller().countColumns(getContext(),getCaller().getActiveProfile(getContext()))));
        mostUsedFieldList.setAdapter(mostusedFieldListAdapter);
        // Word lists are opened by a position of the full list, so a most used row hands on the
        // position of its field there.
        mostusedFieldListAdapter.setFieldClickListener(new OnIndexFieldClickListener() {
            @Override
            public void onFieldClick(int itemPosition) {
                showWordList(mFieldListAdapter.getContent().indexOf(mostusedFieldListAdapter.getItem(itemPosition)));
            }

            @Override
            public void onScanClick(String currentId, int itemPosition) {
                FieldListFragment.this.onScanClick(currentId, itemPosition);
            }
        });
        mostusedFieldListAdapter.setDocClass(mDocCLassName);

        //set HorizontalDivider
        mostUsedFieldList.addItemDecoration(new RecyclerItemDecorator(2));

        RelativeLayout mostUsedFieldListHeader = view.findViewById(R.id.mostused_field_list_header);
        toogleMostUsedFieldlist = view.findViewById(R.id.mostused_toogle_fieldlist);
        toogleMostUsedFieldlist.setBackground(getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black));
        // Same show and hide toggle as for the full list, with its own flag and arrow.
        mostUsedFieldListHeader.setOnClickListener(v -> {

            if(mostUsedieldListCollapsed){
                mostUsedieldListCollapsed = false;
                toogleMostUsedFieldlist.setBackground(getResources().getDrawable(R.drawable.ic_keyboard_arrow_up));
                mostUsedFieldList.animate().translationY(0).alpha(0);
                mostUsedFieldList.setVisibility(View.GONE);

            }
            else{
                mostUsedieldListCollapsed = true;
                toogleMostUsedFieldlist.setBackground(getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black));
                mostUsedFieldList.animate().translationY(v.getHeight() - 110).alpha(1);
                mostUsedFieldList.setVisibility(View.VISIBLE);
            }
        });

        ImageView showDocumentIcon = view.findViewById(R.id.show_document_icon);
        TextView currentDocTextView = view.findViewById(R.id.current_document);
        currentDocTextView.setText(mDocCLassName);

        showDocumentIcon.setOnClickListener(v -> onShowDocumentsClick());


        ImageView addDocumentIcon = view.findViewById(R.id.add_document_icon);

        // adding documents is not offered for doc class types 1 and 3
        if (docClassType == DocClassTypes.ParentWithoutDocuments || docClassType == DocClassTypes.ParentOnlyClass)
            addDocumentIcon.setVisibility(View.GONE);
        else
            addDocumentIcon.setOnClickListener(v -> onAddDocumentClick());

        return view;
    }

    /**
     * A row of the full list passes its own position, which showWordList resolves against the full
     * adapter.
     */
    @Override
    public void onFieldClick(int itemPosition) {
        this.showWordList(itemPosition);
    }

    @Override
    public void onScanClick(String currentId, int itemPosition) {

        currentIdForScan = currentId;

        // When handleCameraPermission returns false no scan starts here; one starts only from
        // onRequestPermissionsResult on a grant for REQUEST_CODE_CAMERA_PERMISSION.
        if ( AppPermissionUtils.handleCameraPermission(this, getActivity(), REQUEST_CODE_CAMERA_PERMISSION, null) ){
            ZxingOrient integrator = new ZxingOrient(getActivity());
            integrator.setBeep(false);
            // The scanner's toolbar color, given as a hex string.
            integrator.setToolbarColor("#212C56");
            integrator.showInfoBox(false);
            integrator.setIcon(R.mipmap.barcode_scanner_icon_white);
            integrator.initiateScan();
        }
    }

    /**
     * Receives a scanned or word list value for currentIdForScan; a non-empty value is shown and
     * stored and raises that field's use counter for this class name, an empty or null one removes
     * the stored value.
     */
    @Override
    public void updateSearchField(String scanResult) {
        if(currentIdForScan != null){
            if (Utilities.stringIsNotNullOrEmpty(scanResult)){
                mFieldListAdapter.updateViewHoldersContent(currentIdForScan, scanResult);
                mFieldListAdapter.addSearchValue(currentIdForScan, scanResult);
                FieldsDatabase.getInstance().increaseFieldCounter(mDocCLassName, currentIdForScan, getActivity());
            }
            else{
                mFieldListAdapter.removeSearchValue(currentIdForScan);
            }
        }

        // Runs even when no field is selected, so the most used list is always rebuilt from the
        // full list's content and both are redrawn.
        mostusedFieldListAdapter.updateContent(mFieldListAdapter.getContent());
        mostusedFieldListAdapter.notifyDataSetChanged();
        mFieldListAdapter.notifyDataSetChanged();
    }

    /**
     * Same as the one-argument form but with the field ID given; a null, empty or "0" ID changes
     * no value and only refreshes both lists.
     */
    @Override
    public void updateSearchField(String searchProperty, String searchValue) {
        if (!Utilities.stringIsNullOrEmpty(searchProperty) && !"0".equals(searchProperty)){
            if (Utilities.stringIsNotNullOrEmpty(searchValue)){
                mFieldListAdapter.updateViewHoldersContent(searchProperty, searchValue);
                mFieldListAdapter.addSearchValue(searchProperty, searchValue);
                FieldsDatabase.getInstance().increaseFieldCounter(mDocCLassName, searchProperty, getActivity());
            }
            else{
                mFieldListAdapter.removeSearchValue(searchProperty);
            }
        }

        mostusedFieldListAdapter.updateContent(mFieldListAdapter.getContent());
        mostusedFieldListAdapter.notifyDataSetChanged();
        mFieldListAdapter.notifyDataSetChanged();

    }

    public void onShowDocumentsClick() {
        // mListener is set in onAttach and cleared in onDetach, so these clicks reach the host
        // only while attached.
        mListener.onDocumentSearchSelect(mDocClass, getSearchValues());
    }

    public void onAddDocumentClick() {
        mListener.onAddDocument(mDocClass, getSearchValues());
    }

    /** The values of both lists; a value typed into a most used field wins. */
    private Map<String, String> getSearchValues() {
        // Example: full list {"5":"A"} and most used {"5":"", "7":"B"} give {"5":"A","7":"B"},
        // because the empty most used value does not overwrite "A".
        Map<String, String> searchValues = mFieldListAdapter.getSearchValues();
        for (Map.Entry<String, String> value : mostusedFieldListAdapter.getSearchValues().entrySet()) {
            if (!value.getValue().isEmpty()) searchValues.put(value.getKey(), value.getValue());
        }
        return searchValues;
    }

    /**
     * Resets the holder singleton to defaults before each word list: maximum length 100, every
     * flag false since Boolean.parseBoolean("") is false, no word list items and no column headers
     * or destinations.
     */
    private void showWordList(int position) {

        FieldPropertiesHolder.getInstance().setMaxLength(100);
        FieldPropertiesHolder.getInstance().setIsMandatory(Boolean.parseBoolean(""));
        FieldPropertiesHolder.getInstance().setIsOnlyListValues(Boolean.parseBoolean(""));
        FieldPropertiesHolder.getInstance().setIsReadOnly(Boolean.parseBoolean(""));
        FieldPropertiesHolder.getInstance().setMultipleValues(Boolean.parseBoolean(""));
        FieldPropertiesHolder.getInstance().setWordListItems(new ArrayList<>());
        FieldPropertiesHolder.getInstance().setColumnHeaders(null);
        FieldPropertiesHolder.getInstance().setColumnDestinations(null);

        Map<String, Object> selectedItem = mFieldListAdapter.getItem(position);
        FieldPropertiesHolder.getInstance().setDocClassID(mDocClassId);

        // FieldGroup and FieldType may be stored as decimal text such as "2.0", so they are parsed
        // as double and cut to int.
        currentFieldGroup = (int)Double.parseDouble(selectedItem.get("FieldGroup").toString());
        currentFieldType = (int)Double.parseDouble(selectedItem.get("FieldType").toString());

        // mDocClassId and the field "ID" must be plain integer text; anything else throws
        // NumberFormatException before the activity starts.
        int docClassId = Integer.parseInt(mDocClassId);
        int fieldId = Integer.parseInt(selectedItem.get("ID").toString());
        mFieldListAdapter.getSearchValue(selectedItem.get("ID").toString());
        // Passing null gives every field of the class an empty value in the request.
        ArrayList<Map<String, Object>> _fieldsRequest = buildRequestedFieldList((ArrayList<Map<String, Object>>) mFieldListAdapter.getContent(),null);

        // Remembers the field so the word list result can be applied by updateSearchField(String).
        currentIdForScan = String.valueOf(fieldId);
        fieldName = selectedItem.get("Name").toString();
        FieldPropertiesHolder.getInstance().setFieldPropertiesWithDataRequest(new GetFieldPropertiesWithDataRequest(docClassId,fieldId,_fieldsRequest, IndexActionType.Search));
        FieldPropertiesHolder.getInstance().setFieldID("" + fieldId);
        FieldPropertiesHolder.getInstance().setSelectedValue("");
        int executeSqlStartIndex = 0;

        // Reads CreatingProperties, then WordlistSQLInfo, then ExecuteSqlStartIndex; a missing
        // level or bad number is caught and leaves the start index at 0, e.g. "3.0" gives 3.
        try{
            Map<?, ?> _creatingProps = (Map<?, ?>)selectedItem.get("CreatingProperties");
            Map<?, ?> _wordListSQLInfo = (Map<?, ?>)_creatingProps.get("WordlistSQLInfo");
            Object _startIndexObj = _wordListSQLInfo.get("ExecuteSqlStartIndex");
            executeSqlStartIndex = (int)Double.parseDouble(_startIndexObj.toString());
        }
        catch (Exception ex){
            ex.printStackTrace();
        }


        Intent intent = new Intent(getActivity(), WordListActivity.class);
        intent.putExtra(EXECUTE_SQL_START_INDEX_KEY, executeSqlStartIndex);

        // Started through the activity, so the result with INDEX_FIELD_SEARCH arrives in the host
        // activity rather than in this fragment.
        getActivity().startActivityForResult(intent, DocumentFragment.INDEX_FIELD_SEARCH);
    }

    /**
     * Builds one ID and Value pair per field in the same order; e.g. fields with IDs 4 and 9 and
     * onlyCurrentField "x" give [{ID:4,Value:"x"},{ID:9,Value:"x"}], and null gives "" for each.
     */
    private ArrayList<Map<String, Object>> buildRequestedFieldList(ArrayList<Map<String, Object>> allFields, String onlyCurrentField){
        ArrayList<Map<String, Object>> actualFieldsList = new ArrayList<>(allFields.size());

        Map<String, Object> currentField;
        for (Map<String, Object> allField : allFields){
            currentField = new HashMap<>();
            currentField.put("ID", allField.get("ID"));
            currentField.put("Value", (onlyCurrentField != null) ? onlyCurrentField : "");
            actualFieldsList.add(currentField);
        }
        return actualFieldsList;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails early when the host cannot receive search and add requests.
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both loads run on every start, so returning to the fragment reloads the field lists for
        // mDocClassId.
        GetDocClassAsyncTask asyncTaskField = new GetDocClassAsyncTask();
        asyncTaskField.setContext(getActivity());
        asyncTaskField.setActivity(getActivity());
        asyncTaskField.setFieldListAdapter(mFieldListAdapter);
        asyncTaskField.execute(mDocClassId);

        GetDocClassAsyncTask asyncTaskMostusedFields = new GetDocClassAsyncTask();
        asyncTaskMostusedFields.setContext(getActivity());
        asyncTaskMostusedFields.setActivity(getActivity());
        asyncTaskMostusedFields.setFieldListAdapter(mostusedFieldListAdapter);
        asyncTaskMostusedFields.execute(mDocClassId);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Clears the shared request so a later word list does not see this fragment's last
        // request.
        FieldPropertiesHolder.getInstance().setFieldPropertiesWithDataRequest(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_CAMERA_PERMISSION: {
                // Only grantResults[0] is checked, so the camera permission is expected to be the
                // sole entry of this request; a cancelled request brings an empty array.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    ZxingOrient integrator = new ZxingOrient(getActivity());
                    integrator.setBeep(false);
                    integrator.setToolbarColor("#212C56");
                    integrator.showInfoBox(false);
                    integrator.setIcon(R.mipmap.barcode_scanner_icon_white);
                    integrator.initiateScan();

                }
                break;
            }

        }
    }

    public interface OnFragmentInteractionListener {
        void onDocumentSearchSelect(Map<String, Object> docClass, Map<String, String> searchValues);
        void onAddDocument(Map<String, Object> docClass, Map<String, String> searchValues);
    }

    /**
     * When no instance was made through newInstance this returns a new caller on each call, which
     * is not kept in the static field.
     */
    public static ScanviewCaller getCaller() {
        if (caller != null) {
            return caller;
        } else {
            return new ScanviewCaller();
        }
    }
}

/*
 * Builds the screen for creating a new document. The user picks a document class and a user folder
 * through the host activity, fills in index fields, and attaches files and notes. The chosen class
 * map (mDocCLass) controls most of the flow. Without it, adding a file or note only shows a toast,
 * the options menu stays empty and onStart loads nothing. Field values live in FieldListAdapter,
 * keyed by field ID. They are written by the two updateSearchField methods. The word-list lookup
 * goes field click → showWordList → async task → loaded → WordListActivity. Save passes the class,
 * folder, values, files and notes to the host's onCreateDocument.
 */
package de.pelmelin.scanviewapp.adddocument;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.Utilities;
import de.pelmelin.scanviewapp.adapters.AddFileAdapter;
import de.pelmelin.scanviewapp.addItem.FileUploadActivity;
import de.pelmelin.scanviewapp.content.NotesAdapter;
import de.pelmelin.scanviewapp.content.adapters.FieldListAdapter;
import de.pelmelin.scanviewapp.data.AppData;
import de.pelmelin.scanviewapp.data.FieldPropertiesHolder;
import de.pelmelin.scanviewapp.documents.DocumentFragment;
import de.pelmelin.scanviewapp.helpers.FieldPropertyTypes;
import de.pelmelin.scanviewapp.helpers.GetDocClassAsyncTask;
import de.pelmelin.scanviewapp.helpers.GetFieldPropertiesWithDataAsyncTask;
import de.pelmelin.scanviewapp.helpers.GetFieldPropertiesWithDataRequest;
import de.pelmelin.scanviewapp.helpers.IndexActionType;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;
import de.pelmelin.scanviewapp.helpers.ScanviewHelper;
import de.pelmelin.scanviewapp.helpers.SearchFieldUpdate;
import de.pelmelin.scanviewapp.helpers.views.RecyclerItemDecorator;
import de.pelmelin.scanviewapp.listeners.OnIndexFieldClickListener;
import de.pelmelin.scanviewapp.notes.NotesActivity;
import de.pelmelin.scanviewapp.utils.AppPermissionUtils;
import de.pelmelin.scanviewapp.utils.ListUtils;
import de.pelmelin.scanviewapp.wordlist.WordListActivity;
import de.pelmelin.scanviewlib.FileDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.sudar.zxingorient.ZxingOrient;

/**
 * Serves as its own callback for loaded field properties, for search-field updates and for
 * index-field clicks, so the adapter and the async tasks report straight back here.
 */
public class AddDocumentFragment extends Fragment implements GetFieldPropertiesWithDataAsyncTask.FieldPropertiesLoadedListener, SearchFieldUpdate, OnIndexFieldClickListener{

    private RecyclerView fieldList;
    private TextView documentClass;
    private TextView userFolder;
    private FieldListAdapter mFieldListAdapter;
    /**
     * ID of the field that the last scan or word-list lookup targeted. It is set by onScanClick
     * and showWordList, and the one-argument updateSearchField writes to it.
     */
    private String currentIdForScan;
    /**
     * Name, type and group of the field being looked up. showWordList sets them before the async
     * request, and loaded copies them into FieldPropertiesHolder.
     */
    private String fieldName;
    private int currentFieldType;
    private int currentFieldGroup;
    private OnFragmentInteractionListener mListener;
    /**
     * Request codes for the child activities. onActivityResult also handles the literal code 3,
     * which carries an edited file back.
     */
    private static final int ADD_FILE_CODE = 1;
    private static final int ADD_NOTES_CODE = 4;
    /**
     * Chosen document class from the arguments, read by its "ID" and "Name" keys. Null means no
     * class is chosen yet.
     */
    private HashMap<String, Object> mDocCLass;
    private HashMap<String, Object> mUserFolder;
    private View mAddFile;
    private View mAddNote;
    private ListView mFilesAddedListView;
    private ListView mNotesAddedListView;
    private AddFileAdapter mAddFileAdapter;
    private TextView mNoFilesAdded;
    private TextView mNoNotesAdded;
    /**
     * Grows with each successful upload result and is never replaced, so adapters built over it
     * all see the same files.
     */
    private final List<FileDetails> addedFilesInDocument = new ArrayList<>();
    /**
     * Stays null until the first non-empty notes result arrives. The delete listener and the edit
     * click only run after that point, because the notes adapter exists only from then on.
     */
    private ArrayList<Map<String, Object>> addedNotesInDocument = null;
    private static final String TAG = "AddDocumentFragment";
    private FloatingActionButton mFabAdd;
    private Animation mFabOpen, mFabClose;
    /**
     * Tracks whether the footer is shown, so animateFAB knows which animation to play next.
     */
    private Boolean mIsFabOpen = false;
    private View mFooterView;
    private NotesAdapter mNotesAdapter;
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 101;

    /**
     * Removes a note when its row's delete button is clicked, then rebuilds the notes list and
     * shows the "no notes" text once the list is empty.
     */
    private final View.OnClickListener onNoteDeleteButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            // The button sits inside the row, so the row view (its parent) is what the ListView
            // can map to a position.
            final int position = mNotesAddedListView.getPositionForView((View) v.getParent());
            final Map<String, Object> item = mNotesAdapter.getItem(position);
            // Removes the first note map equal to the clicked item.
            addedNotesInDocument.remove(item);
            mNotesAdapter.setContent(addedNotesInDocument);
            mNoNotesAdded.setVisibility((addedNotesInDocument != null && addedNotesInDocument.size() != 0) ? View.GONE : View.VISIBLE);
            mNotesAdapter.notifyDataSetChanged();
            // Recomputes the list height from its items after the item count has changed.
            ListUtils.setListViewHeightBasedOnItems(mNotesAddedListView);

        }
    };
    private TextView mNoIndexFields;

    @Override
    public void loaded(Map<String, Object> fieldProperties, String selectedValue) {
        Intent wordListIntent = new Intent(getActivity(), WordListActivity.class);
        if (fieldProperties != null) {
            // MaxLength goes through a double before truncation, so a value such as "50.0" becomes
            // 50. Each key read in this block must be present, or toString throws.
            FieldPropertiesHolder.getInstance().setMaxLength(((int) (Double.parseDouble(fieldProperties.get("MaxLength").toString()))));
            FieldPropertiesHolder.getInstance().setIsMandatory(Boolean.parseBoolean(fieldProperties.get("Mandatory").toString()));
            FieldPropertiesHolder.getInstance().setIsOnlyListValues(Boolean.parseBoolean(fieldProperties.get("WordListOnlyListValues").toString()));
            FieldPropertiesHolder.getInstance().setIsReadOnly(Boolean.parseBoolean(fieldProperties.get("ReadOnly").toString()));
            FieldPropertiesHolder.getInstance().setMultipleValues(Boolean.parseBoolean(fieldProperties.get("MultipleValues").toString()));
            FieldPropertiesHolder.getInstance().setWordListItems((ArrayList)fieldProperties.get("WordListItems"));

            Map<String, Object> wordlistSQLInfo = (Map<String, Object>) fieldProperties.get("WordlistSQLInfo");


            String colHeaderKey = "ColumnHeaders";
            String colDestinationKey = "ColumnDestinations";

            // Without SQL info, headers and destinations are reset to "" so that values left over
            // from an earlier field do not stay in the singleton.
            if (wordlistSQLInfo != null){

                String colHeaders = wordlistSQLInfo.containsKey(colHeaderKey) ? wordlistSQLInfo.get(colHeaderKey).toString() : "";
                FieldPropertiesHolder.getInstance().setColumnHeaders(colHeaders);

                String colDestinations = wordlistSQLInfo.containsKey(colDestinationKey) ? wordlistSQLInfo.get(colDestinationKey).toString() : "";
                FieldPropertiesHolder.getInstance().setColumnDestinations(colDestinations);
            }
            else{
                FieldPropertiesHolder.getInstance().setColumnDestinations("");
                FieldPropertiesHolder.getInstance().setColumnHeaders("");
            }
            // Stores a new HashMap holding the same entries.
            FieldPropertiesHolder.getInstance().setFieldProperties(new HashMap(fieldProperties));
        }
        // These are set even when no properties arrived, using the values showWordList recorded
        // for the clicked field.
        FieldPropertiesHolder.getInstance().setFieldName(fieldName);
        FieldPropertiesHolder.getInstance().setCurrentFieldType(currentFieldType);
        FieldPropertiesHolder.getInstance().setCurrentFieldGroup(currentFieldGroup);
        FieldPropertiesHolder.getInstance().setSelectedValue(selectedValue);
        getActivity().startActivityForResult(wordListIntent, DocumentFragment.INDEX_FIELD_SEARCH);
    }

    @Override
    public void updateSearchField(String value){
        if(currentIdForScan != null){
            if(Utilities.stringIsNotNullOrEmpty(value)){
                mFieldListAdapter.addSearchValue(currentIdForScan, value);
            } else {
                mFieldListAdapter.removeSearchValue(currentIdForScan);
            }
        }
    }

    @Override
    public void updateSearchField(String id, String value) {
        if(Utilities.stringIsNullOrEmpty(id) || "0".equals(id)){
            return;
        }
        if(Utilities.stringIsNotNullOrEmpty(value)){
            mFieldListAdapter.addSearchValue(id, value);
        } else {
            mFieldListAdapter.removeSearchValue(id);
        }
    }

    /**
     * Creates the fragment with no class or folder chosen. No extras are put, so getExtras gives
     * null arguments and onCreateView skips reading them.
     */
    public static AddDocumentFragment newInstance() {
        return newInstance(null, null);
    }

    /**
     * Copies the maps into HashMaps so they can go in as Serializable extras. The Intent is only
     * used to build the Bundle that becomes the arguments.
     */
    public static AddDocumentFragment newInstance(Map<String, Object> docClass, Map<String, Object> userFolder) {
        AddDocumentFragment fragment = new AddDocumentFragment();
        Intent args = new Intent();
        if(docClass != null) {
            args.putExtra("DOC_CLASS", new HashMap<>(docClass));
        }
        if(userFolder != null) {
            args.putExtra("USER_FOLDER", new HashMap<>(userFolder));
        }
        fragment.setArguments(args.getExtras());
        return fragment;
    }

    public AddDocumentFragment() {
        // Required empty public constructor
    }

    /**
     * Binds the views, wires every click handler and fills the header and field values from the
     * arguments. The file, note and field lists all start hidden.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_add_document, container, false);
        RelativeLayout docClassContainer = v.findViewById(R.id.select_doc_class_container);

        mFooterView = v.findViewById(R.id.footer_view);

        mNoFilesAdded = v.findViewById(R.id.tv_no_files_added);
        mNoNotesAdded = v.findViewById(R.id.tv_no_notes_added);
        mNoIndexFields = v.findViewById(R.id.tv_no_index_fields);
        mFabAdd = v.findViewById(R.id.fab_add);
        mAddFile = v.findViewById(R.id.view_add_file);
        mAddNote = v.findViewById(R.id.view_add_note);

        mFabOpen = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_open);
        mFabClose = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_close);

        // The FAB does not animate itself; it shows or hides the footer view.
        mFabAdd.setOnClickListener(view -> animateFAB());

        // Adding a file needs a class. The class goes to the upload screen, which is told to close
        // when done. The shared FileDetails singleton is then cleared and flagged as creating a
        // document rather than editing a file.
        mAddFile.setOnClickListener(view -> {
            if(mDocCLass != null) {
                Intent intent = new Intent(getActivity(), FileUploadActivity.class);
                Bundle extras = new Bundle();
                extras.putSerializable("Doc_Class", mDocCLass);
                extras.putBoolean("CLOSE_AUTOMATIC", true);
                extras.putBoolean("Adding_Files", true);
                intent.putExtras(extras);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(intent, ADD_FILE_CODE);
                FileDetails.getInstance().clearFileDetails();
                FileDetails.getInstance().setCreatingDocument(true);
                FileDetails.getInstance().setEditingFile(false);
            }
            else {
                ScanviewHelper.showToast(getView(), getString(R.string.select_doc_class));
            }
        });
        // Opens the note editor for a new note. The result comes back under ADD_NOTES_CODE.
        mAddNote.setOnClickListener(view -> {
            if(mDocCLass != null) {
                Intent intent = new Intent(getActivity(), NotesActivity.class);
                intent.putExtra("from_add_document", true);
                startActivityForResult(intent, ADD_NOTES_CODE);
            }
            else {
                ScanviewHelper.showToast(getView(), getString(R.string.select_doc_class));
            }
        });

        final View queryField = v.findViewById(R.id.title_qualifizierer);
        final View notesContainer = v.findViewById(R.id.notes_container);
        final ImageView expandCollapseArrow =  v.findViewById(R.id.iv_expand_arrow);

        final ImageView notesArrow =  v.findViewById(R.id.iv_notes_expand_collapse_arrow);

        mFilesAddedListView = v.findViewById(R.id.added_files_list);
        mNotesAddedListView = v.findViewById(R.id.lv_notes_list);
        mFilesAddedListView.setVisibility(View.GONE);
        mNotesAddedListView.setVisibility(View.GONE);
        final ImageView arrow =  v.findViewById(R.id.iv_file_expand_collapse_arrow);

        final View header = v.findViewById(R.id.rl_files_added_header);

        fieldList = v.findViewById(R.id.field_list);
        fieldList.setVisibility(View.GONE);

        // Toggles the index-field list. The up arrow shows while it is hidden and the down arrow
        // while it is visible; the file and note headers below follow the same pattern.
        queryField.setOnClickListener(view -> {
            if(fieldList.getVisibility()== View.VISIBLE){
                fieldList.setVisibility(View.GONE);
                expandCollapseArrow.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_up));
            } else{
                fieldList.setVisibility(View.VISIBLE);
                expandCollapseArrow.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black));

            }
        });
        header.setOnClickListener(view -> {
            if(mFilesAddedListView.getVisibility()== View.VISIBLE){
                mFilesAddedListView.setVisibility(View.GONE);
                arrow.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_up));
            } else{
                mFilesAddedListView.setVisibility(View.VISIBLE);
                arrow.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black));
            }
        });

        notesContainer.setOnClickListener(view -> {

            if(mNotesAddedListView.getVisibility() == View.VISIBLE){
                mNotesAddedListView.setVisibility(View.GONE);
                notesArrow.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_up));
            } else {
                mNotesAddedListView.setVisibility(View.VISIBLE);
                notesArrow.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black));
            }

        });
        // The adapter is created before the arguments are read, so setDocClass and setSearchValues
        // apply to this instance.
        mFieldListAdapter = new FieldListAdapter(getActivity());
        RelativeLayout userFolderContainer = v.findViewById(R.id.select_user_folder_container);
        // Choosing the class or folder is left to the host. If no listener is attached, these
        // clicks do nothing.
        docClassContainer.setOnClickListener(view -> {
            if(mListener != null){
                mListener.onChooseDocClass();
            }
        });
        userFolderContainer.setOnClickListener(view -> {
            if(mListener != null){
                mListener.onChooseUserFolder();
            }
        });
        // Puts the adapter into its creation mode.
        mFieldListAdapter.setFieldPropertyTypes(FieldPropertyTypes.CreatingProperties);
        fieldList.setAdapter(mFieldListAdapter);
        mFieldListAdapter.setFieldClickListener(this);

        Bundle args = getArguments();
        if (args != null) {
            mDocCLass = (HashMap<String, Object>) args.getSerializable("DOC_CLASS");
            mUserFolder = (HashMap<String, Object>) args.getSerializable("USER_FOLDER");
            // An optional "SEARCH_VALUES" map pre-fills field values by field ID.
            HashMap<String, String> searchValues = (HashMap<String, String>) args.getSerializable("SEARCH_VALUES");

            // The class and folder maps must each hold a "Name" key to be shown.
            if(mDocCLass != null) {
                documentClass = v.findViewById(R.id.document_class);
                documentClass.setText(mDocCLass.get("Name").toString());
                mFieldListAdapter.setDocClass(mDocCLass.get("Name").toString());
            }
            if(mUserFolder != null){
                userFolder = v.findViewById(R.id.user_folder);
                userFolder.setText(mUserFolder.get("Name").toString());
            }
            if(searchValues != null){
                mFieldListAdapter.setSearchValues(searchValues);
            }
        }
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        return v;
    }

    /**
     * Plays the open or close animation on the footer and flips mIsFabOpen, so each tap reverses
     * the previous one.
     */
    private void animateFAB() {
        if (mIsFabOpen) {
            mFooterView.startAnimation(mFabClose);
            mIsFabOpen = false;
        } else {
            mFooterView.startAnimation(mFabOpen);
            mIsFabOpen = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        if(mDocCLass != null) {
            inflater.inflate(R.menu.menu_add_document, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Before saving, every field ID in the adapter that has no value is given "". For example,
        // IDs "7" and "9" with {"7":"abc"} become {"7":"abc","9":""}, so the map always names
        // every field. Returns false when there is no listener, class or field list.
        if (id == R.id.action_save) {
            if(mListener != null && mDocCLass!= null && mFieldListAdapter.getContent() != null){

                Map<String, String> searchValues = mFieldListAdapter.getSearchValues();
                Boolean keyExists = false;
                for(Map<String, Object> map : mFieldListAdapter.getContent()){
                    keyExists = searchValues.containsKey(map.get("ID"));
                    if(!keyExists) {
                        searchValues.put((String) map.get("ID"), "");
                    }
                }

                mListener.onCreateDocument(mDocCLass, mUserFolder, searchValues,getView(), addedFilesInDocument, addedNotesInDocument);
                return true;
            }
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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
        if(mDocCLass != null) {
            GetDocClassAsyncTask getDocClassRequest = new GetDocClassAsyncTask();
            getDocClassRequest.setView(getView());
            getDocClassRequest.setActivity(getActivity());
            getDocClassRequest.setContext(getActivity());
            getDocClassRequest.setFieldListAdapter(mFieldListAdapter);
            getDocClassRequest.setListener(map -> {
                // Reuses the bottom-margin dimension as padding on all four sides of the field
                // list.
                int dividerSize = (int) getResources().getDimension(R.dimen.margin_bottom_inner);
                if (map.get("FieldList") != null && ((List) map.get("FieldList")).size() > 0) {
                    mNoIndexFields.setVisibility(View.GONE);

                    fieldList.setPadding(dividerSize, dividerSize, dividerSize, dividerSize);
                }
                else{
                    mNoIndexFields.setVisibility(View.VISIBLE);
                }
                Map<String, Boolean> rightsList = (Map)map.get("Permissions");
                if (!rightsList.get("Insert")) {
                    mFieldListAdapter.clearContent();
                    documentClass.setText(R.string.select_document);
                    ScanviewHelper.showToast(getView(), R.string.add_document_permission_error);
                }
            });
            getDocClassRequest.setShowAllFieldGroups(false);
            getDocClassRequest.execute(mDocCLass.get("ID").toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ScanviewCaller helper = new ScanviewCaller();
        int columns = helper.countColumns(getActivity(), helper.getActiveProfile(getActivity()));
        // The decoration of an earlier resume goes first, so spacing is applied once.
        if (fieldList.getItemDecorationCount() > 0) {
            fieldList.removeItemDecorationAt(0);
        }
        fieldList.addItemDecoration(new RecyclerItemDecorator(columns));
        List<de.pelmelin.scanviewlib.NotesDetails> list = new ArrayList<>();
        if(FileDetails.getInstance().getNoteList() != null){
            list.addAll(FileDetails.getInstance().getNoteList());
        }
        // The owner is found through the first note's file ID. For example, notes carrying file ID
        // "a1" are set on the added file whose ID is "a1". All notes are assumed to share that ID.
        if(!list.isEmpty()) {
            for (int i = 0; i < addedFilesInDocument.size(); i++) {
                if (addedFilesInDocument.get(i).getFileId().equals(list.get(0).getFileId())) {
                    addedFilesInDocument.get(i).setNoteList(list);
                }
            }
        }
    }

    /**
     * Implemented by the host activity. It handles choosing a class or folder and the actual
     * creation of the document.
     */
    public interface OnFragmentInteractionListener {

        void onChooseDocClass();
        void onChooseUserFolder();
        void onCreateDocument(Map<String, Object> chosenDocClass, Map<String, Object> chosenUserFolder, Map<String, String> searchFieldValues, View view, List<FileDetails> listOfFiles, List<Map<String, Object>> listOfNotes);
    }

    /**
     * A field click opens the word-list lookup for that adapter position.
     */
    public void onFieldClick(int position) {
        showWordList(position);
    }


    /**
     * Records the target field before the permission check, so a scan started later from
     * onRequestPermissionsResult still writes to this field. If permission is already granted, the
     * scan starts at once; the scanner is built on the activity.
     */
    public void onScanClick(String fieldId, int position) {
        currentIdForScan = fieldId;
        boolean handleCameraPermission = AppPermissionUtils.handleCameraPermission(this, getActivity(), REQUEST_CODE_CAMERA_PERMISSION, null);
        if (handleCameraPermission) {
            ZxingOrient integrator = new ZxingOrient(getActivity());
            integrator.setBeep(false);
            integrator.setToolbarColor("#212C56");
            integrator.showInfoBox(false);
            integrator.setIcon(R.mipmap.barcode_scanner_icon_white);
            integrator.initiateScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Starts the scan only for the camera request code, and only when the first result is a
        // grant.
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ZxingOrient integrator = new ZxingOrient(getActivity());
            integrator.setBeep(false);
            integrator.setToolbarColor("#212C56");
            integrator.showInfoBox(false);
            integrator.setIcon(R.mipmap.barcode_scanner_icon);
            integrator.initiateScan();
        }
    }



    /**
     * Collects the clicked field's ID, current value, name, group and type, then asks the server
     * for its properties with data. The class and field IDs must be plain integer strings such as
     * "12", while FieldGroup and FieldType may be decimals such as "3.0", which become 3.
     */
    private void showWordList(int position) {
       Map<String, Object> item = mFieldListAdapter.getItem(position);
       int docClassId = Integer.parseInt(mDocCLass.get("ID").toString());
       int fieldId = Integer.parseInt(item.get("ID").toString());
       String selectedValue = mFieldListAdapter.getSearchValue(item.get("ID").toString());
       // Passes null, so every field in the request is sent with an empty value.
       ArrayList<Map<String, Object>> request = buildRequestedFieldList((ArrayList) mFieldListAdapter.getContent(), null);
       // Lets the word-list result reach this field through the one-argument updateSearchField.
       currentIdForScan = String.valueOf(fieldId);
       fieldName = item.get("Name").toString();
       currentFieldGroup = (int) Double.parseDouble(item.get("FieldGroup").toString());
       currentFieldType = (int) Double.parseDouble(item.get("FieldType").toString());
       GetFieldPropertiesWithDataRequest searchRequest = new GetFieldPropertiesWithDataRequest(docClassId, fieldId, request, IndexActionType.Create);
       GetFieldPropertiesWithDataAsyncTask getFieldProperties = new GetFieldPropertiesWithDataAsyncTask();
       getFieldProperties.setSelectedValue(selectedValue);
       getFieldProperties.setContext(getActivity());
       getFieldProperties.setActivity(getActivity());
       getFieldProperties.addListener(AddDocumentFragment.this);
       getFieldProperties.execute(searchRequest);
    }


    /**
     * Returns one {"ID", "Value"} map per field, with value set to "" when it is null. For
     * example, fields with IDs 4 and 5 give [{ID:4, Value:""}, {ID:5, Value:""}].
     */
    private ArrayList<Map<String, Object>> buildRequestedFieldList(ArrayList<Map<String, Object>> fields, String value) {
        ArrayList<Map<String, Object>> fieldList = new ArrayList<>(fields.size());
        for (Map<String, Object> map : fields) {
            HashMap<String, Object> field = new HashMap<>();
            field.put("ID", map.get("ID"));
            field.put("Value", value == null ? "" : value);
            fieldList.add(field);
        }
        return fieldList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ADD_FILE_CODE) {
            if(resultCode == Activity.RESULT_OK){
                // The upload screen hands its result back through the application object rather
                // than the intent, so files accumulate here across repeated uploads; a new adapter
                // is built each time over the same list. Each file gets the ID its notes are
                // matched by.
                for (FileDetails file : ((AppData)getActivity().getApplication()).getListOfFilesAdded())
                    file.setFileId(UUID.randomUUID().toString());
                addedFilesInDocument.addAll(((AppData)getActivity().getApplication()).getListOfFilesAdded());
                // A new adapter is built over the same list, and the list height is recomputed for
                // the new item count.
                mAddFileAdapter = new AddFileAdapter(addedFilesInDocument, getActivity(), mDocCLass);
                mFilesAddedListView.setAdapter(mAddFileAdapter);
                ListUtils.setListViewHeightBasedOnItems(mFilesAddedListView);
                mAddFileAdapter.notifyDataSetChanged();
                mNoFilesAdded.setVisibility(View.GONE);
            }
        } else if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                for(int i = 0; i < addedFilesInDocument.size(); i++){
                    if(FileDetails.getInstance().getFileId().equals(addedFilesInDocument.get(i).getFileId())){
                        addedFilesInDocument.get(i).setFileData(FileDetails.getInstance().getFileData());
                        addedFilesInDocument.get(i).setItemName(FileDetails.getInstance().getItemName());
                        addedFilesInDocument.get(i).setFile(FileDetails.getInstance().getFile());
                        addedFilesInDocument.get(i).setFileId(FileDetails.getInstance().getFileId());
                        addedFilesInDocument.get(i).setFileExtension(FileDetails.getInstance().getFileExtension());
                        mAddFileAdapter = new AddFileAdapter(addedFilesInDocument, getActivity(), mDocCLass);
                        mFilesAddedListView.setAdapter(mAddFileAdapter);
                        ListUtils.setListViewHeightBasedOnItems(mFilesAddedListView);
                        mAddFileAdapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (requestCode == ADD_NOTES_CODE) {
            // Only a non-empty "notes_list" extra changes anything, so an empty or cancelled
            // result leaves the notes as they were.
            if (data != null && data.getSerializableExtra("notes_list") != null) {
                ArrayList<Map<String, Object>> noteslist = (ArrayList<Map<String, Object>>) data.getSerializableExtra("notes_list");
                if (noteslist.size() > 0) {
                    // Creates the list on the first note, then appends later results to it.
                    addedNotesInDocument = addedNotesInDocument == null ? new ArrayList<>() : addedNotesInDocument;
                    addedNotesInDocument.addAll(noteslist);
                    mNotesAdapter = new NotesAdapter(getActivity(), addedNotesInDocument);
                    mNotesAdapter.deleteButtonClickListener = onNoteDeleteButtonClickListener;
                    mNotesAddedListView.setAdapter(mNotesAdapter);
                    // Tapping a note takes it out of the list and reopens it in the editor in edit
                    // mode. The edited note then returns under ADD_NOTES_CODE and is appended
                    // again.
                    mNotesAddedListView.setOnItemClickListener((adapterView, view, position, id) -> {
                        Intent intent = new Intent(getActivity(), NotesActivity.class);
                        intent.putExtra("from_add_document", true);
                        Map<String, Object> note = mNotesAdapter.getItem(position);
                        addedNotesInDocument.remove(note);
                        intent.putExtra("note", (Serializable) note);
                        intent.putExtra("from_add_document", true);
                        intent.putExtra("is_edit", true);
                        startActivityForResult(intent, ADD_NOTES_CODE);
                    });
                    ListUtils.setListViewHeightBasedOnItems(mNotesAddedListView);
                    mNotesAdapter.notifyDataSetChanged();
                    mNoNotesAdded.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Fragment has no back-press callback of its own, so this runs only when the host calls it.
     */
    public void onBackPressed() {
        showSaveDialog();
    }

    /**
     * Asks whether to leave. Yes finishes the host activity without creating the document, and No
     * only closes the dialog.
     */
    private void showSaveDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.MyDialogTheme)
                .setTitle(R.string.warning)
                .setMessage(getResources().getString(R.string.save_index_field_msg))
                .setPositiveButton(R.string.logging_msg_clear_log_yes, (dialog, which) -> getActivity().finish())
                .setNegativeButton(R.string.logging_msg_clear_log_no, (dialog, which) -> dialog.dismiss()).create().show();
    }
}

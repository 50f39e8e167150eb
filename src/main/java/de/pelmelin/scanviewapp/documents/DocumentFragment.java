/*
 * Shows one document in detail: its index fields in a grid, its file items and its document notes,
 * with controls to edit and save the fields, add files or notes, and delete items. newInstance
 * stores a copy of the document map in the arguments. onCreate reads it back, builds the adapters
 * and may look up a folder name. On first resume, onResume loads the document class, builds
 * mFieldPropertiesMap from the class field list and fetches the document, whose values are merged
 * into that map to form indexFields before the document notes are loaded. Field values come back
 * through onActivityResult, from the word list screen or a barcode scan, and are written to the
 * entry at position. Saving sends every field value, the class and any chosen folder to the
 * server.
 */
package de.pelmelin.scanviewapp.documents;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.Utilities;
import de.pelmelin.scanviewapp.addItem.FileUploadActivity;
import de.pelmelin.scanviewapp.content.DocumentAdapter;
import de.pelmelin.scanviewapp.content.GetScanviewItemDataTask;
import de.pelmelin.scanviewapp.content.NotesAdapter;
import de.pelmelin.scanviewapp.content.adapters.IndexFieldsAdapter;
import de.pelmelin.scanviewapp.data.FieldPropertiesHolder;
import de.pelmelin.scanviewapp.helpers.GetDocClassAsyncTask;
import de.pelmelin.scanviewapp.helpers.GetFieldPropertiesWithDataAsyncTask;
import de.pelmelin.scanviewapp.helpers.GetFieldPropertiesWithDataRequest;
import de.pelmelin.scanviewapp.helpers.IndexActionType;
import de.pelmelin.scanviewapp.helpers.ScanviewAsyncTask;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;
import de.pelmelin.scanviewapp.helpers.ScanviewHelper;
import de.pelmelin.scanviewapp.helpers.views.ExpandableHeightGridView;
import de.pelmelin.scanviewapp.listeners.OnIndexFieldClickListener;
import de.pelmelin.scanviewapp.notes.NotesActivity;
import de.pelmelin.scanviewapp.utils.AppPermissionUtils;
import de.pelmelin.scanviewapp.utils.Constants;
import de.pelmelin.scanviewapp.utils.ListUtils;
import de.pelmelin.scanviewapp.wordlist.WordListActivity;
import de.pelmelin.scanviewlib.FileDetails;
import de.pelmelin.scanviewlib.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.sudar.zxingorient.ZxingOrient;
import me.sudar.zxingorient.ZxingOrientResult;

/**
 * Acts as the item-click listener of the files list, as the field-click listener of the index
 * field adapter, and as the listener that receives loaded field properties just before the word
 * list screen opens.
 */
public class DocumentFragment extends Fragment implements AdapterView.OnItemClickListener, OnIndexFieldClickListener,
    GetFieldPropertiesWithDataAsyncTask.FieldPropertiesLoadedListener {
  private static final String TAG = "DocumentFragment";
  /**
   * Request codes for the folder and document class pickers. Both pickers are started through the
   * activity's startActivityForResult, so their results reach onActivityResult here only if the
   * activity hands them on.
   */
  private static final int REQUEST_CODE_SELECT_USER_FOLDER = 234;
  private static final int REQUEST_CODE_SELECT_DOC_CLASS = 645;
  private static final String documentKey = "document";
  public static final String POSITION_OF_INDEX_FIELD = "position_index_fields";
  /**
   * Serves both as the request code for the word list screen and as the result code that screen
   * must return; onActivityResult applies a value only when both match.
   */
  public static final int INDEX_FIELD_SEARCH = 20200;
  private static final int REQUEST_CODE_CAMERA_PERMISSION = 101;
  private ListView filesListView;
  private ListView mNotesAddedListView;
  private TextView folder;
  private TextView documentClass;
  private View mAddFile;
  private View mAddNote;
  private OnFragmentInteractionListener mListener;
  private DocumentAdapter documentAdapter = null;
  private NotesAdapter mNotesAdapter = null;
  private IndexFieldsAdapter indexFieldsAdapter = null;
  private ExpandableHeightGridView indexFieldsListView;
  private RelativeLayout selectDocClassContainer, selectUserFolderContainer;
  /**
   * True while the index fields are in edit mode. In that mode the class and folder pickers open,
   * and the add-file, add-note and back actions first ask for confirmation.
   */
  private boolean isEditingIndexFields = false;
  /**
   * Set by saveIndexFields while a save is running and cleared in
   * SaveDocumentAsyncTask.onPostExecute; meanwhile the edit button only shows a wait message.
   */
  private boolean isUpdating = false;
  private ImageView ivEditIndexFields;
  private TextView mTvNoFilesAdded, mTvNoNotesAdded;
  /**
   * Tracks whether the footer was last given the open animation, so animateFAB and onPause know
   * which animation to run next.
   */
  private Boolean mIsFabOpen = false;
  /**
   * False until the document class has been loaded in onResume. Choosing a new class resets it, so
   * the next onResume loads the field definitions of that class.
   */
  private boolean mIsLoaded = false;
  /**
   * Type and group of the field last tapped, parsed in showWordList and handed to
   * FieldPropertiesHolder in loaded.
   */
  private int currentFieldType;
  private int currentFieldGroup;
  private FloatingActionButton mFabAdd;
  private Animation mFabOpen, mFabClose;
  private ProgressDialog mProgressDialogDeleting;
  private View mFooterView;
  /**
   * Actions that showIndexFieldSaveDialog runs after the user confirms leaving edit mode.
   */
  private static final int REMOVE_FRAGMENT = 1;
  private static final int MOVE_TO_ADD_FILE = 2;
  private static final int MOVE_TO_ADD_NOTE = 3;
  private TextView mInfoRow;
  /**
   * Index in indexFields of the field last tapped or scanned; search and scan results are written
   * to this entry.
   */
  private int position = 0;
  /**
   * Last value applied from a word list or a scan. onResume refetches the document only while this
   * is null, so an applied value is not replaced by server data. Opening the add-file or notes
   * screens resets it to null.
   */
  private String value = null;
  private String fieldName;
  /**
   * Document class picked in edit mode. It replaces the document's own class when the class is
   * reloaded and when the document is saved.
   */
  private HashMap<String, Object> mDocCLass;
  /**
   * Folder picked in edit mode; its ID is sent with the next save, and without it the folder is
   * sent as null.
   */
  private HashMap<String, Object> mUserFolder;

  /**
   * create a new instance of the document detail fragment
   */
  public static DocumentFragment newInstance(Map<String, Object> document)
  {
    DocumentFragment fragment = new DocumentFragment();

    Bundle args = new Bundle();
    // Copies the map into a HashMap so the bundle holds a Serializable map, whatever Map type the
    // caller passed.
    args.putSerializable(documentKey, new HashMap<String, Object>(document));
    fragment.setArguments(args);

    return fragment;
  }

  /**
   * empty constructor
   */
  public DocumentFragment()
  {

  }

  /**
   * The fragment document for which the detailed data is shown.
   */
  private String documentID = "";
  /**
   * Document being shown. The item-deletion path replaces it with a freshly fetched copy before
   * the item is removed from its ItemList.
   */
  private Map<String, Object> document = null;
  private ArrayList<Map<String, Object>> mNotesList = null;
  /**
   * Field definitions of the current document class, keyed by field ID in the class's own order.
   * Each entry carries the field's current Value and is the same map object that indexFields
   * holds.
   */
  private Map<String, Map<String, Object>> mFieldPropertiesMap = null;
  /**
   * Fields shown in the grid. The list starts as the FieldList of the passed document and is later
   * rebuilt from mFieldPropertiesMap. Search and scan results edit it in place.
   */
  private List<Map<String, Object>> indexFields = new ArrayList<>();

  @Override
  public void onAttach(Activity activity)
  {
    Logger.d(TAG, "onAttach called.");
    super.onAttach(activity);
    try
    {
      // The host activity must implement the listener interface; the cast failure is rethrown with
      // a message that names the activity.
      mListener = (OnFragmentInteractionListener) activity;
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Without arguments holding the document key, document stays null.
    if (getArguments() != null && getArguments().containsKey(documentKey))
    {
      document = (Map<String, Object>) getArguments().getSerializable(documentKey);
    }

    documentAdapter = new DocumentAdapter(getActivity(), document);
    indexFields.clear();
    // Fills indexFields from the document's FieldList, so the grid has content before the class
    // and the document have been loaded from the server.
    indexFields.addAll((List<Map<String, Object>>) document.get("FieldList"));
    indexFieldsAdapter = new IndexFieldsAdapter(getActivity(), getActivity(), indexFields);
    indexFieldsAdapter.setFieldClickListener(this);
    // The AnnotationSupport preference, false by default, is passed to the adapter together with
    // the click listeners it needs for its rows.
    SharedPreferences preferences = getActivity().getSharedPreferences("de.pelmelin.scanviewapp", Context.MODE_PRIVATE);
    boolean annotationSupport = preferences.getBoolean("AnnotationSupport", false);
    documentAdapter.annotationSupport = annotationSupport;
    documentAdapter.annotationButtonClickListener = annotationButtonClickListener;
    documentAdapter.documentNotesButtonClickListener = documentNotesButtonClickListener;
    documentAdapter.itemNotesButtonClickListener = itemNotesButtonClickListener;
    documentAdapter.mItemDeleteButtonClickListener = mOnItemDeleteClickListener;

    // Looks for the field whose ID, in string form, is 90000032 and takes its value as a folder
    // ID. The loop stops at the first match.
    String folderID = null;
    for (Map<String, Object> field : indexFields)
    {
      if (String.valueOf(field.get("ID")).equals("90000032"))
      {
        folderID = (String) field.get("Value");
        break;
      }
    }
    // Only a non-empty folder ID starts the lookup; otherwise the folder label keeps whatever text
    // the layout gives it.
    if (folderID != null && !folderID.isEmpty())
    {
      GetScanviewUserFolderTask getScanviewUserFolderTask = new GetScanviewUserFolderTask();
      getScanviewUserFolderTask.setContext(getActivity());
      getScanviewUserFolderTask.setActivity(getActivity());
      getScanviewUserFolderTask.setView(getView());
      getScanviewUserFolderTask.execute(folderID);
    }
  }

  /**
   * Fetches a folder by ID on a background thread and shows its name in the folder label.
   */
  private class GetScanviewUserFolderTask extends ScanviewAsyncTask<String, Void, Map<String, Object>>
  {
    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();

      showSpinner(this.activity);
    }

    @Override
    protected Map<String, Object> doInBackground(String... params)
    {
      scanviewCaller.setupScanview(context);

      Map<String, Object> result;

      result = scanviewCaller.scanview.fetchUserFolder(params[0]);

      // The server session is saved only after a successful fetch.
      if (result != null)
      {
        scanviewCaller.saveScanviewSessionFromResponse(context);
      }

      return result;
    }

    @Override
    protected void onPostExecute(Map<String, Object> result)
    {
      hideSpinner();

      // A cancelled task or a failed fetch leaves the label unchanged.
      if (result != null && !doCancel)
      {
        folder.setText(String.valueOf(result.get("Name")));
      }

    }
  }

  /**
   * Toggles edit mode. The first press turns it on and shows the save icon. The next press saves
   * every field and leaves edit mode; the edit icon is restored later by
   * SaveDocumentAsyncTask.onPostExecute.
   */
  private final OnClickListener editIndexFieldsButtonClickListener = new OnClickListener() {
    @Override
    public void onClick(View v)
    {
      // While a save is running, presses are refused with a wait message, so a second save cannot
      // start.
      if (isUpdating)
      {
        ScanviewHelper.showToast(getView(), R.string.wait);
        return;
      }
      if (isEditingIndexFields)
      {
        saveIndexFields();
        isEditingIndexFields = false;
        if (indexFieldsAdapter != null)
        {
          indexFieldsAdapter.setEditingIndexFields(isEditingIndexFields);
        }
      }
      else
      {
        isEditingIndexFields = true;
        changeEditIndexFieldIcon(isEditingIndexFields);
        if (indexFieldsAdapter != null)
        {
          indexFieldsAdapter.setEditingIndexFields(isEditingIndexFields);
        }
      }
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {
    // Looks up the views, wires the add, picker and expand/collapse controls, and binds the
    // adapters built in onCreate. The lists and the grid start collapsed.
    View view = inflater.inflate(R.layout.fragment_document, container, false);
    mFooterView = view.findViewById(R.id.footer_view);
    mTvNoFilesAdded = view.findViewById(R.id.tv_no_files_added);
    mTvNoNotesAdded = view.findViewById(R.id.tv_no_notes_added);
    mFabAdd = view.findViewById(R.id.fab_add);
    mAddFile = view.findViewById(R.id.view_add_file);
    mAddNote = view.findViewById(R.id.view_add_note);
    mFabOpen = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_open);
    mFabClose = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_close);
    mInfoRow = view.findViewById(R.id.info_row);
    // The add button only slides the footer with the add-file and add-note actions in or out.
    mFabAdd.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        animateFAB();
      }
    });
    mAddFile.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v)
      {
        // Outside edit mode, value is cleared so that onResume refetches the document on return.
        // In edit mode the user must first confirm the dialog, which leaves edit mode and then
        // opens the add-file screen.
        if (!isEditingIndexFields)
        {
          value = null;
          moveToAddFileScreen();
        }
        else
        {
          showIndexFieldSaveDialog(MOVE_TO_ADD_FILE);
        }
      }
    });


    selectUserFolderContainer = view.findViewById(R.id.select_user_folder_container);
    selectDocClassContainer = view.findViewById(R.id.select_doc_class_container);
    // The class picker opens only in edit mode. The doc_class extra asks the shared picker
    // activity for a document class instead of a folder.
    selectDocClassContainer.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v)
      {
        if (isEditingIndexFields)
        {
          Intent documentFolderIntent = new Intent(getActivity(), DocClassFolderActivity.class);
          documentFolderIntent.putExtra("doc_class", true);
          getActivity().startActivityForResult(documentFolderIntent, REQUEST_CODE_SELECT_DOC_CLASS);
        }
      }
    });

    // Same picker activity without the extra; its result comes back under the folder request code.
    selectUserFolderContainer.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v)
      {
        if (isEditingIndexFields)
        {
          Intent documentFolderIntent = new Intent(getActivity(), DocClassFolderActivity.class);
          getActivity().startActivityForResult(documentFolderIntent, REQUEST_CODE_SELECT_USER_FOLDER);
        }
      }
    });

    // The footer's add-note action reuses the document notes listener, including its edit-mode
    // confirmation.
    mAddNote.setOnClickListener(documentNotesButtonClickListener);
    // swallows clicks so they do not reach views underneath
    view.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v)
      {

      }
    });

    // The info row, creation date and edit button are filled or wired only when a document was
    // passed.
    if (document != null)
    {
      TextView tvInfoRow = view.findViewById(R.id.info_row);
      tvInfoRow.setText((String) document.get("InfoRow"));
      TextView tvDocCreationDate = view.findViewById(R.id.tv_document_creation_date);
      tvDocCreationDate.setText((String) document.get("CreationDate"));
      ivEditIndexFields = view.findViewById(R.id.iv_edit_index_fields_button);
      ivEditIndexFields.setImageResource(R.drawable.ic_edit);
      ivEditIndexFields.setOnClickListener(editIndexFieldsButtonClickListener);
    }


    filesListView = view.findViewById(R.id.files_list);
    filesListView.setVisibility(View.GONE);


    View indexFieldsContainer = view.findViewById(R.id.index_field_container);
    View notesContainer = view.findViewById(R.id.notes_container);

    documentClass = view.findViewById(R.id.document_class);
    folder = view.findViewById(R.id.user_folder);
    // Shows the value of the field whose ID is 90000002 as the class label, stopping at the first
    // match. A class chosen later replaces this text.
    for (Map<String, Object> field : indexFields)
    {
      if (String.valueOf(field.get("ID")).equals("90000002") && String.valueOf(field.get("Value")) != null && !String.valueOf(field.get("Value")).isEmpty())
      {
        documentClass.setText((String) field.get("Value"));
        break;
      }
    }


    final ImageView expandableArrow = view.findViewById(R.id.iv_expand_arrow);
    final ImageView filesNodeExpandableArrow = view.findViewById(R.id.iv_notes_expand_collapse_arrow);
    mNotesAddedListView = view.findViewById(R.id.lv_notes_list);
    filesListView.setVisibility(View.GONE);
    mNotesAddedListView.setVisibility(View.GONE);
    final ImageView filesExapandableArrow = view.findViewById(R.id.iv_file_expand_collapse_arrow);
    View filesExpandCollapseContainer = view.findViewById(R.id.rl_files_added_header);


    // Each header toggles its section between shown and hidden. The up arrow marks a collapsed
    // section and the down arrow an expanded one.
    indexFieldsContainer.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v)
      {
        if (indexFieldsListView.getVisibility() == View.VISIBLE)
        {
          indexFieldsListView.setVisibility(View.GONE);
          expandableArrow.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_up));
        }
        else
        {
          indexFieldsListView.setVisibility(View.VISIBLE);
          expandableArrow.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black));
        }
      }
    });

    filesExpandCollapseContainer.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v)
      {
        if (filesListView.getVisibility() == View.VISIBLE)
        {
          filesListView.setVisibility(View.GONE);
          filesExapandableArrow.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_up));
        }
        else
        {
          filesListView.setVisibility(View.VISIBLE);
          filesExapandableArrow.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black));
        }
      }
    });

    notesContainer.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v)
      {
        if (mNotesAddedListView.getVisibility() == View.VISIBLE)
        {
          mNotesAddedListView.setVisibility(View.GONE);
          filesNodeExpandableArrow.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_up));
        }
        else
        {
          mNotesAddedListView.setVisibility(View.VISIBLE);
          filesNodeExpandableArrow.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black));
        }
      }
    });
    // The grid is set to its full height, kept hidden until its header is tapped, and bound to the
    // adapter built in onCreate.
    indexFieldsListView = view.findViewById(R.id.index_fields_list);
    indexFieldsListView.setExpanded(true);
    indexFieldsListView.setVisibility(View.GONE);
    indexFieldsListView.setAdapter(indexFieldsAdapter);
    filesListView.setAdapter(documentAdapter);

    // Sets the files list height from its items; the same call follows every later change to the
    // items.
    ListUtils.setListViewHeightBasedOnItems(filesListView);
    filesListView.setOnItemClickListener(this);

    return view;
  }

  /**
   * Handles results from the word list, the folder and class pickers and the barcode scanner. Word
   * list results that apply a value return early; all other results fall through to the scanner
   * check at the end.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode)
    {
      case INDEX_FIELD_SEARCH:
        // A value is applied only when data is present and the word list returned
        // INDEX_FIELD_SEARCH as its result code.
        if(data!=null && resultCode == INDEX_FIELD_SEARCH) {
          ArrayList<String> values = data.getStringArrayListExtra("values");
          String destinations = data.getStringExtra("destinations");
          // destinations is a ';'-separated list of target field IDs; an empty string (a plain
          // word list) leaves none, so only the clicked field is set. A null extra skips the update.
          if(destinations != null) {
            // Example: "12;0;15" gives three destinations, and an empty string gives none.
            String[] destinations_array = destinations.isEmpty() ? new String[0] : destinations.split(";");
            // A set value tells onResume that a result was just applied, so a chosen row
            // (values) sets it as well.
            value = values != null ? values.get(0) : data.getStringExtra("value");
            // With no values list, value holds a single string whose parts are separated by '|'.
            if(values == null) {
              // The first part always goes into the tapped field. Part i goes to destination i
              // modulo the destination count; destination "0" is skipped, and parts that reach the
              // same destination are joined with ';'. Example: value "A|B|C" with destinations
              // "12;0" sets the tapped field to A, writes "A;C" to field 12 and drops B.
              String[] single_value = value.split("\\|");
              if (destinations_array.length > 0) {
                indexFields.get(position).put("Value", single_value[0]);
                Map<String, String> fieldvalues = new HashMap<>();
                for ( int i = 0; i < single_value.length; i++) {
                  String val = single_value[i];
                  String destination = destinations_array[i % destinations_array.length];
                  if (!("0".equalsIgnoreCase(destination))) {
                    if (fieldvalues.containsKey(destination))
                      fieldvalues.put(destination, fieldvalues.get(destination) + ";" + val);
                    else fieldvalues.put(destination, val);
                  }
                }
                // Every field whose ID equals the destination string gets the joined value, so IDs
                // must be stored as strings for a match.
                for (String destination : fieldvalues.keySet()) {
                  for (Map<String, Object> map : indexFields) {
                    if (map.get("ID").equals(destination)) {
                      map.put("Value", fieldvalues.get(destination));
                    }
                  }
                }
                indexFieldsAdapter.notifyDataSetChanged();
              } else {
                // Without destinations, only the tapped field changes, and it takes the first
                // part.
                if (value != null) {
                  indexFields.get(position).put("Value", single_value[0]);
                  indexFieldsAdapter.notifyDataSetChanged();
                }
              }
            } else {
              // The i-th value goes to the first field whose ID equals the i-th destination; a
              // destination with no such field is skipped. Example: destinations "12;15" with
              // values [x, y] set field 12 to x and field 15 to y.
              if (destinations_array.length > 0) {
                for (int i = 0; i < destinations_array.length; i++) {
                  for (Map<String, Object> map : indexFields) {
                    if (map.get("ID").equals(destinations_array[i])) {
                      map.put("Value", values.get(i));
                      break;
                    }
                  }
                }
                indexFieldsAdapter.notifyDataSetChanged();
              } else {
                // Without destinations, the tapped field takes the first value of the row.
                indexFields.get(position).put("Value", values.get(0));
                indexFieldsAdapter.notifyDataSetChanged();
              }
            }
            // Returning here keeps the applied result from being offered to the scanner parser
            // below.
            return;
          }
        }
        break;
      case REQUEST_CODE_SELECT_USER_FOLDER:
        if (resultCode == Constants.RESULT_SELECTED)
        {
          // The picked folder is kept for the next save and its name is shown at once.
          mUserFolder = (HashMap<String, Object>) data.getSerializableExtra("user_folder");
          folder.setText(mUserFolder.get("Name").toString());
        }
        break;
      case REQUEST_CODE_SELECT_DOC_CLASS:
        if (resultCode == Constants.RESULT_SELECTED)
        {
          // Clearing mIsLoaded makes the next onResume load the field definitions of the newly
          // chosen class.
          mIsLoaded = false;
          mDocCLass = (HashMap<String, Object>) data.getSerializableExtra("doc_class");
          documentClass.setText(mDocCLass.get("Name").toString());
        }
        break;
      default:
        break;
    }

    // Any result that did not return above is offered to the scanner library. A non-null result
    // came from a scan, and its contents go to the field at position.
    ZxingOrientResult scanResult = ZxingOrient.parseActivityResult(requestCode, resultCode, data);

    if (scanResult != null)
    {
      String scannedValue = scanResult.getContents();
      updateSearchField(scannedValue);

    }
  }
  /**
   * Writes a scanned value to the field at position, but only when a field ID was recorded by
   * onScanClick or showWordList. Setting this.value keeps onResume from refetching and overwriting
   * it.
   */
  public void updateSearchField(String value) {
    if (currentIdForScan!=null) {
      this.value = value;
      indexFields.get(position).put("Value", value);
      indexFieldsAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Runs whichever animation is opposite to the last one and records the new state.
   */
  private void animateFAB()
  {
    if (mIsFabOpen)
    {
      mFooterView.startAnimation(mFabClose);
      mIsFabOpen = false;
    }
    else
    {
      mFooterView.startAnimation(mFabOpen);
      mIsFabOpen = true;
    }
  }

  @Override
  public void onPause()
  {
    // Closes an open footer when the fragment pauses, so it is closed again on return.
    super.onPause();
    if (mIsFabOpen)
    {
      mFooterView.startAnimation(mFabClose);
      mIsFabOpen = false;
    }

  }

  @Override
  public void onResume()
  {
    super.onResume();

    ScanviewCaller scanviewCaller = new ScanviewCaller();
    // The grid's column count comes from the active profile on every resume, so a change made
    // elsewhere shows up on return.
    int columns = scanviewCaller.countColumns(getActivity(), scanviewCaller.getActiveProfile(getActivity()));
    indexFieldsListView.setNumColumns(columns);
    if (document != null)
    {
      // The first load, and the load after a new class is picked, goes class first and then
      // document. Later resumes refetch only the document, and only while no result value is
      // pending.
      if (!mIsLoaded)
      {
        GetDocClassAsyncTask getDocClassAsyncTask = new GetDocClassAsyncTask();
        getDocClassAsyncTask.setContext(getActivity());
        getDocClassAsyncTask.setActivity(getActivity());
        getDocClassAsyncTask.setIsEditing(true);
        // A class picked in edit mode takes precedence over the document's own DocClassID.
        if (mDocCLass != null)
          getDocClassAsyncTask.execute(mDocCLass.get("ID").toString());
        else
          getDocClassAsyncTask.execute(String.valueOf(document.get("DocClassID")));

        mInfoRow.setText((String) document.get("InfoRow"));
        getDocClassAsyncTask.setListener(new GetDocClassAsyncTask.LoadDocClassAsyncTaskFinishedListener() {
          @Override
          public void finished(Map<String, Object> docClassInfo)
          {
            // Each class field loses its creating and searching properties, starts with an empty
            // Value and is stored by ID in class order. The document fetch that follows fills in
            // the values.
            mIsLoaded = true;
            List<Map<String, Object>> fieldList = (List<Map<String, Object>>) docClassInfo.get("FieldList");
            mFieldPropertiesMap = new LinkedHashMap();
            for (Map<String, Object> fieldMap : fieldList)
            {
              fieldMap.remove("CreatingProperties");
              fieldMap.remove("SearchingProperties");
              fieldMap.put("Value", "");
              mFieldPropertiesMap.put(fieldMap.get("ID").toString(), fieldMap);
            }
            GetScanviewDocumentTask getDoumentTask;
            getDoumentTask = new GetScanviewDocumentTask();
            getDoumentTask.setView(getView());
            getDoumentTask.setActivity(getActivity());
            getDoumentTask.setContext(getActivity());
            getDoumentTask.execute(document.get("ID").toString());
          }
        });

      }
      else
      {
        // A non-null value means a word list or scan result was just applied; refetching now would
        // replace it with server data.
        if (value == null)
        {
          GetScanviewDocumentTask task = new GetScanviewDocumentTask();
          task.setView(getView());
          task.setActivity(getActivity());
          task.setContext(getActivity());
          task.execute(document.get("ID").toString());
        }


      }
    }
  }

  @Override
  public void onStop()
  {
    // Stops any running item download when the fragment is no longer visible.
    if (getScanviewItemDataTask != null)
      getScanviewItemDataTask.cancelNetworkConnection();

    super.onStop();
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    mListener = null;
  }

  /**
   * Opens an item's content only while a listener is attached, cancelling any earlier download
   * first. option is passed on to GetScanviewItemDataTask: 0 from a list tap and 3 from the
   * annotation button.
   */
  public void showItem(Map<String, Object> item, int option)
  {
    if (mListener != null)
    {
      if (getScanviewItemDataTask != null)
      {
        cancelNetworkConnection();
      }


      getFileFromServer(item, option);
    }
  }

  /**
   * ID of the field last tapped or scanned. updateSearchField writes scan results only while it is
   * set.
   */
  private String currentIdForScan = null;
  /**
   * Items without a FileExtension are refused with a toast. Otherwise a new task either shows a
   * copy already on the device or downloads the item by its ID.
   */
  private void getFileFromServer(Map<String, Object> item, int option)
  {
    String fileExtension = (String) item.get("FileExtension");

    if (Utilities.stringIsNullOrEmpty(fileExtension))
    {
      ScanviewHelper.showToast(getView(), "Not suported file.");

      return;
    }

    getScanviewItemDataTask = new GetScanviewItemDataTask(getActivity(), getActivity(), item, option);
    getScanviewItemDataTask.setView(getView());

    // file has already been downloaded
    if (getScanviewItemDataTask.fileExists())
    {
      getScanviewItemDataTask.displayContent();
    }
    else
    {
      getScanviewItemDataTask.execute((String) item.get("ID"));
    }
  }

  /**
   * Latest item content task; it is kept so that it can be cancelled on stop or when another item
   * is opened.
   */
  private GetScanviewItemDataTask getScanviewItemDataTask = null;

  /**
   * cancel network connection
   */
  public void cancelNetworkConnection()
  {
    if (getScanviewItemDataTask != null)
    {
      getScanviewItemDataTask.cancelNetworkConnection();
    }
  }

  /*
   * Called when a document item is selected
   *
   * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
   * android.view.View, int, long)
   */
  @Override
  public void onItemClick(AdapterView<?> adapter, View v, int index, long id)
  {
    // get selected document item
    Map<String, Object> documentItem = documentAdapter.getItem(index);


    String documentItemID = (String) documentItem.get("ID");

    // With the ViewerSupport preference on, the item ID goes to a separate viewer activity.
    // Otherwise the content opens through showItem with option 0.
    SharedPreferences preferences = getActivity().getSharedPreferences("de.pelmelin.scanviewapp", Context.MODE_PRIVATE);
    boolean viewersSupport = preferences.getBoolean("ViewerSupport", false);
    if (viewersSupport)
    {
      Intent intent = new Intent(getActivity(), LeadToolsActivity.class);

      intent.putExtra("ItemId", documentItemID);

      startActivity(intent);
    }
    else
    {
      showItem(documentItem, 0);
    }

  }

  /**
   * Document note deletion currently running; starting another deletion cancels its connection
   * first.
   */
  private ScanviewDeleteNoteTask mDeleteNoteTask = null;

  /**
   * The button's tag holds the row index, and the item opens with option 3.
   */
  public View.OnClickListener annotationButtonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v)
    {
      int index = (int) v.getTag();

      Map<String, Object> documentItem = documentAdapter.getItem(index);

      showItem(documentItem, 3);

    }
  };
  /**
   * Deleting a file item starts by fetching its notes. GetScanviewNotes in item mode then deletes
   * every note followed by the item, or the item at once when it has no notes. The row is found
   * from the button's parent view.
   */
  public View.OnClickListener mOnItemDeleteClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v)
    {
      GetScanviewNotes getItemNotes;

      getItemNotes = new GetScanviewNotes(ScanviewCaller.NOTES_TYPE_ITEM_NOTES);
      getItemNotes.setContext(getActivity());
      getItemNotes.setActivity(getActivity());
      getItemNotes.setView(getView());
      View view = (View) v.getParent();
      int position = filesListView.getPositionForView(view);
      getItemNotes.execute(documentAdapter.getScanviewItemId(position));
    }
  };
  /**
   * Outside edit mode this opens the document notes screen after clearing value, so onResume
   * refetches on return. In edit mode the confirmation dialog runs first.
   */
  public View.OnClickListener documentNotesButtonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v)
    {
      if (!isEditingIndexFields)
      {
        value = null;
        showNotes(documentAdapter.getScanviewDocumentId(), ScanviewCaller.NOTES_TYPE_DOCUMENT_NOTES, null);
      }
      else
      {
        showIndexFieldSaveDialog(MOVE_TO_ADD_NOTE);
      }
    }
  };
  /**
   * The row position comes from the button's parent view, and that row's item ID opens the item
   * notes screen.
   */
  public View.OnClickListener itemNotesButtonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v)
    {
      View view = (View) v.getParent();
      int position = filesListView.getPositionForView(view);
      showNotes(documentAdapter.getScanviewItemId(position), ScanviewCaller.NOTES_TYPE_ITEM_NOTES, null);
    }
  };
  /**
   * Deletes the tapped document note. The row is found from the button's parent view, and the
   * note's ID and the document ID go to a new ScanviewDeleteNoteTask.
   */
  private final View.OnClickListener mNoteDeleteButtonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v)
    {
      Map<String, Object> note;
      View view = (View) v.getParent();
      int position = mNotesAddedListView.getPositionForView(view);
      note = mNotesAdapter.getItem(position);

      if (mDeleteNoteTask != null)
      {
        mDeleteNoteTask.cancelNetworkConnection();
      }

      mDeleteNoteTask = new ScanviewDeleteNoteTask(document.get("ID").toString(), (String) note.get("ID"), ScanviewCaller.NOTES_TYPE_DOCUMENT_NOTES);

      mDeleteNoteTask.setContext(getActivity());
      mDeleteNoteTask.setActivity(getActivity());
      mDeleteNoteTask.setView(getView());
      mDeleteNoteTask.execute();
    }
  };

  /**
   * Deletes one document or item note. For item notes, the task flagged as last then starts
   * deleting the item itself.
   */
  private class ScanviewDeleteNoteTask extends ScanviewAsyncTask<Void, Void, Boolean>
  {
    /**
     * Set only on the task for the last note of an item, so that a single item deletion follows.
     */
    private boolean isLastNote;

    public void setLastNote(boolean isLastNote)
    {
      this.isLastNote = isLastNote;
    }

    private String docOrItemId = null;
    private String noteId = null;
    private int noteType = ScanviewCaller.NOTES_TYPE_DOCUMENT_NOTES;

    private ScanviewDeleteNoteTask(String docOrItemId, String noteId, int noteType)
    {
      this.docOrItemId = docOrItemId;
      this.noteId = noteId;
      this.noteType = noteType;
    }

    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      // The spinner appears only for document notes. Item deletion already shows the progress
      // dialog opened by GetScanviewNotes.
      if (noteType == ScanviewCaller.NOTES_TYPE_DOCUMENT_NOTES)
        showSpinner(activity);
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
      scanviewCaller.setupScanview(context);

      if (noteType == ScanviewCaller.NOTES_TYPE_DOCUMENT_NOTES)
        return scanviewCaller.scanview.deleteDocumentNote(docOrItemId, noteId);
      else return scanviewCaller.scanview.deleteItemNote(docOrItemId, noteId);
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
      hideSpinner();


      // In item mode the delete result is not checked, and the task flagged as last starts the
      // item deletion.
      if (noteType == ScanviewCaller.NOTES_TYPE_ITEM_NOTES)
      {
        if (isLastNote)
        {
          ScanviewDeleteItemTask scanviewDeleteItemTask = new ScanviewDeleteItemTask();
          scanviewDeleteItemTask.setActivity(getActivity());
          scanviewDeleteItemTask.setContext(getActivity());
          scanviewDeleteItemTask.setView(getView());
          scanviewDeleteItemTask.execute(docOrItemId);
        }
      }
      else
      {
        // On success the first note with the same ID is removed from mNotesList, the list is
        // redrawn and resized, and the empty label appears when no notes remain.
        if (result && !doCancel)
        {
          for (Object note : mNotesList)
          {
            Map<String, Object> map = (Map<String, Object>) note;
            if (noteId.equals(map.get("ID")))
            {
              mNotesList.remove(note);
              break;
            }
          }

          mNotesAdapter.setContent(mNotesList);
          mNotesAdapter.notifyDataSetChanged();
          ListUtils.setListViewHeightBasedOnItems(mNotesAddedListView);
          if (mNotesList.size() == 0)
            mTvNoNotesAdded.setVisibility(View.VISIBLE);
          ScanviewHelper.showToast(view, getString(R.string.note_deleted));
        }
        else
          showToastError(getString(R.string.error_unable_to_delete_note));
      }
    }
  }

  /**
   * Runs in one of two modes. Document notes mode fills the notes list. Item notes mode is the
   * first step of deleting a file item.
   */
  private class GetScanviewNotes extends ScanviewAsyncTask<String, Void, ArrayList<Map<String, Object>>>
  {
    int noteType;
    String docOrItemId;
    Map<String, Object> fetchedDocument;

    private GetScanviewNotes(int noteType)
    {
      this.noteType = noteType;
    }

    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();

      if (noteType == ScanviewCaller.NOTES_TYPE_DOCUMENT_NOTES)
        showSpinner(activity);
      else
        mProgressDialogDeleting = ProgressDialog.show(getActivity(), getActivity().getString(R.string.wait), getActivity().getString(R.string.delete_file));
    }

    @Override
    protected ArrayList<Map<String, Object>> doInBackground(String... params)
    {
      docOrItemId = params[0];

      scanviewCaller.setupScanview(context);
      if (noteType == ScanviewCaller.NOTES_TYPE_DOCUMENT_NOTES)
        return scanviewCaller.scanview.fetchDocumentNotes(docOrItemId);
      else if (noteType == ScanviewCaller.NOTES_TYPE_ITEM_NOTES)
      {
        // Fetches the document anew by documentID; onPostExecute takes it as document, so the
        // delete task later removes the item from this fresh copy's ItemList.
        fetchedDocument = scanviewCaller.scanview.getDocument(documentID);
        // The notes of the item to delete decide whether note deletions or the item deletion come
        // next.
        return scanviewCaller.scanview.fetchItemNotes(docOrItemId);
      }

      // Any other note type yields null.
      return null;
    }

    @Override
    protected void onPostExecute(ArrayList<Map<String, Object>> result)
    {
      hideSpinner();
      if (noteType == ScanviewCaller.NOTES_TYPE_ITEM_NOTES)
      {
        // The fresh copy replaces document only when the fetch returned something.
        if (fetchedDocument != null)
          document = fetchedDocument;
        if (result != null && result.size() > 0)
        {
          int index = 0;
          for (Map<String, Object> note : result)
          {
            // Example: with three notes only the third task gets isLastNote, so exactly one item
            // deletion is started.
            boolean isLastNote = (index == result.size() - 1) ? true : false;
            ScanviewDeleteNoteTask scanviewDeleteNoteTask = new ScanviewDeleteNoteTask(docOrItemId, (String) note.get("ID"), ScanviewCaller.NOTES_TYPE_ITEM_NOTES);
            scanviewDeleteNoteTask.setLastNote(isLastNote);
            scanviewDeleteNoteTask.setView(view);
            scanviewDeleteNoteTask.setContext(getActivity());
            scanviewDeleteNoteTask.setActivity(getActivity());
            scanviewDeleteNoteTask.execute();
            index++;
          }
        }
        else
        {

          // An item with no notes, or whose notes could not be fetched, is deleted at once.
          ScanviewDeleteItemTask scanviewDeleteItemTask = new ScanviewDeleteItemTask();
          scanviewDeleteItemTask.setActivity(getActivity());
          scanviewDeleteItemTask.setContext(getActivity());
          scanviewDeleteItemTask.setView(getView());
          scanviewDeleteItemTask.execute(docOrItemId);
        }
      }
      else if (result != null && !doCancel)
      {
        mNotesList = result;
        if (result.size() > 0)
          mTvNoNotesAdded.setVisibility(View.GONE);
        mNotesAdapter = new NotesAdapter(getActivity(), result);
        mNotesAddedListView.setAdapter(mNotesAdapter);
        ListUtils.setListViewHeightBasedOnItems(mNotesAddedListView);
        mNotesAdapter.notifyDataSetChanged();
        mNotesAdapter.deleteButtonClickListener = mNoteDeleteButtonClickListener;
        // Tapping a note opens it in the notes screen so it can be edited.
        mNotesAddedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
          {
            Map<String, Object> note = mNotesAdapter.getItem(i);
            showNotes(documentAdapter.getScanviewDocumentId(), ScanviewCaller.NOTES_TYPE_DOCUMENT_NOTES, note);
          }
        });

      }
      else if (result == null)
      {
        mTvNoNotesAdded.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Deletes an item on the server and, on success, removes it from the document's ItemList and
   * redraws the files list.
   */
  private class ScanviewDeleteItemTask extends ScanviewAsyncTask<String, Void, Boolean>
  {
    private String id;

    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();

      showSpinner(activity);
    }

    @Override
    protected Boolean doInBackground(String... params)
    {
      scanviewCaller.setupScanview(context);

      id = params[0];

      return scanviewCaller.scanview.deleteItem(id);
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
      super.onPostExecute(result);

      hideSpinner();
      // Closes the progress dialog opened by GetScanviewNotes in item mode.
      mProgressDialogDeleting.dismiss();

      if (result && !doCancel)
      {
        // Removes the first item with the deleted ID and stops the loop at once, so the list is
        // not changed while it is still being iterated.
        List<Map<String, Object>> items = (ArrayList<Map<String, Object>>) document.get("ItemList");

        for (Map<String, Object> item : items)
        {
          if (id.equals(item.get("ID")))
          {
            items.remove(item);
            break;
          }
        }

        documentAdapter.setContent(document);
        if (((ArrayList<Map<String, Object>>) document.get("ItemList")).size() == 0)
          mTvNoFilesAdded.setVisibility(View.VISIBLE);
        else mTvNoFilesAdded.setVisibility(View.GONE);
        documentAdapter.notifyDataSetChanged();
        ListUtils.setListViewHeightBasedOnItems(filesListView);
        ScanviewHelper.showToast(getView(), R.string.deleted_successfully, Toast.LENGTH_SHORT);
      }
      else showToastError(getString(R.string.error_unable_to_delete_file));
    }
  }

  /**
   * Fetches the document by ID, merges its field values into mFieldPropertiesMap to form
   * indexFields, redraws the files list and then loads the document notes.
   */
  private class GetScanviewDocumentTask extends ScanviewAsyncTask<String, Void, Map<String, Object>>
  {

    private String docId = null;

    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();

      showSpinner(activity);
    }

    @Override
    protected Map<String, Object> doInBackground(String... params)
    {
      scanviewCaller.setupScanview(context);

      docId = params[0];

      // documentID is recorded here; GetScanviewNotes later uses it to fetch a fresh document copy
      // before deleting an item.
      documentID = docId;
      return scanviewCaller.scanview.getDocument(docId);
    }

    protected void onPostExecute(Map<String, Object> result)
    {
      Logger.d(TAG, "Canceled? " + String.valueOf(doCancel));
      hideSpinner();

      if (result != null && !doCancel)
      {
        documentAdapter.setContent(result);
        // The empty label shows when ItemList is missing or empty.
        mTvNoFilesAdded.setVisibility((result.get("ItemList") == null || ((ArrayList<Map<String, Object>>) result.get("ItemList")).size() == 0) ? View.VISIBLE : View.GONE);
        indexFields.clear();


        List<Map<String, Object>> fields = (List<Map<String, Object>>) result.get("FieldList");
        ScanviewCaller caller = new ScanviewCaller();
        // When the preference asks for it, fields whose numeric ID is at or above
        // NORMAL_INDEX_FIELD_ID_LIMIT are dropped both from the fetched list and from
        // mFieldPropertiesMap, so they are neither shown nor saved.
        boolean hideSystemFields = caller.getIndexFieldPref(context);
        if (hideSystemFields)
        {
          List<Map<String, Object>> hiddenFieds = new ArrayList<>();
          for (Map<String, Object> data : fields)
          {
            if (Integer.parseInt(data.get("ID").toString()) >= Constants.NORMAL_INDEX_FIELD_ID_LIMIT)
            {
              hiddenFieds.add(data);
              mFieldPropertiesMap.remove(data.get("ID").toString());
            }
          }

          // Removal happens after the loop, because changing the list while iterating over it
          // would throw.
          fields.removeAll(hiddenFieds);
        }

        // Only fields that the class defines receive values. A document field missing from
        // mFieldPropertiesMap is dropped, and a class field that the document lacks keeps its
        // empty value.
        for (Map<String, Object> fieldMap : fields)
        {
          if (mFieldPropertiesMap.containsKey(fieldMap.get("ID").toString()))
          {
            mFieldPropertiesMap.get(fieldMap.get("ID").toString()).put("Value", fieldMap.get("Value"));
          }
        }
        // indexFields becomes a new list in class order that holds the same maps as
        // mFieldPropertiesMap, so edits to a field change both. The same list is written back as
        // the result's FieldList.
        indexFields = new ArrayList(mFieldPropertiesMap.values());

        result.put("FieldList", indexFields);

        indexFieldsAdapter.setContent(indexFields);
        filesListView.setAdapter(documentAdapter);
        documentAdapter.notifyDataSetChanged();
        ListUtils.setListViewHeightBasedOnItems(filesListView);
        GetScanviewNotes getNotes;
        getNotes = new GetScanviewNotes(ScanviewCaller.NOTES_TYPE_DOCUMENT_NOTES);
        getNotes.setContext(getActivity());
        getNotes.setActivity(getActivity());

        getNotes.setView(view);

        // Notes are loaded for the same document ID once the document itself has been shown.
        getNotes.execute(docId);
      }
      else
      {
        showToastError(getString(R.string.error_unable_to_load_document));
      }
    }
  }

  /**
   * Parameters for one save. userFolder is null when no folder was picked.
   */
  private class SaveDocumentRequest
  {
    String documentId;
    String docClassId;
    Map<String, String> searchFields;
    String userFolder;
  }

  /**
   * Sends the document's class, folder and field values to the server, then leaves edit mode
   * whatever the outcome.
   */
  private class SaveDocumentAsyncTask extends ScanviewAsyncTask<SaveDocumentRequest, Void, Map<String, Object>>
  {
    ProgressDialog progressDialogSaving;

    private SaveDocumentAsyncTask(Activity activity)
    {
      progressDialogSaving = new ProgressDialog(activity);
      progressDialogSaving.setTitle(getString(R.string.document_saving));
    }

    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      showSpinner(activity);
    }

    @Override
    protected Map<String, Object> doInBackground(SaveDocumentRequest... params)
    {
      scanviewCaller.setupScanview(context);

      Map<String, String> searchFields = params[0].searchFields;

      Map<String, Object> result = scanviewCaller.scanview.saveDocument(params[0].documentId, params[0].docClassId, params[0].userFolder, searchFields);

      // The server session is saved only after a successful save.
      if (result != null)
      {
        scanviewCaller.saveScanviewSessionFromResponse(context);
      }

      return result;
    }

    protected void onPostExecute(Map<String, Object> result)
    {
      super.onPostExecute(result);
      hideSpinner();


      // A null result means the save failed, and a toast reports it.
      if (result == null)
      {
        progressDialogSaving.dismiss();
        ScanviewHelper.showToast(view, R.string.document_not_saved);
      }

      // The save flag and edit mode are cleared and the edit icon restored even after a failure.
      isUpdating = false;
      isEditingIndexFields = false;
      changeEditIndexFieldIcon(isEditingIndexFields);
    }
  }

  /**
   * onAttach requires the host activity to implement this interface.
   */
  public interface OnFragmentInteractionListener
  {
  }

  /**
   * Records the tapped field so that the word list result can be written back to it.
   */
  @Override
  public void onFieldClick(int position)
  {
    this.position = position;
    showWordList(position);
  }

  /**
   * Records the field ID and position for updateSearchField. The scanner starts here when
   * handleCameraPermission returns true; otherwise onRequestPermissionsResult starts it once the
   * camera permission is granted.
   */
  public void onScanClick(String id, int position)
  {
    currentIdForScan = id;
    this.position = position;
    if(AppPermissionUtils.handleCameraPermission(this, getActivity(), REQUEST_CODE_CAMERA_PERMISSION, null)) {
      ZxingOrient zxingOrient = new ZxingOrient(getActivity());
      zxingOrient.setBeep(false);
      zxingOrient.setToolbarColor("#212C56");
      zxingOrient.showInfoBox(false);
      zxingOrient.setIcon(R.mipmap.barcode_scanner_icon_white);
      zxingOrient.initiateScan();
    }
  }

  /**
   * Collects the tapped field's group, type, ID, name and value and the document class ID, then
   * asks GetFieldPropertiesWithDataAsyncTask for the field's properties. The answer arrives in
   * loaded.
   */
  private void showWordList(int position)
  {
    Map<String, Object> item = (Map<String, Object>) indexFieldsAdapter.getItem(position);
    // Group and type are parsed as doubles and then truncated, so a stored "3.0" becomes 3, where
    // Integer.parseInt would throw.
    currentFieldGroup = (int) Double.parseDouble(item.get("FieldGroup").toString());
    currentFieldType = (int) Double.parseDouble(item.get("FieldType").toString());
    int docClassId = Integer.parseInt((String) document.get("DocClassID"));
    int fieldId = Integer.parseInt(item.get("ID").toString());
    String currentValue = String.valueOf(item.get("Value"));
    // Passing null sends every field with an empty value.
    ArrayList<Map<String, Object>> requestedFields = buildRequestedFieldList((ArrayList<Map<String, Object>>) indexFields, null);
    currentIdForScan = String.valueOf(fieldId);
    fieldName = item.get("Name").toString();
    GetFieldPropertiesWithDataRequest requestParameters = new GetFieldPropertiesWithDataRequest(docClassId, fieldId, requestedFields, IndexActionType.Index);

    GetFieldPropertiesWithDataAsyncTask getFieldPropertiesWithDataAsyncTask = new GetFieldPropertiesWithDataAsyncTask();
    getFieldPropertiesWithDataAsyncTask.setContext(getActivity());
    getFieldPropertiesWithDataAsyncTask.setActivity(getActivity());
    getFieldPropertiesWithDataAsyncTask.setSelectedValue(currentValue);
    getFieldPropertiesWithDataAsyncTask.addListener(this);
    getFieldPropertiesWithDataAsyncTask.execute(requestParameters);
  }

  /**
   * Builds one ID/Value pair per field, all with the same value: currentValue, or the empty string
   * when it is null. Example: fields 5 and 7 with null give [{ID 5, Value ""}, {ID 7, Value ""}].
   */
  private ArrayList<Map<String, Object>> buildRequestedFieldList(ArrayList<Map<String, Object>> fieldList, String currentValue)
  {
    ArrayList<Map<String, Object>> requestedFieldList = new ArrayList<Map<String, Object>>(fieldList.size());
    for (Map<String, Object> df : fieldList)
    {
      Map<String, Object> requestedField = new HashMap<String, Object>();
      requestedField.put("ID", df.get("ID"));
      if (currentValue == null)
      {
        currentValue = "";
      }
      requestedField.put("Value", currentValue);
      requestedFieldList.add(requestedField);
    }

    return requestedFieldList;
  }

  /**
   * Copies the field's limits, flags and word list into the shared FieldPropertiesHolder, then
   * starts the word list screen with INDEX_FIELD_SEARCH. The result returns through
   * onActivityResult.
   */
  @Override
  public void loaded(Map<String, Object> info, String selectedValue)
  {
    Intent intent = new Intent(getActivity(), WordListActivity.class);


    if (info != null)
    {
      // MaxLength is parsed as a double and truncated, so "50.0" becomes 50.
      FieldPropertiesHolder.getInstance().setMaxLength((int) Double.parseDouble(info.get("MaxLength").toString()));
      FieldPropertiesHolder.getInstance().setIsMandatory(Boolean.parseBoolean(info.get("Mandatory").toString()));
      FieldPropertiesHolder.getInstance().setIsOnlyListValues(Boolean.parseBoolean(info.get("WordListOnlyListValues").toString()));
      FieldPropertiesHolder.getInstance().setIsReadOnly(Boolean.parseBoolean(info.get("ReadOnly").toString()));
      FieldPropertiesHolder.getInstance().setMultipleValues(Boolean.parseBoolean(info.get("MultipleValues").toString()));
      FieldPropertiesHolder.getInstance().setWordListItems((ArrayList<Map<String, Object>>) info.get("WordListItems"));
      Map<String, Object> wordListSqlInfo = (Map<String, Object>) info.get("WordlistSQLInfo");
      // Without SQL word list info, the column headers and destinations are set to empty strings,
      // so values from an earlier field do not carry over.
      if (wordListSqlInfo != null)
      {
        FieldPropertiesHolder.getInstance().setColumnHeaders(wordListSqlInfo.containsKey("ColumnHeaders") ? wordListSqlInfo.get("ColumnHeaders").toString() : "");
        FieldPropertiesHolder.getInstance().setColumnDestinations(wordListSqlInfo.containsKey("ColumnDestinations") ? wordListSqlInfo.get("ColumnDestinations").toString() : "");
      } else
      {
        FieldPropertiesHolder.getInstance().setColumnDestinations("");
        FieldPropertiesHolder.getInstance().setColumnHeaders("");
      }
      FieldPropertiesHolder.getInstance().setFieldProperties(new HashMap(info));
    }

    // Name, type, group and selected value are set even when no properties were loaded.
    FieldPropertiesHolder.getInstance().setFieldName(fieldName);
    FieldPropertiesHolder.getInstance().setCurrentFieldType(currentFieldType);
    FieldPropertiesHolder.getInstance().setCurrentFieldGroup(currentFieldGroup);
    FieldPropertiesHolder.getInstance().setSelectedValue(selectedValue);

    getActivity().startActivityForResult(intent, INDEX_FIELD_SEARCH);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Starts the scanner once the camera permission is granted; a cancelled request returns empty
    // arrays and starts nothing.
    if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        ZxingOrient zxingOrient = new ZxingOrient(getActivity());
        zxingOrient.setBeep(false);
        zxingOrient.setToolbarColor("#212C56");
        zxingOrient.showInfoBox(false);
        zxingOrient.setIcon(R.mipmap.barcode_scanner_icon_white);
        zxingOrient.initiateScan();
      }
    } else if (requestCode == Constants.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE && grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
      moveToAddFileScreen();
    }
  }

  /**
   * Shows the save icon while editing and the edit icon otherwise.
   */
  private void changeEditIndexFieldIcon(Boolean isSaveState)
  {
    if (isSaveState)
    {
      ivEditIndexFields.setImageResource(R.mipmap.save_file_item);
    }
    else
    {
      ivEditIndexFields.setImageResource(R.drawable.ic_edit);
    }
  }


  private void moveToAddFileScreen()
  {

    // Clears the shared file details and marks them as belonging to an existing document before
    // the upload screen opens.
    FileDetails.getInstance().setCreatingDocument(false);
    FileDetails.getInstance().clearFileDetails();
    Intent i = new Intent(getActivity(), FileUploadActivity.class);
    Bundle bundle = new Bundle();
    // The whole document is passed under the Doc_Class key, and CLOSE_AUTOMATIC is set to true.
    bundle.putSerializable("Doc_Class", (Serializable) document);
    bundle.putBoolean("CLOSE_AUTOMATIC", true);

    // The chooser is shown only if both camera and storage are granted; otherwise permission is
    // requested, and onRequestPermissionsResult comes back here once both are granted.
    int cameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
    int writePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (cameraPermission == PackageManager.PERMISSION_GRANTED
        && writePermission == PackageManager.PERMISSION_GRANTED)
    {
      AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.FileDialogTheme).create();
      dialog.setTitle(R.string.choose_item_with);
      // The positive button opens the upload screen with the file chooser, the negative one with
      // the camera, and the neutral one only closes the dialog.
      dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.file_explorer), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          bundle.putInt("FileUploadActivityKey", Constants.OPEN_FILE_CHOOSER);
          i.putExtras(bundle);
          getActivity().startActivity(i);
        }
      });
      dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.camera), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          bundle.putInt("FileUploadActivityKey", Constants.OPEN_CAMERA);
          i.putExtras(bundle);
          getActivity().startActivity(i);
        }
      });
      dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
        }
      });
      dialog.show();
    }
    else
    {
      // Asks for storage and camera together under one request code; onRequestPermissionsResult
      // calls this method again once both are granted.
      FragmentCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, Constants.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
    }

  }

  /**
   * Collects every field's ID and value as strings, marks a save as running and hands them to
   * onCreateDocument with the class and document IDs. A repeated ID keeps the last value.
   */
  private void saveIndexFields()
  {
    Map<String, String> searchFields = new HashMap<>();

    for (Map<String, Object> df : indexFields)
    {
      Double fieldGroup = Double.parseDouble(df.get("FieldGroup").toString());
      searchFields.put((String) df.get("ID"), (String) df.get("Value"));
    }

    isUpdating = true;

    // A class picked in edit mode takes precedence over the document's own DocClassID.
    String docClassID = (String) ((mDocCLass != null) ? mDocCLass.get("ID") : document.get("DocClassID"));
    String docId = (String) document.get("ID");

    onCreateDocument(getActivity(), docId, docClassID, searchFields, getView());
  }

  /**
   * Builds the save request, adding the picked folder's ID or null, and runs SaveDocumentAsyncTask
   * with the given activity and view.
   */
  public void onCreateDocument(Activity activity, String documentId, String docClassId, Map<String, String> searchFields, View view)
  {
    SaveDocumentAsyncTask saveDocumentAsyncTask = new SaveDocumentAsyncTask(activity);
    saveDocumentAsyncTask.setView(view);
    saveDocumentAsyncTask.setContext(activity);
    saveDocumentAsyncTask.setActivity(activity);

    SaveDocumentRequest saveDocumentRequest = new SaveDocumentRequest();
    saveDocumentRequest.documentId = documentId;
    saveDocumentRequest.docClassId = docClassId;
    saveDocumentRequest.searchFields = searchFields;
    saveDocumentRequest.userFolder = mUserFolder != null ? mUserFolder.get("ID").toString() : null;

    saveDocumentAsyncTask.execute(saveDocumentRequest);
  }

  /**
   * Outside edit mode the fragment closes at once; in edit mode the confirmation dialog decides.
   */
  public void onBackPressed()
  {
    if (!isEditingIndexFields)
    {
      removeFragment();
    }
    else
    {
      showIndexFieldSaveDialog(REMOVE_FRAGMENT);
    }
  }

  /**
   * Confirming leaves edit mode, restores the edit icon and redraws the grid from indexFields,
   * then runs the requested action. Declining only closes the dialog, so edit mode stays on and
   * the action does not run.
   */
  private void showIndexFieldSaveDialog(final int action)
  {
    new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme)
        .setTitle(R.string.warning)
        .setMessage(getResources().getString(R.string.save_index_field_msg))
        .setPositiveButton(R.string.logging_msg_clear_log_yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            isEditingIndexFields = false;
            changeEditIndexFieldIcon(isEditingIndexFields);
            indexFieldsAdapter.setContent(indexFields);
            indexFieldsAdapter.notifyDataSetChanged();
            dialog.dismiss();
            switch (action)
            {
              case REMOVE_FRAGMENT:
                removeFragment();
                break;
              case MOVE_TO_ADD_FILE:
                moveToAddFileScreen();
                break;
              case MOVE_TO_ADD_NOTE:
                showNotes(documentAdapter.getScanviewDocumentId(), ScanviewCaller.NOTES_TYPE_DOCUMENT_NOTES, null);
                break;
              default:
                break;
            }
          }
        })
        .setNegativeButton("No", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i)
          {
            dialogInterface.dismiss();
          }
        })
        .create()
        .show();
  }

  /**
   * Inside DocumentsActivity this switches back to the documents list; in any other host the
   * fragment removes itself.
   */
  private void removeFragment()
  {
    if (getActivity() instanceof DocumentsActivity)
    {
      ((DocumentsActivity) getActivity()).showDocumentsFragment();
    }
    else
    {
      getFragmentManager().beginTransaction().remove(this).commit();
    }
  }

  /**
   * Opens the notes screen for a document or item ID. from_document_detail is true only for
   * document notes, and passing a note opens that note for editing.
   */
  public void showNotes(String id, int notestype, Map<String, Object> note)
  {
    Intent intent = new Intent(getActivity(), NotesActivity.class);

    intent.putExtra("referenceId", id);
    intent.putExtra("notesType", notestype);
    intent.putExtra("from_document_detail", notestype == ScanviewCaller.NOTES_TYPE_DOCUMENT_NOTES);
    if (note != null)
      intent.putExtra("note", (Serializable) note);
    startActivity(intent);
  }


}

/*
 * Lists documents from the Scanview backend and lets the user page through, search, scan a code
 * and delete them. onStart reads the fragment arguments (reference id, document type,
 * workflow/home flags, search fields and query) and calls loadDocuments, whose
 * GetScanviewDocumentsTask replaces the adapter content. The load-more button runs
 * GetScanviewNextDocumentsTask to append the next page, and the multi-select action mode removes
 * rows locally, runs DeleteScanviewDocumentsTask, then calls refresh to rebuild the view and load
 * again. The tasks share the fragment's adapter, the page counter and the document total, and the
 * hosting activity must implement OnFragmentInteractionListener to receive clicked documents.
 */
package de.pelmelin.scanviewapp.documents;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.ScanviewBaseActivity;
import de.pelmelin.scanviewapp.addItem.FileUploadActivity;
import de.pelmelin.scanviewapp.content.DocumentsAdapter;
import de.pelmelin.scanviewapp.helpers.ScanviewAsyncTask;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;
import de.pelmelin.scanviewapp.utils.AppPermissionUtils;
import de.pelmelin.scanviewlib.DocumentResponse;
import de.pelmelin.scanviewlib.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.sudar.zxingorient.ZxingOrient;

public class DocumentsFragment extends ListFragment  {

    /**
     * Log tag used by the next-page task's debug output.
     */
    private final static String TAG = DocumentsFragment.class.getSimpleName();
    /**
     * Request code passed to the permission helper when the scan menu item needs the camera.
     */
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 123;

    //Options from ARGumentum
    private String referenceId;
    /**
     * Chooses which backend query the tasks run (user folders, document class search or quick
     * search); read from the "docType" argument in onStart, where a missing key gives 0.
     */
    private Integer docType;
    /**
     * Field values for the document class search, read from the serializable "searchFields"
     * argument.
     */
    private Map<String, String> searchFields = null;
    /**
     * Set only when the "searchQuery" argument is non-empty; it is the text sent by the quick
     * search.
     */
    private String quickSearchValue = null;
    /**
     * When true, user-folder pages are fetched by page number and the load-more button hides once
     * the adapter holds the reported total.
     */
    private boolean mFromWorkflow = false;
    /**
     * Home mode shows the floating search view with fixed list margins and skips the multi-select
     * action mode.
     */
    private boolean mFromHome = false;

    //View Values
    private View rootView;
    /**
     * Null when the host is not a ScanviewBaseActivity; the action mode uses it to hide and show
     * the support action bar.
     */
    private ScanviewBaseActivity currentActivity;
    private DocumentsAdapter documentsAdapter;
    private FloatingSearchView searchView;
    private ListView docsList;
    public boolean showSelection = false;
    private TextView tvNoDocsFound;
    Button btnLoadMoreDocs = null;

    //Scanview Backend encapsulated in AsyncTasks
    private DeleteScanviewDocumentsTask scanviewDeleteTask;
    private GetScanviewDocumentsTask scanviewTask;
    private GetScanviewNextDocumentsTask scanviewMoreDocsTask;

    //Data and Callback Listener
    private OnFragmentInteractionListener mListener;
    /**
     * Adapter content kept after the last full load or after local removal of selected rows.
     */
    private List res;

    //Next Documents
    private int mNumRequest = 1;
    /**
     * Total document count from the first paged workflow response. It is compared with the adapter
     * count to hide load-more; the page counter above starts at 1, and loadDocuments resets it to
     * 1.
     */
    private Double mNumDocuments = 0.0;

    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment.
     */
    public DocumentsFragment() {}
    public static DocumentsFragment newInstance() {
        return new DocumentsFragment();
    }

    //LIFECYCLE METHODS
    @Override
    public void onAttach(Activity activity) {
        // Binds the host as listener; a host that does not implement the interface fails right
        // away with a descriptive ClassCastException.
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // isAssignableFrom accepts subclasses of ScanviewBaseActivity too; any other host leaves
        // the field null.
        currentActivity = ScanviewBaseActivity.class.isAssignableFrom(activity.getClass()) ? (ScanviewBaseActivity) activity : null;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter starts empty; the load task replaces its content and the next-page task
        // appends to it.
        documentsAdapter = new DocumentsAdapter(getActivity(), new ArrayList<Map<String, Object>>());
        setListAdapter(documentsAdapter);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_documents_list, container, false);
        btnLoadMoreDocs = rootView.findViewById(R.id.btn_load_more_docs);
        tvNoDocsFound = rootView.findViewById(R.id.noDocsFound);
        searchView = rootView.findViewById(R.id.floating_search_view);
        searchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {}

            @Override
            public void onSearchAction(String currentQuery) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                if (currentQuery != null && currentQuery.length() > 0) {
                    currentQuery = currentQuery.replaceAll("\n", "");
                    Intent intent = new Intent(getActivity(), DocumentsActivity.class);
                    intent.putExtra("searchQuery", currentQuery);
                    intent.putExtra("fromHome", true);
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                    getActivity().finish();
                }
            }
        });
        // A typed newline counts as a submit: the query, for example "invoice\n", is sent as
        // "invoice" the same way onSearchAction sends it.
        searchView.setOnQueryChangeListener((oldQuery, newQuery) -> {
            if(newQuery.contains("\n")){
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                if (newQuery != null && newQuery.length() > 0) {
                    newQuery = newQuery.replaceAll("\n", "");
                    Intent intent = new Intent(getActivity(), DocumentsActivity.class);
                    intent.putExtra("searchQuery", newQuery);
                    intent.putExtra("fromHome", true);
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                    getActivity().finish();
                }
            }
        });
        searchView.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.action_scan) {
                // The scanner starts only when the permission helper returns true for the camera.
                if (AppPermissionUtils.handleCameraPermission(DocumentsFragment.this, getActivity(), REQUEST_CODE_CAMERA_PERMISSION, null)) {
                    ZxingOrient zxing = new ZxingOrient(getActivity());
                    zxing.setBeep(false);
                    // The scanner parses its colour from a "#AARRGGBB" string.
                    zxing.setToolbarColor(String.format("#%08X", getResources().getColor(R.color.metasonic_darkblue100)));
                    zxing.showInfoBox(false);
                    zxing.setIcon(R.mipmap.barcode_scanner_icon_white);
                    zxing.initiateScan();
                }
            }
        });
        // The layout may lack the button, so the listener is attached only when it was found.
        if(btnLoadMoreDocs != null) {
            btnLoadMoreDocs.setOnClickListener(v -> {
                // Each click builds a new task, because an AsyncTask instance can execute only
                // once.
                scanviewMoreDocsTask = new GetScanviewNextDocumentsTask();
                scanviewMoreDocsTask.setContext(getActivity());
                scanviewTask.docType = docType;
                scanviewMoreDocsTask.setView(getView());
                scanviewTask.setView(getView());
                scanviewMoreDocsTask.execute(referenceId);
            });
        }
        return rootView;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Grabs the ListView for the margin changes made in onStart and in the action mode.
        docsList = getListView();
        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(getString(R.string.documents));
        Bundle arguments = getArguments();
        // Arguments are read on every start, so a refresh re-applies the same mode and query
        // before loading.
        if(arguments != null) {
            referenceId = arguments.getString("referenceId");
            docType = arguments.getInt("docType");
            mFromWorkflow = arguments.getBoolean("from_workflow");
            searchFields = (Map<String, String>) arguments.getSerializable("searchFields");
            mFromHome = arguments.getBoolean("fromHome", false);
            if(mFromHome){
                // Home mode uses fixed pixel margins so the list sits between the search view and
                // the bottom area.
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) docsList.getLayoutParams();
                mlp.setMargins(0, 140, 0, 100);
                docsList.setLayoutParams(mlp);
                searchView.setVisibility(View.VISIBLE);
                searchView.setEnabled(true);
            } else {
                // Outside home mode, a long press starts a contextual action mode in which several
                // rows can be checked.
                getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

                    // Created in onPrepareActionMode and cleared in onDestroyActionMode; it holds
                    // the adapter's row maps that will be deleted.
                    ArrayList<Map<String, Object>> choosenDocuments;

                    @Override
                    public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                          long id, boolean checked) {
                        // Here you can do something when items are selected/de-selected,
                        // such as update the title in the CAB
                        mode.setTitle(getListView().getCheckedItemCount() + " " + getResources().getString(R.string.selected));
                        // Checking adds the row's map and unchecking removes it again, matched by
                        // equals.
                        if (checked) {
                            choosenDocuments.add(documentsAdapter.getItem(position));
                        } else {
                            choosenDocuments.remove(documentsAdapter.getItem(position));
                        }
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        // While the action bar for the selection is shown, the list loses its top
                        // margin, and in the two listed activities the support action bar is
                        // hidden.
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) docsList.getLayoutParams();
                        mlp.setMargins(0, 0, 0, 0);
                        docsList.setLayoutParams(mlp);
                        if (getActivity().getClass() == DocumentsActivity.class || getActivity().getClass() == FileUploadActivity.class)
                            currentActivity.getSupportActionBar().hide();
                        // Inflate the menu for the CAB
                        MenuInflater inflater = mode.getMenuInflater();
                        inflater.inflate(R.menu.documents_actionmode, menu);
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // A new empty selection is made when the framework prepares the mode,
                        // which happens after onCreateActionMode; returning false says the menu
                        // was not changed.
                        choosenDocuments = new ArrayList<>();
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        // Respond to clicks on the actions in the CAB
                        if (item.getItemId() == R.id.am_delete_doc) {
                            // Rows are removed from the adapter first, so the list updates before
                            // the backend delete finishes.
                            res = documentsAdapter.removeItems(choosenDocuments);
                            documentsAdapter.setContent((ArrayList<Map<String, Object>>) res);
                            scanviewDeleteTask = new DeleteScanviewDocumentsTask();
                            scanviewDeleteTask.removeDocs = choosenDocuments;
                            scanviewDeleteTask.setContext(getActivity());
                            scanviewDeleteTask.setView(getView());
                            // The task receives the reference id, but each document is deleted by
                            // its own "ID" value.
                            scanviewDeleteTask.execute(referenceId);
                            // Finishing the mode triggers onDestroyActionMode, which refreshes the
                            // list.
                            mode.finish();
                        }
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // Refreshing reloads from the backend, so the list shows the state that
                        // remains after the delete.
                        refresh();
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) docsList.getLayoutParams();
                        // The top margin is the theme's action bar height in pixels.
                        TypedValue actionBarSize = new TypedValue();
                        getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, actionBarSize, true);
                        // Resolves the theme's actionBarSize attribute and converts it to pixels
                        // for the top margin.
                        mlp.setMargins(0, TypedValue.complexToDimensionPixelSize(actionBarSize.data, getResources().getDisplayMetrics()), 0, 0);
                        docsList.setLayoutParams(mlp);
                        if (getActivity().getClass() == DocumentsActivity.class || getActivity().getClass() == FileUploadActivity.class)
                            currentActivity.getSupportActionBar().show();
                        choosenDocuments = null;
                    }
                });
            }
            // A non-empty query is stored for the quick search; an empty one only clears the
            // search text.
            if(arguments.containsKey("searchQuery")){
                String searchQuery = arguments.getString("searchQuery", "");
                searchView.setSearchText(searchQuery);
                if(searchQuery.length() > 0) {
                    quickSearchValue = searchQuery;
                }
            }
        }
        // Runs on every start, including the restart caused by refresh.
        loadDocuments();
    }

    public void refresh() {
        // Stops running loads first, so a stale result does not land in the rebuilt view.
        cancelConnections();
        // Detaching and re-attaching rebuilds the view through onCreateView. onStart then runs
        // again and loads the list.
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        // setReorderingAllowed exists only from API 26, so older devices skip it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ft.setReorderingAllowed(false);
        }
        // Detaching and re-attaching the same fragment in one transaction rebuilds its view
        // without replacing the instance or its fields.
        ft.detach(this).attach(this).commit();
    }

    public void loadDocuments() {
        // a paged list loads its first page again
        mNumRequest = 1;
        // A new task per load; the fragment's docType is copied into the task's own docType field,
        // which shadows the fragment's.
        scanviewTask = new GetScanviewDocumentsTask();
        scanviewTask.setContext(getActivity());
        scanviewTask.docType = docType;
        scanviewTask.setView(getView());
        // The reference id, possibly null, reaches doInBackground as referenceId[0].
        scanviewTask.execute(referenceId);
    }

    public void cancelConnections() {
        // Only tasks still running are cancelled: a cancel aborts the shared client's current
        // request, which may belong to the screen shown next.
        if(scanviewTask!=null && scanviewTask.getStatus() == AsyncTask.Status.RUNNING)
            scanviewTask.cancelNetworkConnection();
        if(scanviewMoreDocsTask!=null && scanviewMoreDocsTask.getStatus() == AsyncTask.Status.RUNNING)
            scanviewMoreDocsTask.cancelNetworkConnection();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Re-binds the listener after onDetach may have cleared it, with the same interface
            // check as onAttach.
            mListener = (OnFragmentInteractionListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels loads still running when the fragment stops; the delete task is not cancelled.
        cancelConnections();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, row clicks are no longer forwarded.
        mListener = null;
    }
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (null != mListener) {
            // Hands the host the adapter's map for the clicked row.
            mListener.onDocumentSelect(documentsAdapter.getItem(position));
        }
    }
    /**
     * Fetches the next page of the current listing and appends it to the adapter.
     */
    private class GetScanviewNextDocumentsTask extends ScanviewAsyncTask<String, Void, ArrayList<Map<String, Object>>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Takes the context from the current activity, whatever setContext was given.
            this.context = getActivity();
            showActionBarSpinner(getActivity());
            // The button stays disabled until onPostExecute, so one click cannot start a second
            // request meanwhile.
            DocumentsFragment.this.btnLoadMoreDocs.setEnabled(false);
        }

        @Override
        protected ArrayList<Map<String, Object>> doInBackground(String... referenceId) {
            scanviewCaller.setupScanview(this.context);
            ArrayList<Map<String, Object>> searchResults = null;

            // Paged workflow folders pre-increment the page counter, so after the first page the
            // next requests ask for pages 2, 3 and so on; other folders and both search types ask
            // the backend to continue the previous call.
            if (docType.equals(ScanviewCaller.DOC_TYPE_USER_FOLDERS)) {
                if(mFromWorkflow) {
                    DocumentResponse docRes = scanviewCaller.scanview.fetchUserFolderDocumentsByPage(referenceId[0], scanviewCaller.nrOfDocsPerRequest, ++mNumRequest);
                    searchResults = docRes != null ? docRes.getList() : null;
                } else {
                    searchResults = scanviewCaller.scanview.fetchUserFolderNextDocuments(referenceId[0], scanviewCaller.nrOfDocsPerRequest);
                }
            } else if (docType.equals(ScanviewCaller.DOC_TYPE_DOC_CLASS)) {
                searchResults = scanviewCaller.scanview.searchNext(scanviewCaller.nrOfDocsPerRequest);
            } else if (docType.equals(ScanviewCaller.DOC_TYPE_QUICK_SEARCH)) {
                searchResults = scanviewCaller.scanview.searchNext(scanviewCaller.nrOfDocsPerRequest);
            }
            // The session is saved only when the backend returned a list.
            if(searchResults != null) {
                scanviewCaller.saveScanviewSessionFromResponse(this.context);
            }

            return searchResults;
        }

        @Override
        protected void onPostExecute(ArrayList<Map<String, Object>> searchResults) {
            hideActionBarSpinner(getActivity());
            DocumentsFragment.this.btnLoadMoreDocs.setEnabled(true);
            Logger.d(TAG, "Canceled? " + String.valueOf(doCancel));
            if (searchResults != null && !doCancel) {
                // An empty page undoes the counter step: after an empty page 3 the counter falls
                // back to 2, and the next click asks for page 3 again.
                if (searchResults.size() < 1) {
                    showToastError(getString(R.string.no_more_documents));
                    mNumRequest--;
                    if (mFromWorkflow) {
                        DocumentsFragment.this.btnLoadMoreDocs.setVisibility(View.GONE);
                    }
                } else {
                    if (docType.equals(ScanviewCaller.DOC_TYPE_DOC_CLASS)) {
                        documentsAdapter.addContent(searchResults);
                    } else if (docType.equals(ScanviewCaller.DOC_TYPE_QUICK_SEARCH)) {
                        documentsAdapter.addContent(searchResults);
                    } else {
                        documentsAdapter.addContent(searchResults);
                    }
                    documentsAdapter.notifyDataSetChanged();
                    if(mFromWorkflow){
                        // Hides load-more once every reported document is shown, for example when
                        // the total is 25 and the adapter holds 25 rows.
                        if(documentsAdapter.getCount() == mNumDocuments) {
                            DocumentsFragment.this.btnLoadMoreDocs.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                // A null result shows the toast, while a cancelled non-null result fails silently;
                // both roll back the page counter.
                if (searchResults == null) {
                    showToastError(getString(R.string.no_more_documents));
                }
                mNumRequest--;
                if (mFromWorkflow) {
                    DocumentsFragment.this.btnLoadMoreDocs.setVisibility(View.GONE);
                }
            }
        }
    }
    /**
     * Scanview Task To delete Documents
     *
     */
    private class DeleteScanviewDocumentsTask extends ScanviewAsyncTask<String, Void, ArrayList<Map<String, Object>>> {

        /**
         * Rows to delete, set by the action mode before execute; doInBackground iterates it, so it
         * must not be null.
         */
        private ArrayList<Map<String, Object>> removeDocs;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showActionBarSpinner(getActivity());
            // Shows the load-more button but keeps it disabled while deleting.
            DocumentsFragment.this.btnLoadMoreDocs.setEnabled(false);
            DocumentsFragment.this.btnLoadMoreDocs.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<Map<String, Object>> doInBackground(String... referenceId) {
            scanviewCaller.setupScanview(this.context);
            ArrayList<Map<String, Object>> deleteErr = null;
            for(Map<String, Object> doc : removeDocs) {
                // Each delete passes the map's "ID" value as a string; a map without "ID" throws a
                // NullPointerException on the background thread.
                scanviewCaller.scanview.deleteDocument(doc.get("ID").toString());
            }
            return deleteErr;
        }

        @Override
        protected void onPostExecute(ArrayList<Map<String, Object>> searchResults) {
            hideActionBarSpinner(getActivity());
            DocumentsFragment.this.btnLoadMoreDocs.setEnabled(true);
        }
    }

    /*
     * Scanview Task
     */
    private class GetScanviewDocumentsTask extends ScanviewAsyncTask<String, Void, ArrayList<Map<String, Object>>> {

        /**
         * Shadows the fragment's docType; loadDocuments sets it before execute, and doInBackground
         * and onPostExecute read this copy.
         */
        private Integer docType;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showActionBarSpinner(getActivity());
            // Shows both the action bar spinner and the full spinner, which onPostExecute hides
            // again.
            showSpinner(getActivity());
            DocumentsFragment.this.btnLoadMoreDocs.setEnabled(false);
            DocumentsFragment.this.btnLoadMoreDocs.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<Map<String, Object>> doInBackground(String... referenceId) {
            scanviewCaller.setupScanview(this.context);
            ArrayList<Map<String, Object>> searchResults = null;

            // Paged workflow folders fetch page mNumRequest (1 after loadDocuments) and record the
            // backend's total for the load-more check.
            if (docType.equals(ScanviewCaller.DOC_TYPE_USER_FOLDERS)) {
                if(mFromWorkflow) {
                    DocumentResponse docRes = scanviewCaller.scanview
                            .fetchUserFolderDocumentsByPage(referenceId[0], scanviewCaller.nrOfDocsPerRequest, mNumRequest);
                    if(docRes != null){
                        searchResults = docRes.getList();
                        mNumDocuments = docRes.getNumDocuments();
                    }
                } else {
                    searchResults = scanviewCaller.scanview.fetchUserFolderDocuments(referenceId[0], scanviewCaller.nrOfDocsPerRequest);
                }
            } else if (docType.equals(ScanviewCaller.DOC_TYPE_DOC_CLASS)) {
                // The document class search sends the search fields with a page size; the quick
                // search sends only the stored query text.
                searchResults = scanviewCaller.scanview.searchDocuments(referenceId[0], searchFields, scanviewCaller.nrOfDocsPerRequest);
            } else if (docType.equals(ScanviewCaller.DOC_TYPE_QUICK_SEARCH)) {
                searchResults = scanviewCaller.scanview.quickSearch(quickSearchValue);
            }
            if(searchResults != null) {
                // The "no documents" label is a view, so hiding it is posted to the UI thread from
                // this background method.
                getActivity().runOnUiThread(() -> {tvNoDocsFound.setVisibility(View.INVISIBLE);});
                scanviewCaller.saveScanviewSessionFromResponse(this.context);
            }

            return searchResults;
        }

        @Override
        protected void onPostExecute(ArrayList<Map<String, Object>> searchResults) {
            hideActionBarSpinner(getActivity());
            hideSpinner();
            DocumentsFragment.this.btnLoadMoreDocs.setEnabled(true);
            if (searchResults != null && !doCancel) {
                // An empty first result shows a toast and, in workflow mode, hides load-more since
                // there is nothing to page.
                if (searchResults.size() < 1) {
                    showToastError(getString(R.string.no_documents_found));
                    if (mFromWorkflow) {
                        DocumentsFragment.this.btnLoadMoreDocs.setVisibility(View.GONE);
                    }
                } else {
                    // Every document type replaces the adapter content with this first page,
                    // dropping any rows from earlier loads.
                    if (docType.equals(ScanviewCaller.DOC_TYPE_DOC_CLASS)) {
                        documentsAdapter.setContent(searchResults);
                    } else if (docType.equals(ScanviewCaller.DOC_TYPE_QUICK_SEARCH)) {
                        documentsAdapter.setContent(searchResults);
                    } else {
                        documentsAdapter.setContent(searchResults);
                    }
                    documentsAdapter.notifyDataSetChanged();
                    if(mFromWorkflow){
                        if(documentsAdapter.getCount() == mNumDocuments) {
                            DocumentsFragment.this.btnLoadMoreDocs.setVisibility(View.GONE);
                        }
                    }
                    // Keeps the loaded list so the action mode's removal result has the same
                    // source.
                    res = searchResults;
                }
            } else {
                // A null result shows a toast and a dialog with the backend's HTTP error message,
                // while a cancelled non-null result only hides load-more in workflow mode.
                if (searchResults == null) {
                    showToastError(getString(R.string.no_documents_found));
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(DocumentsFragment.this.getActivity());
                    errorDialog.setTitle("An Error occured");
                    errorDialog.setMessage("\n" + scanviewCaller.scanview.getHTTPErrorMsg());
                    errorDialog.setPositiveButton("OK", (dialog, which) -> {});
                    AlertDialog alert = errorDialog.create();
                    alert.show();
                }
                if (mFromWorkflow) {
                    DocumentsFragment.this.btnLoadMoreDocs.setVisibility(View.GONE);
                }
            }
        }
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the adapter's map for the clicked row; the fragment calls it only while
         * attached.
         */
        public void onDocumentSelect(Map<String, Object> doc);
    }

}

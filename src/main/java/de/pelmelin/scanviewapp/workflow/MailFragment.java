/*
 * Shows one email and its documents in a list, and lets the user open, annotate, inspect and
 * comment on them or push the mail to its next workflow step. On start a chain of background calls
 * runs: the mail task reads workflow flags from the inbox map and fetches the mail. It then fills
 * the shared adapter and only then launches the documents task with the same parameters, packed
 * into a transfer object. Row buttons and list taps go through the adapter, which maps a list
 * position to item data and IDs, to start notes screens, document lookups, item downloads or the
 * workflow call. A successful workflow step asks the hosting activity to refresh its mail list.
 */
package de.pelmelin.scanviewapp.workflow;

import android.app.Activity;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.content.GetScanviewItemDataTask;
import de.pelmelin.scanviewapp.content.MailAdapter;
import de.pelmelin.scanviewapp.documents.LeadToolsActivity;
import de.pelmelin.scanviewapp.helpers.ScanviewAsyncTask;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;
import de.pelmelin.scanviewapp.helpers.ScanviewHelper;
import de.pelmelin.scanviewapp.notes.NotesActivity;
import de.pelmelin.scanviewlib.Logger;
import de.pelmelin.scanviewlib.Scanview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment for showing the content of a certain email. The
 * actions supported by this fragment are:
 * <ul>
 *      <li>Showing the documents of an email</li>
 *      <li>Load the history of an email</li>
 *      <li>Continue the workflow of an email</li>
 * </ul>
 */
public class MailFragment extends ListFragment {
    /**
     * TAG for logging purposes
     */
    private static final String TAG = "Scanview/MailFragment";

    /**
     * The map representing the email
     */
    private Map<String, Object> mailFromInbox;

    /**
     * The parent activity
     */
    private OnFragmentInteractionListener mListener;

    /**
     * The root view
     */
    private View view;

    /**
     * A task used for trying to get the email
     */
    private GetScanviewMailTask getScanviewMailTask = null;

    /**
     * A task used for trying to get the email document
     */
    private GetScanviewMailDocumentsTask getScanviewMailDocumentsTask = null;

    /**
     * A task used for trying to continue the workflow of the email
     */
    private ScanviewContinueWorkflowTask scanviewContinueWorkflowTask = null;

    /**
     * A task used for trying to load the document associated with the
     * email.
     */
    private GetScanviewItemDataTask getScanviewItemDataTask = null;

    /**
     * A task used to retrieve information about the document
     * associated to an email.
     */
    private GetScanviewDocumentTask getScanviewDocumentTask = null;

    /**
     * The mail adapter
     */
    MailAdapter mailAdapter;

    /**
     * The key used for accessing the bundle
     */
    private static final String mailKey = "mailFromInbox";

    /**
     * Whether the workflow stamps of the email can be
     * clicked to continue its workflow; set for a mail
     * opened from the inbox.
     */
    private boolean isActionEnabled;

    /**
     * The framework re-creates fragments through this no-argument constructor, so callers should
     * use newInstance to pass the email in the arguments bundle.
     */
    public MailFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param fromInbox        the map representing the email
     * @param isActionEnabled  when set to true, the
     *                         workflow stamps of the email
     *                         can be clicked.
     * @return A new instance of fragment MailFragment.
     */
    public static MailFragment newInstance(Map<String, Object> fromInbox, Boolean isActionEnabled) {
        MailFragment fragment = new MailFragment();
        Bundle args = new Bundle();
        // Whether the workflow stamps of the email can be
        // clicked.
        args.putBoolean("isActionDisabled", isActionEnabled);
        // The map is copied into a HashMap so it can be stored as a Serializable, and later
        // changes to the caller's map do not reach the fragment; its values must also be
        // serializable for the bundle to be saved.
        args.putSerializable(mailKey, new HashMap<String, Object>(fromInbox));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Show the notes associated to a certain document or item
     * @param referenceId the document or item ID
     * @param notesType <b>ScanviewCaller.NOTES_TYPE_DOCUMENT_NOTES</b> or <b>ScanviewCaller.NOTES_TYPE_ITEM_NOTES</b>
     */
    public void showNotes(String referenceId, int notesType) {
        // The notes screen receives the reference ID and the notes type under these two extra
        // keys.
        Intent intent = new Intent(getActivity(), NotesActivity.class);
        intent.putExtra("referenceId", referenceId);
        intent.putExtra("notesType", notesType);
        startActivity(intent);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time with a message naming the activity, so a host that
            // does not implement the listener is caught at once rather than on the first refresh.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clears every item each time the menu is prepared, so this fragment's screen shows an
        // empty options menu even though it registered for menu callbacks.
        menu.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this registration onPrepareOptionsMenu would not be called for this fragment.
        // The adapter is built here, before onStart starts the mail load. If the arguments lack
        // the mail key, mailFromInbox stays null, the mail task returns null and the load-error
        // toast appears.
        setHasOptionsMenu(true);

        // Retrieving the serializable HashMap object from
        // the bundle
        if (getArguments() != null && getArguments().containsKey(mailKey)) {
            // Load the email
            mailFromInbox = (Map<String, Object>) getArguments().getSerializable(mailKey);
            isActionEnabled = getArguments().getBoolean("isActionDisabled");
        }
        // Initialize the fragment's adapter
        setNewCleanMailAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is kept because every task uses it to show its toasts. The inflater does
        // not attach it, since the fragment manager adds the returned view to the container
        // itself.
        view = inflater.inflate(R.layout.fragment_mail, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        // This runs every time the fragment becomes visible, so returning from the notes screen or
        // the viewer fetches the mail and its documents again.
        super.onStart();
        // Trigger the task to retrieve the email
        getMail();
    }

    @Override
    public void onStop() {
        // Only the running mail load has its network connection stopped here; the documents, info,
        // item and workflow tasks are left running.
        if (getScanviewMailTask != null) {
            getScanviewMailTask.cancelNetworkConnection();
        }
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, refreshMails does nothing if a workflow task finishes after
        // the fragment has left its activity.
        mListener = null;
    }

    /**
     * Initialize a fresh instance of the mail adapter
     */
    public void setNewCleanMailAdapter() {
        // The adapter starts with an empty map. The tasks fill it later through its setters.
        // getActivity must already be non-null, which holds when this is called from onCreate.
        mailAdapter = new MailAdapter(getActivity(), new HashMap<String, Object>(), isActionEnabled);
        // Annotation support is read from the app's private preferences and is off when the key
        // was never written.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("de.pelmelin.scanviewapp", Context.MODE_PRIVATE);
        mailAdapter.annotationSupport = sharedPreferences.getBoolean("AnnotationSupport", false);

        // Setting the listener for handling the action when the
        // annotation button is clicked.
        mailAdapter.annotationButtonClickListener = annotationButtonClickListener;

        // Setting the listener for handling the action when the
        // information button is clicked
        mailAdapter.infoButtonClickListener = infoButtonClickListener;

        // Setting the listener for handling the action when the
        // history button is clicked
        mailAdapter.historyButtonClickListener = historyButtonClickListener;

        // Setting the listener for handling the action when the
        // document notes button is clicked
        mailAdapter.docNotesButtonClickListener = docNotesButtonClickListener;

        // The listener fields are initialized during construction, so they are already non-null
        // when onCreate calls this method.
        mailAdapter.itemNotesButtonClickListener = itemNotesButtonClickListener;
        setListAdapter(mailAdapter);
    }

    /**
     * The click action for showing the notes associated to an item
     */
    public View.OnClickListener itemNotesButtonClickListener = new View.OnClickListener() {
        // The clicked button sits directly inside the row view, so its parent is the row whose
        // list position is looked up. If the nesting changes, getPositionForView returns
        // INVALID_POSITION (-1).
        @Override
        public void onClick(View v) {
            // The view that interacted with the listener
            View parentView = (View) v.getParent();
            // Get the index of the view in the ListView
            int index = getListView().getPositionForView(parentView);
            // The adapter turns the row position into the item ID that the notes screen loads.
            String itemId = mailAdapter.getScanviewId(index);
            showNotes(itemId, ScanviewCaller.NOTES_TYPE_ITEM_NOTES);
        }
    };

    /**
     * The click action for showing the notes associated to a document
     */
    public View.OnClickListener docNotesButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The view that interacted with the listener
            View parentView = (View) v.getParent();
            // Get the index of the view in the ListView
            int index = getListView().getPositionForView(parentView);
            // A position with no item data is ignored silently.
            Map<String, Object> content = mailAdapter.getItem(index);
            if (content == null) {
                return;
            }
            // Document notes are keyed by the row's "DocumentID" value, whereas item notes use the
            // adapter's item ID.
            String docId = (String) content.get("DocumentID");
            showNotes(docId, ScanviewCaller.NOTES_TYPE_DOCUMENT_NOTES);
        }
    };

    /**
     * The click action for showing the history
     */
    public View.OnClickListener historyButtonClickListener = new View.OnClickListener() {
        // The displayed list must be rebuilt from the new flag before notifyDataSetChanged, or the
        // redraw would still show the old set of rows. A second click hides the history again.
        @Override
        public void onClick(View v) {
            // Toggle the display mode
            mailAdapter.showHistory = !mailAdapter.showHistory;
            // Refresh adapter's display list in order to show
            // or hide the history of a document.
            mailAdapter.setDisplayedList();
            // Refresh the document items
            mailAdapter.notifyDataSetChanged();
        }
    };

    /**
     * The click action for showing information about the item
     */
    public View.OnClickListener infoButtonClickListener = new View.OnClickListener() {
        // The row position is found the same way as for the notes buttons and is handed to
        // showInfo.
        @Override
        public void onClick(View v) {
            // The view that interacted with the listener
            View parentView = (View) v.getParent();
            // Get the index of the view in the ListView
            int index = getListView().getPositionForView(parentView);
            showInfo(index);
        }
    };

    /**
     * The click action for showing the data of a certain item
     * in annotation mode.
     */
    public View.OnClickListener annotationButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The view that interacted with the listener
            View parentView = (View) v.getParent();
            // Get the index of the view in the ListView
            int index = getListView().getPositionForView(parentView);
            // This button passes mode 3 to showItem, whereas a plain tap on a document row passes
            // 0.
            showItem(index, Scanview.ITEM_DOWNLOAD_TYPE_BURN_IN_ANNOTATIONS);
        }
    };

    /**
     * Refresh the mails
     */
    private void refreshMails() {
        // The listener is null between onDetach and the next attach, and then no refresh happens.
        if (mListener != null) {
            mListener.doRefresh();
        }
    }

    /**
     * Perform the pseudo-chained task of retrieving the
     * mail and its documents
     */
    void getMail() {
        // Both tasks are created fresh on every call because an AsyncTask can be executed only
        // once. Only the mail task is executed here; the documents task is started from the mail
        // task's onPostExecute. It therefore must exist before the mail task finishes, and it gets
        // its view at that point.
        getScanviewMailDocumentsTask = new GetScanviewMailDocumentsTask();
        getScanviewMailDocumentsTask.setContext(getActivity());
        getScanviewMailTask = new GetScanviewMailTask();
        getScanviewMailTask.setContext(getActivity());
        // Set the view for displaying warnings
        getScanviewMailTask.setView(view);
        getScanviewMailTask.execute(mailFromInbox);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row's "toDisplay" value picks the action: document rows open the viewer or download
        // the item, and stamp rows continue the workflow. Any other row does nothing.
        super.onListItemClick(l, v, position, id);
        Map<String, Object> item = mailAdapter.getItem(position);
        if (item == null) {
            return;
        }
        if (item.get("toDisplay") == "documentDetail") {
            // The ViewerSupport preference defaults to false, in which case the item is opened
            // through showItem in mode 0.
            boolean viewerSupport = getActivity()
                    .getSharedPreferences("de.pelmelin.scanviewapp", Context.MODE_PRIVATE).getBoolean("ViewerSupport", false);
            if (viewerSupport) {
                // The viewer activity receives the row's item ID under the "ItemId" extra.
                Intent i = new Intent(getActivity(), LeadToolsActivity.class);
                i.putExtra("ItemId", mailAdapter.getScanviewId(position));
                startActivity(i);
            } else {
                showItem(position, Scanview.ITEM_DOWNLOAD_TYPE_NORMAL);
            }
        } else if (item.get("toDisplay") == "stamp") {
            continueWorkflow(item);
        }
    }

    /**
     * Retrieve the information about the document and display them
     * to the user.
     * @param position the position of the clicked item
     */
    public void showInfo(int position) {
        // The loading toast appears before the null check, so it also shows for a position without
        // item data.
        ScanviewHelper.showToast(view, getString(R.string.loading_info));
        Map<String, Object> documentContent = mailAdapter.getItem(position);
        if (documentContent == null) {
            return;
        }
        String docId = (String) documentContent.get("DocumentID");

        // Tapping info again while a lookup runs stops the earlier request's network call before
        // the new task starts.
        if (getScanviewDocumentTask != null) {
            getScanviewDocumentTask.cancelNetworkConnection();
        }
        getScanviewDocumentTask = new GetScanviewDocumentTask();
        getScanviewDocumentTask.setContext(getActivity());
        getScanviewDocumentTask.setView(view);
        // Only the document ID is passed; the result is shown by updating the adapter in the
        // task's onPostExecute.
        getScanviewDocumentTask.execute(docId);
    }

    /**
     * Perform the action of continuing the workflow
     * asynchronously.
     * @param item the map that contains the stamp id.
     */
    public void continueWorkflow(Map<String, Object> item) {

        // A second stamp tap stops the previous workflow call's network connection before a new
        // task is built.
        if (scanviewContinueWorkflowTask != null) {
            scanviewContinueWorkflowTask.cancelNetworkConnection();
        }
        // The mail ID and workflow values come from the adapter, which the mail task filled after
        // the mail loaded.
        scanviewContinueWorkflowTask = new ScanviewContinueWorkflowTask(
                mailAdapter.getScanviewMailId(), mailAdapter.isWorkflowMail(),
                mailAdapter.isUseExternalWorkFlow(), mailAdapter.getWorkflowID(),
                mailAdapter.getWorkflowProcID(), mailAdapter.getWorkflowTaskID());
        scanviewContinueWorkflowTask.setContext(getActivity());
        scanviewContinueWorkflowTask.setView(view);
        // The stamp row's "ID" value becomes the stamp ID sent with the workflow call.
        scanviewContinueWorkflowTask.execute((String) item.get("ID"));
    }

    /**
     * Open the document associated with an email in a new activity.
     * The associated document can be displayed in two different modes: document
     * download mode (for opening the document in an external application), or
     * annotation mode (for showing the document with annotations selected by the user)
     * @param position the position of the clicked item
     * @param mode the mode for displaying the document
     */
    public void showItem(int position, int mode) {
        // Any download still running for an earlier tap has its network connection stopped first.
        if (getScanviewItemDataTask != null) {
            getScanviewItemDataTask.cancelNetworkConnection();
        }
        getScanviewItemDataTask =
                new GetScanviewItemDataTask(getActivity(), getActivity(), mailAdapter.getItem(position), mode);
        getScanviewItemDataTask.setView(view);
        // A file that already exists locally is shown straight away with no network call.
        // Otherwise it is downloaded by the row's item ID and shown when the task completes.
        if (getScanviewItemDataTask.fileExists()) {
            getScanviewItemDataTask.displayContent();
        } else {
            getScanviewItemDataTask.execute(mailAdapter.getScanviewId(position));
        }

    }

    /**
     * The interface needed for refreshing the emails and for
     * communicating with the <b>MailsActivity</b> activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called after a workflow step succeeds so the host can reload the mail list.
         */
        void doRefresh();
    }

    /**
     * Task for processing asynchronously the process of continuing
     * the workflow of the email.
     */
    private class ScanviewContinueWorkflowTask
            extends ScanviewAsyncTask<String, Void, Boolean> {

        /**
         * The ID of the email
         */
        private String mailId = null;

        /**
         * The ID of the stamp associated with the email
         */
        private String stampId = null;

        /**
         * Attribute necessary for processing the workflow
         * correctly: check the documentation for a complete
         * explanation about its usage and meaning.
         */
        private boolean isWorkflowMail = false;
        /**
         * These three values are only sent when both isWorkflowMail and useExternalWorkFlow are
         * true.
         */
        private boolean useExternalWorkFlow = false;
        private int workflowID = 0;
        private String workflowTaskID = null;
        private String workflowProcID = null;

        /**
         * The parameters come in the order mail ID, flags, workflow ID, process ID, task ID.
         * Swapping the two String IDs at a call site would not be caught by the compiler.
         */
        public ScanviewContinueWorkflowTask(String mailId, boolean isWorkflowMail,
                                            boolean useExternalWorkFlow, int workflowID,
                                            String workflowProcID, String workflowTaskID) {
            this.mailId = mailId;
            this.isWorkflowMail = isWorkflowMail;
            this.useExternalWorkFlow = useExternalWorkFlow;
            this.workflowID = workflowID;
            this.workflowProcID = workflowProcID;
            this.workflowTaskID = workflowTaskID;
        }

        @Override
        public void showSpinner(Activity activity) {
            // A modal progress dialog is used here, unlike the list loads, which show a
            // non-blocking action-bar spinner.
            progressDialog = ProgressDialog.show(
                    activity,
                    getString(R.string.wait),
                    getString(R.string.workflow_continue)
            );
            progressDialog.setIndeterminate(true);
        }

        @Override
        public void hideSpinner() {
            // The dialog is only dismissed when showSpinner actually created one.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showSpinner(getActivity());
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The caller is set up on the background thread before each request.
            scanviewCaller.setupScanview(context);
            stampId = params[0];
            // Example: a workflow mail with external workflow off takes the two-argument call.
            // Only when both flags are true is the overload with the external workflow values
            // used.
            if (isWorkflowMail && useExternalWorkFlow) {
                return scanviewCaller.scanview.continueWorkflow(
                        mailId, stampId, true,
                        workflowID, workflowTaskID, workflowProcID
                );
            }
            return scanviewCaller.scanview.continueWorkflow(mailId, stampId);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The spinner is dismissed on both the success and the error path.
            hideSpinner();
            Logger.d(TAG, "Canceled? " + String.valueOf(doCancel));
            // A result counts as success only if the call returned true and the task was not
            // marked as cancelled.
            if (success && !doCancel) {
                String successMessage = getString(R.string.workflow_action_success);
                // After the success toast the host activity reloads the mails, since the mail has
                // moved on in its workflow.
                ScanviewHelper.showToast(view, successMessage);
                // Refresh all the mails
                refreshMails();
            } else {
                String errorMessage = getString(R.string.workflow_action_error);
                // A false result and a cancelled task both end in the same error toast.
                showToastError(errorMessage);
            }
        }
    }

    /**
     * Task for retrieving asynchronously the information about
     * the document associated with an email.
     */
    private class GetScanviewDocumentTask
            extends ScanviewAsyncTask<String, Void, Map<String, Object>> {

        /**
         * The id of the requested document
         */
        private String docId = null;

        public GetScanviewDocumentTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The lookup shows only the action-bar spinner, so the list stays usable meanwhile.
            showActionBarSpinner(getActivity());
        }

        @Override
        protected Map<String, Object> doInBackground(String... docIds) {
            // The caller is set up, then the document is requested by the single ID passed to
            // execute.
            scanviewCaller.setupScanview(context);
            docId = docIds[0];
            return scanviewCaller.scanview.getDocument(docId);
        }

        @Override
        protected void onPostExecute(Map<String, Object> documentContents) {
            // The spinner is hidden before the result is checked, so it also disappears on errors.
            hideActionBarSpinner(getActivity());

            Logger.d(TAG, "Canceled? " + String.valueOf(doCancel));
            // The fetched document data is stored in the adapter and the list is redrawn to show
            // it.
            if (documentContents != null && !doCancel) {
                // Update and refresh the adapter with the retrieved data
                mailAdapter.setDocumentContent(documentContents);
                mailAdapter.notifyDataSetChanged();
            } else {
                showToastError(getString(R.string.error_unable_to_load_document));
            }
        }
    }

    /**
     * Task for retrieving asynchronously the documents associated
     * to an email.
     */
    private class GetScanviewMailDocumentsTask
            extends ScanviewAsyncTask<GetMailDocuments, Void, ArrayList<Map<String, Object>>> {

        /**
         * The id of the email
         */
        private String mailId = null;

        public GetScanviewMailDocumentsTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showActionBarSpinner(getActivity());
        }

        @Override
        protected ArrayList<Map<String, Object>> doInBackground(GetMailDocuments... mails) {
            // The caller is set up on the background thread before the request.
            scanviewCaller.setupScanview(context);

            GetMailDocuments mail = mails[0];

            // The mail ID and all workflow values come from the transfer object built by the mail
            // task.
            mailId = mail.getMailID();

            // (mailId, isWorkflowMail, useExternalWorkFlow, workflowID,
            //  workflowTaskID, workflowProcID)

            return scanviewCaller.scanview.fetchMailDocuments(
                    mailId, mail.isWorkflowMail(), mail.isUseExternalWorkFlow(),
                    mail.getWorkflowID(), mail.getWorkflowTaskID(), mail.getWorkflowProcID()
            );
        }

        @Override
        protected void onPostExecute(ArrayList<Map<String, Object>> mailDocumentsContent) {
            hideActionBarSpinner(getActivity());

            Logger.d(TAG, "Canceled? " + String.valueOf(doCancel));
            // Only a non-null list from a task that was not cancelled replaces the adapter's
            // documents; otherwise the error toast is shown.
            if (mailDocumentsContent != null && !doCancel) {
                // Update and refresh the adapter with the retrieved data
                mailAdapter.setMailDocumentsContent(mailDocumentsContent);
                mailAdapter.notifyDataSetChanged();
            } else {
                showToastError(getString(R.string.error_unable_to_load_mail_documents));
            }
        }
    }

    /**
     * Class representing a transfer object between the
     * <b>GetScanviewMailTask</b> and the <b>GetScanviewMailDocumentsTask</b>.
     */
    private class GetMailDocuments {

        /**
         * Holds the values the mail task computed, so the documents request uses exactly the same
         * parameters as the mail fetch.
         */
        private String mailID;
        private boolean isWorkflowMail;
        private boolean useExternalWorkFlow;
        private int workflowID;
        private String workflowTaskID;
        private String workflowProcID;

        /**
         * These are the key names in the inbox mail map. The mail task reads them through this
         * class, so both tasks share one set of keys.
         */
        private static final String IsWorkflowMail = "IsWorkflowMail";
        private static final String UseExternalWorkFlow = "UseExternalWorkFlow";
        private static final String WorkflowID = "WorkflowID";
        private static final String WorkflowTaskID = "WorkflowTaskID";
        private static final String WorkflowProcID = "WorkflowProcID";

        public boolean isWorkflowMail() {
            return isWorkflowMail;
        }

        public void setIsWorkflowMail(boolean isWorkflowMail) {
            this.isWorkflowMail = isWorkflowMail;
        }

        public String getMailID() {
            return mailID;
        }

        public void setMailID(String mailID) {
            this.mailID = mailID;
        }

        public boolean isUseExternalWorkFlow() {
            return useExternalWorkFlow;
        }

        public void setUseExternalWorkFlow(boolean useExternalWorkFlow) {
            this.useExternalWorkFlow = useExternalWorkFlow;
        }

        public int getWorkflowID() {
            return workflowID;
        }

        public void setWorkflowID(int workflowID) {
            this.workflowID = workflowID;
        }

        public String getWorkflowProcID() {
            return workflowProcID;
        }

        public void setWorkflowProcID(String workflowProcID) {
            this.workflowProcID = workflowProcID;
        }

        public String getWorkflowTaskID() {
            return workflowTaskID;
        }

        public void setWorkflowTaskID(String workflowTaskID) {
            this.workflowTaskID = workflowTaskID;
        }


    }

    /**
     * Task for retrieving asynchronously the email and
     * its workflow information.
     */
    private class GetScanviewMailTask
            extends ScanviewAsyncTask<Map<String, Object>, Void, Map<String, Object>> {

        /**
         * The id of the requested email
         */
        private String mailId;

        /**
         * Flag showing whether the current email is an email
         * used during the Workflow. For more info check
         * the documentation about the API.
         */
        public boolean isWorkflowMail = true;

        /**
         * Flag showing whether the current email is an email
         * used during the External Workflow. For more info check
         * the documentation about the API.
         */
        private boolean useExternalWorkflow;

        /**
         * Internal ID of the email. Needed for the External
         * Workflow, check the API documentation for better
         * understanding this field.
         */
        private int workflowID;

        /**
         * Internal ID of the email. Needed for the External
         * Workflow, check the API documentation for better
         * understanding this field.
         */
        private String workflowTaskID;

        /**
         * Internal ID of the email. Needed for the External
         * Workflow, check the API documentation for better
         * understanding this field.
         */
        private String workflowProcID;

        /**
         * The inbox map passed to execute, kept after doInBackground reads it.
         */
        private Map<String, Object> mail = null;

        public GetScanviewMailTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showActionBarSpinner(getActivity());
        }

        @Override
        protected Map<String, Object> doInBackground(Map<String, Object>... mails) {
            scanviewCaller.setupScanview(context);

            // A missing map yields null, which onPostExecute turns into the load-error toast.
            if (mails == null || mails[0] == null) {
                return null;
            }

            mail = mails[0];

            // The mail's "ID" entry is cast to String, so it must be stored as a String or null.
            mailId = (String) mail.get("ID");


            // The value may be stored as a Boolean or as text, so it is compared through toString.
            // A missing key gives false, "TRUE" gives true and "yes" gives false.
            isWorkflowMail = mail.containsKey(GetMailDocuments.IsWorkflowMail) &&
                    Boolean.parseBoolean(mail.get(GetMailDocuments.IsWorkflowMail).toString());

            useExternalWorkflow = mail.containsKey(GetMailDocuments.UseExternalWorkFlow) &&
                    Boolean.parseBoolean(mail.get(GetMailDocuments.UseExternalWorkFlow).toString());

            // The ID may arrive as a number such as 42.0, so it is parsed as a double and
            // truncated: "42.0" gives 42, "42.9" gives 42, and a missing key gives 0. Text that is
            // not a number throws NumberFormatException on the background thread.
            workflowID = mail.containsKey(GetMailDocuments.WorkflowID) ? (int) Double.parseDouble(
                    mail.get(GetMailDocuments.WorkflowID).toString()) : 0;

            // A missing key or a null value both leave the ID null. A non-String value fails the
            // cast.
            workflowProcID = mail.containsKey(GetMailDocuments.WorkflowProcID) ?
                    (String) mail.get(GetMailDocuments.WorkflowProcID) : null;

            workflowTaskID = mail.containsKey(GetMailDocuments.WorkflowTaskID) ?
                    (String) mail.get(GetMailDocuments.WorkflowTaskID) : null;

            // The process ID is passed before the task ID here, matching the order fetchMail is
            // called with.
            return  scanviewCaller.scanview.fetchMail(mailId, isWorkflowMail, useExternalWorkflow, workflowID, workflowProcID, workflowTaskID);
        }

        @Override
        protected void onPostExecute(Map<String, Object> mailContent) {
            // The action-bar spinner is hidden on both paths.
            hideActionBarSpinner(getActivity());

            Logger.d(TAG, "Canceled? " + String.valueOf(doCancel));
            // Only a non-null mail from a task that was not cancelled updates the adapter and
            // starts the documents fetch.
            if (mailContent != null && !doCancel) {
                Logger.d(TAG, mailContent + "");
                // Update and refresh the adapter with the retrieved data
                mailAdapter.setMailContent(mailContent);
                // Clear previous documents posted on the
                // adapter.
                mailAdapter.setMailDocumentsContent(null);
                // The adapter keeps these workflow values because continueWorkflow later reads
                // them back from it.
                mailAdapter.setUseExternalWorkFlow(useExternalWorkflow);
                mailAdapter.setWorkflowProcID(workflowProcID);
                mailAdapter.setWorkflowTaskID(workflowTaskID);
                mailAdapter.notifyDataSetChanged();
                // Now fetch the mail documents
                GetMailDocuments parametersObject = new GetMailDocuments();
                // The documents request is built from the same values parsed from the inbox map in
                // doInBackground.
                parametersObject.setMailID(mailId);
                parametersObject.setIsWorkflowMail(isWorkflowMail);
                parametersObject.setUseExternalWorkFlow(useExternalWorkflow);
                parametersObject.setWorkflowID(workflowID);
                parametersObject.setWorkflowTaskID(workflowTaskID);
                parametersObject.setWorkflowProcID(workflowProcID);
                // The documents task gets its view only here, just before it runs.
                getScanviewMailDocumentsTask.setView(view);
                // The documents are fetched only after the mail loaded; on a mail failure they are
                // not requested at all.
                getScanviewMailDocumentsTask.execute(parametersObject);
            } else {
                // A failed or cancelled mail load leaves the adapter unchanged and shows only this
                // toast.
                showToastError(getString(R.string.error_unable_to_load_mail));
            }
        }
    }

}

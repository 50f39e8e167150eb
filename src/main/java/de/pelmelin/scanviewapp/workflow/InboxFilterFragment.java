/*
 * Loads inbox mails or reminders from the Scanview service in the background, keeps the raw list,
 * and shows it as a two-level tree of workflow names and their stations or recipients. Two
 * separate filters apply. mFilter is chosen in InboxMailFilterActivity, comes back through
 * onActivityResult, and decides which list is fetched. activeMailFilter is chosen in a dialog and
 * narrows the already fetched list without a new request. Every fetch and every dialog choice ends
 * in initializeTreeView, which builds the tree from rawMails through applyFilter and
 * createTreeData, and tapping a leaf opens its mails in a MailsFragment.
 */
package de.pelmelin.scanviewapp.workflow;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.Utilities;
import de.pelmelin.scanviewapp.helpers.ScanviewAsyncTask;
import de.pelmelin.scanviewapp.helpers.holders.ScanviewTreeIconHolder;
import de.pelmelin.scanviewapp.utils.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class InboxFilterFragment extends Fragment {

    private RelativeLayout rootContainer;
    private static final String TAG = InboxFilterFragment.class.getSimpleName();
    /**
     * Request code for InboxMailFilterActivity; a result is accepted only with this code together
     * with result code 1001.
     */
    private static final int REQUEST_CODE_START_FILTER = 121;
    private GetScanviewMailsTask mGetScanviewMailsTask;
    private TextView mTvFilterText;
    /**
     * A value of 0 fetches current inbox mails and any other value fetches reminders; the same
     * value is sent to InboxMailFilterActivity and read back from it.
     */
    private int mFilter = Constants.FILTER_CURRENT_MESSAGE;
    private AndroidTreeView treeView = null;
    /**
     * Holds the last successful fetch result; applyFilter reads it, so it stays empty until a task
     * first finishes with a list.
     */
    private ArrayList<Map<String, Object>> rawMails = new ArrayList<>();
    /**
     * Ordinal of WorkflowFilterEnum, also used as the preselected row of the filter dialog, so the
     * dialog rows must follow the enum order.
     */
    public int activeMailFilter = WorkflowFilterEnum.WORKFLOW_FILTER_ALL.ordinal();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_inbox_filter_tree, container, false);
        rootContainer = fragmentView.findViewById(R.id.root_container);
        setHasOptionsMenu(true);
        View viewFilter = fragmentView.findViewById(R.id.view_filter_strip);
        // The current fetch choice is passed along so the filter screen can preselect the matching
        // option.
        viewFilter.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), InboxMailFilterActivity.class);
            intent.putExtra("filter", mFilter);
            startActivityForResult(intent, REQUEST_CODE_START_FILTER);
        });
        mTvFilterText = fragmentView.findViewById(R.id.tv_filter_text);
        mGetScanviewMailsTask = new GetScanviewMailsTask();
        mGetScanviewMailsTask.setContext(getActivity());
        // The fetch starts together with the view, and the tree is built once onPostExecute runs;
        // rootContainer must already be set by then.
        mGetScanviewMailsTask.execute();
        return fragmentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.workflow, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_filter:
                filter();
                break;
            case R.id.action_refresh:
                refresh();
                break;
            default:
                break;
        }
        // Items handled above still fall through to the superclass, which decides the return
        // value.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the code InboxMailFilterActivity sets when its tick is pressed; any other way of
        // leaving that screen does not change the fetch.
        if (requestCode == REQUEST_CODE_START_FILTER && resultCode == Constants.RESULT_CODE_FILTER_INBOX) {
            mFilter = data.getIntExtra("filter", 0);
            if (mFilter == Constants.FILTER_CURRENT_MESSAGE) {
                mTvFilterText.setText(getString(R.string.lbl_current_messages));
            } else {
                mTvFilterText.setText(getString(R.string.lbl_reminders_only));
            }
            // A fetch still in progress has its network connection cancelled before a new task
            // with the new mFilter replaces it.
            if (mGetScanviewMailsTask.getStatus() != AsyncTask.Status.FINISHED) {
                mGetScanviewMailsTask.cancelNetworkConnection();
            }
            mGetScanviewMailsTask = new GetScanviewMailsTask();
            mGetScanviewMailsTask.setContext(getActivity());
            mGetScanviewMailsTask.execute();
        }

    }

    public void filter() {
        // The dialog works on rawMails, so it is offered only after the current fetch has
        // finished; otherwise the menu tap does nothing.
        if (mGetScanviewMailsTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        selectMailsFilter();
    }

    public void selectMailsFilter() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        dialogBuilder.setTitle(getString(R.string.select_filter))
                .setSingleChoiceItems(getResources().getStringArray(R.array.workflow_filters), activeMailFilter, (dialog, which) -> {
                    activeMailFilter = which;
                    initializeTreeView();
                    dialog.dismiss();
                });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    public void refresh() {
        // A new task starts only after the previous one has finished, so refresh taps during
        // loading are ignored. An AsyncTask can run only once, which is why a new instance is
        // created.
        if (mGetScanviewMailsTask.getStatus() == AsyncTask.Status.FINISHED) {
            mGetScanviewMailsTask = new GetScanviewMailsTask();
            mGetScanviewMailsTask.setContext(getActivity());
            mGetScanviewMailsTask.execute();
        }
    }

    private class GetScanviewMailsTask extends ScanviewAsyncTask<Void, Void, ArrayList<Map<String, Object>>> {

        /**
         * Nothing here sets this to true, so fetchInboxMails is always called with false.
         */
        public boolean onlyNew = false;

        public GetScanviewMailsTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showActionBarSpinner(InboxFilterFragment.this.getActivity());
        }

        @Override
        protected ArrayList<Map<String, Object>> doInBackground(Void... params) {
            scanviewCaller.setupScanview(context);
            ArrayList<Map<String, Object>> list;
            if (mFilter == Constants.FILTER_CURRENT_MESSAGE) {
                list = scanviewCaller.scanview.fetchInboxMails(onlyNew);
            } else {
                list = scanviewCaller.scanview.fetchReminders();
            }
            // The session is saved only when the call returned a list; a null result leaves the
            // session as it was.
            if (list != null) {
                scanviewCaller.saveScanviewSessionFromResponse(context);
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<Map<String, Object>> result) {
            hideActionBarSpinner(InboxFilterFragment.this.getActivity());
            // A list is applied only if the task was not flagged with doCancel, while a null
            // result shows the no-mails toast even in that case.
            if (result != null && !doCancel) {
                rawMails = result;
                initializeTreeView();
            } else if (result == null) {
                showToastError(InboxFilterFragment.this.getString(R.string.no_mails_found));
            }
        }
    }

    private void applyFilter(int filterIndex) {

        activeMailFilter = filterIndex;

        ArrayList<Map<String, Object>> filteredMails = new ArrayList<>();

        // The All filter uses the same list object as rawMails rather than a copy.
        if (filterIndex == WorkflowFilterEnum.WORKFLOW_FILTER_ALL.ordinal()) {
            filteredMails = rawMails;
        } else {
            if (rawMails.size() > 0) {
                for (Map<String, Object> mail : rawMails) {
                    // Mails without an IsWorkflowMail value are dropped by every filter except
                    // All.
                    if (mail.get("IsWorkflowMail") != null) {
                        if ((Boolean) mail.get("IsWorkflowMail") == true && filterIndex == WorkflowFilterEnum.WORKFLOW_FILTER_WORKFLOW.ordinal()) {
                            filteredMails.add(mail);
                        } else if ((Boolean) mail.get("IsWorkflowMail") == true && (Boolean) mail.get("WorkflowDone") == false && filterIndex == WorkflowFilterEnum.WORKFLOW_FILTER_WORKFLOW_NOT_DONE.ordinal()) {
                            filteredMails.add(mail);
                        }
                    }
                }
            }
        }
        TreeNode rootNode = createTreeData(filteredMails);
        // treeView must already exist, which holds because this is only called from
        // initializeTreeView after the view is created.
        treeView.setRoot(rootNode);

    }

    /**
     * Groups mails by workflow name, then by station or recipient, into lists of mails, and turns
     * that grouping into tree nodes. For example, mails (A, X), (A, X) and (A, Y) give node A with
     * child X holding two mails and child Y holding one. Because HashMap is used, the order of the
     * nodes is not defined.
     */
    private TreeNode createTreeData(ArrayList<Map<String, Object>> mails) {
        TreeNode rootNode = TreeNode.root();
        ScanviewTreeIconHolder.setToggleIcons(R.drawable.ic_chevron_right, R.drawable.ic_keyboard_arrow_up, R.drawable.ic_keyboard_arrow_down_black);
        // workflow name -> (station or recipient -> mails)
        Map<String, Object> sorted = new HashMap<>();
        for (Map<String, Object> mail : mails) {
            // String.valueOf turns a missing value into the text "null", which is the key that the
            // node-building loop below labels as internal.
            String wfName = String.valueOf(mail.get("WorkflowName"));
            String recipient = String.valueOf(mail.get("StationOrRecipient"));
            if (!Utilities.stringIsNotNullOrEmpty(wfName) || !Utilities.stringIsNotNullOrEmpty(recipient)) {
                continue;
            }
            // For the first mail of a workflow, this creates its recipient map with a one-element
            // list.
            if (sorted.get(wfName) == null) {
                Map<String, Object> recipients = new HashMap<>();
                List<Map<String, Object>> inboxMails = new ArrayList<>();
                inboxMails.add(mail);
                recipients.put(recipient, inboxMails);
                sorted.put(wfName, recipients);
            } else {
                Map<String, Object> recipientNode = (Map<String, Object>) sorted.get(wfName);
                if (recipientNode.get(recipient) == null) {
                    List<Map<String, Object>> inboxMails = new ArrayList<>();
                    inboxMails.add(mail);
                    ((Map<String, Object>) sorted.get(wfName)).remove(recipient);
                    ((Map<String, Object>) sorted.get(wfName)).put(recipient, inboxMails);
                } else if (recipientNode.get(recipient) != null) {
                    List<Map<String, Object>> list = (List<Map<String, Object>>) ((Map<String, Object>) sorted.get(wfName)).get(recipient);
                    if (list == null || list.size() == 0) {
                        List<Map<String, Object>> inboxMails = new ArrayList<>();
                        inboxMails.add(mail);
                        ((Map<String, Object>) sorted.get(wfName)).put(recipient, inboxMails);
                    } else {
                        // The list is changed in place and put back under the same key, so the map
                        // still holds the same list object.
                        list.add(mail);
                        ((Map<String, Object>) sorted.get(wfName)).remove(recipient);
                        ((Map<String, Object>) sorted.get(wfName)).put(recipient, list);
                    }
                }
            }
        }

        for (Map.Entry<String, Object> wfEntry : sorted.entrySet()) {
            // Workflows whose name contains svUCAdHocWorkflow_ are left out of the tree entirely.
            if (wfEntry.getKey().contains("svUCAdHocWorkflow_")) {
                continue;
            }
            Log.e(TAG, "workflow key " + wfEntry.getKey());
            TreeNode workflowNode = new TreeNode(new ScanviewTreeIconHolder.IconTreeItem<>(R.mipmap.mail_unread_icon, wfEntry.getKey().equals("null") ? getString(R.string.internal) : wfEntry.getKey(), null, null, true));
            // The "null" group is shown with the internal label but gets no child nodes, so its
            // mails are not listed under it.
            if (wfEntry.getValue() != null && !wfEntry.getKey().equals("null")) {
                List<TreeNode> recipientNodes = new LinkedList<>();
                for (Map.Entry<String, Object> rcptEntry : ((Map<String, Object>) wfEntry.getValue()).entrySet()) {
                    Log.e(TAG, "workflow child key" + rcptEntry.getKey());
                    // Each recipient node carries its mail list as its item, which the click
                    // listener in initializeTreeView reads back.
                    recipientNodes.add(new TreeNode(new ScanviewTreeIconHolder.IconTreeItem<List<Map<String, Object>>>(R.mipmap.mail_workflow_icon, rcptEntry.getKey(), (List<Map<String, Object>>) rcptEntry.getValue(), null, true)));
                }

                workflowNode.addChildren(recipientNodes);
            }
            rootNode.addChild(workflowNode);
        }
        return rootNode;
    }

    private void initializeTreeView() {
        // A new AndroidTreeView is created on every call, that is, after each fetch and after each
        // filter change in the dialog.
        treeView = new AndroidTreeView(getActivity());
        treeView.setDefaultAnimation(true);
        treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom, true);
        treeView.setDefaultViewHolder(ScanviewTreeIconHolder.class);
        applyFilter(activeMailFilter);

        treeView.setDefaultNodeClickListener((node, value) -> {
            // Only nodes without children open mails; the cast below expects the list item that
            // createTreeData sets on recipient nodes.
            if (node.getChildren().size() == 0) {
                Log.e(TAG, "nodeclicklistner value class " + value.getClass().getSimpleName());
                ArrayList<Map<String, Object>> mails = (ArrayList<Map<String, Object>>) ((ScanviewTreeIconHolder.IconTreeItem) value).item;
                // The mails are handed over through the InboxMailsHolder singleton rather than the
                // bundle, which carries only the inbox marker and the flag that hides refresh.
                InboxMailsHolder.getInstance().setData(mails);
                MailsFragment inboxMailFragment = new MailsFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("Inbox_Outbox", Constants.INBOX_INTENT_ID);
                bundle.putBoolean("DoNotShowRefreshIcon", true);
                inboxMailFragment.setArguments(bundle);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.container_content, inboxMailFragment);
                // The list is added over container_content with a back-stack entry, so a back
                // press that reaches the default handling pops it and shows the tree again.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        View view = treeView.getView(R.style.TreeContainerStyle);
        view.setLayoutParams(rootContainer.getLayoutParams());
        // The new tree replaces the one shown before and takes rootContainer's own layout params.
        rootContainer.removeAllViews();
        rootContainer.addView(view, 0);
    }
}

/*
 * Hosts the mailbox screen, where a bottom navigation bar swaps the content of container_content
 * between an inbox list, an outbox list, a filter fragment and two document folder lists, while
 * the activity itself serves as listener for all four fragment types. Selecting a mail adds a
 * MailFragment on top of the list, and back removes it again; selecting a document replaces the
 * list and pushes a back stack entry. Mail deletion runs in a background task, and doRefresh
 * reloads the open mail and any attached inbox or outbox list.
 */
package de.pelmelin.scanviewapp.workflow;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.ScanviewBaseActivity;
import de.pelmelin.scanviewapp.content.DrawerAdapter;
import de.pelmelin.scanviewapp.documents.DocumentFragment;
import de.pelmelin.scanviewapp.documents.DocumentsActivity;
import de.pelmelin.scanviewapp.documents.DocumentsFragment;
import de.pelmelin.scanviewapp.helpers.ScanviewAsyncTask;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;
import de.pelmelin.scanviewapp.utils.Constants;

import java.util.Map;

public class WorkSpace extends ScanviewBaseActivity implements
        BottomNavigationView.OnNavigationItemSelectedListener,
        MailsFragment.OnFragmentInteractionListener,
        MailFragment.OnFragmentInteractionListener,
        DocumentsFragment.OnFragmentInteractionListener,
        DocumentFragment.OnFragmentInteractionListener {

    /**
     * Built once with the activity and reused on every tap of their tab; inbox and outbox share
     * one class and differ only by their "Inbox_Outbox" argument.
     */
    final MailsFragment inboxFragment = new MailsFragment();
    final MailsFragment outboxFragment = new MailsFragment();
    final InboxFilterFragment workflowsFragment = new InboxFilterFragment();
    final DocumentsFragment deletedFragment = new DocumentsFragment();
    final DocumentsFragment recentlyEditedFragment = new DocumentsFragment();
    private FragmentTransaction transaction;
    /**
     * Holds the arguments for the next fragment; onCreate's instance stays with inboxFragment, and
     * each navigation tap replaces it with a fresh one.
     */
    private Bundle bundle = new Bundle();
    /**
     * This activity as a Context, for building intents and for the delete task's spinner calls.
     */
    private final Context activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_box);
        initializeNavigationDrawer();
        setCurrentPosInMenu(DrawerAdapter.MAILBOX);
        // Fragment Call
        transaction = getFragmentManager().beginTransaction();
        // MailsFragment reads "Inbox_Outbox" in both onCreate and onCreateView, so the arguments
        // must be set before the commit lets the fragment be created.
        bundle.putInt("Inbox_Outbox", Constants.INBOX_INTENT_ID);
        inboxFragment.setArguments(bundle);
        // No back stack entry is added here, so back on the first inbox falls through to normal
        // back handling.
        transaction.replace(R.id.container_content, inboxFragment);
        transaction.commit();
        BottomNavigationView navigation = findViewById(R.id.workspace_bottom_nav_view);
        navigation.setOnNavigationItemSelectedListener(this);
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        transaction = getFragmentManager().beginTransaction();
        // A fresh Bundle per tap, so arguments given to one fragment are not later changed through
        // another. Each fragment keeps the arguments it got first, since they never change and an
        // active fragment may not take new ones.
        bundle = new Bundle();
        switch (item.getItemId()) {
            case R.id.inbox:
                bundle.putInt("Inbox_Outbox", Constants.INBOX_INTENT_ID);
                // The inbox normally already has its arguments from onCreate, so this bundle is
                // only used if that did not happen.
                if (inboxFragment.getArguments() == null) {
                    inboxFragment.setArguments(bundle);
                }
                transaction.replace(R.id.container_content, inboxFragment);
                break;
            case R.id.outbox:
                bundle.putInt("Inbox_Outbox", Constants.OUTBOX_INTENT_ID);
                if (outboxFragment.getArguments() == null) {
                    outboxFragment.setArguments(bundle);
                }
                transaction.replace(R.id.container_content, outboxFragment);
                break;
            // The filter tab is given the inbox id as well.
            case R.id.workflows:
                bundle.putInt("Inbox_Outbox", Constants.INBOX_INTENT_ID);
                if (workflowsFragment.getArguments() == null) {
                    workflowsFragment.setArguments(bundle);
                }
                transaction.replace(R.id.container_content, workflowsFragment);
                break;
            case R.id.deleted:
                Intent intent = new Intent(activity, DocumentsActivity.class);
                intent.putExtra("from_workflow", true);
                intent.putExtra("docType", ScanviewCaller.DOC_TYPE_USER_FOLDERS);
                // The built-in folder ids are passed on to DocumentsFragment; the Intent
                // only serves to build the extras bundle.
                intent.putExtra("referenceId", Constants.USER_FOLDER_ID_TRASHBIN);

                // The bundle then holds the three extras from_workflow, docType and referenceId.
                bundle = intent.getExtras();
                if (deletedFragment.getArguments() == null) {
                    deletedFragment.setArguments(bundle);
                }
                // Unlike the arguments, showSelection is set again on every tap.
                deletedFragment.showSelection = true;
                transaction.replace(R.id.container_content, deletedFragment);
                break;

            case R.id.recently_edited:
                intent = new Intent(activity, DocumentsActivity.class);
                intent.putExtra("from_workflow", true);
                intent.putExtra("docType", ScanviewCaller.DOC_TYPE_USER_FOLDERS);
                intent.putExtra("referenceId", Constants.USER_FOLDER_ID_RECENTLY_EDITED_DOCS);

                bundle = intent.getExtras();
                if (recentlyEditedFragment.getArguments() == null) {
                    recentlyEditedFragment.setArguments(bundle);
                }
                recentlyEditedFragment.showSelection = true;
                transaction.replace(R.id.container_content, recentlyEditedFragment);
                break;

        }
        // A transaction stays empty when the item id matches no case; otherwise each tab switch
        // goes on the back stack, so back returns to the tab shown before.
        if (!transaction.isEmpty()) {
            transaction.addToBackStack(null);
            transaction.commit();
        }
        // Returning true lets the tapped item appear selected.
        return true;
    }

    @Override
    public void onMailSelect(Map<String, Object> content, boolean asInbox) {
        showMail(content, asInbox);
    }

    @Override
    public void onDeleteMail(String mailId, String mailOrigin) {
        DeleteMailAsyncTask deleteMailAsyncTask = new DeleteMailAsyncTask();
        deleteMailAsyncTask.setActivity(this.getParent());
        deleteMailAsyncTask.setContext(this);
        deleteMailAsyncTask.setActivity(this);
        deleteMailAsyncTask.setView(findViewById(R.id.container_content));
        // The two strings arrive in doInBackground in this order, as mails[0] and mails[1].
        deleteMailAsyncTask.execute(mailId, mailOrigin);

    }

    @Override
    public void doRefresh() {
        // Only when a single mail is on top is its adapter cleared and the mail fetched again.
        Fragment mailFragment = getFragmentManager().findFragmentById(R.id.container_content);
        if (mailFragment instanceof MailFragment) {
            ((MailFragment) mailFragment).setNewCleanMailAdapter();
            ((MailFragment) mailFragment).getMail();
        }
        // The inbox or outbox list under the mail is reloaded as well.
        for (MailsFragment mailsFragment : new MailsFragment[]{inboxFragment, outboxFragment}) {
            // Only attached lists are refreshed, since their fetch needs the fragment's activity
            // and view; refresh itself does nothing while a fetch is still running.
            if (mailsFragment.isAdded()) {
                mailsFragment.refresh();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // DocumentFragment starts its pickers, word lists and scans on this activity.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.container_content);
        if (fragment instanceof DocumentFragment) {
            // Other fragments in the container do not receive the result from here.
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Display the complete content of a single mail in a fragment.
     *
     * @param mail    Map containing the mail properties
     * @param asInbox Display the content as inbox (true) or outbox (false) mail.
     */
    private void showMail(Map<String, Object> mail, boolean asInbox) {
        // Replaces nothing, so the list's state below is kept while the mail is shown.
        MailFragment fragment = MailFragment.newInstance(mail, asInbox);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Added over the list, which onBackPressed shows again by removing the mail.
        transaction.add(R.id.container_content, fragment);
        transaction.commit();
    }

    private void showDocument(Map<String, Object> document) {

        DocumentFragment fragment = DocumentFragment.newInstance(document);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container_content, fragment);
        // Back pops this entry and shows the tab's list again.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onDocumentSelect(Map<String, Object> document) {
        showDocument(document);
    }

    @Override
    public void onBackPressed() {
        // When no MailFragment is shown in container_content, normal back handling runs.
        Fragment mailFragment = getFragmentManager().findFragmentById(R.id.container_content);
        if (mailFragment instanceof MailFragment) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // Removing the added mail reveals the list underneath without touching the back stack.
            transaction.remove(mailFragment);
            transaction.commit();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Deletes one mail off the main thread, shows the action bar spinner while the request runs
     * and reports failure with a toast.
     */
    private class DeleteMailAsyncTask extends ScanviewAsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showActionBarSpinner(activity);
        }

        @Override
        protected Boolean doInBackground(String... mails) {
            scanviewCaller.setupScanview(this.context);

            String mailId = mails[0];
            String mailOrigin = mails[1];

            // The returned Boolean tells onPostExecute whether the server call succeeded.
            return scanviewCaller.scanview.deleteMail(mailId, mailOrigin);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            hideActionBarSpinner(activity);
            // A false result shows the unable_to_delete_mail toast; success changes nothing
            // further in this task.
            if (!result) {
                showToastError(this.context.getString(R.string.unable_to_delete_mail));
            }
        }
    }

}

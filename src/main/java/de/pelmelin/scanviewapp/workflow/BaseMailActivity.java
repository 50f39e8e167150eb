/*
 * Hosts the mail screens: a mail picked from a list opens as a MailFragment added on top of the
 * container_content area, over a list in container_mails or one added to container_content itself,
 * the back key removes that fragment before leaving the activity, and a delete request runs a
 * background task against the Scanview service. Subclasses supply the layout that holds both
 * containers, so they must exist.
 */
package de.pelmelin.scanviewapp.workflow;

import android.app.Fragment;
import android.app.FragmentTransaction;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.ScanviewBaseActivity;
import de.pelmelin.scanviewapp.helpers.ScanviewAsyncTask;

import java.util.Map;

public class BaseMailActivity extends ScanviewBaseActivity implements MailsFragment.OnFragmentInteractionListener, MailFragment.OnFragmentInteractionListener {

    @Override
    public void onMailSelect(Map<String, Object> mailItem, boolean isInbox) {
        // The isInbox flag is passed unchanged into the new MailFragment.
        showMail(mailItem, isInbox);
    }

    @Override
    public void onDeleteMail(String uid, String mailOrigin) {
        DeleteMailAsyncTask deleteMailAsyncTask = new DeleteMailAsyncTask();
        deleteMailAsyncTask.setActivity(this.getParent());
        deleteMailAsyncTask.setContext(this);
        deleteMailAsyncTask.setActivity(this);
        deleteMailAsyncTask.setView(findViewById(R.id.container_mails));
        // The parameters are positional: doInBackground reads index 0 as the uid and index 1 as
        // the mail origin, so this order must match.
        deleteMailAsyncTask.execute(uid, mailOrigin);
    }

    @Override
    public void doRefresh() {
        Fragment mailFragment = getFragmentManager().findFragmentById(R.id.container_content);
        // A MailFragment shown in the container is refreshed, and so is a mail list under it.
        if (mailFragment instanceof MailFragment) {
            ((MailFragment)mailFragment).setNewCleanMailAdapter();
            ((MailFragment)mailFragment).getMail();
        }
        Fragment mailsFragment = getFragmentManager().findFragmentById(R.id.container_mails);
        if (mailsFragment instanceof MailsFragment) {
            ((MailsFragment) mailsFragment).refresh();
        }
    }

    private void showMail(Map<String, Object> mailItem, boolean isInbox) {
        Fragment mailFragment = MailFragment.newInstance(mailItem, isInbox);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Using add rather than replace keeps the list fragment underneath, and no back-stack
        // entry is recorded, so onBackPressed removes the fragment by hand.
        transaction.add(R.id.container_content, mailFragment);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        Fragment mailFragment = getFragmentManager().findFragmentById(R.id.container_content);
        if (mailFragment instanceof MailFragment) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(mailFragment);
            transaction.commit();
        } else {
            super.onBackPressed();
        }

    }

    private class DeleteMailAsyncTask extends ScanviewAsyncTask<String, Void, Boolean> {

        public DeleteMailAsyncTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showActionBarSpinner(this.activity);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            scanviewCaller.setupScanview(context);
            String uid = params[0];
            String mailOrigin = params[1];
            return scanviewCaller.scanview.deleteMail(uid, mailOrigin);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            hideActionBarSpinner(this.activity);

            // A false result from deleteMail only shows an error toast; success leaves the screen
            // as it is.
            if (!result) {
                showToastError(context.getString(R.string.unable_to_delete_mail));
            }
        }
    }


}

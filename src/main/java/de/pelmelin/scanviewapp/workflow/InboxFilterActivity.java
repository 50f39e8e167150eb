/*
 * Opens the workflow inbox screen and, on a fresh start, places an InboxFilterFragment in
 * container_mails with the inbox marker in its arguments. It stops before that when sign-on is
 * enabled and the user is not logged in, leaving only the drawer and an empty layout.
 */
package de.pelmelin.scanviewapp.workflow;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;
import de.pelmelin.scanviewapp.utils.Constants;

public class InboxFilterActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow);
        initializeNavigationDrawer();
        ScanviewCaller scanviewCaller = new ScanviewCaller();
        if (scanviewCaller.isSignOnOptionEnabled(this) == true) {
            if (!scanviewCaller.isLoggedIn(this)) {
                return;
            }
        }
        if (findViewById(R.id.container_mails) != null) {
            // After recreation the fragment manager restores the earlier fragment, so adding
            // another one would stack a duplicate.
            if (savedInstanceState != null) {
                return;
            }
            InboxFilterFragment inboxFilterFragment = new InboxFilterFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("Inbox_Outbox", Constants.INBOX_INTENT_ID);
            inboxFilterFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container_mails, inboxFilterFragment);
            fragmentTransaction.commit();
        }

    }
}

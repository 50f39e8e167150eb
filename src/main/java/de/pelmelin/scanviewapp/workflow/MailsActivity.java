/*
 * Hosts the mail list for either the inbox or the outbox, adding the list fragment once when the
 * activity is first created.
 */
package de.pelmelin.scanviewapp.workflow;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;
import de.pelmelin.scanviewapp.utils.Constants;

/**
 * An activity representing a list of mails in the Inbox or Outbox.
 */
public class MailsActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this runs first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow);
        initializeNavigationDrawer();
        ScanviewCaller scanviewCaller = new ScanviewCaller();
        // When sign-on is enabled and nobody is logged in, setup stops here and no list fragment
        // is added.
        if (scanviewCaller.isSignOnOptionEnabled(this) && ! scanviewCaller.isLoggedIn(this)) {
            return;
        }
        if (findViewById(R.id.container_mails) != null) {
            // The fragment is restored automatically on re-creation
            if (savedInstanceState != null) {
                // A saved state means the existing fragment will be restored, so adding another
                // would duplicate it.
                return;
            }
            MailsFragment mailsFragment = new MailsFragment();
            Bundle args = new Bundle();
            // A missing "Inbox_Outbox" extra falls back to the outbox.
            int intent = getIntent().getIntExtra("Inbox_Outbox", Constants.OUTBOX_INTENT_ID);
            args.putInt("Inbox_Outbox", intent);
            mailsFragment.setArguments(args);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container_mails, mailsFragment);
            fragmentTransaction.commit();
        }
    }
}

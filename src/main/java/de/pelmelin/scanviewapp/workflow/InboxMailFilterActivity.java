/*
 * Lets the user choose between current messages and reminders. The incoming filter extra
 * preselects an option, each tap records the choice in mFilter and recolors both buttons, and the
 * tick menu item returns mFilter to the caller with result code 1001 and closes the screen.
 */
package de.pelmelin.scanviewapp.workflow;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;
import de.pelmelin.scanviewapp.utils.Constants;

public class InboxMailFilterActivity extends BaseMailActivity implements View.OnClickListener {

    private RadioButton mRbCurrentMessage, mRbReminder;
    /**
     * Holds Constants.FILTER_CURRENT_MESSAGE or Constants.FILTER_REMINDERS and is set only through
     * onClick, so the preselection below is what first fills it.
     */
    private int mFilter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox_mail_filter);
        initializeNavigationDrawer();
        new ScanviewCaller();

        mRbCurrentMessage = findViewById(R.id.rb_current_message);
        mRbReminder = findViewById(R.id.rb_reminder);

        mRbCurrentMessage.setOnClickListener(this);
        mRbReminder.setOnClickListener(this);

        int filter = getIntent().getIntExtra("filter",0); //0 kein Filter übertragen - 1 Filter: Only reminders
        // performClick runs onClick, so the starting colors and mFilter match the incoming value;
        // any nonzero value selects reminders.
        if (filter == Constants.FILTER_CURRENT_MESSAGE) {
            mRbCurrentMessage.performClick();
        } else {
            mRbReminder.performClick();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tick, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_right_tick:
                Intent intent = new Intent();
                intent.putExtra("filter",mFilter);
                // 1001 is the code InboxFilterFragment checks, and only this path delivers a
                // choice, so leaving by back returns nothing it acts on.
                setResult(Constants.RESULT_CODE_FILTER_INBOX,intent);
                this.finish();
                break;
            default:
                break;
        }
        // Returning true for every item, including ones not handled here, marks them all as
        // consumed.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rb_current_message:
                mRbCurrentMessage.setTextColor(getResources().getColor(R.color.metasonic_lightblue));
                // Clearing the compound drawables on the other button removes any icon it showed.
                mRbReminder.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                mRbReminder.setTextColor(getResources().getColor(R.color.black));
                mFilter = Constants.FILTER_CURRENT_MESSAGE;
                break;
            case R.id.rb_reminder:
                mRbReminder.setTextColor(getResources().getColor(R.color.metasonic_lightblue));
                mRbCurrentMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                mRbCurrentMessage.setTextColor(getResources().getColor(R.color.black));
                mFilter = Constants.FILTER_REMINDERS;
                break;
            default:
                break;
        }
    }
}

/*
 * Robolectric tests that drive the app's mail screens through user steps. Most scenarios go
 * through workSpace(), which signs in with AppDriver.profile, opens WorkSpace from MainActivity's
 * workflow tile and waits until it is loaded. They then click menu items, filter dialog rows,
 * bottom navigation tabs and list rows, and read back the title count such as "Inbox (3)", adapter
 * counts and the visible texts of the fragment in container_content. Each user step is followed by
 * AppDriver.idle, so assertions see the settled screen rather than pending work. One test
 * exercises MailsAdapter alone.
 */
package de.pelmelin.scanviewapp;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.pelmelin.scanviewapp.content.MailsAdapter;
import de.pelmelin.scanviewapp.documents.DocumentFragment;
import de.pelmelin.scanviewapp.workflow.InboxFilterActivity;
import de.pelmelin.scanviewapp.workflow.InboxMailFilterActivity;
import de.pelmelin.scanviewapp.workflow.MailFragment;
import de.pelmelin.scanviewapp.workflow.MailsActivity;
import de.pelmelin.scanviewapp.workflow.MailsFragment;
import de.pelmelin.scanviewapp.workflow.WorkSpace;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Inbox, outbox, workflows tree, trash bin and recently edited, reading a mail and continuing its workflow. */
@RunWith(AppTestRunner.class)
public class MailWorkflowTest {

    /**
     * Runs before every test, so every screen starts with both storage permissions already granted
     * on the shadow application.
     */
    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void inboxAndOutboxListTheServersMailsNarrowedByTheFilter() throws Exception {
        // Frames wait for the clock, so a menu that keeps building itself anew is seen, not waited on.
        ShadowChoreographer.setPaused(true);
        WorkSpace ws = workSpace();
        Menu menu = ((Toolbar) ws.findViewById(R.id.tool_bar)).getMenu();
        MenuItem refresh = menu.findItem(R.id.action_refresh);
        AppDriver.idle();
        // Getting the same MenuItem object back after idling, while frames are held, shows that
        // the toolbar menu was not inflated again.
        assertSame(refresh, menu.findItem(R.id.action_refresh));
        ShadowChoreographer.setPaused(false);
        // Unfiltered, the inbox holds three mails; filter row 2 leaves two. The refresh must keep
        // that filter, so the count stays at 2 and "Contract renewal" stays hidden.
        assertEquals("Inbox (3)", ws.getTitle().toString());
        filter(ws, 2);
        assertEquals("Inbox (2)", ws.getTitle().toString());
        shadowOf(ws).clickMenuItem(R.id.action_refresh);
        AppDriver.idle();
        assertEquals("Inbox (2)", ws.getTitle().toString());
        assertFalse(text(content(ws)).contains("Contract renewal"));
        tab(ws, R.id.outbox);
        // The outbox tab lists one mail, and the test expects the title to keep the Inbox label
        // with that count.
        assertEquals("Inbox (1)", ws.getTitle().toString());
        assertTrue(text(content(ws)).contains("Question about invoice 4711"));
    }

    @Test
    public void aSwipedReminderIsDeletedOnTheServer() throws Exception {
        WorkSpace ws = workSpace();
        reminders(ws);

        // With undo off, the swipe removes the single reminder at once. Changing the filter and
        // refreshing both still show zero, which shows the deletion reached the server and not
        // only the adapter.
        swipeLeft(mails(ws), 0);
        assertEquals(0, mails(ws).getAdapter().getItemCount());
        filter(ws, 0);
        assertEquals(0, mails(ws).getAdapter().getItemCount());
        shadowOf(ws).clickMenuItem(R.id.action_refresh);
        AppDriver.idle();
        assertEquals("Inbox (0)", ws.getTitle().toString());
    }

    @Test
    public void aMailSwipedWithUndoIsDeletedThoughTheFilterHidesItMeanwhile() throws Exception {
        WorkSpace ws = workSpace();
        ((MailsAdapter) mails(ws).getAdapter()).setUndoOn(true);
        // swipeLeft advances the clock by only one second, so the removal is still pending when
        // filter row 1 reloads the list. The idle that follows is expected to finish it even
        // though the row is hidden; back on filter row 0, two of three mails remain.
        swipeLeft(mails(ws), 1);
        filter(ws, 1);
        AppDriver.idle();
        filter(ws, 0);
        assertEquals(2, mails(ws).getAdapter().getItemCount());
        shadowOf(ws).clickMenuItem(R.id.action_refresh);
        AppDriver.idle();
        assertEquals("Inbox (2)", ws.getTitle().toString());
    }

    @Test
    public void theWorkflowsTreeGroupsTheInboxAndALeafOpensItsMails() throws Exception {
        WorkSpace ws = workSpace();
        tab(ws, R.id.workflows);
        ViewGroup trees = ws.findViewById(R.id.root_container);
        shadowOf(ws).clickMenuItem(R.id.action_refresh);
        AppDriver.idle();
        // The refresh must replace the tree, not add a second one to root_container.
        assertEquals(1, trees.getChildCount());
        String tree = text(content(ws));
        assertTrue(tree, tree.contains("Invoice approval") && tree.contains("Letter review") && tree.contains("Internal"));
        // Two clicks descend from the workflow node to its Accounting leaf, which opens a
        // MailsFragment with that leaf's one mail.
        click(ws, "Invoice approval");
        click(ws, "Accounting");
        assertTrue(content(ws) instanceof MailsFragment);
        assertEquals("Inbox (1)", ws.getTitle().toString());
        assertTrue(text(content(ws)).contains("Approve invoice 4712"));
        // The leaf's list, filled from the tree, takes a filter and a refresh.
        filter(ws, 0);
        shadowOf(ws).clickMenuItem(R.id.action_refresh);
        AppDriver.idle();
        assertEquals("Inbox (3)", ws.getTitle().toString());
    }

    @Test
    public void theWorkflowsTreeTakesAFilterAfterAFailedLoad() throws Exception {
        // Per the test's name, the "wrong" profile value makes the tree's load fail. Choosing a
        // filter afterwards must still leave exactly one child in the container.
        AppDriver.profile(false, "demo", "wrong");
        InboxFilterActivity tree = Robolectric.buildActivity(InboxFilterActivity.class).setup().get();
        AppDriver.idle();
        filter(tree, 1);
        assertEquals(1, ((ViewGroup) tree.findViewById(R.id.root_container)).getChildCount());
    }

    @Test
    public void trashBinAndRecentlyEditedPageThroughTheirFoldersAndOpenADocument() throws Exception {
        WorkSpace ws = workSpace();
        // Sets the page size to two, so recently edited shows 2 rows, then 4, then 5 after two
        // loads. The third load finds nothing more and hides the button.
        AppDriver.prefs().edit()
                .putString("scanview_server_max_results_1", "2").commit();
        tab(ws, R.id.deleted);
        assertTrue(text(content(ws)).contains("Old budget"));

        tab(ws, R.id.recently_edited);
        ListView list = content(ws).getView().findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View more = ws.findViewById(R.id.btn_load_more_docs);
        more.performClick();
        AppDriver.idle();
        more.performClick();
        AppDriver.idle();
        assertEquals(5, list.getAdapter().getCount());
        more.performClick();
        AppDriver.idle();
        assertEquals(View.GONE, more.getVisibility());

        // Clicking the first visible row opens that document in a DocumentFragment.
        list.performItemClick(list.getChildAt(0), list.getFirstVisiblePosition(), 0);
        AppDriver.idle();
        assertTrue(content(ws) instanceof DocumentFragment);
        // The user folder picked for the document comes back to WorkSpace and is passed on.
        ws.findViewById(R.id.iv_edit_index_fields_button).performClick();
        ws.findViewById(R.id.select_user_folder_container).performClick();
        Intent pick = shadowOf(ws).getNextStartedActivityForResult().intent;
        HashMap<String, Object> folder = new HashMap<>();
        folder.put("ID", "53");
        folder.put("Name", "Contracts");
        // The result is delivered under request code 1222, with a "user_folder" map of ID and
        // Name, as the picker would return it.
        shadowOf(ws).receiveResult(pick, 1222, new Intent().putExtra("user_folder", folder));
        assertEquals("Contracts", ((TextView) ws.findViewById(R.id.user_folder)).getText().toString());
        // Back leaves the document for the tab's list.
        ws.onBackPressed();
        AppDriver.idle();
        // The edit button is gone once the DocumentFragment is no longer shown.
        assertNull(ws.findViewById(R.id.iv_edit_index_fields_button));
        assertTrue(content(ws).getView().findViewById(android.R.id.list).isShown());
    }

    @Test
    public void aMailShowsItsBodyDocumentsQualifiersStampsAndHistoryUntilBack() throws Exception {
        WorkSpace ws = workSpace();
        click(ws, "Review letter");
        String mail = shown(ws);
        assertTrue(mail, mail.contains("Please review the letter before it is sent.")
                && mail.contains("Letter.txt") && mail.contains("Reviewed"));
        // Opens the history section, then the file row's info button adds the file's qualifier and
        // the initiator to the drawn rows.
        row(ws, "Workflow history").findViewById(R.id.button).performClick();
        View info = row(ws, "Letter.txt, File type: txt (120 B)").findViewById(R.id.info_button);
        info.performClick();
        AppDriver.idle();
        mail = shown(ws);
        assertTrue(mail, mail.contains("Qualifier|Letter to Blue Sky|15.02.2024") && mail.contains("Initiator"));

        // Back closes only the mail: the activity keeps running and the list is visible again with
        // all three mails.
        ws.onBackPressed();
        AppDriver.idle();
        assertFalse(ws.isFinishing());
        assertTrue(content(ws) instanceof MailsFragment);
        assertTrue(content(ws).isVisible());
        assertEquals(3, mails(ws).getAdapter().getItemCount());
    }

    @Test
    public void continuingAWorkflowStepShowsTheServersNewStateInTheMailAndTheList() throws Exception {
        WorkSpace ws = workSpace();
        // Filter row 2 leaves two mails, one of them the invoice waiting for approval.
        filter(ws, 2);
        assertEquals(2, mails(ws).getAdapter().getItemCount());
        click(ws, "Approve invoice 4712");
        assertTrue(shown(ws).contains("Workflow actions|Approve|Reject|"));
        View stamp = row(ws, "Approve");
        ListView list = (ListView) stamp.getParent();
        // Clicking the Approve stamp continues the workflow. The refreshed mail then shows no
        // actions and records Approve by Demo User in its history.
        list.performItemClick(stamp, list.getPositionForView(stamp), 0);
        AppDriver.idle();
        row(ws, "Workflow history").findViewById(R.id.button).performClick();
        String mail = shown(ws);
        assertTrue(mail, mail.contains("Approve invoice 4712") && !mail.contains("Workflow actions")
                && mail.contains("Approve|Demo User") && !mail.contains("Now at:"));
        ws.onBackPressed();
        AppDriver.idle();
        // Back on the list, the approved mail has left the filtered list, so one remains.
        assertEquals(1, mails(ws).getAdapter().getItemCount());
    }

    @Test
    public void mailsActivityAndInboxFilterActivityShowTheListsWhenStarted() throws Exception {
        AppDriver.profile(false, "demo", "demo");
        // Inbox_Outbox 1 makes MailsActivity show the inbox.
        Intent inbox = new Intent(RuntimeEnvironment.getApplication(), MailsActivity.class).putExtra("Inbox_Outbox", 1);
        ActivityController<MailsActivity> controller = Robolectric.buildActivity(MailsActivity.class, inbox).setup();
        AppDriver.idle();
        assertEquals("Inbox (3)", controller.get().getTitle().toString());
        // A mail shown before the screen is made anew still takes its workflow step.
        click(controller.get(), "Review letter");
        MailsActivity mails = controller.recreate().get();
        AppDriver.idle();
        View stamp = row(mails, "Reviewed");
        ListView list = (ListView) stamp.getParent();
        // After recreate, the stamp row of the mail opened before must still be enabled.
        assertTrue(list.getAdapter().isEnabled(list.getPositionForView(stamp)));
        InboxFilterActivity tree = Robolectric.buildActivity(InboxFilterActivity.class).setup().get();
        AppDriver.idle();
        // Descends the tree through workflow and user to a list holding one mail.
        click(tree, "Letter review");
        click(tree, "Demo User");
        assertEquals("Inbox (1)", tree.getTitle().toString());
        // A mail opens over the list, and Back shows the list again.
        click(tree, "Review letter");
        assertTrue(content(tree) instanceof MailFragment);
        tree.onBackPressed();
        AppDriver.idle();
        assertTrue(content(tree) instanceof MailsFragment);
        // The tree's list also takes the reminders filter via the same filter screen.
        reminders(tree);
    }

    @Test
    public void aReloadReplacesTheListedMails() {
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        list.add(new HashMap<>());
        // A reload passes the same list twice; the count staying at 1 shows setContent replaces
        // the rows rather than appending them.
        MailsAdapter adapter = new MailsAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(), true);
        adapter.setContent(list);
        adapter.setContent(list);
        assertEquals(1, adapter.getItemCount());
    }

    private static WorkSpace workSpace() throws Exception {
        // Signs in with the demo profile, then starts MainActivity, clicks its workflow tile and
        // takes the WorkSpace it started from AppDriver.next.
        AppDriver.profile(false, "demo", "demo");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.idle();
        main.findViewById(R.id.container_workflow).performClick();
        WorkSpace ws = AppDriver.next(main, WorkSpace.class);
        AppDriver.idle();
        return ws;
    }

    /** Chooses reminders on the filter screen of the shown list, which then lists the one reminder. */
    private static void reminders(Activity activity) throws Exception {
        content(activity).getView().findViewById(R.id.view_filter_strip).performClick();
        InboxMailFilterActivity filter = AppDriver.next(activity, InboxMailFilterActivity.class);
        filter.findViewById(R.id.rb_reminder).performClick();
        shadowOf(filter).clickMenuItem(R.id.action_right_tick);
        ShadowActivity result = shadowOf(filter);
        // Robolectric does not hand the result back by itself. Passing the filter's own intent
        // lets the shadow match it to the request that started the filter screen.
        shadowOf(activity).receiveResult(filter.getIntent(), result.getResultCode(), result.getResultIntent());
        AppDriver.idle();
        assertEquals("Inbox (1)", activity.getTitle().toString());
        assertTrue(text(content(activity)).contains("Reminder: pay invoice 4713"));
    }

    /** Picks the filter dialog's row, as the menu's filter action offers it. */
    private static void filter(Activity activity, int which) {
        // which is the row index in the most recent AlertDialog, which the filter action is
        // expected to open.
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    private static void tab(WorkSpace ws, int id) throws Exception {
        ((BottomNavigationView) ws.findViewById(R.id.workspace_bottom_nav_view)).setSelectedItemId(id);
        AppDriver.idle();
    }

    private static Fragment content(Activity activity) {
        // Uses the platform FragmentManager, not the support one, to find the fragment shown in
        // the content area.
        return activity.getFragmentManager().findFragmentById(R.id.container_content);
    }

    private static RecyclerView mails(WorkSpace ws) {
        return content(ws).getView().findViewById(R.id.mail_list);
    }

    /** A left swipe across the whole row, as the finger does it. */
    private static void swipeLeft(RecyclerView list, int position) throws Exception {
        View row = list.getLayoutManager().findViewByPosition(position);
        // The gesture runs along the row's vertical middle.
        float y = row.getTop() + row.getHeight() / 2f;
        float width = list.getWidth();
        long t = SystemClock.uptimeMillis();
        // Starts 5 px inside the right edge. Ten moves follow, each one tenth of the width further
        // left and 10 ms apart. For a width of 480 they reach 427, 379 and so on, down to -5 at i
        // = 10. The up event lands at the same -5, 110 ms after the down.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width - 5, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, width - 5 - i * width / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, -5, y, 0));
        // Less than the three seconds that a removal with undo waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // AppDriver.settle then runs what the swipe set off without crossing the undo delay.
        AppDriver.settle();
    }

    /** Clicks the view showing the text: a list row, or the nearest parent that takes clicks. */
    private static void click(Activity activity, String text) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the given text; the last match in
        // tree order is used.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Throws IndexOutOfBoundsException when no view shows the text.
        View v = found.get(found.size() - 1);
        // Climbs parents until a view has a click listener or is a row directly inside a ListView.
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof ListView)) {
            v = (View) v.getParent();
        }
        if (v.getParent() instanceof ListView) {
            ListView list = (ListView) v.getParent();
            // Rows go through performItemClick, so the list's item listener gets the row's
            // position.
            list.performItemClick(v, list.getPositionForView(v), 0);
        } else {
            v.performClick();
        }
        AppDriver.idle();
    }

    /** The row of the mail that shows the text in one of its views, scrolled into view. */
    private static View row(Activity ws, String text) throws Exception {
        ListView list = content(ws).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder sb = new StringBuilder();
            // Each row is drawn fresh by the adapter, so rows off screen are searched too.
            collect(list.getAdapter().getView(i, null, list), sb);
            // Texts are joined with '|', and the match needs a bar on both sides. So "Approve"
            // matches a row reading "|Approve|" but not "|Approve invoice 4712|".
            if (("|" + sb).contains("|" + text + "|")) {
                // setSelection scrolls the row into view, so after idling it exists as a child at
                // its position minus the first visible one.
                list.setSelection(i);
                AppDriver.idle();
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static String text(Fragment fragment) {
        StringBuilder sb = new StringBuilder();
        collect(fragment.getView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Only a TextView's own visibility is checked; one inside a hidden parent still counts.
        // Each text is followed by a '|'.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** The texts of every row of the shown mail, as its adapter draws them. */
    private static String shown(WorkSpace ws) {
        // Unlike text(), this draws every adapter row, including rows outside the visible list.
        ListView list = content(ws).getView().findViewById(android.R.id.list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collect(list.getAdapter().getView(i, null, list), sb);
        }
        return sb.toString();
    }
}

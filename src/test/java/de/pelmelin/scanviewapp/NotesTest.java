/*
 * Robolectric tests of the notes screens, signed in with the demo profile. NotesActivity is
 * started from an intent carrying referenceId, notesType and from_document_detail. After each save
 * or delete, the test compares the list rows with the notes the server returns through a fresh
 * ScanviewCaller. The add-document flow returns notes in the result intent. AddNoteToFileActivity
 * leaves them in the FileDetails singleton, which @After clears. The tests expect document 1001 to
 * start with "Checked", file 5001 with "Scan" and file 5002 with no notes; each test deletes what
 * it adds so those counts hold for the next one.
 */
package de.pelmelin.scanviewapp;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.pelmelin.scanviewapp.helpers.ScanviewCaller;
import de.pelmelin.scanviewapp.notes.AddNoteToFileActivity;
import de.pelmelin.scanviewapp.notes.NotesActivity;
import de.pelmelin.scanviewapp.notes.NotesFragment;
import de.pelmelin.scanviewlib.FileDetails;
import de.pelmelin.scanviewlib.NotesDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notes on documents and files, and the notes kept locally for a new document and its files. */
@RunWith(AppTestRunner.class)
public class NotesTest {

    /**
     * The notesType values for notes on a whole document and on one of its files.
     */
    private static final int DOCUMENT = ScanviewCaller.NOTES_TYPE_DOCUMENT_NOTES;
    private static final int ITEM = ScanviewCaller.NOTES_TYPE_ITEM_NOTES;

    @Before
    public void signedIn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppDriver.profile(false, "demo", "demo");
    }

    @After
    public void forgetTheNotesHandedBack() {
        // FileDetails is a shared singleton; clearing it stops notes handed back in one test from
        // reaching the next.
        FileDetails.getInstance().setNoteList(null);
    }

    /** A file's notes as the document screen's notes button of a file row opens them: list, new, save, delete. */
    @Test
    public void aFilesNotesAreListedAndANewNoteIsSavedAndDeleted() throws Exception {
        // File 5001 starts with a single note, "Scan".
        NotesActivity notes = start(notesIntent("5001", ITEM, false));
        assertEquals(List.of("Scan"), rows(notes));

        shadowOf(notes).clickMenuItem(R.id.action_new_note);
        AppDriver.idle();
        write(notes, "Stamp", "Stamped on arrival.");
        notes.findViewById(R.id.button_save_note).performClick();
        AppDriver.idle();
        // The server is checked first, then the list, so a row that is only shown locally would
        // not pass.
        assertEquals(List.of("Scan", "Stamp"), serverNotes(ITEM, "5001"));
        assertEquals(List.of("Scan", "Stamp"), rows(notes));

        deleteRow(notes, "Stamp");
        assertEquals(List.of("Scan"), serverNotes(ITEM, "5001"));
        assertEquals(List.of("Scan"), rows(notes));
    }

    /** The document screen opens a new document note straight in the editor: empty refused, then saved and closed. */
    @Test
    public void aDocumentNoteFromTheDocumentScreenIsSavedAndTheScreenCloses() throws Exception {
        NotesActivity list = start(notesIntent("1001", DOCUMENT, false)); // as the mail screen opens it
        assertEquals(List.of("Checked"), rows(list));

        // turned while open, it still shows one note
        NotesActivity note = Robolectric.buildActivity(NotesActivity.class, notesIntent("1001", DOCUMENT, true)).setup().recreate().get();
        // A single child in container_notes means recreating did not add a second editor fragment.
        assertEquals(1, ((ViewGroup) note.findViewById(R.id.container_notes)).getChildCount());
        note.findViewById(R.id.button_save_note).performClick();
        // Only the main looper is run here. The snackbar is expected to be in the window by then,
        // and the screen must stay open.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(snackbars(note).contains(note.getString(R.string.empty_note_text_name)));
        assertFalse(note.isFinishing());

        write(note, "Reminder", "Send a copy to accounting.");
        note.findViewById(R.id.button_save_note).performClick();
        AppDriver.idle();
        assertTrue(note.isFinishing());
        assertEquals(List.of("Checked", "Reminder"), serverNotes(DOCUMENT, "1001"));

        // The list screen opened earlier shows the new note only after a refresh.
        shadowOf(list).clickMenuItem(R.id.action_refresh);
        AppDriver.idle();
        assertEquals(List.of("Checked", "Reminder"), rows(list));
        deleteRow(list, "Reminder");
        assertEquals(List.of("Checked"), serverNotes(DOCUMENT, "1001"));
    }

    /** A save and a delete that end after their screen was closed are kept. */
    @Test
    public void aSaveAndADeleteEndingAfterTheirScreenClosedAreKept() throws Exception {
        ActivityController<NotesActivity> screen = Robolectric.buildActivity(NotesActivity.class,
                notesIntent("1001", DOCUMENT, true)).setup();
        write(screen.get(), "Late", "Saved after closing.");
        screen.get().findViewById(R.id.button_save_note).performClick();
        // The screen is destroyed before idling, so the save's work finishes with no screen left;
        // the server must still have the note.
        screen.pause().stop().destroy();
        AppDriver.idle();
        assertEquals(List.of("Checked", "Late"), serverNotes(DOCUMENT, "1001"));

        screen = Robolectric.buildActivity(NotesActivity.class, notesIntent("1001", DOCUMENT, false)).setup();
        AppDriver.idle();
        // Row 1 is "Late", after "Checked".
        list(screen.get()).getChildAt(1).findViewById(R.id.delete_button).performClick();
        screen.pause().stop().destroy();
        AppDriver.idle();
        assertEquals(List.of("Checked"), serverNotes(DOCUMENT, "1001"));
    }

    /** A file's note opened straight in the editor (the direct flow with notesType 2) is saved on the file. */
    @Test
    public void aFileNoteOpenedStraightInTheEditorIsSavedOnTheFile() throws Exception {
        NotesActivity note = start(notesIntent("5002", ITEM, true));
        write(note, "Receipt", "Kept for tax.");
        note.findViewById(R.id.button_save_note).performClick();
        AppDriver.idle();
        assertTrue(note.isFinishing());
        assertEquals(List.of("Receipt"), serverNotes(ITEM, "5002"));
        ScanviewCaller caller = new ScanviewCaller();
        caller.setupScanview(RuntimeEnvironment.getApplication());
        // Deletes the saved note again by its server ID, so file 5002 is back to no notes.
        caller.scanview.deleteItemNote("5002", (String) caller.scanview.fetchItemNotes("5002").get(0).get("ID"));
    }

    /** The add-document screen's new note comes back as the screen's result, without the server. */
    @Test
    public void aNoteForANewDocumentComesBackToTheAddDocumentScreen() throws Exception {
        // Without referenceId or notesType, only the add-document flag is set.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotesActivity.class);
        intent.putExtra("from_add_document", true);
        NotesActivity note = start(intent);
        write(note, "Draft", "Check the amount.");
        note.findViewById(R.id.button_save_note).performClick();
        AppDriver.idle();

        assertTrue(note.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
        @SuppressWarnings("unchecked")
        ArrayList<Map<String, Object>> back = (ArrayList<Map<String, Object>>)
                shadowOf(note).getResultIntent().getSerializableExtra("notes_list");
        assertEquals(1, back.size());
        assertEquals("Draft", back.get(0).get("Name"));
        assertEquals("Check the amount.", back.get(0).get("NoteText"));
    }

    /** Notes of a file to attach: an earlier note edited twice, a new one added; all come back on Back. */
    @Test
    public void notesOfAFileToAttachComeBackWithTheEarlierOnes() throws Exception {
        NotesDetails earlier = new NotesDetails();
        earlier.setName("Earlier");
        earlier.setNoteText("From before.");
        earlier.setFileId("f1");
        List<NotesDetails> earlierNotes = new ArrayList<>(List.of(earlier));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddNoteToFileActivity.class);
        intent.putExtra("FileID", "f1");
        // The cast picks the Serializable overload of putExtra for the list.
        intent.putExtra("NotesList", (Serializable) earlierNotes);
        AddNoteToFileActivity file = start(intent);
        ListView list = file.findViewById(R.id.lv_items_note);

        for (String text : new String[] {"Changed once.", "Changed twice."}) {
            // Each pass edits the first row and saves it. Two notes at the end show that the
            // second edit replaced the first rather than adding a copy.
            list.performItemClick(list.getChildAt(0), 0, 0);
            ((EditText) file.findViewById(R.id.et_note_text)).setText(text);
            file.findViewById(R.id.button_save_note).performClick();
            AppDriver.idle();
        }
        shadowOf(file).clickMenuItem(R.id.action_new_note);
        ((EditText) file.findViewById(R.id.et_note_name)).setText("Second");
        ((EditText) file.findViewById(R.id.et_note_text)).setText("Added now.");
        file.findViewById(R.id.button_save_note).performClick();
        // Back hands the list over through FileDetails, which is read below.
        file.onBackPressed();

        List<NotesDetails> back = FileDetails.getInstance().getNoteList();
        assertEquals(2, back.size());
        assertEquals("Changed twice.", back.get(0).getNoteText());
        assertEquals("Second", back.get(1).getName());
        assertEquals("f1", back.get(1).getFileId());
        assertTrue(file.isFinishing());
    }

    /** The drawer's Log entry opens the log from the notes screens. */
    @Test
    public void theDrawersLogEntryOpensTheLogFromTheNotesScreens() throws Exception {
        Intent toFile = new Intent(RuntimeEnvironment.getApplication(), AddNoteToFileActivity.class);
        toFile.putExtra("FileID", "f1");
        for (Activity screen : new Activity[] {start(notesIntent("1001", DOCUMENT, false)), start(toFile)}) {
            ListView drawer = screen.findViewById(R.id.left_drawer);
            // Clicks position 8 of each screen's drawer; AppDriver.next is expected to find
            // ShowLogActivity started from that screen.
            drawer.performItemClick(null, 8, 8);
            AppDriver.next(screen, ShowLogActivity.class);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The intent that the document screen (and, without the direct flag, the mail screen) builds. */
    private static Intent notesIntent(String id, int type, boolean fromDocumentDetail) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotesActivity.class);
        intent.putExtra("referenceId", id);
        intent.putExtra("notesType", type);
        // Set to true, the screen opens straight in the editor; false opens the notes list.
        intent.putExtra("from_document_detail", fromDocumentDetail);
        return intent;
    }

    private static <T extends Activity> T start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        AppDriver.idle();
        return activity;
    }

    private static void write(Activity notes, String name, String text) {
        ((EditText) notes.findViewById(R.id.edit_note_name)).setText(name);
        EditText body = notes.findViewById(R.id.edit_note_text);
        body.setText(text);
        shadowOf(notes).setCurrentFocus(body); // the field typed in keeps the focus, as on a device
    }

    private static ListView list(Activity notes) {
        Fragment f = notes.getFragmentManager().findFragmentById(R.id.container_notes);
        assertTrue(f instanceof NotesFragment);
        ListView list = ((NotesFragment) f).getListView();
        // An exact 480 by 1600 layout makes the ListView create its row views. rows and deleteRow
        // read those rows through getChildAt, so notes past that height are not seen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static List<String> rows(Activity notes) {
        ListView list = list(notes);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads the note_name of each laid-out row in order.
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.note_name)).getText().toString());
        }
        return names;
    }

    private static void deleteRow(Activity notes, String name) throws Exception {
        ListView list = list(notes);
        // The row index comes from the same laid-out children as the names.
        int row = rows(notes).indexOf(name);
        list.getChildAt(row).findViewById(R.id.delete_button).performClick();
        AppDriver.idle();
    }

    private static List<String> serverNotes(int type, String id) {
        ScanviewCaller caller = new ScanviewCaller();
        caller.setupScanview(RuntimeEnvironment.getApplication());
        // Document and file notes are fetched by different calls; any type other than DOCUMENT
        // counts as file notes.
        List<Map<String, Object>> notes = type == DOCUMENT
                ? caller.scanview.fetchDocumentNotes(id) : caller.scanview.fetchItemNotes(id);
        List<String> names = new ArrayList<>();
        for (Map<String, Object> note : notes) {
            names.add((String) note.get("Name"));
        }
        return names;
    }

    private static List<String> snackbars(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Collects the text of every view with the Material snackbar text id anywhere under the
        // decor view, visible or not.
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

/*
 * Runs the notes screen in one container, swapping between the notes list (NotesFragment) and a
 * single note (NoteFragment). Intent extras read once in onCreate decide where it starts. If
 * either "from_add_document" or "from_document_detail" is set, it opens straight on one note;
 * otherwise it shows the list. The fragments call back through the listener methods: selecting a
 * note swaps in the note view, and saving or deleting goes back to a fresh list. In the
 * add-document flow, saved notes are collected in mNotesList and returned as the activity result
 * when the note is left with Back.
 */
package de.pelmelin.scanviewapp.notes;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.ScanviewBaseActivity;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Show a list of Notes with an option to see/edit a specific note.
 */
public class NotesActivity extends ScanviewBaseActivity implements NoteFragment.OnFragmentInteractionListener, NotesFragment.OnFragmentInteractionListener {

    /**
     * Copied from intent extras in onCreate and never changed afterwards; onBackPressed and
     * onNoteSaved read them to choose between the direct single-note flow and the list flow.
     */
    private boolean mFromAddDocument = false, mFromDocumentDetail = false, mIsEdit = false;
    /**
     * Notes gathered for the add-document caller; stays null until the first save, or until Back
     * in edit mode, and is returned under "notes_list".
     */
    private List<Map<String, Object>> mNotesList = null;
    /**
     * Note passed in through the "note" extra; in edit mode it becomes the only entry of the
     * returned list if nothing was saved.
     */
    Map<String, Object> mNote = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is installed, so this has to
        // come before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);
        initializeNavigationDrawer();

        mFromAddDocument = getIntent().getBooleanExtra("from_add_document", false);
        mFromDocumentDetail = getIntent().getBooleanExtra("from_document_detail", false);
        mIsEdit = getIntent().getBooleanExtra("is_edit", false);
        String refId = getIntent().getStringExtra("referenceId");
        if (mFromAddDocument || mFromDocumentDetail) {
            NoteFragment noteFragment = new NoteFragment();
            Bundle args = new Bundle();
            args.putBoolean("from_add_document", mFromAddDocument);
            args.putBoolean("from_document_detail", mFromDocumentDetail);
            // Same value as mIsEdit, read again from the intent.
            args.putBoolean("is_edit", getIntent().getBooleanExtra("is_edit", false));
            args.putInt("noteType", getIntent().getIntExtra("notesType", ScanviewCaller.NOTES_TYPE_DOCUMENT_NOTES));
            if (refId != null) {
                args.putString("referenceId", refId);
            }
            // Unchecked cast of the "note" extra to a map; if the extra is absent, mNote is null
            // and the fragment gets no "note" argument.
            Map<String, Object> note = (Map<String, Object>) getIntent().getSerializableExtra("note");
            mNote = note;
            if (note != null) {
                args.putSerializable("note", (Serializable) note);
            }
            noteFragment.setArguments(args);

            // After recreation the fragment manager restores the note fragment.
            if (savedInstanceState == null) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.container_notes, noteFragment);
                fragmentTransaction.commit();
            }
        } else {
            // Only add the first fragment if the layout contains the notes container
            if (findViewById(R.id.container_notes) != null) {
                // However, if we're being restored from a previous state,
                // then we don't need to do anything and should return or else
                // we could end up with overlapping fragments.
                if (savedInstanceState != null) {
                    return;
                }

                // Pass the Intent's extras to the fragment as arguments
                NotesFragment notesFragment = new NotesFragment();
                // The whole extras bundle is forwarded, so the list fragment finds "referenceId"
                // and "notesType" in its arguments.
                notesFragment.setArguments(getIntent().getExtras());

                // Add the fragment to the notes container
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.container_notes, notesFragment);
                fragmentTransaction.commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back from a note leaves the activity in the direct flow and returns to the list in the
        // list flow; Back from the list uses the default behaviour.
        Fragment f = getFragmentManager().findFragmentById(R.id.container_notes);
        if (f instanceof NoteFragment) {
            if (mFromAddDocument || mFromDocumentDetail) {
                if (mFromAddDocument) {
                    Intent intent = new Intent();
                    // Example: opened in edit mode and left without saving, the list is still
                    // null, so it becomes [mNote] and the caller gets the original note back;
                    // after a save, onNoteSaved has already filled it.
                    if (mIsEdit && mNotesList == null) {
                        mNotesList = new ArrayList<>();
                        mNotesList.add(mNote);
                    }
                    intent.putExtra("notes_list", (ArrayList) mNotesList);
                    setResult(Activity.RESULT_OK, intent);
                }
                // In the document-detail flow no result is set before finishing.
                super.onBackPressed();
            } else {
                // A new list fragment is built instead of popping a back stack, so its onStart
                // loads the notes again.
                NotesFragment notesFragment = new NotesFragment();
                notesFragment.setArguments(getIntent().getExtras());
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container_notes, notesFragment);
                fragmentTransaction.commit();
            }
        } else {
            super.onBackPressed();
        }
    }

    private void showNote(Map<String, Object> note, int notesType, String referenceId) {
        NoteFragment noteFragment = NoteFragment.newInstance(note, notesType, referenceId);
        // Replace the content of the notes container with the note fragment
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replaces without adding to the back stack, so Back is handled only by onBackPressed
        // above.
        fragmentTransaction.replace(R.id.container_notes, noteFragment);
        fragmentTransaction.commit();
    }

    private void refreshNotes() {
        // Only reloads when the list is currently in the container; otherwise nothing happens.
        Fragment f = getFragmentManager().findFragmentById(R.id.container_notes);
        if (f instanceof NotesFragment) {
            ((NotesFragment) f).refresh();
        }
    }

    @Override
    public void onNoteSelect(Map<String, Object> note, int notesType, String referenceId) {
        showNote(note, notesType, referenceId);
    }

    @Override
    public void onNoteDeleted(String noteId) {
        // If a note view is showing, it is told to clear itself when it shows the deleted note;
        // the list, if present, is then reloaded.
        Fragment f = getFragmentManager().findFragmentById(R.id.container_notes);
        if (f instanceof NoteFragment) {
            ((NoteFragment) f).clearIfMatches(noteId);
        }
        refreshNotes();
    }

    @Override
    public void onNoteSaved(Map<String, Object> note) {
        Fragment f = getFragmentManager().findFragmentById(R.id.container_notes);
        if (f instanceof NoteFragment) {
            // In the add-document flow the saved note is appended and onBackPressed then puts the
            // list into the result and finishes, because the current fragment is a NoteFragment.
            if (mFromAddDocument) {
                if (mNotesList == null) {
                    mNotesList = new ArrayList<>();
                }
                mNotesList.add(note);
                onBackPressed();
            } else {
                // In the other flows, saving returns to a new list, which loads the notes again on
                // start.
                NotesFragment notesFragment = new NotesFragment();
                notesFragment.setArguments(getIntent().getExtras());
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container_notes, notesFragment);
                fragmentTransaction.commit();
            }
        }
    }
}

/*
 * Edits the notes of one file. A list shows the notes passed in the intent; tapping one opens a
 * pre-filled editor, and the new-note menu action opens an empty one. The editor and list swap
 * visibility. isAddingNewNote, read during menu preparation, hides the new-note action while
 * editing. Saving overwrites the note at the remembered position or appends a new one, then
 * rebuilds the adapter over listOfNotes. Back hands listOfNotes to the FileDetails singleton and
 * finishes.
 */
package de.pelmelin.scanviewapp.notes;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.ScanviewBaseActivity;
import de.pelmelin.scanviewapp.adapters.AddNoteToFileAdapter;
import de.pelmelin.scanviewapp.helpers.ScanviewHelper;
import de.pelmelin.scanviewlib.FileDetails;
import de.pelmelin.scanviewlib.NotesDetails;

import java.util.ArrayList;
import java.util.List;

public class AddNoteToFileActivity extends ScanviewBaseActivity
{
	private LinearLayout llNoteAdd;
	private AddNoteToFileAdapter mNoteToItemAdapter;
	private EditText editTextNoteName;
	private EditText editTextNoteText;
	private ListView listViewNotes;
	/**
	 * True while the editor is open; onPrepareOptionsMenu omits the new-note action then.
	 */
	private boolean isAddingNewNote = false;
	/**
	 * Decides on save between overwriting the note at notePosition and appending a new one.
	 */
	private boolean isUpdatingOldNote = false;
	private int notePosition;
	/**
	 * Working list that saving and back operate on; it starts with the intent's notes.
	 */
	private final List<NotesDetails> listOfNotes = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_note_to_file);
		initializeNavigationDrawer();

		// The file ID is stamped on every newly created note.
		String fileId = getIntent().getExtras().getString("FileID");
		@SuppressWarnings("unchecked")
		List<NotesDetails> notesList =
			(List<NotesDetails>) getIntent().getSerializableExtra("NotesList");
		llNoteAdd = findViewById(R.id.container_add_item_to_note);
		Button buttonSaveNote = findViewById(R.id.button_save_note);
		editTextNoteName = findViewById(R.id.et_note_name);
		editTextNoteText = findViewById(R.id.et_note_text);
		listViewNotes = findViewById(R.id.lv_items_note);

		// Without a list in the intent no adapter is set, so the list stays empty until the first
		// save.
		if (notesList != null) {
			listOfNotes.addAll(notesList);
			listViewNotes.setVisibility(View.VISIBLE);
			mNoteToItemAdapter = new AddNoteToFileAdapter(notesList, this);
			listViewNotes.setAdapter(mNoteToItemAdapter);
			mNoteToItemAdapter.notifyDataSetChanged();
		}

		listViewNotes.setOnItemClickListener(
			(parent, view, position, id) ->
			{
				// Both flags are set: the editor is open, and the save will overwrite the tapped
				// position.
				isAddingNewNote = true;
				isUpdatingOldNote = true;
				notePosition = position;
				// Rebuilds the menu so the new-note action disappears while editing.
				invalidateOptionsMenu();
				llNoteAdd.setVisibility(View.VISIBLE);
				listViewNotes.setVisibility(View.GONE);

				if (listOfNotes.get(position) != null && listOfNotes.size() > 0) {
					editTextNoteName.setText(listOfNotes.get(position).getName());
					editTextNoteText.setText(listOfNotes.get(position).getNoteText());
				}
			}
		);

		buttonSaveNote.setOnClickListener(
			view ->
			{
				// Checks run in order: both fields empty, then a blank name, then blank text.
				// trim().matches("") also rejects whitespace-only input, e.g. a name of "   "
				// fails the second check.
				if (
					editTextNoteName.getText().toString().isEmpty() &&
					editTextNoteText.getText().toString().isEmpty()
				) {
					ScanviewHelper.showToast(view, getString(R.string.empty_note_text_name));
				} else if (
					editTextNoteName.getText().toString().isEmpty() ||
					editTextNoteName.getText().toString().trim().matches("")
				) {
					ScanviewHelper.showToast(view, getString(R.string.empty_note_name));
				} else if (
					editTextNoteText.getText().toString().isEmpty() ||
					editTextNoteText.getText().toString().trim().matches("")
				) {
					ScanviewHelper.showToast(view, getString(R.string.empty_note_text));
				} else {
					// The menu is rebuilt later, not here, so it already sees isAddingNewNote
					// reset to false and shows the new-note action again.
					invalidateOptionsMenu();
					isAddingNewNote = false;
					NotesDetails noteDetails = new NotesDetails();
					noteDetails.setName(editTextNoteName.getText().toString());
					noteDetails.setNoteText(editTextNoteText.getText().toString());
					noteDetails.setFileId(fileId);
					if (isUpdatingOldNote) {
						listOfNotes.get(notePosition).setNoteText(editTextNoteText.getText().toString());
						listOfNotes.get(notePosition).setName(editTextNoteName.getText().toString());
					} else {
						listOfNotes.add(noteDetails);
					}
					// A fresh adapter over listOfNotes makes the list show the edit or addition.
					mNoteToItemAdapter = new AddNoteToFileAdapter(listOfNotes, this);
					listViewNotes.setAdapter(mNoteToItemAdapter);
					mNoteToItemAdapter.notifyDataSetChanged();
					llNoteAdd.setVisibility(View.GONE);
					listViewNotes.setVisibility(View.VISIBLE);
				}
			}
		);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_new_note) {
			invalidateOptionsMenu();
			isAddingNewNote = true;
			isUpdatingOldNote = false;
			editTextNoteName.getText().clear();
			editTextNoteText.getText().clear();
			llNoteAdd.setVisibility(View.VISIBLE);
			listViewNotes.setVisibility(View.GONE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// The new-note action exists only while the list, not the editor, is showing.
		if (!isAddingNewNote) {
			getMenuInflater().inflate(R.menu.menu_add_notes, menu);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		// The edited list is passed back through the FileDetails singleton rather than a result
		// intent, so the caller must read it from there.
		FileDetails.getInstance().setNoteList(listOfNotes);
		finish();
	}
}

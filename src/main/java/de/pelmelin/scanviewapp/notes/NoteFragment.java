/*
 * Shows and saves one note, held as a map with the keys "ID", "Name" and "NoteText". The host
 * activity must implement OnFragmentInteractionListener, which is checked in onAttach. onCreate
 * reads the note, its type, the reference ID and three flags from the arguments, and onStart
 * copies the note into the two text fields. A valid save either returns the map straight to the
 * listener (add-document flow) or runs ScanviewSaveNoteTask. That task saves the note as a
 * document or item note, then finishes the activity or notifies the listener.
 */
package de.pelmelin.scanviewapp.notes;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.helpers.ScanviewAsyncTask;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;
import de.pelmelin.scanviewapp.helpers.ScanviewHelper;
import de.pelmelin.scanviewlib.Logger;

import java.util.HashMap;
import java.util.Map;

public class NoteFragment extends Fragment
{
	private static final String TAG = NotesFragment.class.getSimpleName();
	private static final String noteKey = "note";
	private static final String noteTypeKey = "noteType";

	private OnFragmentInteractionListener mListener;
	private View view;
	private boolean mIsEdit = false;
	private Map<String, Object> note = null;
	private int noteType = ScanviewCaller.NOTES_TYPE_DOCUMENT_NOTES;
	String referenceId = null;
	EditText noteName;
	EditText noteText;
	/**
	 * Kept so that a new save can cut the network connection of the previous one.
	 */
	ScanviewSaveNoteTask scanviewSaveNoteTask = null;
	/**
	 * From "from_add_document": saving skips the network and hands the note straight to the
	 * listener.
	 */
	private boolean mFromAddDocument;
	/**
	 * From "from_document_detail": a successful network save finishes the host activity instead of
	 * calling the listener.
	 */
	private boolean mFromDocumentDetail;

	/**
	 * Copies the note into a HashMap so it can be stored as Serializable; note must be non-null,
	 * since the copy constructor throws on null. The three boolean flags read in onCreate are not
	 * set here, so they default to false.
	 */
	public static NoteFragment newInstance(Map<String, Object> note, int noteType, String referenceId)
	{
		NoteFragment fragment = new NoteFragment();

		Bundle args = new Bundle();
		HashMap<String, Object> clonedNote = new HashMap<>(note);
		args.putSerializable(noteKey, clonedNote);

		args.putInt(noteTypeKey, noteType);
		args.putString("referenceId", referenceId);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onAttach(Activity activity)
	{
		Logger.d(TAG, "onAttach called.");
		super.onAttach(activity);
		try {
			// Turns a missing interface into an exception with a message naming the host activity.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
				activity.toString() + " must implement OnFragmentInteractionListener"
			);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			if (getArguments().containsKey(noteKey)) {
				note = (Map<String, Object>) getArguments().getSerializable(noteKey);
			}
			// A missing type falls back to document notes.
			noteType = getArguments().getInt(noteTypeKey, ScanviewCaller.NOTES_TYPE_DOCUMENT_NOTES);
			referenceId = getArguments().getString("referenceId");
			mFromAddDocument = getArguments().getBoolean("from_add_document", false);
			mIsEdit = getArguments().getBoolean("is_edit", false);
			mFromDocumentDetail = getArguments().getBoolean("from_document_detail", false);
		}
	}

	@Override
	public View onCreateView(
		LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
	)
	{
		View viewToBuild = inflater.inflate(R.layout.fragment_note, container, false);
		noteName = viewToBuild.findViewById(R.id.edit_note_name);
		noteText = viewToBuild.findViewById(R.id.edit_note_text);
		view = viewToBuild;

		Button saveButton = viewToBuild.findViewById(R.id.button_save_note);
		if (saveButton != null) {
			saveButton.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View noteView)
					{
						// Validation order: both fields empty, then a blank name, then blank text;
						// only input passing all three is saved.
						if (
							noteName.getText().toString().isEmpty() &&
							noteText.getText().toString().isEmpty()
						) {
							ScanviewHelper.showToast(
								getView(),
								getString(R.string.empty_note_text_name)
							);
						} else if (
							noteName.getText().toString().isEmpty() ||
							noteName.getText().toString().trim().matches("")
						) {
							ScanviewHelper.showToast(
								getView(),
								getString(R.string.empty_note_name)
							);
						} else if (
							noteText.getText().toString().isEmpty() ||
							noteText.getText().toString().trim().matches("")
						) {
							ScanviewHelper.showToast(
								getView(),
								getString(R.string.empty_note_text)
							);
						} else {
							saveNote();
						}
					}
				}
			);
		}
		return viewToBuild;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Runs after onCreateView, so getView() is available. Because it runs on every start, the
		// fields are reset to the stored note each time.
		showNote();
	}

	@Override
	public void onStop()
	{
		Logger.d(TAG, "onStop called.");
		super.onStop();
	}

	@Override
	public void onDetach()
	{
		Logger.d(TAG, "onDetached called.");
		super.onDetach();
		// Released on detach so the fragment keeps no reference to the old activity.
		mListener = null;
	}

	/**
	 * Looks up the scroll view in the host activity's layout; INVISIBLE hides it while keeping its
	 * space.
	 */
	public void showScrollView(boolean show)
	{
		ScrollView noteScrollView = getActivity().findViewById(R.id.scroll_view_notes);
		if (show) {
			noteScrollView.setVisibility(View.VISIBLE);
		} else {
			noteScrollView.setVisibility(View.INVISIBLE);
		}
	}

	public void saveNote()
	{
		// This local view shadows the field, so the task below receives the focused view, not the
		// fragment's root.
		View view = this.getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE
			);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		boolean show = true;
		// Add-document path with no network call; show is false only when no note existed, so a
		// first note leaves the scroll view hidden after saving.
		if (mFromAddDocument) {
			if (note == null) {
				show = false;
			}
			if (note == null) {
				note = new HashMap<>();
			}
			note.put("Name", noteName.getText().toString());
			note.put("NoteText", noteText.getText().toString());
			mListener.onNoteSaved(note);
			ScanviewHelper.showToast(getView(), R.string.note_saved, Toast.LENGTH_SHORT);
			showScrollView(show);
		} else {
			// A note created here gets an empty ID, which isNewNote treats as not yet saved.
			if (note == null) {
				note = new HashMap<>();
				note.put("ID", "");
			}
			// Cuts off an earlier save still in flight before the new task replaces it.
			if (scanviewSaveNoteTask != null) {
				scanviewSaveNoteTask.cancelNetworkConnection();
			}
			note.put("Name", noteName.getText().toString());
			note.put("NoteText", noteText.getText().toString());

			// The task receives the same map instance, so the fragment's note and the task's note
			// are one object.
			scanviewSaveNoteTask = new ScanviewSaveNoteTask(referenceId, noteType, note);
			scanviewSaveNoteTask.setContext(getActivity());
			scanviewSaveNoteTask.setView(view);
			scanviewSaveNoteTask.execute();
			// The scroll view stays visible only for notes that already carry an ID; a note whose
			// ID is "" hides it.
			showScrollView(!isNewNote());
		}
	}

	public void showNote()
	{
		if (note != null) {
			showScrollView(true);
			EditText name = getView().findViewById(R.id.edit_note_name);
			name.setText((String) note.get("Name"));
			EditText text = getView().findViewById(R.id.edit_note_text);
			text.setText((String) note.get("NoteText"));
		}

	}

	public boolean isNewNote()
	{
		// A null map or an empty ID means the note is new; the cast expects "ID" to hold a
		// non-null String.
		return note == null || ((String) note.get("ID")).isEmpty();
	}

	public void clearIfMatches(String id)
	{
		// Hides the scroll view when the given ID matches the shown note's ID.
		if (id != null && ((String) note.get("ID")).equals(id)) {
			showScrollView(false);
		}
	}

	/**
	 * Saves the note off the main thread; progressDialog, context, doCancel, hideSpinner and
	 * showToastError come from ScanviewAsyncTask.
	 */
	private class ScanviewSaveNoteTask extends ScanviewAsyncTask<Void, Void, Boolean>
	{
		private String docOrItemId = null;
		private Map<String, Object> note = null;
		private int noteType = ScanviewCaller.NOTES_TYPE_DOCUMENT_NOTES;

		private ScanviewSaveNoteTask(String docOrItemId, int noteType, Map<String, Object> note)
		{
			this.docOrItemId = docOrItemId;
			this.note = note;
			this.noteType = noteType;
		}

		@Override
		public void showSpinner(final Activity activity)
		{
			// Cancelling this dialog cuts the network connection and shows a cancelled toast.
			progressDialog = ProgressDialog.show(
				activity,
				activity.getString(R.string.wait),
				activity.getString(R.string.saving_note)
			);

			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						ScanviewSaveNoteTask.this.cancelNetworkConnection();
						if (activity != null) {
							showToastError(activity.getString(R.string.canceled));
						}
					}
				}
			);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			showSpinner(getActivity());
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Uses the context passed through setContext before execute.
			scanviewCaller.setupScanview(context);

			// Document and item notes go to separate save calls; any other type returns false and
			// so ends in the error toast.
			if (noteType == ScanviewCaller.NOTES_TYPE_DOCUMENT_NOTES) {
				return scanviewCaller.scanview.saveDocumentNote(docOrItemId, note);
			}
			if (noteType == ScanviewCaller.NOTES_TYPE_ITEM_NOTES) {
				return scanviewCaller.scanview.saveItemNote(docOrItemId, note);
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			hideSpinner();
			Logger.d(TAG, "Canceled? " + String.valueOf(doCancel));
			// A screen closed or rotated meanwhile has detached this fragment: nothing is left to show.
			if (!isAdded()) {
				return;
			}
			// Success needs both a true result and no cancellation; e.g. a save that finishes
			// after the user cancelled the dialog still shows the error toast.
			if (result && !doCancel) {
				ScanviewHelper.showToast(view, getString(R.string.note_saved));

				if (mFromDocumentDetail) {
					getActivity().finish();
				} else {
					mListener.onNoteSaved(note);
				}

			} else {
				showToastError(getString(R.string.error_unable_to_save_note));
			}

		}
	}

	public interface OnFragmentInteractionListener
	{
		/**
		 * Receives the note map after it was saved or, in the add-document flow, collected
		 * locally.
		 */
		void onNoteSaved(Map<String, Object> note);
	}

}

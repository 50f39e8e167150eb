/*
 * Lists the notes of one document or item, identified by "referenceId" and "notesType" from the
 * arguments, and reloads them in a background task every time the fragment starts. Row clicks and
 * the new-note menu action go to the host activity through
 * OnFragmentInteractionListener.onNoteSelect; a new note is a map whose ID, Name and NoteText are
 * empty. Each row's delete button, wired through NotesAdapter, runs a background delete task with
 * a modal progress dialog. On success it reports onNoteDeleted, so the activity can reload the
 * list. scanviewTask holds the latest fetch, so onStop can cancel its connection and refresh can
 * avoid starting a second load.
 */
package de.pelmelin.scanviewapp.notes;

import android.app.Activity;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.content.NotesAdapter;
import de.pelmelin.scanviewapp.helpers.ScanviewAsyncTask;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;
import de.pelmelin.scanviewapp.helpers.ScanviewHelper;
import de.pelmelin.scanviewlib.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A fragment representing a list of notes.
 * <p>
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class NotesFragment extends ListFragment {

    private final static String TAG = NotesFragment.class.getSimpleName();

    private NotesAdapter notesAdapter;
    /**
     * Overwritten in onStart by args.getInt("notesType"), which yields 0 when the key is missing
     * from the bundle.
     */
    int notesType = ScanviewCaller.NOTES_TYPE_DOCUMENT_NOTES;
    /**
     * ID of the document or item whose notes are shown; passed as the single parameter of the
     * fetch task and as the parent ID for deletes.
     */
    String referenceId = null;

    private OnFragmentInteractionListener mListener;
    private View view;
    /**
     * Latest delete task; starting a new delete cancels this one's connection first.
     */
    private ScanviewDeleteNoteTask scanviewDeleteNoteTask = null;

    public static NotesFragment newInstance() {
        return new NotesFragment();
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NotesFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        Logger.d(TAG, "onAttach called.");
        super.onAttach(activity);
        // Fails as soon as the fragment is attached if the host does not implement the listener,
        // with a message naming the activity.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            referenceId = getArguments().getString("referenceId");
        }
        // The adapter starts empty and is filled when the fetch completes.
        notesAdapter = new NotesAdapter(getActivity(), new ArrayList<Map<String, Object>>());
        setListAdapter(notesAdapter);

        // The adapter holds this handler; on click, the handler finds the row from the parent of
        // the clicked view.
        notesAdapter.deleteButtonClickListener = deleteButtonClickListener;

        // Without this, onCreateOptionsMenu would not be called for the fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_notes_list, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        // Reloads on every start, so coming back from the note view or from the background shows
        // current data.
        super.onStart();
        getActivity().setTitle(getString(R.string.notes));
        Bundle args = getArguments();
        if (args != null) {
            referenceId = args.getString("referenceId");
            notesType = args.getInt("notesType");
        }
        getNotes();
    }

    @Override
    public void onStop() {
        if (scanviewTask != null) {
            // Cancels the fetch's network connection when the fragment stops; onPostExecute then
            // sees doCancel and does not fill the adapter.
            scanviewTask.cancelNetworkConnection();
        }
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the null checks in onListItemClick and newNote stop callbacks after the
        // activity is gone.
        mListener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (null != mListener) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mListener.onNoteSelect(notesAdapter.getItem(position), notesType, referenceId);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items added by the activity, so only the notes menu is shown.
        menu.clear();
        inflater.inflate(R.menu.notes, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_new_note:
                newNote();
                return true;
            case R.id.action_refresh:
                refresh();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void setTitle() {
        getActivity().setTitle(getString(R.string.notes));
    }

    private GetScanviewNotes scanviewTask = null;

    private void getNotes() {
        // A new task is needed for every load because an AsyncTask can run only once; referenceId
        // arrives as params[0].
        scanviewTask = new GetScanviewNotes();
        scanviewTask.setContext(getActivity());
        // The task keeps its own copy of the type taken at this moment, so later changes to the
        // field do not affect a running load.
        scanviewTask.notesType = notesType;
        scanviewTask.setView(view);
        scanviewTask.execute(referenceId);
    }

    private class GetScanviewNotes extends ScanviewAsyncTask<String, Void, ArrayList<Map<String, Object>>> {

        int notesType = ScanviewCaller.NOTES_TYPE_DOCUMENT_NOTES;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showActionBarSpinner(getActivity());
        }

        @Override
        protected ArrayList<Map<String, Object>> doInBackground(String... params) {
            // Runs off the UI thread.
            scanviewCaller.setupScanview(context);
            ArrayList<Map<String, Object>> result = null;
            // A notesType that matches neither constant leaves result null, which leads to the "no
            // notes found" toast.
            if (notesType == ScanviewCaller.NOTES_TYPE_DOCUMENT_NOTES) {
                result = scanviewCaller.scanview.fetchDocumentNotes(params[0]);
            } else if (notesType == ScanviewCaller.NOTES_TYPE_ITEM_NOTES) {
                result = scanviewCaller.scanview.fetchItemNotes(params[0]);
            }
            // The session is saved only after a non-null response.
            if (result != null) {
                scanviewCaller.saveScanviewSessionFromResponse(context);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<Map<String, Object>> scanviewNotes) {
            hideActionBarSpinner(getActivity());
            Logger.d(TAG, "Canceled? " + String.valueOf(this.doCancel));
            // A cancelled fetch with data changes nothing, while a null result always shows the
            // error toast, even after cancelling.
            if (scanviewNotes != null && !this.doCancel) {
                notesAdapter.setContent(scanviewNotes);
                notesAdapter.notifyDataSetChanged();
            } else if (scanviewNotes == null) {
                showToastError(getString(R.string.info_no_notes_found));
            }
        }
    }

    public void refresh() {
        // A new load starts only after the previous one has finished, so pressing refresh during a
        // load is ignored and two tasks never fill the adapter at once.
        if (scanviewTask.getStatus() == AsyncTask.Status.FINISHED) {
            getNotes();
        }
    }

    public void newNote() {
        if (null != mListener) {
            // A blank map goes through the same onNoteSelect path as a row click, using the
            // current type and reference.
            Map<String, Object> map = new HashMap<>();
            map.put("ID", "");
            map.put("Name", "");
            map.put("NoteText", "");
            mListener.onNoteSelect(map, notesType, referenceId);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onNoteSelect(Map<String, Object> note, int notesType, String referenceId);

        void onNoteDeleted(String id);
    }

    public View.OnClickListener deleteButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row position comes from the button's parent view, so the button must be a direct
            // child of the row view.
            int position = getListView().getPositionForView((View) v.getParent());
            Map<String, Object> note = notesAdapter.getItem(position);

            if (scanviewDeleteNoteTask != null) {
                scanviewDeleteNoteTask.cancelNetworkConnection();
            }

            // The note's "ID" entry is cast to String; the task keeps the reference ID, type and
            // note ID at construction.
            scanviewDeleteNoteTask = new ScanviewDeleteNoteTask(referenceId, notesType, (String) note.get("ID"));
            scanviewDeleteNoteTask.setContext(getActivity());
            scanviewDeleteNoteTask.setView(view);
            scanviewDeleteNoteTask.execute();
        }
    };

    private class ScanviewDeleteNoteTask extends ScanviewAsyncTask<Void, Void, Boolean> {

        private String docOrItemId = null;
        private String noteId = null;
        private int noteType = ScanviewCaller.NOTES_TYPE_DOCUMENT_NOTES;

        private ScanviewDeleteNoteTask(String docOrItemId, int noteType, String noteId) {
            this.docOrItemId = docOrItemId;
            this.noteId = noteId;
            this.noteType = noteType;
        }

        @Override
        public void showSpinner(Activity activity) {
            // Uses a modal dialog instead of the action bar spinner; cancelling it aborts the
            // connection and shows a "canceled" toast.
            progressDialog = ProgressDialog.show(activity, activity.getString(R.string.wait), activity.getString(R.string.delete_note));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setOnCancelListener(dialog -> {
                cancelNetworkConnection();
                if (activity != null) {
                    showToastError(activity.getString(R.string.canceled));
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showSpinner(getActivity());
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            scanviewCaller.setupScanview(context);
            if (noteType == ScanviewCaller.NOTES_TYPE_DOCUMENT_NOTES) {
                return scanviewCaller.scanview.deleteDocumentNote(docOrItemId, noteId);
            } else if (noteType == ScanviewCaller.NOTES_TYPE_ITEM_NOTES) {
                return scanviewCaller.scanview.deleteItemNote(docOrItemId, noteId);
            }
            // Returns false when no delete call applies, which leads to the error toast.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            hideSpinner();
            Logger.d(TAG, "Canceled? " + String.valueOf(this.doCancel));
            // A screen closed or rotated meanwhile has detached this fragment: nothing is left to show.
            if (!isAdded()) {
                return;
            }
            // Only a successful, uncancelled delete shows the confirmation and notifies the
            // activity, which reloads the list; every other outcome shows the error toast, even
            // after a user cancel has already shown "canceled".
            if (result && !this.doCancel) {
                ScanviewHelper.showToast(view, getString(R.string.note_deleted));
                mListener.onNoteDeleted(noteId);
            } else {
                showToastError(getString(R.string.error_unable_to_delete_note));
            }
        }
    }
}

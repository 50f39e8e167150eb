/*
 * Shows one user folder, loaded in the background by its id, as a list of a documents entry plus
 * the folder's child folders. onStart starts the load and onStop asks the task to cancel its
 * network connection. A finished load fills the adapter, stores the folder map in userFolder and
 * sets the activity title to the folder's name. Tapping the documents row, or long-pressing a
 * child row, calls onDocumentsSelect; tapping a child row calls onChildFolderSelect on the host
 * activity.
 */
package de.pelmelin.scanviewapp.userfolders;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.content.UserFolderAdapter;
import de.pelmelin.scanviewapp.helpers.ScanviewAsyncTask;

import java.util.Map;

/**
 * Activities containing this fragment MUST implement the {@link UserFolderFragment.OnFragmentInteractionListener}
 * interface.
 */
public class UserFolderFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    private static final String folderIdKey = "folderId";
    private static final String parentFolderKey = "parentFolderId";

    private String folderId, parentFolderId;
    /**
     * Kept so that onStop can cancel the connection of a load that is still running.
     */
    private GetScanviewUserFolderTask scanviewTask;
    private OnFragmentInteractionListener mListener;

    /**
     * The fragment's ListView/GridView.
     */
    private AbsListView mListView;

    /**
     * The Adapter which will be used to populate the ListView/GridView with
     * Views.
     */
    private UserFolderAdapter userFolderAdapter;
    /**
     * The folder map shown last; it stays null until a load succeeds, so a selection made before
     * that passes null to the listener.
     */
    private Map<String, Object> userFolder;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param folderId       Parameter 1.
     * @param parentFolderId Parameter 2.
     * @return A new instance of fragment UserFolderFragment.
     */
    public static UserFolderFragment newInstance(String folderId, String parentFolderId) {
        UserFolderFragment fragment = new UserFolderFragment();
        Bundle args = new Bundle();
        args.putString(folderIdKey, folderId);
        args.putString(parentFolderKey, parentFolderId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public UserFolderFragment() {
    }

    private void showUserFolder(Map<String, Object> userFolder) {
        // Null or empty maps are ignored, which leaves the list and the generic title set in
        // onStart unchanged.
        if (userFolder != null && userFolder.size() >= 1) {
            this.userFolder = userFolder;
            userFolderAdapter.setContent(userFolder);
            userFolderAdapter.notifyDataSetChanged();
            // set activity title to name of user folder
            getActivity().setTitle(userFolderAdapter.getUserFolderName());
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here, with a message that names
            // the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            folderId = getArguments().getString(folderIdKey);
            parentFolderId = getArguments().getString(parentFolderKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_folder, container, false);

        // Set the adapter
        userFolderAdapter = new UserFolderAdapter(getActivity(), null);
        mListView = view.findViewById(android.R.id.list);
        mListView.setAdapter(userFolderAdapter);
        mListView.setOnItemClickListener(this);
        // The long press always consumes the event by returning true, so no normal click follows.
        mListView.setOnItemLongClickListener((parent, itemView, position, id) -> {
            // Position 0 is skipped; any other position is read as a child folder, and its id is
            // sent together with the loaded folder map.
            if (position == 0) {
                // There are no documents to select
                return true;
            }
            String currentChildFolderId = userFolderAdapter.getScanviewChildFolderId(position);
            if (mListener != null) {
                mListener.onDocumentsSelect(currentChildFolderId, userFolder);
            }
            return true;
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // This generic title shows while loading and is replaced by the folder's name once
        // showUserFolder runs.
        getActivity().setTitle(getString(R.string.user_folder));
        // load the data asynchronously
        this.scanviewTask = new GetScanviewUserFolderTask();
        scanviewTask.setContext(getActivity());
        scanviewTask.setView(getView());
        // folderId comes from the arguments; without arguments it is null and is passed to
        // fetchUserFolder as it is.
        scanviewTask.execute(folderId);
    }

    @Override
    public void onStop() {
        super.onStop();
        // we need to remove the async task. Only a load still running is cancelled: the cancel
        // aborts the shared client's current request, which may be the next screen's own load.
        if (scanviewTask != null && scanviewTask.getStatus() == AsyncTask.Status.RUNNING) {
            // onPostExecute checks doCancel and shows no folder when it is set.
            scanviewTask.cancelNetworkConnection();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != mListener) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            if (position == UserFolderAdapter.DocPosition) {
                // The documents row reports the current folder's own id, while the other rows
                // report the child's id with the current folder's id as its parent.
                mListener.onDocumentsSelect(userFolderAdapter.getScanviewFolderId(), userFolder);
            } else {
                mListener.onChildFolderSelect(userFolderAdapter.getScanviewChildFolderId(position), userFolderAdapter.getScanviewFolderId());
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {

        void onChildFolderSelect(String childFolderId, String parentFolderId);

        void onDocumentsSelect(String senderId, Map<String, Object> userFolder);
    }

    private class GetScanviewUserFolderTask extends ScanviewAsyncTask<String, Void, Map<String, Object>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // show spinner in actionbar
            showActionBarSpinner(UserFolderFragment.this.getActivity());
        }

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            scanviewCaller.setupScanview(context);
            // params[0] is the folderId passed to execute.
            Map<String, Object> userFolder = scanviewCaller.scanview.fetchUserFolder(params[0]);
            // save the session if the user folder has been loaded
            if (userFolder != null) {
                // The session is saved only after a successful fetch.
                scanviewCaller.saveScanviewSessionFromResponse(context);
            }
            return userFolder;
        }

        @Override
        protected void onPostExecute(Map<String, Object> userFolder) {
            hideActionBarSpinner(UserFolderFragment.this.getActivity());
            // A result that arrives after a cancel is dropped and reported the same way as a
            // failed load.
            if (userFolder != null && !doCancel) {
                showUserFolder(userFolder);
            } else {
                showToastError(getString(R.string.error_unable_to_load_user_folder));
            }
        }
    }
}

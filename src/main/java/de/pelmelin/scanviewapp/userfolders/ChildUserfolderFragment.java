/*
 * Lists the child folders of one user folder, or all user folders when no parent id is given, and
 * passes taps on to the host activity. The parent id travels from newInstance through the
 * arguments bundle into mParentId. Each onStart then starts a background task that fetches the
 * folders and hands them to the adapter on the UI thread. Row taps and info taps report a folder
 * id through onShowChildUserFolder, while icon taps report the whole folder map through
 * onSelectChildUserFolder. The host has to implement the listener, or attaching fails.
 */
package de.pelmelin.scanviewapp.userfolders;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.content.adapters.ChildUserFolderAdapter;
import de.pelmelin.scanviewapp.helpers.ScanviewAsyncTask;

import java.util.ArrayList;
import java.util.Map;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class ChildUserfolderFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the parent id and onCreate reads it back.
     */
    private static final String ARG_PARENT_ID = "parentId";
    // To get information about the views in the UI
    private ListView mChildUserFolderList;
    private TextView mEmpty;
    // To get data and display it in the correct way
    private ChildUserFolderAdapter mAdapter;
    /**
     * Null when the fragment was built without arguments or with a null id; the load task then
     * fetches all user folders instead of one folder's children.
     */
    private String mParentId;
    // fragmentInteractionListener
    private OnFragmentInteractionListener mListener;

    /**
     * Use the {@link #newInstance} factory method to
     * create an instance of this fragment.
     *
     * @param parentId String
     * @return Fragment Child user folder fragment
     */
    public static ChildUserfolderFragment newInstance(String parentId) {
        ChildUserfolderFragment fragment = new ChildUserfolderFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARENT_ID, parentId);
        fragment.setArguments(args);
        return fragment;
    }

    public ChildUserfolderFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParentId = getArguments().getString(ARG_PARENT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_child_userfolder, container, false);
        // To get the listView object
        mChildUserFolderList = view.findViewById(R.id.child_user_folder_list);
        // Each adapter item is a folder map, and its "ID" entry is the id passed on; the tap is
        // ignored while no listener is attached.
        mChildUserFolderList.setOnItemClickListener((parent, itemView, position, id) -> {
            if (mListener != null) {
                Map<String, Object> childUserFolder = (Map<String, Object>) mAdapter.getItem(position);
                mListener.onShowChildUserFolder((String) childUserFolder.get("ID"));
            }
        });
        mEmpty = view.findViewById(R.id.empty_text);
        // Hidden until a load finishes with no data; onPostExecute then shows it.
        mEmpty.setVisibility(View.GONE);
        // To set the adapter and set it to the listView
        mAdapter = new ChildUserFolderAdapter(getActivity());
        mChildUserFolderList.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // To check if the parent activity has implemented the listener
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            // Attaching fails at once when the host activity does not implement the listener.
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // To really perform the calls to the backend asynchronously
        LoadChildUserFolderAsyncTask asyncTask = new LoadChildUserFolderAsyncTask();
        // This runs in onStart, so the folders are fetched again each time the fragment becomes
        // visible.
        asyncTask.setActivity(getActivity());
        asyncTask.setContext(getActivity());
        asyncTask.setView(getView());
        asyncTask.execute(mParentId);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks firing after detach, including those set by a load that is
        // still running, do nothing.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href= "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {

        void onShowChildUserFolder(final String childUserFolderId);

        void onSelectChildUserFolder(final Map<String, Object> childUserFolder);
    }

    /**
     * To perform the calls asynchronously and show the loaded child user
     * folders. The activity, context and view have to be set by the runner
     * of this task.
     */
    private class LoadChildUserFolderAsyncTask extends ScanviewAsyncTask<String, Void, ArrayList<Map<String, Object>>> {

        @Override
        protected ArrayList<Map<String, Object>> doInBackground(String... userFolderId) {
            // To setup the scanview connection and get the scanview object to
            // work with. The scanview object is stored within the scanviewcaller
            // object.
            scanviewCaller.setupScanview(context);

            // The single argument is mParentId; a non-null id loads only that folder, whose
            // children sit in its "ChildFolderList" entry.
            if (userFolderId[0] != null) {
                // To get the specific child user folder items.
                Map<String, Object> userFolder = scanviewCaller.scanview.fetchUserFolder(userFolderId[0]);
                // All child user folder items are stored within the parent's child user folder array.
                if (userFolder != null) {
                    return (ArrayList<Map<String, Object>>) userFolder.get("ChildFolderList");
                }
                // A fetch that returns no folder yields null, which onPostExecute shows as the
                // empty text.
                return null;
            } else {
                // Without a parent id all user folders are loaded.
                return scanviewCaller.scanview.fetchUserFolders();
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Map<String, Object>> result) {
            super.onPostExecute(result);
            // Set onInfoClickLister to the ChildUserFolderAdapter
            mAdapter.setInfoClickListener(v -> {
                if (mListener != null) {
                    mListener.onShowChildUserFolder((String) v.getTag());
                }
            });
            // Set onIconClickListener to the ChildUserFolderAdapter
            mAdapter.setIconClickListener(v -> {
                if (mListener != null) {
                    mListener.onSelectChildUserFolder((Map<String, Object>) v.getTag());
                }
            });
            // On a null or empty result the adapter keeps its earlier content and only the empty
            // text is made visible.
            if (result != null && result.size() > 0) {
                // Content has been set on the adapter.
                mAdapter.setContent(result);
            } else {
                // The textview for no data available will be shown.
                mEmpty.setVisibility(View.VISIBLE);
            }
        }
    }
}

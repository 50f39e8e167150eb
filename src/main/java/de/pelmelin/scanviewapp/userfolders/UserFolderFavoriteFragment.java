/*
 * Shows the user's favourite user folders as an expandable tree and reports the chosen folder to
 * the host activity. Each onStart runs a background fetch of the favourites. On the UI thread the
 * result becomes TreeNodes, one per favourite plus a recursive subtree built from its
 * "ChildFolderList", and the finished tree view is added to rootContainer. A folder is chosen
 * either through the search icon of any node or by tapping a node without children. Both paths
 * call onUserFolderSelect with the folder's "ID" and a null parent, and a null fetch result shows
 * a toast instead of a tree.
 */
package de.pelmelin.scanviewapp.userfolders;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.helpers.ScanviewAsyncTask;
import de.pelmelin.scanviewapp.helpers.ScanviewHelper;
import de.pelmelin.scanviewapp.helpers.holders.ScanviewTreeIconHolder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Activities that contain this fragment must implement the
 * {@link UserFolderFavoriteFragment.OnFragmentInteractionListener} interface
 * to handle interaction events. Use the {@link UserFolderFavoriteFragment#newInstance}
 * factory method to
 * create an instance of this fragment.
 */
public class UserFolderFavoriteFragment extends Fragment {

    /**
     * Layout that receives the finished tree view; onCreateView sets it, and that runs before
     * onStart starts the load.
     */
    private RelativeLayout rootContainer;
    private OnFragmentInteractionListener mListener;

    public UserFolderFavoriteFragment() {
        // Required empty public constructor
    }

    /**
     * This method returns a new UserFolderFavoriteFragment instance.
     *
     * @return UserFolderFavoriteFragment A new instance of fragment UserFolderFavoriteFragment.
     */
    public static UserFolderFavoriteFragment newInstance() {
        UserFolderFavoriteFragment fragment = new UserFolderFavoriteFragment();
        // The bundle stays empty because this fragment takes no parameters.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_folder_favorite, container, false);
        rootContainer = view.findViewById(R.id.root_container);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // To load information asynchronously.
        LoadUserFavoriteUserFoldersAsyncTask userFoldersAsyncTask = new LoadUserFavoriteUserFoldersAsyncTask();
        // This runs in every onStart, so each return to the fragment fetches the favourites again.
        userFoldersAsyncTask.setContext(getActivity());
        userFoldersAsyncTask.setActivity(getActivity());
        userFoldersAsyncTask.setView(getView());
        userFoldersAsyncTask.execute();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Check if the listener has been implemented and raise an exception if not.
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, which is why both click handlers check it before calling back.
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
        /**
         * This fragment always passes null as parentFolderId.
         */
        void onUserFolderSelect(String userFolderId, String parentFolderId);
    }

    /**
     * Listener to select the user folder stored in the tag of the clicked view.
     */
    private final ScanviewTreeIconHolder.OnSearchClickListener onSearchListener = new ScanviewTreeIconHolder.OnSearchClickListener() {

        @Override
        public void onSearch(View v) {
            // The tag is the folder map placed into the tree item; a view without a tag is
            // ignored.
            if (v.getTag() != null && mListener != null) {
                Map<String, Object> userFolder = (Map<String, Object>) v.getTag();
                mListener.onUserFolderSelect((String) userFolder.get("ID"), null);
            }
        }
    };

    /**
     * This private class will do the network connections asynchronously to make sure
     * that the application does not be blocked and the user can still work with the
     * application.
     */
    private class LoadUserFavoriteUserFoldersAsyncTask extends ScanviewAsyncTask<Void, Void, List<Map<String, Object>>> {

        @Override
        protected List<Map<String, Object>> doInBackground(Void... params) {
            scanviewCaller.setupScanview(context);
            // Get a response from Scanview; a null result leads to the toast in onPostExecute
            // instead of a tree.
            return scanviewCaller.scanview.getUserFavoritesUserFolder(false);
        }

        @Override
        protected void onPostExecute(List<Map<String, Object>> favorites) {
            super.onPostExecute(favorites);
            // perform the methods on the UI thread.
            if (favorites != null) {
                // show the data in a tree view
                TreeNode root = TreeNode.root();
                for (Map<String, Object> item : favorites) {
                    // Each favourite entry wraps its folder map under "UserFolder", and that map
                    // must hold "Name" and a non-null "ChildFolderList".
                    Map<String, Object> userFolder = (Map<String, Object>) item.get("UserFolder");
                    ArrayList<Map<String, Object>> childFolders = (ArrayList<Map<String, Object>>) userFolder.get("ChildFolderList");
                    // The folder map itself is stored as the item's value, so both the search
                    // listener and the node click can read its "ID" later.
                    ScanviewTreeIconHolder.IconTreeItem treeItem = new ScanviewTreeIconHolder.IconTreeItem<>(R.mipmap.folder_icon, userFolder.get("Name").toString(), userFolder, onSearchListener, true);
                    TreeNode treeNode = new TreeNode(treeItem);
                    // Only folders with children get a subtree; createChildFolderNodes recurses
                    // through every level below.
                    if (childFolders.size() > 0) {
                        treeNode.addChildren(createChildFolderNodes(childFolders));
                    }
                    root.addChild(treeNode);
                }
                AndroidTreeView treeView = new AndroidTreeView(context, root);
                treeView.setDefaultAnimation(true);

                treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom, true);
                treeView.setDefaultViewHolder(ScanviewTreeIconHolder.class);
                // Only leaf nodes report a selection; a tap on a node with children does not call
                // onUserFolderSelect.
                treeView.setDefaultNodeClickListener((node, value) -> {
                    if (node.getChildren().size() == 0) {
                        // User selected a userfolder
                        if (mListener != null) {
                            ScanviewTreeIconHolder.IconTreeItem treeItem = (ScanviewTreeIconHolder.IconTreeItem) value;
                            // value is the IconTreeItem built above, and its item field holds the
                            // folder map.
                            mListener.onUserFolderSelect((String) ((Map<String, Object>) treeItem.item).get("ID"), null);
                        }
                    }
                });
                // The container copies rootContainer's layout params before it is added, so it
                // takes the same size rules.
                View treeViewContainer = treeView.getView(R.style.TreeContainerStyle);
                // add layout params
                treeViewContainer.setLayoutParams(rootContainer.getLayoutParams());
                // replace the treeview of an earlier start in the root container
                rootContainer.removeAllViews();
                rootContainer.addView(treeViewContainer);
            } else {
                // A null result produces a short toast with the no_documents_found text and no
                // tree.
                ScanviewHelper.showToast(view, R.string.no_documents_found, Toast.LENGTH_SHORT);
            }
        }

        /**
         * Builds one node per map and recurses into each map's "ChildFolderList", so the nesting
         * is kept: called with [B], where B holds C, it returns a node B whose child is a node C.
         */
        private List<TreeNode> createChildFolderNodes(ArrayList<Map<String, Object>> childFolders) {
            List<TreeNode> nodes = new LinkedList<>();
            for (Map<String, Object> folder : childFolders) {
                ArrayList<Map<String, Object>> subFolders = (ArrayList<Map<String, Object>>) folder.get("ChildFolderList");
                TreeNode node = new TreeNode(new ScanviewTreeIconHolder.IconTreeItem<>(R.mipmap.folder_icon, folder.get("Name").toString(), folder, onSearchListener, true));
                if (subFolders.size() > 0) {
                    node.addChildren(createChildFolderNodes(subFolders));
                }
                nodes.add(node);
            }
            return nodes;
        }
    }
}

/*
 * Shows the user's folders as an expandable tree and reports folder picks to the hosting activity.
 * The activity must implement OnFragmentInteractionListener, and onAttach enforces this.
 * onCreateView inflates the layout, wires the favorite button and keeps the root view and tree
 * container in fields. Each onStart runs LoadUserFoldersAsyncTask, which fetches the folder list,
 * then in onPostExecute builds TreeNode items recursively from the nested maps and swaps the
 * resulting AndroidTreeView into rootContainer. Leaf clicks and the search listener both call
 * onUserFolderSelect with the folder map's "ID" and a null parent ID.
 */
package de.pelmelin.scanviewapp.userfolders;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

public class UserFoldersTreeFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; every callback checks it for null, so clicks or
     * loads that outlive the attachment do nothing instead of failing.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Root of the inflated layout, handed to each load task, which uses it to show the toast when
     * no data comes back.
     */
    private View view;
    /**
     * Container whose children each finished load replaces with a new tree.
     */
    private RelativeLayout rootContainer;

    public UserFoldersTreeFragment() {
    }

    public static UserFoldersTreeFragment newInstance() {
        return new UserFoldersTreeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_user_folders_tree, container, false);

        LinearLayout favoriteButton = view.findViewById(R.id.favorite_button);
        favoriteButton.setOnClickListener(v -> {
            if(mListener != null) mListener.onFavoriteClick();
        });

        rootContainer = view.findViewById(R.id.root_container);

        // Kept because onStart runs after onCreateView and passes this view to the task.
        this.view = view;
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new load runs on every start, and each finished load replaces the tree view in
        // rootContainer.
        LoadUserFoldersAsyncTask loadUserFoldersAsyncTask =  new LoadUserFoldersAsyncTask();
        loadUserFoldersAsyncTask.setContext(getActivity());
        loadUserFoldersAsyncTask.setView(view);
        loadUserFoldersAsyncTask.execute();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throwing here makes a host without the interface fail at attach time rather than
        // silently never receiving selections.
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
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onUserFolderSelect(String userFolderId, String parentFolderId);
        void onFavoriteClick();
    }

    class LoadUserFoldersAsyncTask extends ScanviewAsyncTask<Void, Integer, ArrayList<Map<String, Object>>> {

        @Override
        protected ArrayList<Map<String, Object>> doInBackground(Void... params) {
            // The returned list is what onPostExecute receives, and it treats null as no folders.
            scanviewCaller.setupScanview(context);
            return scanviewCaller.scanview.fetchUserFolders();
        }

        @Override
        protected void onPostExecute(ArrayList<Map<String, Object>> userFoldersData) {
            super.onPostExecute(userFoldersData);

            // A null result only shows the "no documents found" toast and leaves any previous tree
            // in place; an empty list instead builds an empty tree that replaces it.
            if (userFoldersData != null) {
                TreeNode root = TreeNode.root();
                // Icons are set on the holder class, not per node, before treeView.getView below
                // builds any node view.
                ScanviewTreeIconHolder.setToggleIcons(R.drawable.ic_chevron_right, R.drawable.ic_keyboard_arrow_up, R.drawable.ic_keyboard_arrow_down_black);

                for (Map<String, Object> item : userFoldersData) {
                    // Each item map must hold "Name" and an ArrayList under "ChildFolderList"; the
                    // size check below needs that list to be present even when a folder has no
                    // children.
                    ArrayList<Map<String, Object>> childFolderList = (ArrayList<Map<String, Object>>)item.get("ChildFolderList");

                    // The whole folder map is kept as the item so the click handler can read its
                    // "ID" later.
                    ScanviewTreeIconHolder.IconTreeItem baseTreeItem = new ScanviewTreeIconHolder.IconTreeItem<>(R.mipmap.folder_icon, item.get("Name").toString(), item, onSearchListener, true);
                    TreeNode mainNode = new TreeNode(baseTreeItem);
                    if(childFolderList.size() > 0) {
                        mainNode.addChildren(createChildFolderNodes(childFolderList));
                    }
                    root.addChild(mainNode);
                }

                AndroidTreeView treeView = new AndroidTreeView(context, root);
                treeView.setDefaultAnimation(true);
                treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom, true);
                treeView.setDefaultViewHolder(ScanviewTreeIconHolder.class);

                // Only nodes without children report a selection on click; a folder holding two
                // subfolders sends nothing from here.
                treeView.setDefaultNodeClickListener((node, value) -> {
                    if(node.getChildren().size() == 0) {
                        if(mListener != null)
                        mListener.onUserFolderSelect((String) ((Map<String,Object>)((ScanviewTreeIconHolder.IconTreeItem) value).item).get("ID"), null);
                    }
                });

                View treeViewContainer = treeView.getView(R.style.TreeContainerStyle);
                // The tree takes the container's layout params so it fills the same space, and old
                // children are removed first so repeated loads from onStart don't stack trees.
                treeViewContainer.setLayoutParams(rootContainer.getLayoutParams());
                rootContainer.removeAllViews();
                rootContainer.addView(treeViewContainer);
            } else {
                ScanviewHelper.showToast(view, R.string.no_documents_found, Toast.LENGTH_SHORT);
            }
        }

        /**
         * Builds one TreeNode per map in input order and recurses into each "ChildFolderList", so
         * the tree mirrors the nesting to any depth; A containing B containing C gives A→B→C.
         */
        private List<TreeNode> createChildFolderNodes(ArrayList<Map<String, Object>> list) {
            List<TreeNode> result = new LinkedList<>();

            for (Map<String, Object> item : list) {
                ArrayList<Map<String, Object>> childFolderList = (ArrayList<Map<String, Object>>)item.get("ChildFolderList");

                TreeNode node;
                ScanviewTreeIconHolder.IconTreeItem baseIconTreeItem = new ScanviewTreeIconHolder.IconTreeItem<>(R.mipmap.folder_icon, item.get("Name").toString(), item, onSearchListener, true);
                node = new TreeNode(baseIconTreeItem);

                if(childFolderList.size() > 0) {
                    node.addChildren(createChildFolderNodes(childFolderList));
                }

                result.add(node);
            }

            return result;
        }
    }

    /**
     * Passed to every tree item; it treats the clicked view's tag as the folder map and reports
     * its "ID". An untagged view or a missing listener does nothing.
     */
    private final ScanviewTreeIconHolder.OnSearchClickListener onSearchListener = new ScanviewTreeIconHolder.OnSearchClickListener() {
        @Override
        public void onSearch(View view) {
            if(view.getTag() != null && mListener != null)
                mListener.onUserFolderSelect((String) ((Map<String,Object>)view.getTag()).get("ID"), null);
        }
    };
}

/*
 * Shows the document class hierarchy as an expandable tree and lets the user filter it by a typed
 * query or a barcode scan. Each time the fragment starts, and on refresh, it runs a background
 * load with an empty search value; a search runs the same load carrying the query. The loader
 * fetches every class, builds tree nodes recursively from each class's "ChildClassList", and
 * replaces the content of rootContainer. The query is not passed to the fetch; it is handed to
 * each tree item. Tapping a leaf node, or a node's search icon, passes that class's map to the
 * host activity through OnFragmentInteractionListener, which onAttach requires.
 */
package de.pelmelin.scanviewapp.docclasses;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.helpers.DocClassTypes;
import de.pelmelin.scanviewapp.helpers.ScanviewAsyncTask;
import de.pelmelin.scanviewapp.helpers.ScanviewHelper;
import de.pelmelin.scanviewapp.helpers.SearchFieldUpdate;
import de.pelmelin.scanviewapp.helpers.holders.MetasonicTreeIconHolder;
import de.pelmelin.scanviewapp.utils.AppPermissionUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import me.sudar.zxingorient.ZxingOrient;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link DocClassTreeFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link DocClassTreeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DocClassTreeFragment extends Fragment implements SearchFieldUpdate {

    /**
     * Request code passed to AppPermissionUtils.handleCameraPermission when the scan menu item
     * needs camera access.
     */
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 123;
    private OnFragmentInteractionListener mListener;
    private AndroidTreeView treeView;
    private RelativeLayout rootContainer;
    /**
     * When true, every node is selectable. When false, nodes of the two parent-only class types
     * are not.
     */
    private boolean selectAll;
    /**
     * The inflated layout, kept so that each load task can be given it through setView.
     */
    private View view;
    /**
     * Only the most recently started load is referenced; each new search or refresh overwrites it.
     */
    private LoadDocClassesAsyncTask loadDocClassesAsyncTask;
    private FloatingSearchView searchView;

    public DocClassTreeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DocClassTreeFragment.
     */

    public static DocClassTreeFragment newInstance() {
        // Passing null makes the next overload create a fresh bundle, so SELECT_ALL ends up true.
        return newInstance(null);
    }

    /**
     * The caller's bundle, such as an activity's intent extras, is itself modified and becomes the
     * arguments. SELECT_ALL is set to true in it, replacing any value it already held.
     */
    public static DocClassTreeFragment newInstance(Bundle arguments) {
        DocClassTreeFragment fragment = new DocClassTreeFragment();

        if(arguments == null) {
            arguments = new Bundle();
        }

        arguments.putBoolean("SELECT_ALL", true);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * The only factory that can produce a tree with selectAll false.
     */
    public static DocClassTreeFragment newInstance(boolean selectAll) {
        DocClassTreeFragment fragment = new DocClassTreeFragment();
        Bundle args = new Bundle();

        args.putBoolean("SELECT_ALL", selectAll);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null) {
            // Without arguments, selectAll keeps its default of false.
            selectAll = args.getBoolean("SELECT_ALL");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_doc_class_tree, container, false);

        searchView = view.findViewById(R.id.search_view);
        searchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSearchAction(String currentQuery) {
                // The soft keyboard is hidden before the search starts, so it does not cover the
                // tree while it reloads.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                // Empty queries are ignored. Line breaks are stripped before searching, e.g.
                // "invoice\n" searches for "invoice".
                if (currentQuery != null && currentQuery.length() > 0) {
                    String query = currentQuery.replaceAll("\n", "");

                    searchDocClasses(query);
                    // Writes the stripped text back into the box; it holds no line break, so the
                    // query-change listener below will not start a second search for it.
                    searchView.setSearchText(query);
                }
            }

            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {

            }
        });
        // A line break appearing in the query text, whether typed or pasted, is treated as a
        // submit and runs the same steps as onSearchAction.
        searchView.setOnQueryChangeListener((oldQuery, newQuery) -> {
            if(newQuery.contains("\n")) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                if (newQuery != null && newQuery.length() > 0) {
                    String query = newQuery.replaceAll("\n", "");

                    searchDocClasses(query);
                    searchView.setSearchText(query);
                }
            }
        });
        searchView.setOnMenuItemClickListener(item -> {
            // The scanner starts only when the permission helper returns true. Its result comes
            // back through the host activity's onActivityResult, which passes the scanned text to
            // updateSearchField.
            if(item.getItemId() == R.id.action_scan) {
                if (AppPermissionUtils.handleCameraPermission(this, getActivity(), REQUEST_CODE_CAMERA_PERMISSION, null)) {
                    ZxingOrient integrator = new ZxingOrient(getActivity());

                    integrator.setBeep(false);
                    // The scanner parses its toolbar colour from a "#AARRGGBB" string.
                    integrator.setToolbarColor(String.format("#%08X", getResources().getColor(R.color.metasonic_darkblue100)));
                    integrator.showInfoBox(false);
                    integrator.setIcon(R.mipmap.barcode_scanner_icon_white);
                    integrator.initiateScan();
                }
            }
        });
        rootContainer = view.findViewById(R.id.root_container);

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);
        this.view = view;

        return view;
    }

    /**
     * Clears the current tree at once, then starts a fresh load that carries the query to every
     * tree item.
     */
    private void searchDocClasses(String query) {
        Activity activity = getActivity();

        loadDocClassesAsyncTask = new LoadDocClassesAsyncTask(query);
        rootContainer.removeAllViews();
        loadDocClassesAsyncTask.setContext(activity);
        loadDocClassesAsyncTask.setActivity(activity);
        loadDocClassesAsyncTask.setView(view);
        loadDocClassesAsyncTask.execute();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, including on return from the back stack after the activity replaced
        // this fragment, so the tree is always rebuilt from a fresh fetch.
        loadDocClasses();
    }

    private void loadDocClasses() {
        // This constructor ignores the fragment it receives and loads with an empty search value.
        loadDocClassesAsyncTask = new LoadDocClassesAsyncTask(this);
        loadDocClassesAsyncTask.setContext(getActivity());
        loadDocClassesAsyncTask.setActivity(getActivity());
        loadDocClassesAsyncTask.setView(view);
        loadDocClassesAsyncTask.execute();
    }

    /** A scanned code, handed on by the host activity, fills the search box. */
    @Override
    public void updateSearchField(String scanResult) {
        searchView.setSearchText(scanResult);
    }

    @Override
    public void updateSearchField(String fieldName, String fieldValue) {
        // The tree opens no word list, so no field values come back to it.
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement the listener; otherwise attaching throws at once rather than
        // failing later on selection.
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the menu, so that only the tree's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.doc_classes_tree, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_refresh:
                // A refresh drops any search: the tree is cleared and reloaded with an empty
                // search value.
                rootContainer.removeAllViews();
                loadDocClasses();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that clicks arriving after detach do nothing; both click paths check for null
        // first.
        mListener = null;
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onDocClassSelect(Map<String, Object> docClass);
    }

    /**
     * Takes no input, reports no progress, and returns the list of class maps, each with its
     * children nested under "ChildClassList".
     */
    class LoadDocClassesAsyncTask extends ScanviewAsyncTask<Void, Integer, ArrayList<Map<String, Object>>> {
        /**
         * Handed unchanged to every IconTreeItem; "" for plain loads and refreshes.
         */
        private final String mSearchValue;

        public LoadDocClassesAsyncTask(DocClassTreeFragment docClassTreeFragment) {
            this("");
        }

        public LoadDocClassesAsyncTask(String searchValue) {
            mSearchValue = searchValue;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Both spinners are shown on the UI thread before the fetch; onPostExecute hides them
            // once the tree is in place.
            showActionBarSpinner(activity);
            showSpinner(activity);
        }

        @Override
        protected ArrayList<Map<String, Object>> doInBackground(Void... voids) {
            // Runs off the main thread; the caller is set up with the context before every fetch.
            scanviewCaller.setupScanview(context);

            // A null result is handled in onPostExecute as nothing found.
            return scanviewCaller.scanview.fetchDocClasses();
        }

        @Override
        protected void onPostExecute(ArrayList<Map<String, Object>> theDocClasses) {
            super.onPostExecute(theDocClasses);

            TreeNode docClassesRootNode = TreeNode.root();

            if(theDocClasses != null) {
                for (Map<String, Object> docClass : theDocClasses) {
                    // Each class map is read for its children list, its type and its name.
                    ArrayList<Map<String, Object>> childDocClasses = (ArrayList<Map<String, Object>>) docClass.get("ChildClassList");
                    // Going through toString and parseDouble accepts a stored 3 or 3.0 alike:
                    // "3.0" gives 3.0, which is cast to 3.
                    int docClassType = (int) Double.parseDouble(docClass.get("DocClassType").toString());
                    // Example: with selectAll false, a class of type ParentOnlyClass gets
                    // isSelectable false, while any type other than the two parent types gets
                    // true.
                    boolean isSelectable = selectAll || (docClassType != DocClassTypes.ParentOnlyClass && docClassType != DocClassTypes.ParentWithoutDocuments);

                    // Each item carries the type, display name, the whole class map, the
                    // search-icon callback, its selectability and the search value.
                    TreeNode nodeDocClass = new TreeNode(new MetasonicTreeIconHolder.IconTreeItem(
                            docClassType,
                            docClass.get("Name").toString(),
                            docClass,
                            DocClassTreeFragment.this.onSearchListener,
                            isSelectable,
                            mSearchValue));

                    // Children are built by the same recursive rules, so the tree's depth follows
                    // the nesting of the data.
                    if (childDocClasses.size() > 0) {
                        nodeDocClass.addChildren(createChildClassNodes(childDocClasses));
                    }

                    docClassesRootNode.addChild(nodeDocClass);
                }
            } else {
                // After the toast the code still goes on to build an empty tree. It replaces
                // whatever was shown before, so stale results disappear.
                ScanviewHelper.showToast(this.view, R.string.no_documents_found, Toast.LENGTH_SHORT);
            }

            // A new tree view is created on every load; the previous one is discarded together
            // with the cleared container.
            treeView = new AndroidTreeView(context, docClassesRootNode);
            treeView.setDefaultAnimation(true);
            treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom, true);
            treeView.setDefaultViewHolder(MetasonicTreeIconHolder.class);

            // Only nodes without children report a selection. The value is the IconTreeItem, whose
            // item field holds the class map.
            treeView.setDefaultNodeClickListener((node, value) -> {
                if (node.getChildren().size() == 0 && mListener != null) {
                    mListener.onDocClassSelect((Map<String, Object>) ((MetasonicTreeIconHolder.IconTreeItem) value).item);
                }
            });

            // Clears the container again right before adding, so that only this tree is shown.
            rootContainer.removeAllViews();

            View viewTree = treeView.getView(R.style.TreeContainerStyle);

            rootContainer.addView(viewTree);

            hideActionBarSpinner(activity);
            hideSpinner();
        }

        /**
         * Applies the same node rules as onPostExecute to one level of children, and recurses for
         * each deeper level.
         */
        private List<TreeNode> createChildClassNodes(ArrayList<Map<String, Object>> childDocClasses) {
            List<TreeNode> nodeList = new LinkedList<>();

            for (Map<String, Object> docClass : childDocClasses) {
                ArrayList<Map<String, Object>> subChildDocClasses = (ArrayList<Map<String, Object>>) docClass.get("ChildClassList");
                int docClassType = (int) Double.parseDouble(docClass.get("DocClassType").toString());
                boolean isSelectable = selectAll || (docClassType != DocClassTypes.ParentOnlyClass && docClassType != DocClassTypes.ParentWithoutDocuments);

                TreeNode nodeDocClass = new TreeNode(new MetasonicTreeIconHolder.IconTreeItem(
                        docClassType,
                        docClass.get("Name").toString(),
                        docClass,
                        DocClassTreeFragment.this.onSearchListener,
                        isSelectable,
                        mSearchValue));

                if (subChildDocClasses.size() > 0) {
                    nodeDocClass.addChildren(createChildClassNodes(subChildDocClasses));
                }

                nodeList.add(nodeDocClass);
            }

            return nodeList;
        }
    }

    /**
     * The search icon's view carries the class map as its tag. Views with no tag, or clicks while
     * detached, are ignored.
     */
    private final MetasonicTreeIconHolder.OnSearchClickListener onSearchListener = view -> {
        if(view.getTag() != null && mListener != null) {
            mListener.onDocClassSelect((Map<String, Object>) view.getTag());
        }
    };
}

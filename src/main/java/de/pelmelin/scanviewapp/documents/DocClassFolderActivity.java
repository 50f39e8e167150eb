/*
 * Runs a picker that shows either the document-class tree or the user-folder tree, chosen by the
 * boolean "doc_class" extra, and hands the user's choice back to the caller. The fragments drive
 * everything through the listener callbacks. Navigation callbacks swap a new fragment into the
 * single container. Selection callbacks store the chosen map in one of two fields and then call
 * closeActivity, which returns both fields as extras with result code 1222 and finishes.
 */
package de.pelmelin.scanviewapp.documents;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.ScanviewBaseActivity;
import de.pelmelin.scanviewapp.docclasses.DocClassTreeFragment;
import de.pelmelin.scanviewapp.userfolders.ChildUserfolderFragment;
import de.pelmelin.scanviewapp.userfolders.UserFolderFavoriteFragment;
import de.pelmelin.scanviewapp.userfolders.UserFolderFragment;
import de.pelmelin.scanviewapp.userfolders.UserFoldersTreeFragment;
import de.pelmelin.scanviewapp.utils.Constants;
import de.pelmelin.scanviewlib.Logger;

import java.io.Serializable;
import java.util.Map;

/**
 * Lets the user pick a document class or a user folder and returns the
 * selection to the calling activity.
 */
public class DocClassFolderActivity extends ScanviewBaseActivity
        implements
        DocClassTreeFragment.OnFragmentInteractionListener,
        ChildUserfolderFragment.OnFragmentInteractionListener,
        UserFolderFavoriteFragment.OnFragmentInteractionListener,
        UserFolderFragment.OnFragmentInteractionListener,
        UserFoldersTreeFragment.OnFragmentInteractionListener {

    /**
     * Set only by onDocClassSelect, so it is still null in the result when a user folder was
     * picked.
     */
    private Map<String, Object> selectedDocClass;
    /**
     * Set by the two folder selection callbacks, so it is null in the result when a document class
     * was picked.
     */
    private Map<String, Object> selectedUserFolder;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_folder);

        initializeNavigationDrawer();

        // A missing extra defaults to false, so callers that pass nothing get the user-folder
        // tree.
        final boolean isDocClassSelect = getIntent().getBooleanExtra("doc_class", false);
        // A recreated screen keeps the fragment that the system restores.
        if(savedInstanceState != null) return;
        if(isDocClassSelect){
            loadFragment( DocClassTreeFragment.newInstance(false) );
        }else{
            loadFragment( UserFoldersTreeFragment.newInstance() );
        }

    }


    @Override
    public void onDocClassSelect(final Map<String, Object> selectedDocClass) {
        this.selectedDocClass = selectedDocClass;
        closeActivity();
    }

    private void closeActivity() {
        final Intent data = new Intent();
        // Both maps are cast to Serializable to be put in the intent; a map of another type would
        // fail the cast here, while null passes through.
        data.putExtra("doc_class", (Serializable) selectedDocClass);
        data.putExtra("user_folder", (Serializable) selectedUserFolder);
        // The result code is 1222 rather than RESULT_OK, so the caller has to compare against
        // 1222.
        DocClassFolderActivity.this.setResult(Constants.RESULT_SELECTED, data);
        finish();
    }

    @Override
    public void onSelectChildUserFolder( final Map<String, Object> selectedUserFolder ) {
        this.selectedUserFolder = selectedUserFolder;
        closeActivity();
    }

    @Override
    public void onShowChildUserFolder(String key) {
        loadFragment( ChildUserfolderFragment.newInstance( key ) );
    }

    @Override
    public void onUserFolderSelect(String key, String parentFolderId) {
        loadFragment( UserFolderFragment.newInstance( key, parentFolderId ));
    }

    @Override
    public void onFavoriteClick() {
        loadFragment( UserFolderFavoriteFragment.newInstance());
    }

    @Override
    public void onChildFolderSelect(String key, String parentFolderId) {
        loadFragment(UserFolderFragment.newInstance(key, parentFolderId));
    }

    @Override
    public void onDocumentsSelect(String userFolderKey, Map<String, Object> selectedUserFolder) {
        // The key is only logged; the caller receives just the folder map.
        Logger.d(getClass().getSimpleName(), userFolderKey);
        this.selectedUserFolder = selectedUserFolder;
        closeActivity();
    }

    private void loadFragment(Fragment fragment){
        final FragmentManager fragmentManager = getFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The replace is never added to the back stack, so Back leaves the picker instead of
        // returning to the previous level.
        fragmentTransaction.replace( R.id.fragment, fragment);
        fragmentTransaction.commit();
    }

}

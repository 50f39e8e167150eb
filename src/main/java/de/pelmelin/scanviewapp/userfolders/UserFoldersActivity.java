/*
 * Hosts the user folder screens in a single container and switches between them when the fragments
 * report a choice. It starts with the folder tree and swaps in a folder's detail view or the
 * favourites view on request, each kept on the back stack. Choosing a folder's documents opens the
 * documents screen in a separate activity. When the sign-on option is enabled and the device is
 * not logged in, onCreate stops before any fragment is added.
 */
package de.pelmelin.scanviewapp.userfolders;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.ScanviewBaseActivity;
import de.pelmelin.scanviewapp.content.DrawerAdapter;
import de.pelmelin.scanviewapp.documents.DocumentsActivity;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;
import de.pelmelin.scanviewlib.Logger;

import java.util.Map;

/**
 * Activities that present a list of user folder items. To show the user
 * folders a tree view will be used.
 * This makes it possible to get a clearer view on the folder structure. Because
 * a folder is a item of the childuserfolders it is possible to simplify this by
 * using a tree list.
 */

public class UserFoldersActivity extends ScanviewBaseActivity implements
        UserFolderFragment.OnFragmentInteractionListener,
        UserFoldersTreeFragment.OnFragmentInteractionListener,
        UserFolderFavoriteFragment.OnFragmentInteractionListener {

    // Tag for logging
    private static final String TAG = UserFoldersActivity.class.getSimpleName();

    // Public constructor for the use of the object with the default constructor
    public UserFoldersActivity() {
    }

    // Start the Activity
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // to add the indeterminate spinner to the actionbar
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // requestWindowFeature has to come before any content is set, so it runs ahead of
        // super.onCreate and setContentView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Show the menu.
        initializeNavigationDrawer();
        // Select the activity in the menu to highlight it.
        setCurrentPosInMenu(DrawerAdapter.USER_FOLDERS);
        ScanviewCaller scanviewCaller = new ScanviewCaller();
        if (scanviewCaller.isSignOnOptionEnabled(this) == true) {
            // This is an important security check
            // check if the device is logged in, if not stop here
            if (!scanviewCaller.isLoggedIn(this)) {
                // With sign-on enabled and no login, returning here leaves the container empty.
                return;
            }
        }
        // Check to see if the container for the fragment exists
        if (findViewById(R.id.container_main) != null) {
            // If there is a saved instance then the
            // fragment was already instantized.
            if (savedInstanceState != null) {
                // There is a saved instance so just return.
                return;
            }
            // There is no saved instance so create the fragment.
            UserFoldersTreeFragment screenFragment = UserFoldersTreeFragment.newInstance();
            // set the arguments from the intent
            screenFragment.setArguments(getIntent().getExtras());
            // The tree fragment is added only on a fresh start; after a recreation the fragment
            // manager restores the earlier fragments itself, which is why a saved state returns
            // early.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.container_main, screenFragment);
            transaction.commit();
        }
    }


    /**
     * To show the correct fragment
     *
     * @param userFolderId       String
     * @param parentFolderId String
     */
    private void showFolder(final String userFolderId, final String parentFolderId) {
        // Change the view to another fragment.
        UserFolderFragment detailFragment = UserFolderFragment.newInstance(userFolderId, parentFolderId);
        // Execute a transaction, replacing any existing fragment
        // with this one inside the frame.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Set the current position in the menu to -1 this disables the
        // highlighted item.
        setCurrentPosInMenu(-1);
        // replace together with addToBackStack lets the back button return to the earlier screen,
        // such as the tree or the favourites list.
        transaction.replace(R.id.container_main, detailFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * To show the correct fragment
     *
     * @param senderId String
     */
    private void showDocuments(final String senderId) {
        // A documents folder has been tapped by the user. Show the documents
        // that are in this folder.
        setCurrentPosInMenu(-1);
        Logger.d(TAG, "Show documents for folder: " + senderId);
        Intent intent = new Intent(this, DocumentsActivity.class);
        intent.putExtra("docType", ScanviewCaller.DOC_TYPE_USER_FOLDERS);
        // The chosen folder id travels as the referenceId extra, next to the user-folder document
        // type.
        intent.putExtra("referenceId", senderId);
        startActivity(intent);
    }

    // ------------------------------------------ //
    // --- Methods of the interfaces --- //
    // ------------------------------------------ //
    @Override
    public void onUserFolderSelect(String userFolderId, String parentFolderId) {
        // Selections from the favourites list and from the tree, and child folder taps below, all
        // end in the same detail fragment.
        showFolder(userFolderId, parentFolderId);
    }

    @Override
    public void onChildFolderSelect(final String childFolderId, String parentFolderId) {
        showFolder(childFolderId, parentFolderId);
    }

    @Override
    public void onFavoriteClick() {
        // The favourites view replaces the current screen, and that screen stays on the back stack
        // so back returns to it.
        UserFolderFavoriteFragment fragment = UserFolderFavoriteFragment.newInstance();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container_main, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onDocumentsSelect(String senderId, Map<String, Object> userFolder) {
        // Only the id is used; the folder map is ignored here.
        showDocuments(senderId);
    }
}

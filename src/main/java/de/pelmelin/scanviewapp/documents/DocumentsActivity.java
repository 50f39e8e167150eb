/*
 * Shows a DocumentsFragment built from the launching intent's extras and lets the user open a
 * single document. Opening a document replaces the list with a DocumentFragment in the same
 * container. Menu refresh, Back and activity results are routed to whichever of the two fragments
 * currently fills that container. Before the extras are read, handleIntent turns any intent that
 * carries a "searchQuery" extra into the quick-search document type.
 */
package de.pelmelin.scanviewapp.documents;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.ScanviewBaseActivity;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;
import de.pelmelin.scanviewlib.Logger;

import java.util.Map;

/**
 * Shows a list view of the Documents
 */

public class DocumentsActivity extends ScanviewBaseActivity
        implements DocumentFragment.OnFragmentInteractionListener,
        DocumentsFragment.OnFragmentInteractionListener {
    private static final String TAG = DocumentsActivity.class.getSimpleName();
    /**
     * Filled in onCreate and again by onNewIntent, and used by each call to showDocumentsFragment.
     */
    private Bundle args = null;


    @Override
    protected void onNewIntent( Intent intent ) {
        super.onNewIntent( intent );

        // Keep the new intent as the current one so later getIntent() calls see it.
        setIntent( intent );
        handleIntent( intent );
        // The new extras, such as another search, load a new list.
        args = intent.getExtras();
        showDocumentsFragment();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        // Turn a searchQuery extra into a docType before the extras are read below.
        handleIntent( getIntent() );

        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_documents );
        initializeNavigationDrawer();

        args = getIntent().getExtras();

        // Only add the fragment on a fresh start, not when the activity is restored.
        if(findViewById( R.id.container_documents ) != null && savedInstanceState == null)
        {
            showDocumentsFragment();
        }
    }


    /**
     * Shows/Opens the DocumentsFragment
     */
    public void showDocumentsFragment() {
        DocumentsFragment documentsFragment = new DocumentsFragment();
        documentsFragment.setArguments( args );
        // The flag is set on the field directly, after the arguments, so it does not live in the
        // fragment's arguments bundle.
        documentsFragment.showSelection = true;
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace( R.id.container_documents, documentsFragment );
        fragmentTransaction.commit();
    }


    @Override
    public boolean onCreateOptionsMenu( final Menu menu ) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.documents, menu );
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( final MenuItem item ) {

        final Fragment fragment = getFragmentManager().findFragmentById( R.id.container_documents );

        final int itemId = item.getItemId();
        // Refresh only acts while the list is showing; with a single document open, the item falls
        // through to the default handling.
        if(itemId == R.id.action_refresh && fragment instanceof DocumentsFragment) {
            final DocumentsFragment documentsFragment = (DocumentsFragment) fragment;
            documentsFragment.refresh();
        }

        return super.onOptionsItemSelected( item );
    }

    @Override
    public void onBackPressed() {
        final Fragment fragment = getFragmentManager().findFragmentById( R.id.container_documents );
        // While a single document is open, the fragment handles Back itself, so the activity is
        // not finished; only the list lets the activity close.
        if(fragment instanceof DocumentFragment) {
            final DocumentFragment documentFragment = (DocumentFragment) fragment;
            documentFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        final Fragment fragment = getFragmentManager().findFragmentById( R.id.container_documents );
        // This assumes a fragment is in the container, since the result is passed on without a
        // null check.
        fragment.onActivityResult( requestCode, resultCode, data );
    }

    // A search query is handled as a quick search document type.
    private void handleIntent( final Intent intent ) {
        // The extra is read from getIntent() but written to the given intent; both callers pass
        // the current intent, which is why onNewIntent calls setIntent before this.
        if(getIntent().hasExtra( "searchQuery" )) {
            intent.putExtra( "docType", ScanviewCaller.DOC_TYPE_QUICK_SEARCH );
        }
    }

    private void showDocument( Map<String, Object> document ) {
        Logger.d( TAG, "Show document: " + document );
        DocumentFragment documentFragment = DocumentFragment.newInstance( document );
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The list is replaced without a back-stack entry, so getting back to it depends on
        // DocumentFragment.onBackPressed.
        fragmentTransaction.replace( R.id.container_documents, documentFragment );
        fragmentTransaction.commit();
    }

    @Override
    public void onDocumentSelect( Map<String, Object> document ) {
        showDocument( document );
    }
}

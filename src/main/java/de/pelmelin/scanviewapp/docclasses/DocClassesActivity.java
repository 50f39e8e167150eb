/*
 * Hosts the document class screens in container_main. It starts with the class tree, but only when
 * sign-on is disabled or the user is logged in. Selecting a class swaps in its field list on the
 * back stack, and searching or adding a document opens DocumentsActivity or AddDocumentActivity.
 * Results from other activities are passed into whichever fragment is visible, provided it
 * implements SearchFieldUpdate. These are index-field search selections, whose values are matched
 * to destination fields, and barcode scans.
 */
package de.pelmelin.scanviewapp.docclasses;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.ScanviewBaseActivity;
import de.pelmelin.scanviewapp.adddocument.AddDocumentActivity;
import de.pelmelin.scanviewapp.content.DrawerAdapter;
import de.pelmelin.scanviewapp.documents.DocumentFragment;
import de.pelmelin.scanviewapp.documents.DocumentsActivity;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;
import de.pelmelin.scanviewapp.helpers.SearchFieldUpdate;
import de.pelmelin.scanviewlib.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.sudar.zxingorient.ZxingOrient;
import me.sudar.zxingorient.ZxingOrientResult;

public class DocClassesActivity extends ScanviewBaseActivity
        implements DocClassTreeFragment.OnFragmentInteractionListener,
        FieldListFragment.OnFragmentInteractionListener {

    private static final String TAG = DocClassesActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this line comes
        // before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_classes);

        initializeNavigationDrawer();
        setCurrentPosInMenu(DrawerAdapter.DOC_CLASSES);

        ScanviewCaller scanviewCaller = new ScanviewCaller();

        // When sign-on is enabled and the user is not logged in, no fragment is added and the
        // container stays empty.
        if(!scanviewCaller.isSignOnOptionEnabled(this) ||
                scanviewCaller.isLoggedIn(this)) {
            if (findViewById(R.id.container_main) != null) {
                if (savedInstanceState != null) {
                    // On recreation the fragment manager restores the existing fragments, so
                    // adding another tree here would duplicate it.
                    return;
                }

                // The intent extras become the fragment's arguments; this overload forces
                // SELECT_ALL to true whatever the extras held.
                DocClassTreeFragment docClassTreeFragment = DocClassTreeFragment.newInstance(getIntent().getExtras());
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                ft.add(R.id.container_main, docClassTreeFragment);
                ft.commit();
            }
        }
    }

    private void showDocClass(Map<String, Object> docClass) {
        setCurrentPosInMenu(-1);

        FieldListFragment fieldListFragment = FieldListFragment.newInstance(docClass);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container_main, fieldListFragment);
        // With the back stack, Back returns to the tree, and the tree's onStart then reloads it.
        ft.addToBackStack(null);
        ft.commit();
    }

    private void searchDocuments(Map<String, Object> docClass, Map<String, String> searchFields) {
        setCurrentPosInMenu(-1);

        Intent i = new Intent(this, DocumentsActivity.class);

        Logger.d(TAG, "Search after docclass with id: " + docClass.get("ID"));

        i.putExtra("docType", ScanviewCaller.DOC_TYPE_DOC_CLASS);
        // Assumes the class map stores ID and Name as Strings; a value of any other type throws
        // ClassCastException here.
        i.putExtra("referenceId", (String) docClass.get("ID"));
        // The map must itself be Serializable, e.g. a HashMap; any other map type throws
        // ClassCastException at this cast.
        i.putExtra("searchFields", (Serializable) searchFields);
        i.putExtra("Name", (String) docClass.get("Name"));

        this.startActivity(i);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results go only to the fragment currently in container_main, and only if it implements
        // SearchFieldUpdate.
        Fragment currentVisibleFragment = getFragmentManager().findFragmentById(R.id.container_main);

        if(currentVisibleFragment instanceof SearchFieldUpdate) {
            SearchFieldUpdate currentVisibleSearchFragment = (SearchFieldUpdate) currentVisibleFragment;

            // 20200: result code of the search selection
            if (data != null && resultCode == DocumentFragment.INDEX_FIELD_SEARCH) {
                // Values and destinations are paired by index. With destinations "A;B" and values
                // [x, y], the calls are ("A","x") then ("B","y"). So values needs at least as many
                // entries as there are destinations.
                ArrayList<String> values = data.getStringArrayListExtra("values");
                String[] destinations = new String[0];
                String destinationString = data.getStringExtra("destinations");
                String value = data.getStringExtra("value");

                // An empty destinations string leaves the array empty, which sends results to the
                // single-argument update.
                if (!"".equals(destinationString)) {
                    destinations = destinationString.split(";");
                }

                if (values != null) {
                    if (destinations.length > 0) {
                        for (int index = 0; index < destinations.length; index++) {
                            currentVisibleSearchFragment.updateSearchField(destinations[index], values.get(index));
                        }
                    } else {
                        // With no destinations, only the first value is used.
                        currentVisibleSearchFragment.updateSearchField(values.get(0));
                    }
                } else {
                    // Without a values list, the single value string is split on "|", e.g. "a|b"
                    // becomes ["a","b"].
                    String[] searchValues = value != null ? value.split("\\|") : new String[0];

                    if (destinations.length > 0) {
                        Map<String, String> destinationValues = new HashMap<>();

                        for (int searchFieldCounter = 0; searchFieldCounter < searchValues.length; searchFieldCounter++) {
                            String searchValue = searchValues[searchFieldCounter];
                            // Destinations are reused in turn. For "a|b|c|d" with "F1;F2", F1
                            // collects "a;c" and F2 collects "b;d", since repeats are joined with
                            // ";".
                            String destination = destinations[searchFieldCounter % destinations.length];

                            // A destination of "0" drops the value in that position.
                            if ("0".equalsIgnoreCase(destination)) {
                                continue;
                            }

                            if (destinationValues.containsKey(destination)) {
                                String oldSearchValue = destinationValues.get(destination);

                                destinationValues.put(destination, oldSearchValue + ";" + searchValue);
                            } else {
                                destinationValues.put(destination, searchValue);
                            }
                        }

                        // HashMap iteration order is not defined, so the order in which fields are
                        // updated can vary.
                        for (String destination : destinationValues.keySet()) {
                            currentVisibleSearchFragment.updateSearchField(destination, destinationValues.get(destination));
                        }
                    } else {
                        if (value != null) {
                            // Only the first piece is passed on, e.g. "x|y" sends "x".
                            currentVisibleSearchFragment.updateSearchField(searchValues[0]);
                        } else {
                            currentVisibleSearchFragment.updateSearchField(null);
                        }
                    }
                }
            } else if(requestCode == ZxingOrient.REQUEST_CODE) {
                ZxingOrientResult scanningResult = ZxingOrient.parseActivityResult(requestCode, resultCode, data);

                if (scanningResult != null) {
                    // we have a result
                    String scanContent = scanningResult.getContents();

                    currentVisibleSearchFragment.updateSearchField(scanContent);
                }
            }
        }
    }

    @Override
    public void onDocClassSelect(Map<String, Object> docClass) {
        showDocClass(docClass);
    }

    @Override
    public void onDocumentSearchSelect(Map<String, Object> docClass, Map<String, String> searchFields) {
        searchDocuments(docClass, searchFields);
    }

    @Override
    public void onAddDocument(Map<String, Object> docClass, Map<String, String> searchFields) {
        Intent i = new Intent(this, AddDocumentActivity.class);

        // Both maps are copied into HashMaps so that they can be put into the intent as
        // Serializable extras.
        i.putExtra("DOC_CLASS", new HashMap<>(docClass));
        i.putExtra("SEARCH_VALUES", new HashMap<>(searchFields));

        startActivity(i);
    }
}

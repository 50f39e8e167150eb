/*
 * Home screen of the app: a floating search bar, a barcode-scan menu item and six tiles that each
 * open another activity. onCreateView inflates the layout, wires every listener and keeps
 * searchView and userInfo, which updateSearchField and onStart need later, so both do nothing
 * before the view exists. Typed searches end in searchDocuments, which starts DocumentsActivity. A
 * scan starts straight away when the camera permission check passes, or later from
 * onRequestPermissionsResult. Its result returns through onActivityResult and is only shown as a
 * toast.
 */
package de.pelmelin.scanviewapp;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.pelmelin.scanviewapp.addItem.FileUploadActivity;
import de.pelmelin.scanviewapp.adddocument.AddDocumentActivity;
import de.pelmelin.scanviewapp.docclasses.DocClassesActivity;
import de.pelmelin.scanviewapp.documents.DocumentsActivity;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;
import de.pelmelin.scanviewapp.localdocs.LocalDocsActivity;
import de.pelmelin.scanviewapp.userfolders.UserFoldersActivity;
import de.pelmelin.scanviewapp.utils.AppPermissionUtils;
import de.pelmelin.scanviewapp.workflow.WorkSpace;
import de.pelmelin.scanviewlib.FileDetails;

import me.sudar.zxingorient.ZxingOrient;
import me.sudar.zxingorient.ZxingOrientResult;

public class HomeFragment extends Fragment {

    private static final String TAG = "HomeFragment";
    /**
     * Links the permission request made in the scan menu handler to the check in
     * onRequestPermissionsResult, so both must use this same value.
     */
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 123;
    FloatingSearchView searchView;
    /**
     * Stays null until onCreateView runs, which is why onStart checks it.
     */
    TextView userInfo = null;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that did not come from the scanner, so
        // other activity results are ignored here. A null content means the scan was left without
        // a code.
        ZxingOrientResult scanResult = ZxingOrient.parseActivityResult(requestCode, resultCode,
                intent);
        if (scanResult != null) {
            if (scanResult.getContents() == null) {
                Toast.makeText(getActivity(), "Cancelled", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), scanResult.getContents(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        searchView = view.findViewById(R.id.floating_search_view);


        searchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSearchAction(String currentQuery) {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                // An empty query only hides the keyboard and starts no search.
                if (currentQuery != null && currentQuery.length() > 0) {
                    String searchString = currentQuery.replaceAll("\n", "");
                    searchDocuments(searchString);
                }
            }

            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {

            }
        });

        searchView.setOnQueryChangeListener((oldQuery, newQuery) -> {
            // Virtual Enter press results in a "\n". Hide keyboard and search when pressed.
            if (newQuery.contains("\n")) {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                // The newline is stripped before searching, so "invoice\n" searches for "invoice".
                // A query that was only "\n" becomes empty and is dropped by searchDocuments.
                if (newQuery != null && newQuery.length() > 0) {
                    String searchString = newQuery.replaceAll("\n", "");
                    searchDocuments(searchString);
                }
            }
        });

        searchView.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_scan) {
                // When this returns false no scan starts here. The scan then begins only if a
                // request with REQUEST_CODE_CAMERA_PERMISSION is granted in
                // onRequestPermissionsResult.
                if (AppPermissionUtils.handleCameraPermission(this, getActivity(), REQUEST_CODE_CAMERA_PERMISSION,null)) {
                    ZxingOrient integrator = new ZxingOrient(this.getActivity());
                    integrator.setBeep(false);
                    // The scanner parses its colour from a "#AARRGGBB" string, as the permission
                    // path below passes "#RRGGBB".
                    integrator.setToolbarColor(String.format("#%08X", this.getResources().getColor(R.color.metasonic_darkblue100)));
                    integrator.showInfoBox(false);
                    integrator.setIcon(R.mipmap.barcode_scanner_icon_white);
                    integrator.initiateScan();

                }
            }
        });

        // Width 86% of the screen
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The cast truncates, e.g. a 1080 px wide screen gives 1080 × 0.86 = 928.8, which becomes
        // 928.
        int width = (int)(displayMetrics.widthPixels * 0.86);
        // This single params object is given to all six tiles, so they all get the same width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);


        LinearLayout containerUserFolder = view.findViewById(R.id.container_user_folder);
        containerUserFolder.setLayoutParams(params);
        containerUserFolder.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), UserFoldersActivity.class);
            startActivity(intent);
        });

        LinearLayout containerDocumentClass = view.findViewById(R.id.container_documentclass);
        containerDocumentClass.setLayoutParams(params);
        containerDocumentClass.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), DocClassesActivity.class);
            startActivity(intent);
        });

        LinearLayout containerWorkflow = view.findViewById(R.id.container_workflow);
        containerWorkflow.setLayoutParams(params);
        containerWorkflow.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), WorkSpace.class);
            startActivity(intent);
        });

        LinearLayout containerLocalDocs = view.findViewById(R.id.container_local_documents);
        containerLocalDocs.setLayoutParams(params);
        containerLocalDocs.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), LocalDocsActivity.class);
            startActivity(intent);
        });

        LinearLayout containerAddItem = view.findViewById(R.id.container_add_item);
        containerAddItem.setLayoutParams(params);
        containerAddItem.setOnClickListener(v -> {
            // The shared FileDetails instance is cleared first, so no file chosen in an earlier
            // flow carries into the upload. It is also marked as not creating a document.
            FileDetails.getInstance().clearFileDetails();
            FileDetails.getInstance().setCreatingDocument(false);
            Intent intent = new Intent(getActivity(), FileUploadActivity.class);
            startActivity(intent);
        });

        LinearLayout containerAddDocument = view.findViewById(R.id.container_add_document);
        containerAddDocument.setLayoutParams(params);
        containerAddDocument.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), AddDocumentActivity.class);
            startActivity(intent);
        });


        FloatingActionButton btnSettings = view.findViewById(R.id.btn_settings);
        // This button opens no screen; it only moves focus into the search field.
        btnSettings.setOnClickListener(v -> searchView.setSearchFocused(true));

        userInfo = view.findViewById(R.id.user_info);
        return view;
    }


    /**
     * Sets the text of the search field.
     *
     * @param searchText String to search for
     */
    public void updateSearchField(String searchText) {
        // Before onCreateView has run, the text is dropped without notice.
        if (searchView != null) {
            searchView.setSearchText(searchText);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (userInfo != null) {
            // A new ScanviewCaller is made on each start, so the user line is refreshed every time
            // the fragment becomes visible again, e.g. on return from another activity.
            userInfo.setText(new ScanviewCaller().getUserInfo(getActivity()));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
            // An empty grantResults array is treated as a refusal. The scanner gets the same
            // settings as the menu path, except that the toolbar colour is a fixed "#RRGGBB"
            // string.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ZxingOrient integrator = new ZxingOrient(this.getActivity());
                integrator.setBeep(false);
                integrator.setToolbarColor("#212C56");
                integrator.showInfoBox(false);
                integrator.setIcon(R.mipmap.barcode_scanner_icon_white);
                integrator.initiateScan();
            }
        }
    }

    private void searchDocuments(String searchString) {
        Intent intent;
        // Blank strings are skipped here as well, so each caller can pass its stripped text
        // without checking it again. The query and a fromHome flag travel as intent extras.
        if (searchString != null && searchString.length() > 0) {
            intent = new Intent(getActivity(), DocumentsActivity.class);//going to DocumentsActivity.
            intent.putExtra("searchQuery", searchString); //Going to send searchview value to DocumentsActivity.
            intent.putExtra("fromHome", true);
            startActivity(intent);
        }
    }
}

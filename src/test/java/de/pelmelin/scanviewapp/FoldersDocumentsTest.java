/*
 * Drives the app's folder, document-list, document, viewer and local-document screens under
 * Robolectric against a shared test server, after the demo profile has been set up through
 * AppDriver before each test. A test builds its activities through ActivityController, waits on
 * AppDriver.idle() for background work, then reads list adapters or walks the view tree to check
 * the screen, often also reading the server directly through a fresh ScanviewCaller from client().
 * The tests that change server data make their own document with newDocument and remove it with
 * purge, so the server's start data stays as it is. Picker screens return results through picker
 * and then returnResult, which share the static pending field holding the request intent.
 */
package de.pelmelin.scanviewapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import de.pelmelin.scanviewapp.addItem.FileUploadActivity;
import de.pelmelin.scanviewapp.documents.DocClassFolderActivity;
import de.pelmelin.scanviewapp.documents.DocumentsActivity;
import de.pelmelin.scanviewapp.documents.ItemViewerActivity;
import de.pelmelin.scanviewapp.documents.LeadToolsActivity;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;
import de.pelmelin.scanviewapp.helpers.views.TouchImageView;
import de.pelmelin.scanviewapp.localdocs.LocalDocsActivity;
import de.pelmelin.scanviewapp.userfolders.UserFoldersActivity;
import de.pelmelin.scanviewapp.wordlist.WordListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** User folders, document lists, the document screen, file viewers and local documents. */
@RunWith(AppTestRunner.class)
public class FoldersDocumentsTest {

    /**
     * The Robolectric application, used as the context for intents, the server client,
     * preferences, the cache folder and the package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        // Storage permissions are granted before any screen starts, so no test meets a request for
        // them while opening or storing files.
        shadowOf(app).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppDriver.profile(false, "demo", "demo");
        // the types a device knows by their file extension
        ShadowMimeTypeMap mimeTypes = shadowOf(MimeTypeMap.getSingleton());
        // The app turns file extensions into types through this map, so the pdf, png, txt and zip
        // files the tests open can be typed; the zip mapping is what the outside-app test expects
        // as application/zip.
        mimeTypes.addExtensionMimeTypeMapping("pdf", "application/pdf");
        mimeTypes.addExtensionMimeTypeMapping("png", "image/png");
        mimeTypes.addExtensionMimeTypeMapping("txt", "text/plain");
        mimeTypes.addExtensionMimeTypeMapping("zip", "application/zip");
        // FileProvider keeps the files folder it saw first, and each test has a folder of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache is a private static field, so it is opened for reflection and read with a null
        // instance; clearing it makes FileProvider build its roots again from the current test's
        // folders.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void theFolderTreeLeadsThroughChildFoldersToTheDocumentsPageByPage() throws Exception {
        // A page size of one makes the list show only 1001 at first, so the later load-more click
        // must add 1002 as a second page.
        AppDriver.prefs().edit()
                .putString("scanview_server_max_results_1", "1").commit();
        // setup() runs create, start and resume, so the home screen is showing before its folder
        // entry is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.idle();
        main.findViewById(R.id.container_user_folder).performClick();
        UserFoldersActivity folders = AppDriver.next(main, UserFoldersActivity.class);
        AppDriver.idle();
        ((View) texts(folders, "Company").get(0).getParent()).findViewById(R.id.search_docs).performClick();
        AppDriver.idle();
        assertEquals("Company", folders.getTitle().toString());
        // clickRow only matches rows that are laid out, so each level must have loaded, hence the
        // idle between the two clicks.
        clickRow(folders.findViewById(android.R.id.list), "Accounting");
        AppDriver.idle();
        clickRow(folders.findViewById(android.R.id.list), "2024");
        AppDriver.idle();
        assertEquals("2024", folders.getTitle().toString());
        // texts matches whole text only, so exactly one view reading "Documents: 2" must be on
        // screen for the folder 2024.
        assertEquals(1, texts(folders, "Documents: 2").size());

        // With 2024 open, the first list entry leads into its documents in a new
        // DocumentsActivity.
        shadowOf((ListView) folders.findViewById(android.R.id.list)).performItemClick(0);
        DocumentsActivity docs = AppDriver.next(folders, DocumentsActivity.class);
        AppDriver.idle();
        assertEquals(List.of("1001"), ids(docs.findViewById(android.R.id.list)));
        docs.findViewById(R.id.btn_load_more_docs).performClick();
        AppDriver.idle();
        assertEquals(List.of("1001", "1002"), ids(docs.findViewById(android.R.id.list)));
    }

    @Test
    public void favouritesOpenAFolderAndTreesAreShownOnceWhenTheScreenComesBack() throws Exception {
        ActivityController<UserFoldersActivity> controller = Robolectric.buildActivity(UserFoldersActivity.class).setup();
        UserFoldersActivity folders = controller.get();
        AppDriver.idle();
        // A full stop and restart makes the screen load its trees again; exactly one Company view
        // afterwards shows the tree was not added a second time.
        controller.pause().stop().restart().start().resume();
        AppDriver.idle();
        assertEquals(1, texts(folders, "Company").size());

        // The favourite button opens the favourite folder, whose 2024 entry must then be showing
        // once.
        folders.findViewById(R.id.favorite_button).performClick();
        AppDriver.idle();
        assertEquals(1, texts(folders, "2024").size());
        // Another restart after opening the favourite checks that the Private tree also appears
        // only once.
        controller.pause().stop().restart().start().resume();
        AppDriver.idle();
        assertEquals(1, texts(folders, "Private").size());
        click(texts(folders, "Private").get(0));
        AppDriver.idle();
        assertEquals("Private", folders.getTitle().toString());
    }

    @Test
    public void aDocumentListRefreshesOnceAndDeletesTheChosenDocumentsToTheTrash() throws Exception {
        // A document of its own in class 20 and folder 60, so deleting it leaves the shared data
        // untouched.
        String id = newDocument("20", "60", "Scrap letter");
        DocumentsActivity docs = folderDocuments("60").get();
        ListView list = docs.findViewById(android.R.id.list);
        assertTrue(ids(list).contains(id));

        shadowOf(docs).clickMenuItem(R.id.action_refresh);
        AppDriver.idle();
        // After the refresh has run, any progress dialog that was shown must have been dismissed
        // again.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse("a spinner is left showing", dialog instanceof ProgressDialog && dialog.isShowing());
        // The list is looked up again because the refresh may have rebuilt it.
        list = docs.findViewById(android.R.id.list);
        assertTrue(ids(list).contains(id));

        // Checking the row starts the list's action mode, whose delete item lives in the window's
        // decor view rather than in the list.
        list.setItemChecked(ids(list).indexOf(id), true);
        docs.getWindow().getDecorView().findViewById(R.id.am_delete_doc).performClick();
        AppDriver.idle();
        assertFalse(ids(docs.findViewById(android.R.id.list)).contains(id));
        // The document must now be listed under folder 3, fetched fifty at a time, which the test
        // takes as the trash, so the screen's delete only moved it there.
        assertTrue(client().scanview.fetchUserFolderDocuments("3", 50).stream().anyMatch(doc -> id.equals(doc.get("ID"))));
        purge(id);
    }

    @Test
    public void aPagedListStartsAgainAtItsFirstPageWhenRefreshed() throws Exception {
        AppDriver.prefs().edit()
                .putString("scanview_server_max_results_1", "1").commit();
        // A page size of one again, with the list opened for folder 52 the way a workflow opens
        // it.
        Intent intent = new Intent(app, DocumentsActivity.class).putExtra("from_workflow", true)
                .putExtra("docType", ScanviewCaller.DOC_TYPE_USER_FOLDERS).putExtra("referenceId", "52");
        DocumentsActivity docs = Robolectric.buildActivity(DocumentsActivity.class, intent).setup().get();
        AppDriver.idle();
        docs.findViewById(R.id.btn_load_more_docs).performClick();
        AppDriver.idle();
        // After one load-more click both pages are showing.
        assertEquals(List.of("1001", "1002"), ids(docs.findViewById(android.R.id.list)));
        shadowOf(docs).clickMenuItem(R.id.action_refresh);
        AppDriver.idle();
        // Refreshing starts over at the first page, so with a page size of one only 1001 is left.
        assertEquals(List.of("1001"), ids(docs.findViewById(android.R.id.list)));
    }

    @Test
    public void theSearchBoxOfAResultListStartsANewSearch() throws Exception {
        Intent intent = new Intent(app, DocumentsActivity.class).putExtra("searchQuery", "Acme").putExtra("fromHome", true);
        ActivityController<DocumentsActivity> controller = Robolectric.buildActivity(DocumentsActivity.class, intent).setup();
        DocumentsActivity docs = controller.get();
        AppDriver.idle();
        // Both documents must be among the hits; other hits are allowed.
        assertTrue(ids(docs.findViewById(android.R.id.list)).containsAll(List.of("1001", "1004")));
        // the running list (single top) takes a new search
        controller.newIntent(new Intent(app, DocumentsActivity.class).putExtra("searchQuery", "4712").putExtra("fromHome", true));
        AppDriver.idle();
        // The new intent replaces the old hits, leaving only 1002 for the query 4712.
        assertEquals(List.of("1002"), ids(docs.findViewById(android.R.id.list)));
        EditText box = docs.findViewById(R.id.search_bar_text);
        box.setText("4712");
        // Enter released in the search box starts a new DocumentsActivity carrying the typed query
        // and finishes the current list instead of searching in place.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Intent next = shadowOf(docs).getNextStartedActivity();
        assertEquals("4712", next.getStringExtra("searchQuery"));
        assertTrue(docs.isFinishing());
    }

    @Test
    public void theDocumentScreenShowsFieldsFilesNotesClassAndFolder() throws Exception {
        // Clicking document 1001 in folder 52's list shows the document in the same
        // DocumentsActivity, so its detail views are found on it.
        DocumentsActivity docs = openDocument("52", "1001").get();
        assertEquals("Invoices", ((TextView) docs.findViewById(R.id.document_class)).getText().toString());
        assertEquals("2024", ((TextView) docs.findViewById(R.id.user_folder)).getText().toString());
        // The index fields stay folded until their container is clicked, and the grid is only
        // filled after that.
        docs.findViewById(R.id.index_field_container).performClick();
        AppDriver.idle();
        GridView grid = docs.findViewById(R.id.index_fields_list);
        // The adapter holds seven fields; rows are read by their child position, which counts from
        // the first laid-out row.
        assertEquals(7, grid.getAdapter().getCount());
        assertEquals("1250", fieldValue(docs, 1).getText().toString());
        // Row three holds a checkbox instead of a text value and must be ticked.
        assertTrue(((CheckBox) grid.getChildAt(3).findViewById(R.id.cb_field_value)).isChecked());
        assertEquals("Approved", fieldValue(docs, 4).getText().toString());
        // Files and notes are read from their adapters, one file 5001 and a first note named
        // Checked.
        assertEquals(List.of("5001"), ids(docs.findViewById(R.id.files_list)));
        assertEquals("Checked", item(docs.findViewById(R.id.lv_notes_list), 0).get("Name"));
    }

    @Test
    public void editingChoosesClassAndFolderAndSavesTheFieldsTheServerThenHolds() throws Exception {
        String id = newDocument("12", "53", "Scrap contract");
        ActivityController<DocumentsActivity> controller = openDocument("53", id);
        // editFields unfolds the fields and switches to editing, so the first value becomes
        // editable.
        DocumentsActivity docs = editFields(controller);
        assertTrue(fieldValue(docs, 0).isEnabled());

        docs.findViewById(R.id.select_doc_class_container).performClick();
        // The class picker is started for a result; picker records that request so returnResult
        // can answer it.
        DocClassFolderActivity picker = picker(docs, DocClassFolderActivity.class);
        // The class tree is walked a level at a time, Finance first and then Invoices, with an
        // idle so the child level can load.
        click(texts(picker, "Finance").get(0));
        AppDriver.idle();
        click(texts(picker, "Invoices").get(0));
        // The picker finished with the chosen class, and its result is handed back to the document
        // screen through a parcel.
        returnResult(controller, picker);
        assertEquals("Invoices", ((TextView) docs.findViewById(R.id.document_class)).getText().toString());

        docs.findViewById(R.id.select_user_folder_container).performClick();
        picker = picker(docs, DocClassFolderActivity.class);
        click(texts(picker, "Private").get(0));
        AppDriver.idle();
        // The first entry under Private is the folder chosen.
        shadowOf((ListView) picker.findViewById(android.R.id.list)).performItemClick(0);
        returnResult(controller, picker);
        assertEquals("Private", ((TextView) docs.findViewById(R.id.user_folder)).getText().toString());

        // Row one gets a new value before the edit button is clicked again, which saves the
        // fields.
        fieldValue(docs, 1).setText("20");
        docs.findViewById(R.id.iv_edit_index_fields_button).performClick();
        AppDriver.idle();
        // The document is read back from the server to check what was stored, not what the screen
        // shows.
        Map<String, Object> saved = client().scanview.getDocument(id);
        assertEquals("11", saved.get("DocClassID"));
        assertEquals("20", fieldOf(saved, "102"));
        assertEquals("Scrap contract", fieldOf(saved, "101"));
        // Besides the changed class and field, the untouched title must survive and field 90000032
        // must read 60.
        assertEquals("60", fieldOf(saved, "90000032"));
        purge(id);
    }

    @Test
    public void aSaveThatEmptiesAMandatoryFieldIsRefusedAndTheServerKeepsItsValue() throws Exception {
        String id = newDocument("12", "53", "Scrap mandatory");
        DocumentsActivity docs = editFields(openDocument("53", id));
        // Emptying row zero, the title field filled by newDocument, makes the save fail its
        // mandatory check.
        fieldValue(docs, 0).setText("");
        docs.findViewById(R.id.iv_edit_index_fields_button).performClick();
        // The refusal shows as a snackbar with the not-saved text once background tasks have run.
        assertEquals(docs.getString(R.string.document_not_saved), AppDriver.snackbarAfterTasks(docs));
        // The server still has the title, so nothing was sent for the refused save.
        assertEquals("Scrap mandatory", fieldOf(client().scanview.getDocument(id), "101"));
        purge(id);
    }

    @Test
    public void aPlainWordListSetsTheFieldThatWasClicked() throws Exception {
        String id = newDocument("12", "53", "Scrap word list");
        ActivityController<DocumentsActivity> controller = openDocument("53", id);
        DocumentsActivity docs = editFields(controller);
        // Clicking the value of row two opens the word list for that field.
        fieldValue(docs, 2).performClick();
        AppDriver.idle();
        WordListActivity words = picker(docs, WordListActivity.class);
        // The word list's ListView is found by searching the whole window, then the row showing
        // Archived is clicked.
        clickRow(listIn(words.getWindow().getDecorView()), "Archived");
        returnResult(controller, words);
        // Only the clicked field takes the word; saving afterwards must store it in field 105.
        assertEquals("Archived", fieldValue(docs, 2).getText().toString());
        docs.findViewById(R.id.iv_edit_index_fields_button).performClick();
        AppDriver.idle();
        assertEquals("Archived", fieldOf(client().scanview.getDocument(id), "105"));
        purge(id);
    }

    @Test
    public void pdfImageAndTextOpenInTheViewerAndLocalDocumentsListOpenAndDeleteTheDownloads() throws Exception {
        DocumentsActivity docs = openDocument("53", "1004").get();
        // Document 1004 in folder 53 carries a pdf file 5003 and a text file 5004; each opens in
        // ItemViewerActivity.
        ItemViewerActivity pdf = openFile(docs, "5003");
        TextView pager = pdf.findViewById(R.id.pdf_pager);
        // The pager reads current page over page count, so a two-page pdf starts at 1/2 and the
        // next-page control turns it to 2/2.
        assertEquals("1/2", pager.getText().toString());
        click(texts(pdf, pdf.getString(R.string.pdf_next_page)).get(0));
        assertEquals("2/2", pager.getText().toString());
        ItemViewerActivity text = openFile(docs, "5004");
        assertTrue(((TextView) text.findViewById(R.id.txt_value)).getText().toString().startsWith("Dear Blue Sky team,"));
        // The image file 5002 belongs to document 1002 in folder 52, so that list is opened
        // afresh.
        docs = openDocument("52", "1002").get();
        ItemViewerActivity image = openFile(docs, "5002");
        // The image is shown in a TouchImageView as the first child of the item container, and it
        // must have a drawable.
        assertTrue(((TouchImageView) ((ViewGroup) image.findViewById(R.id.item_container)).getChildAt(0)).getDrawable() != null);

        // Each file opened above was downloaded, and the local documents screen lists these
        // downloads as File items.
        LocalDocsActivity local = Robolectric.buildActivity(LocalDocsActivity.class).setup().get();
        AppDriver.idle();
        ListView list = local.findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String name = ((File) list.getAdapter().getItem(i)).getName();
            // Only the part from the last underscore is kept, for example a download ending in
            // _5003.pdf gives _5003.pdf, because the rest of the name is not checked.
            names.add(name.substring(name.lastIndexOf('_')));
        }
        // The names are sorted before comparing because the order of the listing is not checked.
        assertEquals(List.of("_5002.png", "_5003.pdf", "_5004.txt"), names.stream().sorted().collect(Collectors.toList()));
        // names was built in adapter order, so its index is the row position to click.
        shadowOf(list).performItemClick(names.indexOf("_5004.txt"));
        text = viewer(local);
        assertTrue(((TextView) text.findViewById(R.id.txt_value)).getText().toString().startsWith("Dear Blue Sky team,"));
        // Delete all must empty the adapter of the same list.
        shadowOf(local).clickMenuItem(R.id.action_delete_all);
        AppDriver.idle();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void annotationSupportFetchesTheAnnotatedCopyAndViewerSupportOpensTheWebViewer() throws Exception {
        // The feature flags live in the preferences file named after the package, apart from the
        // profile's preferences.
        SharedPreferences features = app.getSharedPreferences("de.pelmelin.scanviewapp", Context.MODE_PRIVATE);
        features.edit().putBoolean("AnnotationSupport", true).commit();
        DocumentsActivity docs = openDocument("53", "1004").get();
        // Clicking the header unfolds the files list so its rows are laid out.
        docs.findViewById(R.id.rl_files_added_header).performClick();
        AppDriver.idle();
        ListView files = docs.findViewById(R.id.files_list);
        // With annotation support on, each file row has an annotation button; the one in row 5003
        // fetches the annotated copy.
        files.getChildAt(ids(files).indexOf("5003")).findViewById(R.id.annotation_button).performClick();
        AppDriver.idle();
        ItemViewerActivity viewer = viewer(docs);
        // The viewer's PATH extra names the downloaded annotated copy, whose file name starts with
        // the prefix shown for document 1004.
        assertTrue(new File(viewer.getIntent().getStringExtra("PATH")).getName().startsWith("Anno__Contract_1004_"));

        // With viewer support also on, clicking the pdf row opens LeadToolsActivity instead of the
        // built-in viewer.
        features.edit().putBoolean("ViewerSupport", true).commit();
        shadowOf(files).performItemClick(ids(files).indexOf("5003"));
        LeadToolsActivity web = AppDriver.next(docs, LeadToolsActivity.class);
        WebView page = web.findViewById(R.id.activity_leadtools_webview);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals("file:///android_asset/wwwroot/viewer.html", url);
        // Opening the asset fails if viewer.html is not packaged, so this checks the page the
        // WebView loads exists.
        web.getAssets().open("wwwroot/viewer.html").close();
        // Robolectric does not run the page, so the page-finished callback is called by hand; only
        // then does the screen pass the file id to the page as a javascript URL.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:SetParams('5003','"));
    }

    @Test
    public void anOtherTypeGoesToAnOutsideAppAndDeletingAFileDeletesItsNotesFirst() throws Exception {
        String id = newDocument("20", "60", "Scrap with file");
        ActivityController<DocumentsActivity> controller = openDocument("60", id);
        File file = new File(app.getCacheDir(), "scrap.zip");
        // A small zip file is written in the cache folder and uploaded straight to the server,
        // then given a note.
        Files.write(file.toPath(), "PK scrap".getBytes(StandardCharsets.UTF_8));
        ScanviewCaller caller = client();
        String itemId = caller.scanview.uploadItemData(file, id, "scrap.zip", app).getResult();
        assertTrue(caller.scanview.saveItemNote(itemId, new HashMap<>(Map.of("ID", "", "Name", "Scrap note", "NoteText", "-"))));
        outsideApp("application/zip");

        // the file added meanwhile shows when the screen comes back
        controller.pause().stop().restart().start().resume();
        AppDriver.idle();
        DocumentsActivity docs = controller.get();
        docs.findViewById(R.id.rl_files_added_header).performClick();
        AppDriver.idle();
        ListView files = docs.findViewById(R.id.files_list);
        // The files list was unfolded with the new file in it, so its height is above zero.
        assertTrue(files.getLayoutParams().height > 0);
        shadowOf(files).performItemClick(0);
        AppDriver.idle();
        // A zip is not a type the app views itself, so the row click starts a view intent for the
        // outside app.
        Intent outside = shadowOf(docs).getNextStartedActivity();
        // The outside app gets the file as a content URI from the app's file provider with read
        // access granted, not as a file path.
        assertEquals(List.of(Intent.ACTION_VIEW, "application/zip", "de.allgeierit.scanviewapp.fileprovider", Intent.FLAG_GRANT_READ_URI_PERMISSION),
                List.of(outside.getAction(), outside.getType(), outside.getData().getAuthority(), outside.getFlags()));

        // The row's delete icon removes the file, which also has a note on the server.
        files.getChildAt(0).findViewById(R.id.iv_delete_file).performClick();
        AppDriver.idle();
        assertEquals(List.of(), ids(files));
        // The server's item list for the document must be empty too, so the delete reached the
        // server.
        assertEquals(List.of(), client().scanview.getDocument(id).get("ItemList"));
        purge(id);
    }

    @Test
    public void addingAFileAsksForTheCameraAndThenHandsTheDocumentToTheUpload() throws Exception {
        DocumentsActivity docs = openDocument("52", "1001").get();
        docs.findViewById(R.id.fab_add).performClick();
        docs.findViewById(R.id.view_add_file).performClick();
        // The camera permission request is started for a result, and its extras name the
        // permissions asked for.
        ShadowActivity.IntentForResult request = shadowOf(docs).getNextStartedActivityForResult();
        String[] asked = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(app).grantPermissions(asked);
        Intent granted = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[asked.length]);
        // The request was also recorded as a plain start; taking it off here lets the later call
        // return the upload screen instead.
        shadowOf(docs).getNextStartedActivity();
        shadowOf(docs).receiveResult(request.intent, Activity.RESULT_OK, granted);
        AppDriver.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        Intent upload = shadowOf(docs).getNextStartedActivity();
        assertEquals(FileUploadActivity.class.getName(), upload.getComponent().getClassName());
        // The upload screen gets the document as a serializable map with ID 1001 and request key
        // 2000.
        assertEquals("1001", ((Map<String, Object>) upload.getSerializableExtra("Doc_Class")).get("ID"));
        assertEquals(2000, upload.getIntExtra("FileUploadActivityKey", 0));
    }

    /** The opened document's index fields, unfolded and switched to editing. */
    private static DocumentsActivity editFields(ActivityController<DocumentsActivity> controller) throws Exception {
        DocumentsActivity docs = controller.get();
        docs.findViewById(R.id.index_field_container).performClick();
        AppDriver.idle();
        // The same button switches to editing here and saves on its next click, which the tests
        // use to save.
        docs.findViewById(R.id.iv_edit_index_fields_button).performClick();
        AppDriver.idle();
        return docs;
    }

    private static EditText fieldValue(Activity docs, int row) {
        // row is the grid child index, which matches the field index only while the grid shows its
        // first row at the top.
        return ((ViewGroup) docs.findViewById(R.id.index_fields_list)).getChildAt(row).findViewById(R.id.field_value);
    }

    /** The documents of a folder, as the folder screen opens them. */
    private ActivityController<DocumentsActivity> folderDocuments(String folderId) throws Exception {
        Intent intent = new Intent(app, DocumentsActivity.class)
                .putExtra("docType", ScanviewCaller.DOC_TYPE_USER_FOLDERS).putExtra("referenceId", folderId);
        ActivityController<DocumentsActivity> controller = Robolectric.buildActivity(DocumentsActivity.class, intent).setup();
        AppDriver.idle();
        return controller;
    }

    private ActivityController<DocumentsActivity> openDocument(String folderId, String documentId) throws Exception {
        ActivityController<DocumentsActivity> controller = folderDocuments(folderId);
        ListView list = controller.get().findViewById(android.R.id.list);
        // The row is chosen by document id through the adapter, and the same DocumentsActivity
        // then shows that document.
        shadowOf(list).performItemClick(ids(list).indexOf(documentId));
        AppDriver.idle();
        return controller;
    }

    private ItemViewerActivity openFile(DocumentsActivity docs, String itemId) throws Exception {
        ListView files = docs.findViewById(R.id.files_list);
        // The file row is chosen by item id, and the started viewer is then built by viewer.
        shadowOf(files).performItemClick(ids(files).indexOf(itemId));
        AppDriver.idle();
        return viewer(docs);
    }

    /**
     * The viewer that {@code from} started. Robolectric closes a provider's file descriptor by
     * reflection that Java 17 refuses (without --add-opens java.base/java.io), so the resolver
     * hands the viewer the same file's bytes for its content URI.
     */
    private ItemViewerActivity viewer(Activity from) throws Exception {
        // The start is only peeked so AppDriver.next can still take it; its data URI and PATH
        // extra name the same file.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        shadowOf(app.getContentResolver()).registerInputStream(intent.getData(),
                new ByteArrayInputStream(Files.readAllBytes(new File(intent.getStringExtra("PATH")).toPath())));
        ItemViewerActivity viewer = AppDriver.next(from, ItemViewerActivity.class);
        AppDriver.idle();
        return viewer;
    }

    /** An installed app that views files of the given type. */
    private void outsideApp(String mimeType) throws Exception {
        // The component is registered first, then a view filter with the default category, which
        // an implicit start needs to match.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(mimeType);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private static <T extends Activity> T picker(Activity from, Class<T> type) throws Exception {
        // The for-result record is peeked before AppDriver.next takes the start, so the request
        // intent stays at hand for returnResult.
        ShadowActivity.IntentForResult started = shadowOf(from).peekNextStartedActivityForResult();
        T picker = AppDriver.next(from, type);
        pending = started.intent;
        AppDriver.idle();
        return picker;
    }

    /**
     * Set by picker and read by returnResult, so a picker call must come first; each new picker
     * overwrites it.
     */
    private static Intent pending;

    /** The picker's result reaches the screen that started it as Android hands it back. */
    private static void returnResult(ActivityController<? extends Activity> controller, Activity picker) throws Exception {
        // The picker must have finished, which it does once a choice is made.
        assertTrue(picker.isFinishing());
        // The caller is stopped and started again without resuming, because Android hands the
        // result over before onResume.
        controller.pause().stop().restart().start();
        // Android hands the result's extras over in a parcel.
        Parcel parcel = Parcel.obtain();
        shadowOf(picker).getResultIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Reading the parcel back gives a copy of the result intent, so only extras that survive
        // parceling reach the screen, as on a device.
        shadowOf(controller.get()).receiveResult(pending, shadowOf(picker).getResultCode(), Intent.CREATOR.createFromParcel(parcel));
        // Resuming last lets the screen act on the result with its normal lifecycle.
        controller.resume();
        AppDriver.idle();
    }

    private ScanviewCaller client() {
        // A new caller for each use, set up from the application's stored settings.
        ScanviewCaller caller = new ScanviewCaller();
        caller.setupScanview(app);
        return caller;
    }

    /** A document of this test's own, so that the shared server's start data stays as it is. */
    private String newDocument(String classId, String folderId, String title) {
        ScanviewCaller caller = client();
        // The title goes into field 101, the field the tests later read back, and the new id is
        // taken from the server's reply.
        String id = (String) caller.scanview.saveDocument(classId, folderId, Map.of("101", title)).get("ID");
        // The session from this call's reply is stored so the app's own calls use it afterwards.
        caller.saveScanviewSessionFromResponse(app);
        return id;
    }

    /** Deleting twice moves the document to the trash, then removes it. */
    private void purge(String documentId) {
        ScanviewCaller caller = client();
        caller.scanview.deleteDocument(documentId);
        // The first delete moves the document to the trash and the second removes it from there.
        caller.scanview.deleteDocument(documentId);
    }

    private static String fieldOf(Map<String, Object> document, String fieldId) {
        // Returns the Value of the field whose ID matches, or null when the document has no such
        // field.
        for (Map<String, Object> field : (List<Map<String, Object>>) document.get("FieldList"))
            if (fieldId.equals(field.get("ID"))) return (String) field.get("Value");
        return null;
    }

    private static Map<String, Object> item(ListView list, int position) {
        // Adapter items are maps of the server's fields, read here by key.
        return (Map<String, Object>) list.getAdapter().getItem(position);
    }

    private static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        // Ids come from the adapter in its order, including rows not laid out, unlike clickRow,
        // which only sees laid-out rows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add((String) item(list, i).get("ID"));
        return ids;
    }

    private static List<TextView> texts(Activity activity, String text) {
        // Searches the whole window, so views in dialogs or popups of their own are not found.
        return texts(activity.getWindow().getDecorView(), text, new ArrayList<>());
    }

    private static List<TextView> texts(View v, String text, List<TextView> into) {
        // contentEquals compares the whole text, so "2024" does not match "2024 archive"; views
        // are collected depth first in tree order.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) into.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), text, into);
        return into;
    }

    /** Clicks the nearest clickable view around the given one. */
    private static void click(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // v is now the given view or its nearest ancestor with a click listener, such as a row
        // layout around its label.
        v.performClick();
    }

    private static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        // Depth first; the first ListView found is returned, or null when the tree holds none.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) v).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    private static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (!texts(list.getChildAt(i), text, new ArrayList<>()).isEmpty()) {
                // The adapter position is the first visible position plus the child index, for
                // example first visible 3 and child 2 give position 5.
                shadowOf(list).performItemClick(list.getFirstVisiblePosition() + i);
                return;
            }
        // No laid-out row showed the text, so the test stops here.
        fail("no row showing " + text);
    }
}

/*
 * Exercises FileUploadActivity and AddDocumentActivity with Robolectric against a StubServer:
 * files come in through the chooser, from another app or from the camera, are renamed, deleted,
 * replaced or scanned into a new name, and are uploaded to a document or saved with a new document
 * and its notes. Results are checked both on screen and by asking the server through the app's own
 * Scanview client. Every activity the screens start is built by hand from the started intent, and
 * its answer is passed back with receiveResult, so the helpers at the end carry each round trip:
 * choosing files, scanning, granting a permission, attaching to a new document. pick() writes a
 * file under the files folder and registers its content with the content resolver.
 */
package de.pelmelin.scanviewapp;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import de.pelmelin.scanviewapp.addItem.FileUploadActivity;
import de.pelmelin.scanviewapp.adddocument.AddDocumentActivity;
import de.pelmelin.scanviewapp.docclasses.DocClassesActivity;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;
import de.pelmelin.scanviewapp.notes.AddNoteToFileActivity;
import de.pelmelin.scanviewapp.notes.NotesActivity;
import de.pelmelin.scanviewlib.Scanview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import me.sudar.zxingorient.ZxingOrientScanActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Uploading files to a document and creating documents, against the stand-in server. */
@RunWith(AppTestRunner.class)
public class UploadCreateTest {

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        AppDriver.profile(false, "demo", "demo");
        // the file provider keeps the files folder of the first test that used it; each test has its own
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map, hence setAccessible and get(null).
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void filesChosenWithTheChooserAreUploadedToTheChosenDocument() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.idle();
        // The add-item tile of the home screen leads to the upload screen.
        main.findViewById(R.id.container_add_item).performClick();
        FileUploadActivity upload = AppDriver.next(main, FileUploadActivity.class);
        AppDriver.idle();
        // Document 1003 is reached through the class tree; its label must then name Invoice 4713.
        toInvoice(upload, "1003");
        assertTrue(((TextView) upload.findViewById(R.id.tv_choosed_doc_class)).getText().toString().contains("Invoice 4713"));

        choose(upload, pick("report.v2.pdf", "%PDF-1.4 report"), pick("memo.txt", "memo text"));
        // Rows show the full file names, inner dots included.
        assertEquals(List.of("report.v2.pdf", "memo.txt"), rowTexts(upload));

        // a scanned code renames the second row (the list in view is the one of the chosen document)
        row(upload, 1).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        scan(upload, "Scanned 0815");
        // The scan replaces only the base name and keeps the extension: memo.txt becomes Scanned
        // 0815.txt.
        assertEquals(List.of("report.v2.pdf", "Scanned 0815.txt"), rowTexts(upload));

        shadowOf(upload).clickMenuItem(R.id.upload_item);
        AppDriver.idle();
        List<String> names = itemNames("1003");
        // containsAll because the document may hold other items as well.
        assertTrue(names.toString(), names.containsAll(List.of("report.v2.pdf", "Scanned 0815.txt")));
    }

    @Test
    public void aFileHandedOverByAnotherAppIsListedAndUploadedToTheChosenDocument() throws Exception {
        Intent handed = new Intent(Intent.ACTION_VIEW).setDataAndType(pick("handed.txt", "handed over"), "text/plain");
        // The manifest must send an ACTION_VIEW of text/plain to FileUploadActivity.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(handed, 0);
        assertEquals(FileUploadActivity.class.getName(), target.activityInfo.name);
        ActivityController<FileUploadActivity> screen = Robolectric.buildActivity(FileUploadActivity.class, handed).setup();
        FileUploadActivity upload = screen.get();
        AppDriver.idle();
        // The handed-over file is listed before a target is chosen, and choosing one keeps it.
        assertEquals(List.of("handed.txt"), rowTexts(upload));
        toInvoice(upload, "1003");
        assertEquals(List.of("handed.txt"), rowTexts(upload));
        shadowOf(upload).clickMenuItem(R.id.upload_item);
        screen.pause().saveInstanceState(new Bundle()).stop(); // the upload ends while the screen is in the background
        AppDriver.idle();
        assertTrue(itemNames("1003").contains("handed.txt"));
    }

    @Test
    public void anUploadToADocumentInTheTrashIsRefused() throws Exception {
        FileUploadActivity upload = openUploadFor("1006", 0);
        choose(upload, pick("budget.txt", "b"));
        shadowOf(upload).clickMenuItem(R.id.upload_item);
        // The upload to document 1006 must end with the no-permission snackbar and leave no item
        // on the server.
        assertEquals(upload.getString(R.string.upload_additem_no_permission), AppDriver.snackbarAfterTasks(upload));
        assertFalse(itemNames("1006").contains("budget.txt"));
    }

    @Test
    public void aFileWhoseReadingFailsIsNotUploaded() throws Exception {
        FileUploadActivity upload = openUploadFor("1005", 0);
        // The chosen URI's stream throws on its first read, so the upload reports failure and
        // nothing reaches the document.
        choose(upload, unreadable("lost.txt"));
        shadowOf(upload).clickMenuItem(R.id.upload_item);
        assertEquals(upload.getString(R.string.upload_additem_failed), AppDriver.snackbarAfterTasks(upload));
        assertFalse(itemNames("1005").contains("lost.txt"));
    }

    @Test
    public void aTurnedUploadScreenStillClosesAfterItsUpload() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileUploadActivity.class);
        // The document as the server returns it goes into the intent as a HashMap, which is
        // Serializable.
        intent.putExtra("Doc_Class", new HashMap<>(client().getDocument("1002")));
        intent.putExtra("CLOSE_AUTOMATIC", true);
        // recreate() before any file is chosen stands for turning the device; the extras of the
        // intent must still make the screen close after its upload.
        FileUploadActivity upload = Robolectric.buildActivity(FileUploadActivity.class, intent).setup().recreate().get();
        AppDriver.idle();
        choose(upload, pick("turned.txt", "t"));
        shadowOf(upload).clickMenuItem(R.id.upload_item);
        AppDriver.idle();
        assertTrue(itemNames("1002").contains("turned.txt"));
        assertTrue(upload.isFinishing());
    }

    @Test
    public void allowedPermissionsGoOnWithTheChooserAndTheScan() throws Exception {
        // Both permissions are withdrawn so each request goes through grant().
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        // Key 2000 makes the screen head for the chooser at once; it first asks for storage under
        // request code 2001, and the chooser that follows carries 2000.
        FileUploadActivity upload = openUploadFor("1005", 2000);
        grant(upload, Manifest.permission.WRITE_EXTERNAL_STORAGE, 2001);
        ShadowActivity.IntentForResult chooser = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(2000, chooser.requestCode);
        // The chooser's answer carries a single URI as data rather than as clip data.
        shadowOf(upload).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(pick("e.txt", "e")));
        AppDriver.idle();

        row(upload, 0).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        // The row's end icon asks for CAMERA under request code 200 before the scanner starts.
        grant(upload, Manifest.permission.CAMERA, 200);
        scan(upload, "Code 42");
        // The scanned code becomes the name and the picked extension is kept.
        assertEquals(List.of("Code 42.txt"), rowTexts(upload));
    }

    @Test
    public void interruptedPermissionRequestsStartNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        FileUploadActivity upload = openUploadFor("1005", 2000);
        // an interrupted request answers with empty arrays: the list's (through the screen) and the screen's own
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        choose(upload, pick("e.txt", "e"));
        row(upload, 0).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Neither cancelled request may start a chooser or scanner afterwards.
        assertEquals(null, shadowOf(upload).getNextStartedActivityForResult());
    }

    @Test
    public void rowsAreRenamedDeletedShownAndReplaced() throws Exception {
        FileUploadActivity upload = openUploadFor("1005", 0);
        Uri a = pick("a.txt", "a"), b = pick("b.v1.txt", "b"), c = pick("c.txt", "c"), d = pick("d.txt", "d");
        // Two chooser rounds add up: the second list is appended to the first.
        choose(upload, a, b);
        choose(upload, c);
        assertEquals(List.of("a.txt", "b.v1.txt", "c.txt"), rowTexts(upload));

        ((TextView) row(upload, 2).findViewById(R.id.field_value)).setText("gamma.v2.txt");
        // Row 2 was renamed in place by typing; deleting row 0 then removes a.txt, so b.v1.txt
        // moves to position 0.
        rowMenu(upload, 0, R.id.menu_delete);
        assertEquals(List.of("b.v1.txt", "gamma.v2.txt"), rowTexts(upload));

        rowMenu(upload, 0, R.id.menu_show);
        Intent view = shadowOf(upload).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(b, view.getData());
        // Showing a row starts ACTION_VIEW on the row's own URI with the type text/plain.
        assertEquals("text/plain", view.getType());

        rowMenu(upload, 0, R.id.menu_edit);
        // Editing asks for confirmation; after it a chooser is started with request code 999.
        button(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult chooser = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(999, chooser.requestCode);
        shadowOf(upload).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(d));
        // The replaced row leaves its place and the new file is added at the end: b.v1.txt at 0 is
        // gone and d.txt follows gamma.v2.txt.
        assertEquals(List.of("gamma.v2.txt", "d.txt"), rowTexts(upload));
    }

    @Test
    public void aFileWhoseProviderGivesNoNameIsListedByItsPath() throws Exception {
        // The provider answers every query with a cursor that has only a SIZE column and no rows,
        // so no display name can be read from it.
        ShadowContentResolver.registerProviderInternal("org.example.files", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return new MatrixCursor(new String[] {OpenableColumns.SIZE}); }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
        });
        FileUploadActivity upload = openUploadFor("1005", 0);
        choose(upload, Uri.parse("content://org.example.files/docs/plain.txt"));
        // Without a name the row shows the URI's path, /docs/plain.txt.
        assertEquals(List.of("/docs/plain.txt"), rowTexts(upload));
    }

    @Test
    public void aPhotoTakenWithTheCameraIsUploaded() throws Exception {
        ComponentName cameraApp = new ComponentName("org.example.camera", "org.example.camera.Capture");
        // An activity that accepts IMAGE_CAPTURE with the default category is registered so the
        // capture intent resolves.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cameraApp);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cameraApp, capture);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // Key 1000 starts the camera path; the CAMERA request comes first with code 10098.
        FileUploadActivity upload = openUploadFor("1002", 1000);
        grant(upload, Manifest.permission.CAMERA, 10098);
        ShadowActivity.IntentForResult camera = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        // The capture URI's path starts with /files/, and the rest is taken as a file under the
        // files folder, e.g. /files/x/a.jpg becomes filesDir/x/a.jpg; a 40 by 30 JPEG is written
        // there as the photo.
        ImageIO.write(image, "jpg", new File(RuntimeEnvironment.getApplication().getFilesDir(), output.getPath().substring("/files/".length())));
        // the gallery (MediaStore) that the code stores the scaled photo in: its first new image and that image's content
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        Uri galleryImage = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        // What the app writes to that gallery image is caught in the byte buffer and served back
        // when it reads the image.
        shadowOf(upload.getContentResolver()).registerOutputStream(galleryImage, gallery);
        shadowOf(upload.getContentResolver()).registerInputStreamSupplier(galleryImage, () -> new ByteArrayInputStream(gallery.toByteArray()));
        shadowOf(upload).receiveResult(camera.intent, Activity.RESULT_OK, null);
        AppDriver.idle();
        String photo = rowTexts(upload).get(0);
        // The photo's name follows IMG_, six digits, an underscore, four digits and .jpg.
        assertTrue(photo, photo.matches("IMG_\\d{6}_\\d{4}\\.jpg"));

        shadowOf(upload).clickMenuItem(R.id.upload_item);
        AppDriver.idle();
        assertTrue(itemNames("1002").contains(photo));
        // The photo reaches document 1002 and the screen closes afterwards because the intent asks
        // for CLOSE_AUTOMATIC.
        assertTrue(upload.isFinishing());
    }

    @Test
    public void aNewDocumentIsCreatedWithItsFieldsFileAndNotes() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.idle();
        main.findViewById(R.id.container_add_document).performClick();
        // The add-document tile's started intent builds the form through a controller, so it can
        // later be recreated and cycled.
        ActivityController<AddDocumentActivity> screen = Robolectric.buildActivity(AddDocumentActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        AddDocumentActivity add = screen.get();
        AppDriver.idle();
        // A user folder is chosen: the Private node, then the first entry of the list that opens.
        add.findViewById(R.id.select_user_folder_container).performClick();
        AppDriver.idle();
        node(add, "Private").performClick();
        AppDriver.idle();
        ((ListView) add.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        AppDriver.idle();
        add.findViewById(R.id.select_doc_class_container).performClick();
        AppDriver.idle();
        // The class is chosen with the search_docs icon of the Correspondence row.
        node(add, "Correspondence").findViewById(R.id.search_docs).performClick();
        AppDriver.idle();
        add = screen.recreate().get(); // the screen is turned
        AppDriver.idle();

        // A nanoTime suffix keeps the title unique, so the search by title later finds only this
        // document.
        String title = "Letter " + System.nanoTime();
        add.findViewById(R.id.title_qualifizierer).performClick();
        field(add, "Title").setText(title);

        // files chosen in the upload screen that the footer opens: one deleted, one replaced by another
        add.findViewById(R.id.view_add_file).performClick();
        attach(add, pick("draft.txt", "draft"), pick("extra.txt", "extra"));
        add.findViewById(R.id.rl_files_added_header).performClick();
        AppDriver.idle();
        ListView files = add.findViewById(R.id.added_files_list);
        assertEquals(2, files.getCount());
        // Clicking row 0's item starts a new file request; attach answers it with offer.pdf in
        // place of draft.txt.
        files.getChildAt(1).findViewById(R.id.ivViewFile).performClick();
        files.getChildAt(0).findViewById(R.id.relative_item_files_added).performClick();
        attach(add, pick("offer.pdf", "%PDF-1.4 offer"));
        // The list shows the name without its extension, offer.pdf as offer.
        assertEquals("offer", ((TextView) files.getChildAt(0).findViewById(R.id.tvFileName)).getText().toString());
        assertEquals(1, files.getCount());

        // a note on the file
        noteOnFile(screen, files.getChildAt(0), "Offer note", "Check the price");
        // One note on a file shows as a single item decoration on the field list.
        assertEquals(1, ((RecyclerView) add.findViewById(R.id.field_list)).getItemDecorationCount());

        // a note on the document
        add.findViewById(R.id.view_add_note).performClick();
        // The note screen is built from the started intent, and its result goes back to the form
        // by hand.
        ShadowActivity.IntentForResult addNote = shadowOf(add).getNextStartedActivityForResult();
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class, addNote.intent).setup().get();
        AppDriver.idle();
        ((EditText) notes.findViewById(R.id.edit_note_name)).setText("Letter note");
        ((EditText) notes.findViewById(R.id.edit_note_text)).setText("Sent by post");
        notes.findViewById(R.id.button_save_note).performClick();
        notes.onBackPressed();
        shadowOf(add).receiveResult(addNote.intent, shadowOf(notes).getResultCode(), shadowOf(notes).getResultIntent());
        AppDriver.idle();

        shadowOf(add).clickMenuItem(R.id.action_save);
        AppDriver.idle();
        // The success dialog's message begins with the document_saved text.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .startsWith(add.getString(R.string.document_saved)));

        // The new document is found by its unique title; only offer.pdf was uploaded, with the
        // file note on that item and the document note on the document.
        List<Map<String, Object>> found = client().searchDocuments("20", Map.of("101", title), 10);
        assertEquals(1, found.size());
        String id = found.get(0).get("ID").toString();
        assertEquals(List.of("offer.pdf"), itemNames(id));
        Map<?, ?> item = (Map<?, ?>) ((List<?>) client().getDocument(id).get("ItemList")).get(0);
        assertEquals("Offer note", client().fetchItemNotes(item.get("ID").toString()).get(0).get("Name"));
        assertEquals("Sent by post", client().fetchDocumentNotes(id).get(0).get("NoteText"));
        // A field with that ID is checked only if the document lists it.
        for (Object field : (List<?>) found.get(0).get("FieldList"))
            if ("90000032".equals(((Map<?, ?>) field).get("ID"))) assertEquals("60", ((Map<?, ?>) field).get("Value"));
    }

    /** Adds a note to the file of {@code row} in its note screen, then comes back to the new document's screen. */
    private static void noteOnFile(ActivityController<AddDocumentActivity> screen, View row, String name, String text) throws Exception {
        row.findViewById(R.id.ivAddNote).performClick();
        AddNoteToFileActivity fileNotes = AppDriver.next(screen.get(), AddNoteToFileActivity.class);
        shadowOf(fileNotes).clickMenuItem(R.id.action_new_note);
        ((EditText) fileNotes.findViewById(R.id.et_note_name)).setText(name);
        ((EditText) fileNotes.findViewById(R.id.et_note_text)).setText(text);
        fileNotes.findViewById(R.id.button_save_note).performClick();
        fileNotes.onBackPressed();
        // Cycling the form through stop, restart and resume takes it back to the front as when the
        // note screen closes.
        screen.pause().stop().restart().resume();
        AppDriver.idle();
    }

    @Test
    public void filesOfANewDocumentKeepTheirOwnContentAndOneThatCannotBeReadIsReported() throws Exception {
        // Here the form is opened from DocClassesActivity after Correspondence is chosen, so the
        // class comes with it.
        DocClassesActivity classes = Robolectric.buildActivity(DocClassesActivity.class).setup().get();
        AppDriver.idle();
        node(classes, "Correspondence").findViewById(R.id.search_docs).performClick();
        AppDriver.idle();
        classes.findViewById(R.id.add_document_icon).performClick();
        ActivityController<AddDocumentActivity> screen = Robolectric.buildActivity(AddDocumentActivity.class,
                shadowOf(classes).getNextStartedActivity()).setup();
        AddDocumentActivity add = screen.get();
        AppDriver.idle();
        String title = "Scans " + System.nanoTime();
        add.findViewById(R.id.title_qualifizierer).performClick();
        field(add, "Title").setText(title);
        add.findViewById(R.id.view_add_file).performClick();
        // Two files share the name scan.txt in different folders; each must keep its own content
        // on the server.
        attach(add, pick("one/scan.txt", "first"), pick("two/scan.txt", "second"), unreadable("lost.txt"));

        // the file that can't be read has a note
        add.findViewById(R.id.rl_files_added_header).performClick();
        AppDriver.idle();
        // Row 2 is the unreadable file, which gets a note of its own.
        noteOnFile(screen, ((ListView) add.findViewById(R.id.added_files_list)).getChildAt(2), "Lost note", "Not sent");

        shadowOf(add).clickMenuItem(R.id.action_save);
        AppDriver.idle();
        // The error lists the unreadable file by its name without extension, each on its own line:
        // lost.txt gives "\nlost\n".
        assertEquals(add.getString(R.string.error_message) + "\nlost\n",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        Scanview client = client();
        String id = client.searchDocuments("20", Map.of("101", title), 10).get(0).get("ID").toString();
        List<String> contents = new ArrayList<>();
        for (Object item : (List<?>) client.getDocument(id).get("ItemList"))
            contents.add(new String(client.fetchItemDataStream(((Map<?, ?>) item).get("ID").toString(), "txt", 0), StandardCharsets.UTF_8));
        // Only the two readable files arrive, in order, each with its own content.
        assertEquals(List.of("first", "second"), contents);
    }

    @Test
    public void aDocumentOfAClassChosenInTheClassesNeedsItsTitleAndAClassWithoutInsertIsRefused() throws Exception {
        DocClassesActivity classes = Robolectric.buildActivity(DocClassesActivity.class).setup().get();
        AppDriver.idle();
        node(classes, "Correspondence").findViewById(R.id.search_docs).performClick();
        AppDriver.idle();
        classes.findViewById(R.id.add_document_icon).performClick();
        AddDocumentActivity add = AppDriver.next(classes, AddDocumentActivity.class);
        AppDriver.idle();
        add.findViewById(R.id.title_qualifizierer).performClick();
        // Saving before the title is filled is refused with document_not_saved.
        shadowOf(add).clickMenuItem(R.id.action_save);
        assertEquals(add.getString(R.string.document_not_saved), AppDriver.snackbarAfterTasks(add));

        String title = "Memo " + System.nanoTime();
        field(add, "Title").setText(title);
        shadowOf(add).clickMenuItem(R.id.action_save);
        AppDriver.idle();
        // The second save, with a title, creates exactly one document with that title.
        assertEquals(1, client().searchDocuments("20", Map.of("101", title), 10).size());

        // A fresh form without a preset class; choosing Archive is refused with the permission
        // error.
        add = Robolectric.buildActivity(AddDocumentActivity.class).setup().get();
        AppDriver.idle();
        add.findViewById(R.id.select_doc_class_container).performClick();
        AppDriver.idle();
        node(add, "Archive").findViewById(R.id.search_docs).performClick();
        assertEquals(add.getString(R.string.add_document_permission_error), AppDriver.snackbarAfterTasks(add));
    }

    // ---------------------------------------------------------------- helpers

    /** The upload screen that the new document's form opened: files chosen, then Back, its answer handed back. */
    private static void attach(Activity add, Uri... files) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(add).getNextStartedActivityForResult();
        // The upload screen is built from the intent the form started for result.
        FileUploadActivity upload = Robolectric.buildActivity(FileUploadActivity.class, request.intent).setup().get();
        AppDriver.idle();
        choose(upload, files);
        // Back with files listed asks for confirmation; the positive button accepts it and the
        // screen's result is then read.
        upload.onBackPressed();
        button(AlertDialog.BUTTON_POSITIVE);
        shadowOf(add).receiveResult(request.intent, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        AppDriver.idle();
    }

    /** The upload list's target picked: the class tree, Finance, the documents of Invoices, the document. */
    private static void toInvoice(Activity upload, String documentId) throws Exception {
        upload.findViewById(R.id.container_choose_document).performClick();
        AppDriver.idle();
        node(upload, "Finance").performClick();
        AppDriver.idle();
        node(upload, "Invoices").findViewById(R.id.search_docs).performClick();
        AppDriver.idle();
        ListView documents = upload.findViewById(android.R.id.list);
        // Every row is checked, and equals compares with the String documentId, so an ID held as a
        // number would never match; no match leaves the screen unchanged.
        for (int i = 0; i < documents.getCount(); i++)
            if (((Map<?, ?>) documents.getItemAtPosition(i)).get("ID").equals(documentId)) documents.performItemClick(null, i, 0);
        AppDriver.idle();
    }

    /** The row of a class or folder tree that shows the given name. */
    private static View node(Activity activity, String name) {
        // Starts at the TextView showing the name and climbs to the first ancestor with a click
        // listener; a name nobody shows gives null and the loop fails with NullPointerException.
        View node = textView(activity.getWindow().getDecorView(), name);
        while (!node.hasOnClickListeners()) node = (View) node.getParent();
        return node;
    }

    /** The input of a field of the new document's form, by the field's name. */
    private static EditText field(Activity activity, String name) throws Exception {
        // Only rows the RecyclerView has laid out are searched, matched by their TextInputLayout
        // hint; a missing field ends the test with an AssertionError.
        AppDriver.idle();
        RecyclerView list = activity.findViewById(R.id.field_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextInputLayout caption = list.getChildAt(i).findViewById(R.id.field_name);
            if (caption != null && name.equals(String.valueOf(caption.getHint()))) return caption.getEditText();
        }
        throw new AssertionError("no field " + name);
    }

    /** FileUploadActivity as a document's "add file" opens it: the document, closing after the upload, chooser or camera. */
    private static FileUploadActivity openUploadFor(String documentId, int key) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileUploadActivity.class);
        intent.putExtra("Doc_Class", new HashMap<>(client().getDocument(documentId)));
        intent.putExtra("CLOSE_AUTOMATIC", true);
        // 0 leaves the FileUploadActivityKey extra out; the tests use 2000 and 1000 to head for
        // the chooser or camera path.
        if (key != 0) intent.putExtra("FileUploadActivityKey", key);
        FileUploadActivity upload = Robolectric.buildActivity(FileUploadActivity.class, intent).setup().get();
        AppDriver.idle();
        return upload;
    }

    /** Files picked with the list's file chooser (fab, "File explorer"). */
    private static void choose(Activity upload, Uri... files) throws Exception {
        upload.findViewById(R.id.fab_add).performClick();
        button(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult chooser = shadowOf(upload).getNextStartedActivityForResult();
        // The started intent is a chooser; the inner GET_CONTENT must allow several files.
        Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertTrue(get.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // All picked URIs go back as clip data: the first through newRawUri with an empty label,
        // the others added as items.
        ClipData clip = ClipData.newRawUri("", files[0]);
        for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(files[i]));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(upload).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        AppDriver.idle();
    }

    /** The scan screen that {@code activity} opened, the code typed in and taken, its result handed back. */
    private static void scan(Activity activity, String code) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ZxingOrientScanActivity scanner = Robolectric.buildActivity(ZxingOrientScanActivity.class, request.intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof EditText) ((EditText) layout.getChildAt(i)).setText(code);
        // The last child of the scanner layout is clicked as its take button.
        layout.getChildAt(layout.getChildCount() - 1).performClick();
        shadowOf(activity).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        AppDriver.idle();
    }

    private static View row(Activity upload, int position) throws Exception {
        AppDriver.idle();
        // findViewByPosition gives null for a row not laid out, so the list is settled first.
        return ((RecyclerView) upload.findViewById(R.id.upload_files_list)).getLayoutManager().findViewByPosition(position);
    }

    /** An entry of a row's popup menu. */
    private static void rowMenu(Activity upload, int position, int item) throws Exception {
        row(upload, position).findViewById(R.id.options_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The row's popup listener is called directly with the menu's item, as a tap on it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        AppDriver.idle();
    }

    /** The user allows the permission that the screen asked for; the result goes where the system sends it. */
    private static void grant(Activity activity, String permission, int requestCode) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Depending on how Robolectric sends a permission request, it arrives either as an
        // activity started for result with the platform's permission extras, or as the last
        // requested permission answered through onRequestPermissionsResult.
        if (request != null) {
            assertEquals(requestCode, request.requestCode);
            // The result mirrors what the system returns for a granted request: names and results
            // as parallel arrays.
            Intent result = new Intent();
            result.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission});
            result.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED});
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        } else {
            assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
            activity.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        AppDriver.idle();
    }

    /** The names the upload list shows, row by row. */
    private static List<String> rowTexts(Activity upload) throws Exception {
        List<String> texts = new ArrayList<>();
        // Counts rows by the adapter, then reads each row's field_value through row(), which
        // settles the list for each row.
        for (int i = 0; i < ((RecyclerView) upload.findViewById(R.id.upload_files_list)).getAdapter().getItemCount(); i++)
            texts.add(((TextView) row(upload, i).findViewById(R.id.field_value)).getText().toString());
        return texts;
    }

    private static TextView textView(View root, String text) {
        // Depth-first through the view tree; the first view in child order whose text equals text
        // wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static void button(int which) throws Exception {
        // The latest dialog must be an AlertDialog, or the cast fails.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        AppDriver.idle();
    }

    /**
     * A file the system's chooser hands back: a content URI of the app's file provider, whose
     * stream is served as registered content (a provider's file descriptor can't be closed on this JVM).
     */
    private static Uri pick(String name, String content) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Names may hold folders, e.g. one/scan.txt goes to picked/one/scan.txt, created by
        // mkdirs.
        File file = new File(context.getFilesDir(), "picked/" + name);
        file.getParentFile().mkdirs();
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), bytes);
        Uri uri = FileProvider.getUriForFile(context, "de.allgeierit.scanviewapp.fileprovider", file);
        // The supplier gives a new stream on every read, so the app can read the same file more
        // than once from the start.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    /** A picked file whose content can no longer be read (its reading fails). */
    private static Uri unreadable(String name) throws Exception {
        Uri uri = pick(name, "x");
        // The same URI is registered again, now with a stream whose first read throws IOException.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("gone");
            }
        });
        return uri;
    }

    /** The app's server client, set up as its screens set it up. */
    private static Scanview client() {
        // A new ScanviewCaller set up from the application, so it reads the active profile as the
        // screens do.
        ScanviewCaller caller = new ScanviewCaller();
        caller.setupScanview(RuntimeEnvironment.getApplication());
        return caller.scanview;
    }

    /** "name.ext" of each item of the document as the server returns it. */
    private static List<String> itemNames(String documentId) {
        List<String> names = new ArrayList<>();
        // Item name and extension are joined with a dot: ItemName report.v2 and FileExtension pdf
        // give report.v2.pdf.
        for (Object item : (List<?>) client().getDocument(documentId).get("ItemList"))
            names.add(((Map<?, ?>) item).get("ItemName") + "." + ((Map<?, ?>) item).get("FileExtension"));
        return names;
    }

    @Test
    public void anUploadKeepsTheNameAndLeavesThePicturesFolder() throws Exception {
        // A file is placed in the Pictures folder of external storage before the upload.
        File photo = new File(Environment.getExternalStorageDirectory(), "Pictures/holiday.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1});
        FileUploadActivity upload = openUploadFor("1002", 0);
        choose(upload, pick("mypdf.pdf.v2.pdf", "%PDF-1.4 mine"));
        // The name keeps every dot: mypdf.pdf.v2.pdf is neither shortened nor split.
        assertEquals(List.of("mypdf.pdf.v2.pdf"), rowTexts(upload));
        shadowOf(upload).clickMenuItem(R.id.upload_item);
        AppDriver.idle();
        assertTrue(itemNames("1002").contains("mypdf.pdf.v2.pdf"));
        // The Pictures file still exists after the upload.
        assertTrue(photo.exists());
    }
}

/*
 * Creates a new document from a form. The screen hosts AddDocumentFragment and swaps in pickers
 * for the document class and the user folder, keeping each choice in a field so the form can be
 * rebuilt with both. A save starts a chain of background tasks. The document is saved first, then
 * each attachment is copied to internal storage and uploaded, then each attachment's notes are
 * saved, then the document's own notes. Every task adds failures to the shared
 * listOfFilesNotSaved, and the task that ends the chain shows a success or error dialog whose
 * button finishes the activity. Scan and word-list results are also routed into the hosted form.
 */
package de.pelmelin.scanviewapp.adddocument;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.ScanviewBaseActivity;
import de.pelmelin.scanviewapp.Utilities;
import de.pelmelin.scanviewapp.docclasses.DocClassTreeFragment;
import de.pelmelin.scanviewapp.documents.DocumentFragment;
import de.pelmelin.scanviewapp.helpers.ScanviewAsyncTask;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;
import de.pelmelin.scanviewapp.helpers.ScanviewHelper;
import de.pelmelin.scanviewapp.helpers.SearchFieldUpdate;
import de.pelmelin.scanviewapp.userfolders.ChildUserfolderFragment;
import de.pelmelin.scanviewapp.userfolders.UserFolderFavoriteFragment;
import de.pelmelin.scanviewapp.userfolders.UserFolderFragment;
import de.pelmelin.scanviewapp.userfolders.UserFoldersTreeFragment;
import de.pelmelin.scanviewlib.FileDetails;
import de.pelmelin.scanviewlib.Logger;
import de.pelmelin.scanviewlib.NotesDetails;
import de.pelmelin.scanviewlib.ResultWrapper;
import de.pelmelin.scanviewlib.Scanview;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.sudar.zxingorient.ZxingOrient;
import me.sudar.zxingorient.ZxingOrientResult;

/**
 * Implements the listener interface of every fragment it hosts, so each picker's selection arrives
 * here and is answered by swapping the fragment in R.id.fragment through loadFragment.
 */
public class AddDocumentActivity extends ScanviewBaseActivity implements AddDocumentFragment.OnFragmentInteractionListener,
        DocClassTreeFragment.OnFragmentInteractionListener, ChildUserfolderFragment.OnFragmentInteractionListener,
        UserFolderFavoriteFragment.OnFragmentInteractionListener, UserFolderFragment.OnFragmentInteractionListener, UserFoldersTreeFragment.OnFragmentInteractionListener {
    private final static String TAG = AddDocumentActivity.class.getSimpleName();
    /**
     * Shared by all save tasks of this activity: it collects the names of attachments whose upload
     * or note save failed and of document notes that were not saved. The last task in the chain
     * joins these names into the error dialog, and a non-empty list is what selects the error
     * dialog over the success one.
     */
    private final List<String> listOfFilesNotSaved = new ArrayList<>();
    /**
     * Created in onCreate and shown by the document save task. Depending on the path, it is
     * dismissed by the document task, the last attachment task, the last item-note task or any
     * document-note task.
     */
    private ProgressDialog progressDialogSaving;
    /**
     * Set in onCreateDocument rather than carried in a request, because the document notes are
     * saved only at the end of the chain and every task that can end the chain reads them from
     * here.
     */
    private List<Map<String, Object>> mDocumentNotes = null;

    /**
     * These two hold the latest picker choices. Each is passed to AddDocumentFragment.newInstance
     * when the form is rebuilt, so choosing a folder does not lose the chosen class and the
     * reverse.
     */
    private Map<String, Object> selectedDocClass;
    private Map<String, Object> selectedUserFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_document);
        initializeNavigationDrawer();

        // Stop here if the sign-on option is enabled and the user is not logged in
        ScanviewCaller scanviewCaller = new ScanviewCaller();
        // Returning here skips creating the progress dialog and the form fragment, so the screen
        // shows only its layout and the navigation drawer.
        if (scanviewCaller.isSignOnOptionEnabled(this) && !scanviewCaller.isLoggedIn(this)) {
            return;
        }

        // Opened for a class (DocClassesActivity), that class is the one the save reads.
        selectedDocClass = (Map<String, Object>) getIntent().getSerializableExtra("DOC_CLASS");
        // The dialog is only created here, and it is shown later when a save starts.
        progressDialogSaving = new ProgressDialog(this);
        progressDialogSaving.setTitle(getString(R.string.document_saving));

        // On recreation the fragment manager restores the hosted fragment itself, so adding one
        // again would put a second form into the same container.
        if (savedInstanceState == null) {
            if (findViewById(R.id.fragment) != null) {
                AddDocumentFragment addDocFragment = AddDocumentFragment.newInstance();
                // The intent extras, including DOC_CLASS, become the form's arguments, so the form
                // starts with the same class that selectedDocClass holds.
                addDocFragment.setArguments(getIntent().getExtras());
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.fragment, addDocFragment);
                fragmentTransaction.commit();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("AddDcActivity", "onActivityRes");

        super.onActivityResult(requestCode, resultCode, data);
        // The hosted fragment sees every result first. The branches below then interpret the same
        // result only when that fragment can take search field values.
        Fragment hostedFragment = getFragmentManager().findFragmentById(R.id.fragment);
        hostedFragment.onActivityResult(requestCode, resultCode, data);

        // Pass scan results on to the fragment if it is a 'SearchFieldUpdate'
        if (hostedFragment instanceof SearchFieldUpdate) {
            SearchFieldUpdate updater = (SearchFieldUpdate) hostedFragment;
            // The word list answers with INDEX_FIELD_SEARCH as both request and result code
            if (requestCode == DocumentFragment.INDEX_FIELD_SEARCH && data != null && resultCode == DocumentFragment.INDEX_FIELD_SEARCH) {
                ArrayList<String> resultsFromMultiSearch = data.getStringArrayListExtra("values");
                String destinationsString = data.getStringExtra("destinations");
                // With an empty destinations string this stays empty, which routes every value to
                // the default search field below.
                String[] destinations = new String[0];
                if (!"".equals(destinationsString)) {
                    destinations = destinationsString.split(";");
                }
                String singleSearchResult = data.getStringExtra("value");
                // Without a "values" list the answer is one string whose parts are separated by
                // "|". With a "values" list, the list is used as it stands.
                if (resultsFromMultiSearch == null){
                    String[] singleSearchResults = singleSearchResult.split("\\|");
                    if (destinations.length > 0){
                        //save first item to default search field
                        updater.updateSearchField(singleSearchResults[0]);
                        //save the rest to destination fields
                        Map<String, String> newItems = new HashMap<>();
                        // Destinations are reused cyclically by position. For example, value
                        // "a|b|c" with destinations "5;0" maps a to 5, skips b and maps c to 5,
                        // giving field 5 the value "a;c". The first value "a" has also gone to the
                        // default field.
                        for (int i = 0; i < singleSearchResults.length; i++ ){
                            String value = singleSearchResults[i];
                            String destinationVal = destinations[i % destinations.length];
                            // A destination of "0" marks a value that goes to no extra field, so
                            // it is dropped here.
                            if (!"0".equalsIgnoreCase(destinationVal)){
                                // Several values aimed at the same field are joined with ";"
                                // rather than overwriting one another.
                                if (newItems.containsKey(destinationVal)){
                                    newItems.put(destinationVal, newItems.get(destinationVal) + ";" + value);
                                } else {
                                    newItems.put(destinationVal, value);
                                }
                            }
                        }
                        Set<String> keys = newItems.keySet();
                        for (String key : keys){
                            String value = newItems.get(key);
                            updater.updateSearchField(key, value);
                        }
                    } else {
                        //save value to default destination field
                        if (Utilities.stringIsNotNullOrEmpty(singleSearchResult)) {
                            updater.updateSearchField(singleSearchResults[0]);
                        } else {
                            updater.updateSearchField("");
                        }
                    }
                } else {
                    if (destinations.length > 0){
                        //save values to destination fields
                        for (int i = 0; i < destinations.length; i++){
                            updater.updateSearchField(destinations[i], resultsFromMultiSearch.get(i));
                        }
                    } else {
                        //save value to default destination field
                        updater.updateSearchField(resultsFromMultiSearch.get(0));
                    }
                }
            } else {
                // Here the result is handed to the barcode library, which returns null when the
                // result is not one of its scans. In that case the field is left as it is.
                ZxingOrientResult scanResult = ZxingOrient.parseActivityResult(requestCode, resultCode, data);
                if (scanResult != null) {
                    updater.updateSearchField(scanResult.getContents());
                }
            }
        }
    }

    @Override
    public void onDocClassSelect(Map<String, Object> docClass) {
        // The class map's "ID" entry is only logged here. The whole map is kept as the current
        // choice.
        Log.d(TAG, "onDocClassSelect docClass ID: " + docClass.get("ID"));
        selectedDocClass = docClass;
        // The form is rebuilt with the new class and the user folder chosen earlier, which may
        // still be null.
        AddDocumentFragment addDocFragment = AddDocumentFragment.newInstance(docClass, selectedUserFolder);
        loadFragment(addDocFragment);
    }

    @Override
    public void onChooseDocClass() {
        DocClassTreeFragment docClassTreeFragment = DocClassTreeFragment.newInstance(true);
        loadFragment(docClassTreeFragment);
    }

    @Override
    public void onChooseUserFolder() {
        UserFoldersTreeFragment userFoldersFragments = UserFoldersTreeFragment.newInstance();
        loadFragment(userFoldersFragments);
    }

    private void loadFragment(Fragment fragment) {
        // The previous swap is popped before the new one is added, so the back stack keeps only
        // the latest swap. One back press then leaves the picker or rebuilt form and returns to
        // what was shown before the first swap.
        getFragmentManager().popBackStack();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onCreateDocument(Map<String, Object> docClass, Map<String, Object> userFolder, Map<String, String> searchFields, View view, List<FileDetails> listOfFilesAttached, List<Map<String, Object>> documentNotes) {
        // The class type may arrive as a number or a decimal string such as "2.0". It is parsed as
        // a double and truncated, so "2.0" becomes 2.
        int docClassType = (int) Double.parseDouble(docClass.get("DocClassType").toString());

        // Only document class types 0, 2 and 4 can be saved, and search fields are required
        if ((docClassType == 0 || docClassType == 2 || docClassType == 4) && searchFields != null && searchFields.size() > 0) {
            SaveDocumentAsyncTask saveDocumentTask = new SaveDocumentAsyncTask();
            saveDocumentTask.setView(view);
            saveDocumentTask.setContext(this);
            saveDocumentTask.setActivity(this);
            SaveDocumentRequest saveDocumentRequest = new SaveDocumentRequest();
            saveDocumentRequest.docClass = docClass;
            saveDocumentRequest.searchFields = searchFields;
            saveDocumentRequest.userFolder = userFolder;
            saveDocumentRequest.filesAttached = listOfFilesAttached;
            // The notes are kept on the activity because the tasks that save them are started at
            // the end of the chain, not by this call.
            this.mDocumentNotes = documentNotes;

            saveDocumentTask.execute(saveDocumentRequest);
        } else {
            // A missing search field list takes priority over a disallowed type when choosing the
            // toast text.
            if (searchFields == null || searchFields.size() == 0) {
                ScanviewHelper.showToast(view, R.string.qualifier_list_needed);
            } else ScanviewHelper.showToast(view, R.string.doc_class_type_deneid);
        }
    }

    @Override
    public void onSelectChildUserFolder(Map<String, Object> userFolder) {
        // The picked child folder becomes the current folder, and the form is rebuilt with it and
        // the current class.
        selectedUserFolder = userFolder;
        AddDocumentFragment addDocFragment = AddDocumentFragment.newInstance(selectedDocClass, selectedUserFolder);
        loadFragment(addDocFragment);
    }

    @Override
    public void onShowChildUserFolder(String folderId) {
        // Each folder navigation replaces the previous picker through loadFragment, so back does
        // not step through folder levels one by one.
        ChildUserfolderFragment childUserfolderFragment = ChildUserfolderFragment.newInstance(folderId);
        loadFragment(childUserfolderFragment);
    }

    @Override
    public void onUserFolderSelect(String folderId, String folderName) {
        UserFolderFragment userFolderFragment = UserFolderFragment.newInstance(folderId, folderName);
        loadFragment(userFolderFragment);
    }

    @Override
    public void onFavoriteClick() {
        UserFolderFavoriteFragment userFolderFavoriteFragment = UserFolderFavoriteFragment.newInstance();
        loadFragment(userFolderFavoriteFragment);
    }

    @Override
    public void onChildFolderSelect(String folderId, String folderName) {
        UserFolderFragment userFolderFragment = UserFolderFragment.newInstance(folderId, folderName);
        loadFragment(userFolderFragment);
    }

    @Override
    public void onDocumentsSelect(String docMaskId, Map<String, Object> docMask) {
        Logger.d(this.getClass().getSimpleName(), docMaskId);
        // The map chosen in the documents picker is stored as the current user folder, so its "ID"
        // becomes the folder the document is saved into.
        selectedUserFolder = docMask;
        AddDocumentFragment addDocFragment = AddDocumentFragment.newInstance(selectedDocClass, docMask);
        loadFragment(addDocFragment);
    }

    /**
     * This copies the content behind the URI into the app's internal files directory under the
     * given name. An existing file of that name is truncated, not appended to. When the content
     * cannot be read in full, null is returned.
     */
    private File buildFile(Uri imageUri, String name) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        // The target is the app's files directory plus the given name. With the name "0_scan.jpg",
        // the copy lands in that directory as a file named 0_scan.jpg.
        String filePath = String.format("%s%s%s", this.getFilesDir().getPath(), File.separatorChar, name);

        try {
            // A provider that cannot open the URI may return null, and that case returns null
            // without creating any file.
            InputStream in = getBaseContext().getContentResolver().openInputStream(imageUri);
            if (in == null) {
                return null;
            }
            bis = new BufferedInputStream(in);
            // Passing false opens the file for overwriting, so a leftover file from an earlier
            // save under the same name is replaced.
            bos = new BufferedOutputStream(new FileOutputStream(filePath, false));
            byte[] buf = new byte[1024];
            int len;
            while ((len = bis.read(buf)) != -1) bos.write(buf, 0, len);
            // The finally block still runs after this return and closes the output, which flushes
            // the buffered bytes. The file is therefore complete by the time the caller receives
            // the File.
            return new File(filePath);
        } catch (FileNotFoundException ex) {
            Logger.e(TAG, "File not found exception " + ex.getMessage(), ex);
        } catch (IOException ex) {
            Logger.e(TAG, "IO exception " + ex.getMessage(), ex);
        }
        catch (Exception e) {
            Logger.e(TAG, "Unknown exception " + e.getMessage(), e);
        }
        finally {
            // Both streams are closed on success and failure alike. A failure to close is only
            // printed and does not change the returned value.
            try {
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * First task of the save chain. It filters the search fields against the class's current field
     * list, saves the document, and then starts attachment tasks, document-note tasks or the final
     * dialog.
     */
    private class SaveDocumentAsyncTask extends ScanviewAsyncTask<SaveDocumentRequest, Void, Map<String, Object>> {
        /**
         * Assigned in doInBackground and read in onPostExecute, where it decides whether
         * attachment tasks are started.
         */
        List<FileDetails> listOfFilesAttached;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showActionBarSpinner(activity);
            progressDialogSaving.show();
        }

        @Override
        protected Map<String, Object> doInBackground(SaveDocumentRequest... params) {
            // The Scanview client is set up again in each task before use, because every task has
            // its own caller.
            scanviewCaller.setupScanview(context);
            // The field list comes from the class passed in the request, the class the save uses.
            Map<String, Object> docClass = scanviewCaller.scanview.getDocClass(params[0].docClass.get("ID").toString());
            Map<String, Object> docClassSave = params[0].docClass;
            Map<String, String> searchFields = params[0].searchFields;
            // This is the same map object as searchFields, so removing keys below also removes
            // them from the map the form passed in.
            Map<String, String> searchFieldsFiltered = params[0].searchFields;
            Map<String, Object> selectedUserFolder = params[0].userFolder;
            listOfFilesAttached = params[0].filesAttached;
            Scanview scanview = scanviewCaller.scanview;
            String docClassId = docClassSave.get("ID").toString();
            // A save without a chosen folder passes a null folder ID.
            String userFolderId = selectedUserFolder == null ? null : selectedUserFolder.get("ID").toString();

            String fieldList = "";
            // When the class has no "FieldList" entry, fieldList stays empty. No fragments are
            // then found, and every search field is removed before saving.
            for (String key : docClass.keySet())
                if (key.equals("FieldList"))
                    fieldList = docClass.get(key).toString();

            ArrayList<String> fieldIds = new ArrayList<>();
            // Each match is a fragment such as "{ID=12,". For example, "{ID=7,...},{ID=12,...}"
            // yields "{ID=7," and "{ID=12,".
            Matcher matcher = Pattern.compile("\\{ID=\\d+(?:,)").matcher(fieldList);
            while (matcher.find())
                fieldIds.add(matcher.group());

            ArrayList<String> deletedKeys = new ArrayList<>();
            for (Map.Entry<String, String> searchedField : searchFields.entrySet()) {
                Boolean stillValid = false;
                for (String s : fieldIds) {
                    // A search field key is kept when it occurs anywhere inside one of those
                    // fragments. With the fragments above, key "12" is kept and key "30" is
                    // removed.
                    if (s.indexOf(searchedField.getKey()) != -1) {
                        stillValid = true;
                        break;
                    }
                }
                if (!stillValid)
                    deletedKeys.add(searchedField.getKey());
            }

            // Keys are removed only after the loop over entrySet has finished, because removing
            // during that iteration would throw ConcurrentModificationException.
            for (String deletedKey : deletedKeys)
                searchFieldsFiltered.remove(deletedKey);

            Log.d("DocAsync", "in background");
            // A null result means the document was not saved, and onPostExecute reports that with
            // a toast.
            Map<String, Object> documentResult = scanview.saveDocument(docClassId, userFolderId, searchFieldsFiltered);
            if (documentResult != null) {
                Logger.d(TAG, "RESULT:" + documentResult);
                // The session is stored only after a successful save.
                scanviewCaller.saveScanviewSessionFromResponse(context);
            }
            return documentResult;
        }

        @Override
        protected void onPostExecute(Map<String, Object> documentResult) {
            super.onPostExecute(documentResult);
            hideActionBarSpinner(activity);

            Log.d("DocAsync", "in post");
            // On failure, nothing later in the chain is started. Only the toast is shown, and the
            // activity stays open.
            if (documentResult == null) {
                progressDialogSaving.dismiss();
                ScanviewHelper.showToast(view, R.string.document_not_saved);
            } else if ((listOfFilesAttached != null && listOfFilesAttached.size() > 0) || (mDocumentNotes != null && mDocumentNotes.size() > 0)) {
                if (listOfFilesAttached != null && listOfFilesAttached.size() > 0) {
                    // One upload task is started per attachment, all within this loop. Only the
                    // task for the last index gets isLastFile, and that task is the one that
                    // continues the chain.
                    for (int i=0; i<listOfFilesAttached.size();i++) {
                        SaveItemAsyncTask saveItemAsyncTask = new SaveItemAsyncTask();
                        saveItemAsyncTask.setView(view);
                        saveItemAsyncTask.setContext(getBaseContext());
                        saveItemAsyncTask.setActivity(AddDocumentActivity.this);
                        SaveItemRequest saveItemRequest = new SaveItemRequest();
                        // Every attachment is attached to the new document by the "ID" from the
                        // save result.
                        saveItemRequest.documentId = documentResult.get("ID").toString();
                        saveItemRequest.itemName = listOfFilesAttached.get(i).getItemName();
                        saveItemRequest.itemId = listOfFilesAttached.get(i).getFileId();

                        // Each attachment is first copied to internal storage under its position and
                        // item name, so two attachments with the same name keep their own copies.
                        saveItemRequest.itemFile = buildFile(listOfFilesAttached.get(i).getFile(), i + "_" + listOfFilesAttached.get(i).getItemName());
                        saveItemRequest.listOfNotes = listOfFilesAttached.get(i).getNoteList();
                        saveItemRequest.documentResult = documentResult;
                        saveItemRequest.isLastFile = i == listOfFilesAttached.size() - 1;

                        saveItemAsyncTask.execute(saveItemRequest);
                    }
                } else {
                    if (mDocumentNotes != null && mDocumentNotes.size() > 0) {
                        for (int i = 0; i < mDocumentNotes.size(); i++) {
                            SaveDocumentNoteRequest request = new SaveDocumentNoteRequest();
                            request.note = mDocumentNotes.get(i);
                            request.isLastDocumentNote = i == mDocumentNotes.size() - 1;
                            request.documentResult = documentResult;
                            SaveDocumentNoteTask saveDocumentNoteTask = new SaveDocumentNoteTask();
                            saveDocumentNoteTask.setView(view);
                            saveDocumentNoteTask.setContext(getBaseContext());
                            saveDocumentNoteTask.setActivity(AddDocumentActivity.this);
                            saveDocumentNoteTask.execute(request);
                        }
                    }
                }
            } else {
                // With neither attachments nor notes, the document save is the whole chain, so the
                // success dialog is shown here and its button finishes the activity.
                progressDialogSaving.dismiss();

                new AlertDialog.Builder(AddDocumentActivity.this, R.style.MyDialogTheme)
                        .setTitle(getString(R.string.success))
                        .setMessage(getString(R.string.document_saved) + "\n" + documentResult.get("InfoRow"))
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * Uploads one attachment. It then starts one note task per note whose file ID matches this
     * attachment, or, when it is the last attachment and started no note tasks, continues the
     * chain itself.
     */
    private class SaveItemAsyncTask extends ScanviewAsyncTask<SaveItemRequest, Void, ResultWrapper<String>> {
        String itemName, itemId;
        File itemFile;
        /**
         * Filled with one entry per note task started. It stays empty when the upload failed or
         * the attachment has no notes, which is what lets the last attachment task end the chain.
         */
        List<Map<String, Object>> listOfNotesMap = new ArrayList<>();
        List<NotesDetails> listOfNotes;
        Boolean isLastFile;
        Map<String, Object> documentResult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showActionBarSpinner(activity);
        }

        @Override
        protected ResultWrapper<String> doInBackground(SaveItemRequest... params) {
            // The request values are copied into fields in the background step because
            // onPostExecute needs them after doInBackground returns.
            String documentId = params[0].documentId;
            itemName = params[0].itemName;
            itemFile = params[0].itemFile;
            itemId = params[0].itemId;
            listOfNotes = params[0].listOfNotes;
            isLastFile = params[0].isLastFile;
            documentResult = params[0].documentResult;
            // A file that could not be copied is not uploaded and is reported as not saved.
            if (itemFile == null) {
                return new ResultWrapper<>();
            }
            scanviewCaller.setupScanview(context);
            Scanview scanview = scanviewCaller.scanview;
            Log.d("FileAsync", "inbcgrnd");
            Log.d("FilePath", itemFile.toString());


            // On success, the wrapper's result holds the uploaded item's ID, and the note tasks
            // below attach their notes to that item.
            return scanview.uploadItemData(itemFile, documentId, itemName, getBaseContext());
        }

        @Override
        protected void onPostExecute(ResultWrapper<String> result) {
            super.onPostExecute(result);
            Log.d("FileAsync", "in Post");

            if (result.getValid() != null && result.getValid()){
                if (listOfNotes != null) {
                    // Finds the index of the last note belonging to this attachment. For example,
                    // notes with file IDs A, B and A and itemId A give lastNote 2, so of the tasks
                    // for indexes 0 and 2, only the second is marked last.
                    int lastNote = -1;
                    for (int i = 0; i < listOfNotes.size(); i++)
                        if (listOfNotes.get(i).getFileId().equals(itemId)) lastNote = i;
                    for (int i = 0; i < listOfNotes.size(); i++) {
                        if (listOfNotes.get(i).getFileId().equals(itemId)) {
                            Map<String, Object> note = new HashMap<>();
                            note.put("Name", listOfNotes.get(i).getName());
                            note.put("NoteText", listOfNotes.get(i).getNoteText());
                            listOfNotesMap.add(note);
                            SaveNoteRequest request = new SaveNoteRequest();
                            // The note is copied into the request's own map, which SaveNoteRequest
                            // creates empty.
                            request.note.putAll(note);
                            request.uploadedItemId = result.getResult();
                            request.itemName = itemName;
                            // isLastFile is passed on, so only the last attachment's final note
                            // task can end the chain.
                            request.isLastFile = isLastFile;
                            request.documentResult = documentResult;
                            request.isLastNote = i == lastNote;

                            SaveNoteAsyncTask saveNoteAsyncTask = new SaveNoteAsyncTask();
                            saveNoteAsyncTask.setView(view);
                            saveNoteAsyncTask.setContext(getBaseContext());
                            saveNoteAsyncTask.setActivity(AddDocumentActivity.this);
                            saveNoteAsyncTask.execute(request);
                        }
                    }
                }
            } else if (result.getValid() == null || !result.getValid()){
                listOfFilesNotSaved.add(itemName);
                Log.d("Files not saved: ", String.valueOf(listOfFilesNotSaved.size()));
            }

            // Build list of attachments not uploaded
            StringBuilder messageBuilder = new StringBuilder(1000);
            for (int i = 0; i < listOfFilesNotSaved.size(); i++) {
                messageBuilder.append(listOfFilesNotSaved.get(i));
                messageBuilder.append("\n");
            }
            String stringListOfAttachments = messageBuilder.toString();

            // Only the last attachment task decides what happens next, and only when it started no
            // note tasks (it has no notes, or its upload failed). If it did, they take over.
            if (isLastFile) {
                if (listOfNotesMap.isEmpty()) {
                    Log.d("LastFile", String.valueOf(listOfFilesNotSaved.size()));

                    // When document notes exist, their tasks take over, and the last of them shows
                    // the dialog.
                    if (mDocumentNotes != null && mDocumentNotes.size() > 0) {
                        for (int i = 0; i < mDocumentNotes.size(); i++) {
                            SaveDocumentNoteRequest request = new SaveDocumentNoteRequest();
                            request.note = mDocumentNotes.get(i);
                            request.isLastDocumentNote = i == mDocumentNotes.size() - 1;
                            request.documentResult = documentResult;
                            SaveDocumentNoteTask saveDocumentNoteTask = new SaveDocumentNoteTask();
                            saveDocumentNoteTask.setView(view);
                            saveDocumentNoteTask.setContext(getBaseContext());
                            saveDocumentNoteTask.setActivity(AddDocumentActivity.this);
                            saveDocumentNoteTask.execute(request);
                        }
                    } else {
                        // Alert and finish activity
                        progressDialogSaving.dismiss();
                        // A non-empty list means some attachment or note failed, so the error
                        // dialog lists the names one per line.
                        if (listOfFilesNotSaved.size() > 0) {
                            // Alert that document could not be uploaded
                            new AlertDialog.Builder(AddDocumentActivity.this, R.style.MyDialogTheme)
                                    .setTitle(R.string.error_title)
                                    .setMessage(getString(R.string.error_message) + "\n" + stringListOfAttachments)
                                    .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                                        dialog.dismiss();
                                        finish();
                                    })
                                    .create()
                                    .show();
                        } else {
                            // Alert that document has been uploaded
                            new AlertDialog.Builder(AddDocumentActivity.this, R.style.MyDialogTheme)
                                    .setTitle(getString(R.string.success))
                                    .setMessage(getString(R.string.document_saved) + documentResult.get("InfoRow"))
                                    .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                                        dialog.dismiss();
                                        activity.finish();
                                    })
                                    .create()
                                    .show();
                        }
                    }

                }
            }

        }
    }

    /**
     * Saves one note to an uploaded item. The task that carries both isLastFile and isLastNote
     * continues the chain with the document notes or shows the final dialog.
     */
    private class SaveNoteAsyncTask extends ScanviewAsyncTask<SaveNoteRequest, Void, Boolean> {
        String itemName;
        Boolean isLastFile, isLastNote;
        Map<String, Object> documentResult;

        @Override
        protected Boolean doInBackground(SaveNoteRequest... params) {
            String uploadedItemId = params[0].uploadedItemId;
            Map<String, Object> note = params[0].note;
            itemName = params[0].itemName;
            isLastFile = params[0].isLastFile;
            isLastNote = params[0].isLastNote;
            documentResult = params[0].documentResult;

            Log.d("NoteAsync", "inbcgrnd");
            scanviewCaller.setupScanview(context);

            // The note is saved to the uploaded item's ID taken from the upload result, not to the
            // document.
            return scanviewCaller.scanview.saveItemNote(uploadedItemId, note);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Log.d("NoteAsync", "inbcgrnd");
            // A failed note lists the attachment's item name, so an attachment with two failed
            // notes appears twice in the dialog.
            if (!result) {
                listOfFilesNotSaved.add(itemName);
                Log.d("Files not saved Note: ", String.valueOf(listOfFilesNotSaved.size()));
            }

            // Build list of not uploaded attachments
            StringBuilder messageBuilder = new StringBuilder(1000);
            for (int i = 0; i < listOfFilesNotSaved.size(); i++) {
                messageBuilder.append(listOfFilesNotSaved.get(i));
                messageBuilder.append("\n");
            }
            String stringListOfAttachments = messageBuilder.toString();

            // Both flags are true only for the last matching note of the last attachment, so
            // exactly one note task per save reaches this branch.
            if (isLastFile && isLastNote) {
                Log.d("LastNote", String.valueOf(listOfFilesNotSaved.size()));
                // Check document notes to be uploaded
                if (mDocumentNotes != null && mDocumentNotes.size() > 0) {
                    for (int i = 0; i < mDocumentNotes.size(); i++) {
                        SaveDocumentNoteRequest request = new SaveDocumentNoteRequest();
                        request.note = mDocumentNotes.get(i);
                        request.isLastDocumentNote = i == mDocumentNotes.size() - 1;
                        request.documentResult = documentResult;

                        SaveDocumentNoteTask saveDocumentNoteTask = new SaveDocumentNoteTask();
                        saveDocumentNoteTask.setView(view);
                        saveDocumentNoteTask.setContext(getBaseContext());
                        saveDocumentNoteTask.setActivity(AddDocumentActivity.this);
                        saveDocumentNoteTask.execute(request);
                    }
                } else {
                    // Alert and finish activity
                    progressDialogSaving.dismiss();
                    // The dialog choice matches the one in SaveItemAsyncTask: any collected
                    // failure gives the error dialog, otherwise the success dialog.
                    if (listOfFilesNotSaved.size() > 0) {
                        // Alert that document could not be uploaded
                        new AlertDialog.Builder(AddDocumentActivity.this, R.style.MyDialogTheme)
                                .setTitle(R.string.error_title)
                                .setMessage(getString(R.string.error_message) + "\n" + stringListOfAttachments)
                                .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                                    dialog.dismiss();
                                    finish();
                                })
                                .create()
                                .show();
                    } else {
                        // Alert that document has been uploaded
                        new AlertDialog.Builder(AddDocumentActivity.this, R.style.MyDialogTheme)
                                .setTitle("Successfully")
                                .setMessage(getString(R.string.document_saved) + documentResult.get("InfoRow"))
                                .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                                    dialog.dismiss();
                                    finish();
                                })
                                .create()
                                .show();
                    }
                }

            }
        }

    }

    /**
     * Saves one note on the document itself. These are the last tasks of the chain, and the task
     * flagged as the last note shows the final dialog.
     */
    private class SaveDocumentNoteTask extends ScanviewAsyncTask<SaveDocumentNoteRequest, Void, Boolean> {
        private String documentId = null;
        private Map<String, Object> note = null;
        Boolean isLastNote;
        Map<String, Object> documentResult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(SaveDocumentNoteRequest... params) {
            documentResult = params[0].documentResult;
            // The document ID comes from the result of the document save, which every request in
            // the chain carries.
            documentId = documentResult.get("ID").toString();
            note = params[0].note;
            isLastNote = params[0].isLastDocumentNote;
            scanviewCaller.setupScanview(context);
            return scanviewCaller.scanview.saveDocumentNote(documentId, note);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The spinner and progress dialog are hidden by every document-note task, not only the
            // last one.
            hideActionBarSpinner(AddDocumentActivity.this);

            progressDialogSaving.dismiss();
            // A note that was not saved is listed by its name.
            if (!result) {
                // A document note that fails is listed by its "Name" entry, next to any attachment
                // names already collected.
                listOfFilesNotSaved.add((String) note.get("Name"));
            }
            // Only the task for the last note in mDocumentNotes decides between the error and
            // success dialogs. It reads the failures gathered by every earlier task.
            if (isLastNote) {
                if (listOfFilesNotSaved.size() > 0) {
                    // Build list of not uploaded attachments
                    StringBuilder messageBuilder = new StringBuilder(1000);
                    for (int i = 0; i < listOfFilesNotSaved.size(); i++) {
                        messageBuilder.append(listOfFilesNotSaved.get(i));
                        messageBuilder.append("\n");
                    }
                    String stringListOfAttachments = messageBuilder.toString();

                    // Alert that document could not be uploaded
                    new AlertDialog.Builder(AddDocumentActivity.this, R.style.MyDialogTheme)
                            .setTitle(R.string.error_title)
                            .setMessage(getString(R.string.error_message) + "\n" + stringListOfAttachments)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                            .create()
                            .show();
                } else {
                    // Alert that document has been uploaded
                    new AlertDialog.Builder(AddDocumentActivity.this, R.style.MyDialogTheme)
                            .setTitle("Successfully")
                            .setMessage(getString(R.string.document_saved) + documentResult.get("InfoRow"))
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                            .create()
                            .show();
                }
            }
        }
    }

    /**
     * Carries the form's input from onCreateDocument into the document save task. The document
     * notes travel separately through mDocumentNotes.
     */
    private class SaveDocumentRequest {
        Map<String, Object> docClass;
        Map<String, String> searchFields;
        Map<String, Object> userFolder;
        List<FileDetails> filesAttached;
    }

    /**
     * Carries one attachment into SaveItemAsyncTask. The file is already the internal copy, or
     * null when copying failed, and isLastFile marks the attachment that continues the chain.
     */
    private class SaveItemRequest {
        String documentId;
        String itemName, itemId;
        File itemFile;
        Boolean isLastFile;
        List<NotesDetails> listOfNotes;
        Map<String, Object> documentResult;
    }

    /**
     * The note map is created empty here so SaveItemAsyncTask can fill it with putAll.
     * documentResult and the two flags are passed on, so the final note task can show the dialog.
     */
    private class SaveNoteRequest {
        Map<String, Object> note = new HashMap<>();
        String uploadedItemId;
        String itemName;
        Boolean isLastFile, isLastNote;
        Map<String, Object> documentResult;
    }

    /**
     * Carries one document note with the document save result. The flag marks the task that shows
     * the final dialog.
     */
    private class SaveDocumentNoteRequest {
        Map<String, Object> note;
        Boolean isLastDocumentNote;
        Map<String, Object> documentResult;
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment);

        // While the form is shown, back is handed to the form's own handler. For a picker, the
        // default handling pops the swap made by loadFragment.
        if (fragment instanceof AddDocumentFragment) {
            ((AddDocumentFragment)fragment).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}

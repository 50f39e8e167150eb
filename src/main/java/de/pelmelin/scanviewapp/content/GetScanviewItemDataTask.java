/*
 * Downloads one item's bytes in the background, saves them in the app's private documents
 * directory and opens the file. The constructor sets the download type before setItem, because
 * setItem may downgrade a burn-in annotation request for types other than pdf, tif and tiff and
 * then builds the file path from the item map and that type. On execution a cancelable spinner is
 * shown, and doInBackground fetches the data for the id given as the first parameter.
 * onPostExecute then checks the directory and the path, saves the bytes and hands the file to
 * ItemViewerActivity or to an external app chosen by MIME type.
 */
package de.pelmelin.scanviewapp.content;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.documents.ItemViewerActivity;
import de.pelmelin.scanviewapp.helpers.ScanviewAsyncTask;
import de.pelmelin.scanviewapp.helpers.ScanviewHelper;
import de.pelmelin.scanviewapp.utils.Constants;
import de.pelmelin.scanviewlib.Logger;
import de.pelmelin.scanviewlib.Scanview;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 *  Fetches the content of one ScanviewItem with scanview.fetchItemDataStream and displays it to the user.
 */
@SuppressWarnings("RedundantSuppression")
@SuppressLint("StaticFieldLeak")
public class GetScanviewItemDataTask extends ScanviewAsyncTask<String, Void, byte[]> {

    /**
     * Path relative to the activity's files directory: the documents directory plus a name built
     * in setFileName.
     */
    public String pathWithFileName;
    public String itemId;
    public String fileExtension;
    /**
     * Expected size in bytes, taken from "FileSize" by truncation, so 1234.9 becomes 1234;
     * fileExists compares the saved file against it.
     */
    public long fileSize;
    public Map<String,Object> item = null;
    public int downloadType = Scanview.ITEM_DOWNLOAD_TYPE_NORMAL;
    private final static String TAG = "GetScanviewItemDataTask";

    /**
     * downloadType is assigned before setItem, since setItem reads it to decide the fallback and
     * the file name.
     */
    public GetScanviewItemDataTask(Context context, Activity  activity, Map<String,Object> retrievedItem, int downloadType) {
        setContext(context);
        this.activity = activity;
        this.downloadType = downloadType;
        setItem(retrievedItem);
     }

    @Override
    public void showSpinner(Activity activity) {
        // Indeterminate and cancelable. Cancelling drops the network connection and shows a
        // canceled toast, and onPostExecute then skips saving when doCancel is set.
        progressDialog = ProgressDialog.show(activity,
                activity.getString(R.string.wait),
                activity.getString(R.string.downloading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        progressDialog.setOnCancelListener(dialog -> {
            cancelNetworkConnection();
            showToastError(activity.getString(R.string.canceled));
        });
    }

    /**
     * Sets the item we want to download.
     * Requires passing a fully initialized ScanviewItem Map.
     * @param scanviewItem ScanviewItem map<>
     */
    public void setItem(Map<String, Object> scanviewItem) {
        // A null map leaves every field unchanged.
        if (scanviewItem == null) return;

        item = scanviewItem;
        // This runs before isAnnotationSupported, which reads the lower-cased extension.
        setFileExtension((String) item.get("FileExtension"));

        // fall back to the original version (0) if the annotated version (3) is not supported
        if (downloadType == Scanview.ITEM_DOWNLOAD_TYPE_BURN_IN_ANNOTATIONS) {
            if (!isAnnotationSupported())
                downloadType = Scanview.ITEM_DOWNLOAD_TYPE_NORMAL;
            }
        itemId = (String) item.get("ID");
        setFileName();
        // "FileSize" must be a Double when present; when it is absent, fileSize keeps its previous
        // value.
        Double value = (Double) scanviewItem.get("FileSize");
        if (value != null)
            fileSize = value.longValue();
    }

    /**
     * Compares case-insensitively, although setFileExtension already lower-cases the value.
     */
    private boolean isAnnotationSupported(){
        return  fileExtension.equalsIgnoreCase("pdf") || fileExtension.equalsIgnoreCase("tif") || fileExtension.equalsIgnoreCase("tiff");
    }

    public boolean fileExists() {
        return ScanviewHelper.fileExistWithSameSize(context, pathWithFileName, fileSize);
    }

    public void setFileExtension(String fileExtension) {
        if (fileExtension != null)
            this.fileExtension = fileExtension.toLowerCase();
    }

    /**
     * For example, ItemName "scan.pdf", DocumentID "D1", CreationDate "C" and ID "I7" give the
     * documents directory plus "<name>_D1_C_I7.pdf", where <name> is what
     * getFileNameWithOutExtension returns. The burn-in type adds the prefix "Anno__", so both
     * versions can be stored side by side.
     */
    public void setFileName() {
        if (downloadType == Scanview.ITEM_DOWNLOAD_TYPE_BURN_IN_ANNOTATIONS) {
            // use anno version
            pathWithFileName = scanviewCaller.getDocumentsDirectory(context)
                    + "Anno__"
                    + ScanviewHelper.getFileNameWithOutExtension((String) item.get("ItemName"))
                    + "_"
                    + item.get("DocumentID")
                    + "_"
                    + item.get("CreationDate")
                    + "_"
                    + item.get("ID")
                    + "."
                    + fileExtension;
        } else {
            // use original version if no annotations for this file type
            pathWithFileName = scanviewCaller.getDocumentsDirectory(context)
                    + ScanviewHelper.getFileNameWithOutExtension((String) item.get("ItemName"))
                    + "_"
                    + item.get("DocumentID")
                    + "_"
                    + item.get("CreationDate")
                    + "_"
                    + item.get("ID")
                    + "."
                    + fileExtension;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showSpinner(activity);
    }

    @Override
    protected byte[] doInBackground(String... params) {
        // Scanview is set up on the background thread just before the fetch; params[0] must be the
        // item id.
        scanviewCaller.setupScanview(context);
        return scanviewCaller.scanview.fetchItemDataStream(params[0], fileExtension, downloadType);
    }

    @Override
    protected void onPostExecute(byte[] result) {
        hideSpinner();

        // A null result or a cancelled task ends with a load error toast; nothing is written in
        // that case.
        if ((result != null) && !doCancel) {
            if (!ScanviewHelper
                    .createDirectory(context, scanviewCaller.getDocumentsDirectory(context))) {
                showToastError(context.getString(R.string.error_unable_to_create_cache_directory));
                return;
            }
            // save Document file
            if (!isInsideDocumentsDirectory()) {
                showToastError(context.getString(R.string.error_unable_to_save_file));
                return;
            }
            if (ScanviewHelper.saveFileToPrivateStorage(activity, pathWithFileName, result))
                displayContent();
            else
                showToastError(context.getString(R.string.error_unable_to_save_file));
        } else
            showToastError(context.getString(R.string.error_unable_to_load_document));
    }

    /**
     * Resolves both paths canonically, so ".." segments and links are followed before the
     * comparison. Appending the separator keeps a sibling such as "docs2" from counting as inside
     * "docs". An IOException counts as outside.
     */
    private boolean isInsideDocumentsDirectory() {
        try {
            File base = new File(activity.getFilesDir() + "/"
                    + scanviewCaller.getDocumentsDirectory(context)).getCanonicalFile();
            File file = new File(activity.getFilesDir() + "/" + pathWithFileName).getCanonicalFile();
            return file.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Opens the file in ItemViewerActivity when it can view the MIME type, and otherwise in an
     * external app.
     */
    public void displayContent() {
        String mimeType = ScanviewHelper.mimeTypeByExt(fileExtension);

        if (ItemViewerActivity.canViewInternal(mimeType))
            displayContentInternal(mimeType);
        else
            displayContentExternal(mimeType);
     }

    private void displayContentInternal(final String mimeType) {
        Logger.i(TAG, "Open file with mimeType " + mimeType + " internal.");
        File file = new File(activity.getFilesDir() + "/" + pathWithFileName);

        try {
            // The FileProvider URI exposes the private file; getUriForFile throws when the file
            // lies outside the provider's configured paths, which ends in the internal error
            // toast.
            Uri uri = FileProvider.getUriForFile(activity, Constants.FILE_PROVIDER, file);

            Intent intent = new Intent(activity, ItemViewerActivity.class);
            intent.putExtra("mimeType", mimeType);
            intent.putExtra("PATH", file.getAbsolutePath());
            intent.setData(uri);
            activity.startActivity(intent);
        } catch (Exception e) {
            showToastError( context.getString(R.string.internal_error));
         }
    }

    private void displayContentExternal(final String mimeType) {
        // Checked first, so the user sees which MIME type has no app instead of a failed intent.
        if (!ScanviewHelper.isMimeTypeSupported(activity, mimeType)) {
            showToastError(context.getString(R.string.error_no_app_for_mime_type) + "(" + mimeType + ")");
            return;
        }

        Logger.i(TAG, "Open file with mimeType " + mimeType + " external.");
        File file = new File(activity.getFilesDir() + "/" + pathWithFileName);

        Uri uri;
        try {
            uri = FileProvider.getUriForFile(activity, Constants.FILE_PROVIDER, file);
        } catch (IllegalArgumentException e) {
            showToastError(context.getString(R.string.error_unable_to_start_intent));
            return;
        }
        Logger.d(TAG, "Uri to use: " + uri.toString());

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // setDataAndType is needed because the constructor's URI alone carries no MIME type for
        // choosing the viewer.
        intent.setDataAndType(uri, mimeType);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);    // lets the viewing app read the file
        try {
            if (activity != null)
                activity.startActivity(intent);
        } catch (Exception e) {
            showToastError(context.getString(R.string.error_unable_to_start_intent));
         }
    }
}

/*
 * Builds a list of files for upload, taken from a system file chooser or the camera, and shows it
 * in a RecyclerView whose adapter holds the only copy of the list. Picker and camera results come
 * back through onActivityResult, which names each file, adds it to the adapter, and for the last
 * URI sets a result intent on the host activity through upload. The camera path depends on
 * setUpFile first storing mCurrentPhotoPath, which the result handler then decodes. Edits follow a
 * fixed order: changeItem stores the item's name, and the matching edit result removes that item
 * before adding the new one. The upload menu action sends each named file, with the chosen
 * document class, to the host's web-service call.
 */
package de.pelmelin.scanviewapp.addItem;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.adapters.FileUploadListAdapter;
import de.pelmelin.scanviewapp.helpers.AlbumStorageFactory;
import de.pelmelin.scanviewapp.helpers.ScanviewHelper;
import de.pelmelin.scanviewapp.utils.AppPermissionUtils;
import de.pelmelin.scanviewapp.utils.Constants;
import de.pelmelin.scanviewlib.FileDetails;
import de.pelmelin.scanviewlib.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import me.sudar.zxingorient.ZxingOrient;

public class FileUploadListFragment extends Fragment {
    private static final String TAG = FileUploadActivity.class.getSimpleName();

    private final List<FileDetails> listOfFilesAdded = new ArrayList();
    /**
     * Name text stored by changeItem; the EDIT_FILE and EDIT_IMAGE results remove every item
     * matching it, then reset it to null.
     */
    private Editable deleteAfterChoosen;
    private LinearLayoutManager layoutManager;
    /**
     * Document class map from the "Doc_Class" argument; its "InfoRow" or "Name" value labels the
     * screen, and it must be non-empty before the upload action sends anything.
     */
    private HashMap<String, Object> docClass;
    private FileUploadListAdapter mAdapter;
    private OnFragmentInteractionListener mListener;
    /**
     * Absolute path the camera writes its photo to. setUpFile sets it and a successful camera
     * result clears it; while it is null, camera results add nothing.
     */
    private String mCurrentPhotoPath = null;
    /**
     * Extension of the most recently picked or photographed file, shared by every result branch,
     * so the "FileExt" extra in upload always reflects the last file processed.
     */
    private String mCurrentExt = "";
    private boolean closeAutomatic;
    /**
     * Adapter position whose name the next barcode result replaces; -1 while no scan is pending.
     */
    private int positionBeforeScan = -1;
    private RecyclerView recyclerView;
    /**
     * Created only on the camera path in onCreate, and getAlbum depends on it being non-null.
     */
    private AlbumStorageFactory mAlbumStorageDirFactory;

    public FileUploadListFragment() {
        // Required empty public constructor
    }

    public static FileUploadListFragment newInstance() {
        return new FileUploadListFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast when the host activity cannot receive the callbacks, so later calls on
            // mListener can rely on its type.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launch mode comes from the arguments: 1000 opens the camera, 2000 opens the file
        // chooser. If the permission helper reports the permission as not yet granted, nothing is
        // launched from here; onRequestPermissionsResult launches it once the user allows it.
        if (getArguments() != null) {

            // The cast is unchecked; without the key docClass stays null, so no label is set and
            // the upload action shows the missing-class dialog instead of sending.
            docClass = (HashMap<String, Object>)getArguments().getSerializable("Doc_Class");
            closeAutomatic = getArguments().getBoolean("CLOSE_AUTOMATIC", false);

            // getInt gives 0 when the key is absent, which matches neither launch mode, so the
            // fragment opens with nothing launched.
            int value = getArguments().getInt("FileUploadActivityKey");

            // 1000 launches the camera, 2000 the file chooser
            if (value == Constants.OPEN_CAMERA && AppPermissionUtils.handleCameraPermission(this, getActivity(),
                    Constants.REQUEST_CODE_CAMERA_PERMISSION, null)) {

                if (mAlbumStorageDirFactory == null) {
                    mAlbumStorageDirFactory = new AlbumStorageFactory();
                }

                openCamera();
            } else if (value == Constants.OPEN_FILE_CHOOSER && AppPermissionUtils.handleWriteToExternalStoragePermission(this, getActivity(),
                    Constants.PICKFILE_REQUEST_CODE, null)) {

                openFileChooser();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request delivers empty arrays.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The request code tells which launch was waiting on this permission, so only that one
            // is started.
            if (requestCode == Constants.REQUEST_CODE_CAMERA_PERMISSION) {
                openCamera();
            } else if (requestCode == Constants.PICKFILE_REQUEST_CODE) {
                openFileChooser();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_file_upload_list, container, false);

        // Without this call onCreateOptionsMenu is never invoked and the upload action would not
        // appear.
        super.setHasOptionsMenu(true);

        View addDocumentClass = rootView.findViewById(R.id.container_choose_document);
        addDocumentClass.setOnClickListener((v) -> {
            if(mListener != null)
                mListener.onShowDocuments();
        });

        if(docClass != null) {
            // An "InfoRow" value takes priority over "Name" as the label text.
            if (docClass.get("InfoRow") != null)
                ((TextView) rootView.findViewById(R.id.tv_choosed_doc_class)).setText(docClass.get("InfoRow").toString());
            else
                ((TextView) rootView.findViewById(R.id.tv_choosed_doc_class)).setText(docClass.get("Name").toString());

        }

        View addFileBtn = rootView.findViewById(R.id.fab_add);
        addFileBtn.setOnClickListener((v) -> {
            openContentDialog();
        });

        recyclerView = rootView.findViewById(R.id.upload_files_list);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The list lives only in this adapter; isNotFilled, reportFiles, remove, showItem and the
        // upload action all read it through getContent.
        mAdapter = new FileUploadListAdapter(getActivity());
        mAdapter.setFragment(this);
        recyclerView.setAdapter(mAdapter);

        return rootView;
    }

    /**
     * Returns true when no file has been added. It relies on mAdapter, which exists only after
     * onCreateView has run.
     */
    public boolean isNotFilled() {
        return mAdapter.getContent().isEmpty();
    }

    /**
     * Reports the listed files to the host, which hands them on when the screen is left.
     */
    public void reportFiles() {
        // The listener is cleared in onDetach, so this must be called while the fragment is
        // attached.
        mListener.addingListOfFiles(mAdapter.getContent());
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(getString(R.string.documents));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items the host already added, so only the upload menu is shown.
        menu.clear();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.upload_item, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id)
        {
            case R.id.upload_item :
                if (mListener != null) {
                    ArrayList<FileDetails> files = mAdapter.getContent();
                    // Returning false with an empty list leaves the event unhandled after the
                    // toast.
                    if(files.size() == 0) {
                        ScanviewHelper.showToast(getView(), getString(R.string.no_files_added));
                        return false;
                    }

                    for(FileDetails fileDetails : files) {
                        // The extension is appended only if the name does not already contain it
                        // anywhere. For example, "scan" with "pdf" becomes "scan.pdf", while
                        // "scan.pdf" and also "pdfnotes" stay as they are.
                        String fullName = !fileDetails.getItemName().contains(fileDetails.getFileExtension())
                                ? fileDetails.getItemName() + "." + fileDetails.getFileExtension()
                                : fileDetails.getItemName();

                        // A file with an empty name is skipped after a toast, and the loop goes on
                        // with the remaining files.
                        if(fullName.isEmpty() || fileDetails.getItemName().isEmpty()) {
                            ScanviewHelper.showToast(getView(), getString(R.string.empty_file_name));
                            continue;
                        }

                        // This check runs inside the loop, so without a document class one error
                        // dialog appears for each file that has a name.
                        if(docClass == null || docClass.isEmpty()) {
                            new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme)
                                    .setTitle(R.string.error_title)
                                    .setMessage(R.string.error_no_doc_classes_selected)
                                    .setPositiveButton(R.string.button_ok, (di, i) -> di.dismiss())
                                    .create().show();
                        } else {
                            // The cast requires the host to be a FileUploadActivity; each file is
                            // sent separately.
                            FileUploadActivity uploadActivity = (FileUploadActivity)getActivity();
                            uploadActivity.sendToWebService(docClass, fileDetails);
                        }
                    }
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop called.");
    }

    @Override
    public void onDetach() {
        Logger.d(TAG, "onDetached called.");
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // fileUri starts as null, and each branch may replace it, so the upload step at the end
        // runs only when a branch assigned a real file.
        Uri fileUri = null;

        // Shared by the single-pick and camera branches, while the multi-pick loops create their
        // own FileDetails for each item.
        FileDetails fileDetails = new FileDetails();

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                // file chooser
                case Constants.OPEN_FILE_CHOOSER:
                    // ClipData is present when the chooser returned several items, as allowed by
                    // EXTRA_ALLOW_MULTIPLE. Every item is added, but fileUri keeps only the last
                    // item's URI, so upload reports just that one.
                    if (data.getClipData() != null) {
                        int count = data.getClipData().getItemCount();
                        int currentItem = 0;
                        while (currentItem < count) {
                            FileDetails pickedFile = new FileDetails();
                            fileUri = data.getClipData().getItemAt(currentItem).getUri();
                            currentItem = currentItem + 1;
                            pickedFile.setFile(fileUri);

                            // A null or empty cursor, or one without DISPLAY_NAME, means the
                            // provider gave no name, so the URI path is used as the name. Otherwise
                            // the first row's DISPLAY_NAME column is taken as the name.
                            Cursor cursor = getActivity().getContentResolver().query(fileUri, null, null, null, null);
                            String fileName = "";
                            if (cursor == null) {
                                fileName = fileUri.getPath();
                            } else {
                                int idx = cursor.moveToFirst() ? cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) : -1;
                                fileName = idx < 0 ? fileUri.getPath() : cursor.getString(idx);
                                cursor.close();
                            }

                            // Takes the text after the last dot. For "report.v2.pdf" that is
                            // "pdf". A name with no dot gives lastIndexOf -1, so the whole name
                            // becomes the extension, for example "README".
                            mCurrentExt = fileName.substring(fileName.lastIndexOf(".") + 1);
                            pickedFile.setFileExtension(mCurrentExt);
                            pickedFile.setItemName(fileName);

                            mAdapter.updateContent(pickedFile);
                        }
                    } else {
                        if (data.getData() != null) {
                            File file = new File(data.getData().getPath());
                            if (file.getAbsolutePath() != null) {

                                fileUri = data.getData();
                                fileDetails.setFile(fileUri);

                                Cursor cursor = getActivity().getContentResolver().query(fileUri, null, null, null, null);
                                String fileName = "";
                                if (cursor == null) {
                                    fileName = fileUri.getPath();
                                } else {
                                    int idx = cursor.moveToFirst() ? cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) : -1;
                                    fileName = idx < 0 ? fileUri.getPath() : cursor.getString(idx);
                                    cursor.close();
                                }

                                mCurrentExt = fileName.substring(fileName.lastIndexOf(".") + 1);
                                fileDetails.setFileExtension(mCurrentExt);
                                fileDetails.setItemName(fileName);

                                mAdapter.updateContent(fileDetails);
                            }
                        }
                    }
                    break;

                // file chooser replacing an existing item
                case Constants.EDIT_FILE:
                    // The old item is removed before the result is examined, so it is gone even
                    // when the chooser returns no data.
                    remove(deleteAfterChoosen);
                    deleteAfterChoosen = null;
                    // changeItem's chooser does not request multiple selection, so this branch
                    // runs only if the chooser still returns ClipData.
                    if (data.getClipData() != null) {
                        int count = data.getClipData().getItemCount();
                        int currentItem = 0;
                        while (currentItem < count) {
                            FileDetails pickedFile = new FileDetails();
                            fileUri = data.getClipData().getItemAt(currentItem).getUri();
                            currentItem = currentItem + 1;
                            pickedFile.setFile(fileUri);

                            Cursor cursor = getActivity().getContentResolver().query(fileUri, null, null, null, null);
                            String fileName = "";
                            if (cursor == null) {
                                fileName = fileUri.getPath();
                            } else {
                                int idx = cursor.moveToFirst() ? cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) : -1;
                                fileName = idx < 0 ? fileUri.getPath() : cursor.getString(idx);
                                cursor.close();
                            }

                            mCurrentExt = fileName.substring(fileName.lastIndexOf(".") + 1);
                            pickedFile.setFileExtension(mCurrentExt);
                            pickedFile.setItemName(fileName);

                            mAdapter.updateContent(pickedFile);
                        }
                    } else {
                        if (data.getData() != null) {
                            File file = new File(data.getData().getPath());
                            if (file.getAbsolutePath() != null) {
                                fileUri = data.getData();
                                fileDetails.setFile(fileUri);

                                Cursor cursor = getActivity().getContentResolver().query(fileUri, null, null, null, null);
                                String fileName = "";
                                if (cursor == null) {
                                    fileName = fileUri.getPath();
                                } else {
                                    int idx = cursor.moveToFirst() ? cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) : -1;
                                    fileName = idx < 0 ? fileUri.getPath() : cursor.getString(idx);
                                    cursor.close();
                                }

                                mCurrentExt = fileName.substring(fileName.lastIndexOf(".") + 1);
                                fileDetails.setFileExtension(mCurrentExt);
                                fileDetails.setItemName(fileName);

                                mAdapter.updateContent(fileDetails);
                            }
                        }
                    }
                    break;

                // camera
                case Constants.OPEN_CAMERA:
                    if (mCurrentPhotoPath != null) {
                        // The item name is "IMG_" plus day, month, two-digit year, hour and
                        // minute, so two photos taken in the same minute get the same name.
                        String filename = "IMG_";
                        Date date = Calendar.getInstance().getTime();
                        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy_HHmm", Locale.getDefault());
                        filename = filename + sdf.format(date);

                        fileDetails.setItemName(filename);
                        fileDetails.setFileExtension(mCurrentExt);

                        try {
                            // getPic reads the file the camera wrote at mCurrentPhotoPath, then
                            // scales and rotates it. insertImage stores the result in the media
                            // store and returns its content URI as a string.
                            Bitmap bitmap = getPic(mCurrentPhotoPath);

                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, bytes);

                            fileUri = Uri.parse(MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, filename, null));
                            fileDetails.setFile(fileUri);
                            // The path is cleared only after a successful insert; if an exception
                            // is caught, the path stays set and nothing is added.
                            mCurrentPhotoPath = null;

                            mAdapter.updateContent(fileDetails);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                // camera replacing an existing item
                case Constants.EDIT_IMAGE:
                    // Same order as the file edit: remove the item being replaced, then add the
                    // new photo if one was captured.
                    remove(deleteAfterChoosen);
                    deleteAfterChoosen = null;
                    if (mCurrentPhotoPath != null) {
                        String filename = "IMG_";
                        Date date = Calendar.getInstance().getTime();
                        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy_HHmm", Locale.getDefault());
                        filename = filename + sdf.format(date);

                        fileDetails.setItemName(filename);
                        fileDetails.setFileExtension(mCurrentExt);
                        try {
                            Bitmap bitmap = getPic(mCurrentPhotoPath);

                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, bytes);

                            fileUri = Uri.parse(MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, filename, null));
                            fileDetails.setFile(fileUri);
                            mCurrentPhotoPath = null;

                            mAdapter.updateContent(fileDetails);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }

            // fileUri is set only when a branch produced a file, so canceled or empty results
            // never reach upload.
            if (fileUri != null) {
                try {
                    upload(fileUri);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Any result other than RESULT_OK, including the user canceling, shows this toast.
            Toast.makeText(getActivity(), "Error: File may not exist", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Grants read access on the URI to the calling package and stores a result intent on the host
     * activity with code ChooseFileCode. The intent carries the document class, the auto-close
     * flag, and the extension from mCurrentExt. It is delivered only when that activity finishes.
     */
    private void upload(Uri fileuri) {
        Context appContext = getActivity().getApplicationContext();
        appContext.grantUriPermission(getActivity().getCallingPackage(), fileuri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent returnIntent = new Intent();
        returnIntent.setData(fileuri);
        returnIntent.putExtra("APP_TITLE", getString(R.string.title_activity_file_listener));
        returnIntent.putExtra("Doc_Class", docClass);
        returnIntent.putExtra("CLOSE_AUTOMATIC", closeAutomatic);
        // The file name sent is the URI's last path segment, not the display name read from the
        // content resolver.
        returnIntent.putExtra("Filename", fileuri.getLastPathSegment());
        returnIntent.putExtra("FileExt",  mCurrentExt);
        returnIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getActivity().setResult(FileUploadActivity.ChooseFileCode, returnIntent);
    }

    /**
     * Creates an "images" folder under the app's internal files directory and throws if the folder
     * cannot be made. It returns a file named "IMG_" plus a yyyyMMdd_HHmmss timestamp and the
     * given extension, and records its path in mCurrentPhotoPath as a side effect.
     */
    private File setUpFile(String type) {
        File mediaDir = new File(getActivity().getBaseContext().getFilesDir(), "images");

        if (!mediaDir.exists() && !mediaDir.mkdirs()) {
            Logger.e(TAG, "cannot create media dir");
            throw new RuntimeException("cannot create media dir");
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        File imageFile = new File(mediaDir.getPath() + File.separator + "IMG_" + timeStamp + "." + type);

        mCurrentPhotoPath = imageFile.getAbsolutePath();

        return imageFile;
    }

    /**
     * Decodes a photo no larger than MAXPICSIZE on its longer side, turned upright according to
     * its EXIF orientation. If EXIF reading fails, orientation stays 0 and exifToDegrees maps that
     * to no rotation.
     */
    private Bitmap getPic(String currentPicPath) {
        int targetW = Constants.MAXPICSIZE;
        int targetH = Constants.MAXPICSIZE;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(currentPicPath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        float rotationDegrees = exifToDegrees(orientation);
        final Matrix matrix = new android.graphics.Matrix();
        matrix.postRotate(rotationDegrees);

        // With inJustDecodeBounds set, this call only fills outWidth and outHeight, without
        // allocating pixels.
        BitmapFactory.decodeFile(currentPicPath, opts);
        int sourceW = opts.outWidth;
        int sourceH = opts.outHeight;

        int scaleFactor = 1;

        // The longer side sets the factor, using integer division. A side 2.9 times the limit
        // gives 2, and a side at or below the limit keeps 1. Android applies inSampleSize in
        // powers of two, so a factor of 3 decodes at half size.
        if (sourceW > sourceH && sourceW > targetW) {
            scaleFactor = sourceW / targetW;
        } else if (sourceH > targetH) {
            scaleFactor = sourceH / targetH;
        }

        opts.inJustDecodeBounds = false;
        opts.inSampleSize = scaleFactor;
        opts.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(currentPicPath, opts);
        // Applying the rotation matrix while copying gives an upright bitmap; the true flag
        // filters the result.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Only the three pure rotations map to degrees; normal, flipped and unknown orientations all
     * give 0.
     */
    private float exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Returns the app's album directory on external storage, or null if storage is not mounted.
     * mkdirs returns false when the directory already exists, so the failure is logged only when
     * it also does not exist.
     */
    private File getAlbum() {
        File storageDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(getString(R.string.app_name));
            if (storageDir != null) {
                if (! storageDir.mkdirs()) {
                    if (! storageDir.exists()){
                        Logger.d(TAG, "Faild to create directory");
                    }
                }
            }
        } else {
            Logger.i(TAG, "External storage is not mounted READ/WRITE.");
        }

        return storageDir;
    }

    /**
     * Asks for any content type and allows multiple selection. The request code matches the
     * OPEN_FILE_CHOOSER case in onActivityResult.
     */
    private void openFileChooser() {
        Intent intent = new Intent();
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(intent
                , "Select Picture"), Constants.OPEN_FILE_CHOOSER);
    }

    /**
     * The camera writes the full-size photo into the app file through a FileProvider content URI
     * passed as EXTRA_OUTPUT. getPic later reads that file directly by its path. Any exception is
     * only printed, so no camera opens.
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            File outputImage = setUpFile("jpg");
            mCurrentPhotoPath = outputImage.getAbsolutePath();
            // Takes the text after the last dot of the path set by setUpFile, which is "jpg" here.
            mCurrentExt = mCurrentPhotoPath.substring(mCurrentPhotoPath.lastIndexOf(".") + 1);

            if (outputImage != null) {
                // The authority must match a FileProvider declared for this app, or getUriForFile
                // throws and the catch below swallows it.
                Uri outputImageUri = FileProvider.getUriForFile(getActivity(), "de.allgeierit.scanviewapp.fileprovider", outputImage);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputImageUri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivityForResult(intent, Constants.OPEN_CAMERA);
                } else {
                    Toast.makeText(getActivity(), "Couldn't find camera application on device", Toast.LENGTH_LONG).show();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Offers the two sources; each one starts the same launch that onCreate uses, with the normal,
     * non-edit result codes.
     */
    public void openContentDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.FileDialogTheme).create();
        alertDialog.setTitle(getString(R.string.choose_item_with));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getResources().getString(R.string.file_explorer), (di, i) -> {
            openFileChooser();
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getActivity().getResources().getString(R.string.camera), (di, i) -> {
            openCamera();
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getActivity().getResources().getString(R.string.cancel), (dialog, i) -> {
            dialog.dismiss();
        });
        alertDialog.show();
    }

    /**
     * Stores the item to replace, then offers the same two sources under the EDIT_FILE and
     * EDIT_IMAGE codes, which remove that item when the result arrives. Canceling the dialog
     * leaves the stored name until the next changeItem call overwrites it.
     */
    public void changeItem(Editable name) {
        deleteAfterChoosen = name;
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.FileDialogTheme).create();
        alertDialog.setTitle(getString(R.string.choose_item_with));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getResources().getString(R.string.file_explorer), (di, i) -> {
            Intent intent = new Intent();
            intent.setType("*/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(Intent.createChooser(intent
                    , "Select Picture"), Constants.EDIT_FILE);
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getActivity().getResources().getString(R.string.camera), (di, i) -> {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            try {
                // Same setup as openCamera; only the request code differs, so the result takes the
                // replacing branch.
                File outputImage = setUpFile("jpg");
                mCurrentPhotoPath = outputImage.getAbsolutePath();
                mCurrentExt = mCurrentPhotoPath.substring(mCurrentPhotoPath.lastIndexOf(".") + 1);

                if (outputImage != null) {
                    Uri outputImageUri = FileProvider.getUriForFile(getActivity(), "de.allgeierit.scanviewapp.fileprovider", outputImage);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, outputImageUri);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivityForResult(intent, Constants.EDIT_IMAGE);
                    } else {
                        Toast.makeText(getActivity(), "Couldn't find camera application on device", Toast.LENGTH_LONG).show();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getActivity().getResources().getString(R.string.cancel), (di, i) -> {
            di.dismiss();
        });
        alertDialog.show();
    }

    /**
     * Opens the matching file in another app. A name matches on its bare form or as "name.ext",
     * and when several match, the last one wins.
     */
    public void showItem(Editable name) {
        FileDetails fileDetails = new FileDetails();
        for(FileDetails details : mAdapter.getContent()) {
            String fileNameWithExt = details.getItemName() + "." + details.getFileExtension();
            if(details.getItemName().equals(name.toString()) || fileNameWithExt.equals(name.toString())) {
                fileDetails = details;
            }
        }

        // Stops when no entry matched and the fresh FileDetails still has no item name.
        if (fileDetails.getItemName() == null) return;

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type is looked up from the stored extension alone; an unknown extension gives a
        // null type.
        String type = mime.getMimeTypeFromExtension(fileDetails.getFileExtension());
        intent.setDataAndType(fileDetails.getFile(), type);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "No handler for this type of file.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the row position, then starts a barcode scan if the camera permission is already
     * granted. changeScannedItemName later uses that position to rename the row.
     */
    public void onScanClick(int position) {
        positionBeforeScan = position;

        if (AppPermissionUtils.handleCameraPermission(null, getActivity(),
                Constants.SCAN_CAMERA, null)) {
            ZxingOrient zxingOrient = new ZxingOrient(getActivity());
            zxingOrient.setBeep(false);
            zxingOrient.setToolbarColor("#212C56");
            zxingOrient.showInfoBox(false);
            zxingOrient.setIcon(R.mipmap.barcode_scanner_icon_white);
            zxingOrient.initiateScan();
        }
    }

    /**
     * This removes every item whose bare name or "name.ext" equals the given text. It loops over a
     * copy, because the adapter removes from its own list.
     */
    public void remove(Editable fileName) {
        // Both forms are compared, so "scan" and "scan.pdf" each remove an item named "scan" with
        // extension "pdf".
        for(FileDetails fileDetails : new ArrayList<>(mAdapter.getContent())) {
            String fileNameWithExt = fileDetails.getItemName() + "." + fileDetails.getFileExtension();
            if(fileDetails.getItemName().equals(fileName.toString()) || fileNameWithExt.equals(fileName.toString())) {
                mAdapter.remove(fileDetails);
            }
        }
    }

    /**
     * Must follow onScanClick, because it reads the stored position, which is -1 otherwise. It
     * renames that row to the scanned text, refreshes the list, and clears the position.
     */
    public void changeScannedItemName(String result) {
        FileDetails fileDetails = mAdapter.getContent().get(positionBeforeScan);
        fileDetails.setItemName(result);
        mAdapter.notifyDataSetChanged();
        positionBeforeScan = -1;
    }

    /**
     * The host must implement this interface, as onAttach checks. onShowDocuments fires from the
     * document-class row and addingListOfFiles from reportFiles.
     */
    public interface OnFragmentInteractionListener {
        void onShowDocuments();
        void addingListOfFiles(List<FileDetails> listOfFiles);
    }
}

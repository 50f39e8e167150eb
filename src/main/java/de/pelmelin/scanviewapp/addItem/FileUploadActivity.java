/*
 * Hosts the file-upload screen, where one container view swaps between an upload list fragment, a
 * document-class tree and a document list as the user picks a target and files. Fragment callbacks
 * drive the swaps. sendToWebService starts a background task that checks the class's AddItems
 * permission, copies the chosen content into app storage and uploads it. Barcode results from the
 * scanner are routed back to the list fragment by its tag. The static isActive flag follows
 * onStart/onStop so the task only shows or hides its spinner while the screen is visible.
 */
package de.pelmelin.scanviewapp.addItem;

import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.ScanviewBaseActivity;
import de.pelmelin.scanviewapp.content.DrawerAdapter;
import de.pelmelin.scanviewapp.data.AppData;
import de.pelmelin.scanviewapp.docclasses.DocClassTreeFragment;
import de.pelmelin.scanviewapp.documents.DocumentsFragment;
import de.pelmelin.scanviewapp.helpers.AddItemParams;
import de.pelmelin.scanviewapp.helpers.ScanviewAsyncTask;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;
import de.pelmelin.scanviewapp.helpers.ScanviewHelper;
import de.pelmelin.scanviewapp.utils.Constants;
import de.pelmelin.scanviewlib.FileDetails;
import de.pelmelin.scanviewlib.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.sudar.zxingorient.ZxingOrient;
import me.sudar.zxingorient.ZxingOrientResult;

public class FileUploadActivity extends ScanviewBaseActivity implements
		FileUploadListFragment.OnFragmentInteractionListener,DocClassTreeFragment.OnFragmentInteractionListener,DocumentsFragment.OnFragmentInteractionListener{

	private final static String TAG = "FileUploadActivity";
	
	public final static String DOC_CLASS_ARG = "Doc_Class";

	public final static String FILE_EXT_ARG = "FileExt";
	
	public final static String CLOSE_AUTOMATIC_ARG = "CLOSE_AUTOMATIC";
	
	/**
	 * Compared against the result code (not the request code) in onActivityResult to tell a
	 * file-choice result from a scanner result.
	 */
	public final static int ChooseFileCode = 2000;

	/**
	 * Replaced by a fresh instance in onCreate; only the instance added with tag
	 * "FileUploadFragment" can be found by the scan and back handlers.
	 */
	private FileUploadListFragment fileUploadListFragment = new FileUploadListFragment();

	/**
	 * Set in onCreate when the container exists; the upload task uses it for its progress and toast
	 * output.
	 */
	private View view;

	/**
	 * Collects every file list reported by the fragment, duplicates included, and is handed to
	 * AppData when the user leaves with back.
	 */
	private final ArrayList<FileDetails> listOfFiles = new ArrayList<>();

	/**
	 * Static, so it is shared by all instances of this activity rather than held per screen.
	 */
	private static boolean isActive = false;

	/**
	 * Read from the intent or result extras; when true, a successful upload finishes the activity
	 * instead of showing a new empty list.
	 */
	private boolean closeAutomatic;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps later getIntent() calls consistent with the newest
		// launch.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Runs before super.onCreate so a search launch already carries the quick-search docType
		// extra when fragments read the intent.
		handleIntent(intent);

		// Window features must be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_file_upload);

		initializeNavigationDrawer();

		setCurrentPosInMenu(DrawerAdapter.ADD_ITEM);

		ScanviewCaller scanviewCaller = new ScanviewCaller();
		if(scanviewCaller.isSignOnOptionEnabled(this) &&
		   !scanviewCaller.isLoggedIn(this)) {
			// With sign-on enabled and no login, no fragment is added and the screen stays empty.
			return;
		}
		if (findViewById(R.id.container_documents) != null) {
			view = findViewById(R.id.container_documents);
			closeAutomatic = getIntent().getBooleanExtra(CLOSE_AUTOMATIC_ARG,false);
			// After recreation the fragment manager restores the existing fragments, so adding
			// another would duplicate it.
			if (savedInstanceState != null)
				return;

			FragmentTransaction transaction;


			fileUploadListFragment = new FileUploadListFragment();
            // All launch extras, such as DOC_CLASS_ARG and FILE_EXT_ARG, are passed through
            // unchanged as the fragment's arguments.
            fileUploadListFragment.setArguments(getIntent().getExtras());
            transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.container_documents, fileUploadListFragment, "FileUploadFragment");
            transaction.commit();

			// A file handed over by another app joins the new list once the list has its view.
			Uri fileUri = this.getIntent().getData();
			if (fileUri != null){
				view.post(() -> importData(fileUri));
			}

		}
	}

	private void importData(Uri fileUri) {
		String uriScheme = fileUri.getScheme();
		ContentResolver cR = getBaseContext().getContentResolver();
		String fileType = cR.getType(fileUri);
		if (!ContentResolver.SCHEME_CONTENT.equals(uriScheme) || fileType == null || fileType.startsWith("vnd.android.cursor.dir")) { // ist kein Document?
			return;	
		}
		InputStream inputStream = null;
		try {
			// The stream is opened and then closed here, and any failure is only logged, so the
			// caller always continues. A readable file goes to the upload list in view as a file
			// picked in the list's file chooser does.
			inputStream = cR.openInputStream(fileUri);
			if (inputStream != null) {
				inputStream.close();
				getFragmentManager().findFragmentByTag("FileUploadFragment").onActivityResult(ChooseFileCode, RESULT_OK, new Intent().setData(fileUri));
			}
 		} catch (Exception ex) {
 			Logger.e(TAG, "Exception import Data "+ex.getMessage(), ex);
 		} finally {
 			if (inputStream != null) {
 				try {
 					inputStream.close();
 				} catch (IOException ex) {
 					ex.printStackTrace();
 				}
 			}
 		}		
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // A result code of 2000 means a file was chosen; its extras become the new list fragment's
        // arguments and that fragment replaces the current one on the back stack.
        if (resultCode == ChooseFileCode) {
        	Uri fileUri = data.getData();
        	importData(fileUri);
            FileUploadListFragment fileUploadListFragment = new FileUploadListFragment();
			fileUploadListFragment.setArguments(data.getExtras());
            closeAutomatic = data.getBooleanExtra(CLOSE_AUTOMATIC_ARG,false);

            // Fragment austauschen
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.container_documents, fileUploadListFragment, "FileUploadFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            // Any other result is offered to the barcode library, which returns null when the
            // result is not a scan.
            ZxingOrientResult scanResult = ZxingOrient.parseActivityResult(requestCode,resultCode,data);
            if (scanResult == null) {
                return;
            }
            String text = scanResult.getContents();
            if (text == null || "".equalsIgnoreCase(text)) {
                return;
            }
            // The lookup uses the tag that every list fragment is added with.
            FileUploadListFragment fragListFile = (FileUploadListFragment)getFragmentManager().findFragmentByTag("FileUploadFragment");
            if (fragListFile != null) {
            	fragListFile.changeScannedItemName(text);
            }
        }
    }

	private void handleIntent(Intent intent) {
		// A search intent is marked as a quick search by adding the docType extra to the same
		// intent object.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			intent.putExtra("docType", ScanviewCaller.DOC_TYPE_QUICK_SEARCH);
		}
	}

	@Override
	public void onShowDocuments() {	
		hideVirtualKeyboard();
		FragmentTransaction transaction;
		// Pushed on the back stack so back returns to the previous fragment instead of leaving the
		// activity.
		DocClassTreeFragment docClassTreeFragment = DocClassTreeFragment.newInstance();
		transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.container_documents, docClassTreeFragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public void addingListOfFiles(List<FileDetails> listOfFiles) {
		this.listOfFiles.addAll(listOfFiles);
		// Opened to edit a file of a new document (AddFileAdapter), the first file chosen takes its
		// place in the shared FileDetails that AddDocumentFragment reads back.
		if (FileDetails.getInstance().getIsEditingFile() && !listOfFiles.isEmpty()) {
			FileDetails.getInstance().setFile(listOfFiles.get(0).getFile());
			FileDetails.getInstance().setFileExtension(listOfFiles.get(0).getFileExtension());
			FileDetails.getInstance().setItemName(listOfFiles.get(0).getItemName());
		}
	}

	/**
	 * The stored name joins item name and extension, so item "invoice" with extension "pdf"
	 * uploads as "invoice.pdf".
	 */
	public void sendToWebService(Map<String,Object> docClass,FileDetails item) {
        AddItemAsyncTask addItemAsyncTask = new AddItemAsyncTask();
        addItemAsyncTask.setContext(this);
        addItemAsyncTask.setView(view);

        addItemAsyncTask.execute(new AddItemParams(String.format("%s.%s",item.getItemName(), item.getFileExtension()),item.getFile(),docClass));
	}

	private class AddItemAsyncTask extends ScanviewAsyncTask<AddItemParams,Void,String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (isActive) {
				showSpinner(FileUploadActivity.this);
			}
		}

		@Override
		protected String doInBackground(AddItemParams... params) {
			// Runs on a worker thread; the permission fetch and upload below are blocking calls.
			scanviewCaller.setupScanview(context);
            AddItemParams addItem = params[0];

			// The document-class map must hold an "ID" entry, which is used both for the
			// permission check and as the upload target.
			String docClassId = addItem.getDocClass().get("ID").toString();

			Map permissions = scanviewCaller.scanview.fetchPermissionsForDocumentID(docClassId);
			// A missing AddItems key parses "" and yields false, so the upload is refused; only a
			// value whose text is "true" in any case allows it.
			Boolean addItemsPermissions = Boolean.parseBoolean(permissions.containsKey("AddItems") ? permissions.get("AddItems").toString() : "");
			if (!addItemsPermissions) {
				return getResources().getString(R.string.upload_additem_no_permission);
			}
            File fileToUpload = buildFile(addItem.getData(),addItem.getFileName());
			if (fileToUpload == null) {
				return getResources().getString(R.string.upload_additem_failed);
			}
			
			// The returned string doubles as status: onPostExecute compares it with the success
			// text to choose its branch.
			if (scanviewCaller.scanview.uploadItemData(fileToUpload, docClassId, addItem.getFileName(),getBaseContext()).getValid()) {
				return  getResources().getString(R.string.upload_additem_successfully);
			} else {
				return getResources().getString(R.string.upload_additem_failed);
			}
		}

		private File buildFile(Uri data,String fileName) {
			File file = null;
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			InputStream input;
            // Only the last path segment of the name is kept, so "a/b.pdf" is written as "b.pdf"
            // inside the app's private files directory.
            String filenamePath = new File(getFilesDir(), new File(fileName).getName()).getPath();
			try {
				input = getContentResolver().openInputStream(data);
				if (input == null) {
					return null;
				}
				bis = new BufferedInputStream(input);
				// Opening with append false overwrites an earlier copy with the same name.
				bos = new BufferedOutputStream(new FileOutputStream(filenamePath, false));
				byte buffer[] = new byte[1024];
				int len;

				// Copies in 1024-byte chunks until read returns -1 at end of stream.
				while ((len = bis.read(buffer)) != -1) {
					bos.write(buffer, 0, len);
				}
				file = new File(filenamePath);
			} catch (FileNotFoundException fex) {
				Logger.e(TAG, "File not found exception " + fex.getMessage(), fex);
			} catch (IOException ioex) {
				Logger.e(TAG, "IO exception " + ioex.getMessage(), ioex);
			} catch (Exception ex) {
				Logger.e(TAG, "Unknown exception " + ex.getMessage(), ex);
			} finally {
				try {
					// The result stays null unless the whole content was copied.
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
			return file;
		}	

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The spinner is hidden only if the screen is still started, matching the condition
			// used when it was shown.
			if (isActive) {
				hideSpinner();
			}
			if (result.equalsIgnoreCase(
                    getResources().getString(R.string.upload_additem_successfully))) {
                if (closeAutomatic) {
                    finish();
                } else {
                    // A fresh, empty list fragment replaces the current one so another file can be
                    // added to the same place.
                    FileUploadListFragment fileUploadListFragment = FileUploadListFragment.newInstance();
                    FragmentTransaction transaction;
                    transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container_documents, fileUploadListFragment, "FileUploadFragment");
                    transaction.addToBackStack(null);
                    // The upload may end after the screen went to the background and saved its state.
                    transaction.commitAllowingStateLoss();
                    ScanviewHelper.showToast(view, result);
                }
			} else {
				showToastError(result);
			}
			
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
		switch(requestCode) {
			// The scanner starts only when the camera request with one of these codes is granted; its
			// result comes back through onActivityResult's non-file branch.
			case Constants.SCAN_CAMERA:
			case Constants.REQUEST_CODE_CAMERA_PERMISSION:
				// An interrupted request delivers empty arrays.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ZxingOrient scanner = new ZxingOrient(this);
					scanner.setBeep(false);
					scanner.setToolbarColor("#212C56");
					scanner.showInfoBox(false);
					scanner.setIcon(R.mipmap.barcode_scanner_icon_white);
					scanner.initiateScan();
				}
				break;
		}
	}

	@Override
	public void onDocClassSelect(Map<String, Object> selectedDocClass) {
		DocumentsFragment documentsFragment = new DocumentsFragment();
		Intent intent = new Intent();
		// The Intent only serves as a carrier whose extras Bundle becomes the fragment's
		// arguments; searchFields is an empty map so the class is listed unfiltered.
		intent.putExtra("docType", ScanviewCaller.DOC_TYPE_DOC_CLASS);
		intent.putExtra("referenceId", (String)selectedDocClass.get("ID"));
		intent.putExtra("searchFields", new HashMap());
		documentsFragment.setArguments(intent.getExtras());
		documentsFragment.showSelection = true;

		// Fragment austauschen
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.container_documents, documentsFragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public void onDocumentSelect(Map<String, Object> document) {
		hideVirtualKeyboard();
		FileUploadListFragment fileUploadListFragment = FileUploadListFragment.newInstance();
		Intent intent = new Intent();
		// The document map is copied into a HashMap so it can be stored as a Serializable extra
		// under DOC_CLASS_ARG.
		intent.putExtra(FileUploadActivity.DOC_CLASS_ARG, new HashMap(document));
		fileUploadListFragment.setArguments(intent.getExtras());

		// Fragment austauschen
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.container_documents, fileUploadListFragment, "FileUploadFragment");
		transaction.addToBackStack(null);
		transaction.commit();
		// A file handed over by another app goes on to the chosen document's list.
		if (getIntent().getData() != null) {
			findViewById(R.id.container_documents).post(() -> importData(getIntent().getData()));
		}
	}

	/**
	 * Hide the virtual keyboard if necessary
	 */
	private void hideVirtualKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View currentFocus = this.getCurrentFocus();
		if (currentFocus != null) {
			inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}
	}

	@Override
	public void onBackPressed() {
		// If no fragment with this tag is present, nothing happens and the back press is consumed.
		FileUploadListFragment fileUploadListFragment = (FileUploadListFragment)getFragmentManager().findFragmentByTag("FileUploadFragment");
		if (fileUploadListFragment != null) {
			// A list with entered data asks for confirmation first; an empty one leaves directly.
			if (!fileUploadListFragment.isNotFilled()) {
				new AlertDialog.Builder(this, R.style.MyDialogTheme)
						.setTitle(R.string.warning)
						.setMessage(getResources().getString(R.string.save_index_field_msg))
						.setPositiveButton(R.string.logging_msg_clear_log_yes, (dialog, which) -> {
							fileUploadListFragment.reportFiles();
							super.onBackPressed();
							((AppData)getApplication()).setListOfFilesAdded(listOfFiles);
							setResult(RESULT_OK, new Intent());
							finish();
                        })
						.setNegativeButton(R.string.logging_msg_clear_log_no, (dialog,which) -> {
							dialog.dismiss();
						})
						.create()
						.show();
			} else {
				super.onBackPressed();
				((AppData)getApplication()).setListOfFilesAdded(listOfFiles);
				setResult(RESULT_OK, new Intent());
				finish();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		isActive = true;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		isActive = false;
	}

    /**
     * Reads the whole content into memory and returns it Base64-encoded; on any exception it logs
     * and returns the empty initial value.
     */
    private String convertUriToData(Uri uri) {
        String data= "";
        ContentResolver contentResolver = getBaseContext().getContentResolver();
        InputStream input = null;
        try {
            input = contentResolver.openInputStream(uri);
            if (input != null) {
                input = contentResolver.openInputStream(uri);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte buf[] = new byte[1024];
                int len;
                while((len = input.read(buf)) != -1){
                    baos.write(buf, 0, len);
                }
                data = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            }
        } catch (Exception ex) {
            Logger.e(TAG, "Exception import Data "+ex.getMessage(), ex);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return data;
    }
}

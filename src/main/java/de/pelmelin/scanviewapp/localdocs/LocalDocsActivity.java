/*
 * Lists the files in the app's documents directory and opens a tapped file either in the internal
 * ItemViewerActivity or in an external app picked by MIME type. Loading runs in an AsyncTask that
 * builds a FileAdapter off the main thread and attaches it to the list in onPostExecute, behind a
 * progress dialog that is created once and reused. The delete-all menu action empties the
 * directory and reloads through the same task. Both opening paths turn the file into a
 * FileProvider content URI so the viewer can read the private file.
 */
package de.pelmelin.scanviewapp.localdocs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.ScanviewBaseActivity;
import de.pelmelin.scanviewapp.content.DrawerAdapter;
import de.pelmelin.scanviewapp.content.adapters.FileAdapter;
import de.pelmelin.scanviewapp.documents.ItemViewerActivity;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;
import de.pelmelin.scanviewapp.helpers.ScanviewHelper;
import de.pelmelin.scanviewlib.Logger;

import java.io.File;
import java.util.List;

public class LocalDocsActivity extends ScanviewBaseActivity
{
	private static final String TAG = "Scanview/DocumentsActivity";

	private FileAdapter fileAdapter;
	private ListView mListView;
	private final ScanviewCaller scanviewCaller = new ScanviewCaller();
	/**
	 * Created on the first load and only shown again on later loads, so all reloads share one
	 * dialog.
	 */
	private ProgressDialog asyncProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		// Window features must be requested before the content view is set; requesting one
		// afterwards throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_docs);

		initializeNavigationDrawer();
		setCurrentPosInMenu(DrawerAdapter.LOCAL_DOCS);

		ScanviewCaller caller = new ScanviewCaller();
		// Signed-out users with sign-on enabled get the bare layout: the list is never looked up
		// and no load starts.
		if (caller.isSignOnOptionEnabled(this) && !caller.isLoggedIn(this)) {
			return;
		}

		// Prepares the shared caller before the first load, whose background task asks it for the
		// documents directory.
		scanviewCaller.setupScanview(this);

		mListView = findViewById(R.id.listView);

		reloadData();

		mListView.setOnItemClickListener(
			(parent, view, position, id) ->
			{
				File currentItem;
				// fileAdapter is replaced by each background load, so a tap is resolved against
				// the latest finished load; any failure here is only logged.
				try {
					currentItem = fileAdapter.getItem(position);
					displayContent(currentItem, this);
				} catch (Exception ex) {
					Logger.d(TAG, "Uri to use: " + ex.getMessage());
				}
			}
		);
	}

	public void reloadData()
	{
		// A new task instance is needed for every reload because an AsyncTask can execute only
		// once; the string argument is ignored by doInBackground.
		new LoadFilesTask().execute("");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.local_docs, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_delete_all) {
			cleanupFilesForProfile();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Deletes all files in the documents directory and reloads the list.
	 */
	private void cleanupFilesForProfile()
	{
		// Deletion runs synchronously before the reload task is queued, so the reload lists the
		// emptied directory.
		ScanviewHelper.deleteAllFilesInDirectory(this, scanviewCaller.getDocumentsDirectory(this));
		reloadData();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Derives the MIME type from the file name's extension. Types the internal viewer accepts go
	 * there. Any other type needs an installed app that handles it; otherwise a snackbar names the
	 * type, e.g. "(application/xyz)", and nothing is launched.
	 */
	public void displayContent(File localFile, Activity callingActivity)
	{
		String extension = ScanviewHelper.getFileExtension(localFile.getName());
		String mimeType = ScanviewHelper.mimeTypeByExt(extension);
		if (ItemViewerActivity.canViewInternal(mimeType)) {
			displayContentInternal(mimeType, localFile, callingActivity);
		} else {
			if (!ScanviewHelper.isMimeTypeSupported(callingActivity, mimeType)) {
				final Snackbar pendingSnackbar = Snackbar.make(
					mListView,
					callingActivity.getString(R.string.error_no_app_for_mime_type) + "(" + mimeType + ")",
					Snackbar.LENGTH_LONG
				);
				pendingSnackbar.setAction(R.string.button_ok, (button) -> pendingSnackbar.dismiss());
				pendingSnackbar.show();
				return;
			}
			try {
				// The content URI comes from the app's file provider; the read-permission flag set
				// below grants the receiving app access for this intent only.
				Uri uriToUse = FileProvider.getUriForFile(
					callingActivity,
					"de.allgeierit.scanviewapp.fileprovider",
					localFile
				);
				Logger.d(TAG, "Uri to use: " + uriToUse.toString());
				Intent intent = new Intent(Intent.ACTION_VIEW, uriToUse);
				// Data and type must be set together, because setting either one alone clears the
				// other; this re-sets the constructor's URI and adds the type.
				intent.setDataAndType(uriToUse, mimeType);
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				if (callingActivity != null) {
					callingActivity.startActivity(intent);
				}
			} catch (Exception e) {
				final Snackbar pendingSnackbar = Snackbar.make(
					mListView,
					callingActivity.getString(R.string.error_unable_to_start_intent),
					Snackbar.LENGTH_LONG
				);
				pendingSnackbar.show();
			}
		}
	}

	/**
	 * Passes the MIME type, absolute path and content URI to ItemViewerActivity; any failure
	 * building the URI or starting it ends in a generic internal-error snackbar.
	 */
	private void displayContentInternal(String mimeType, File localFile, Activity callingActivity)
	{
		Logger.i(TAG, "Open file with mimeType " + mimeType + " internal.");
		try {
			Uri uriToUse = FileProvider.getUriForFile(
				callingActivity,
				"de.allgeierit.scanviewapp.fileprovider",
				localFile
			);
			Intent intent = new Intent(callingActivity, ItemViewerActivity.class);
			intent.putExtra("mimeType", mimeType);
			intent.putExtra("PATH", localFile.getAbsolutePath());
			intent.setData(uriToUse);
			startActivity(intent);
		} catch (Exception e) {
			final Snackbar pendingSnackbar = Snackbar.make(
				mListView,
				getString(R.string.internal_error),
				Snackbar.LENGTH_LONG
			);
			pendingSnackbar.show();
		}
	}

	/**
	 * doInBackground builds the adapter and onPostExecute, on the main thread, attaches it to the
	 * list and dismisses the shared dialog.
	 */
	public class LoadFilesTask extends AsyncTask<String, Void, FileAdapter>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (asyncProgressDialog == null) {
				asyncProgressDialog = ProgressDialog.show(
					LocalDocsActivity.this,
					"",
					getString(R.string.wait)
				);
			} else {
				asyncProgressDialog.show();
			}
		}

		@Override
		protected FileAdapter doInBackground(String... params)
		{
			// The documents directory name is resolved against the app's private files directory.
			String path = scanviewCaller.getDocumentsDirectory(LocalDocsActivity.this);
			List<File> documentsList = ScanviewHelper.findFilesInDirectory(
				new File(getFilesDir(), path)
			);
			// Also stored in the field so the item-click handler can look up the tapped file.
			fileAdapter = new FileAdapter(
				LocalDocsActivity.this,
				R.layout.file_list_item,
				documentsList
			);
			return fileAdapter;

		}

		@Override
		protected void onPostExecute(FileAdapter result)
		{
			super.onPostExecute(result);
			mListView.setAdapter(result);
			// Dismiss errors are only printed, so the list stays attached even if the dialog
			// cannot be dismissed.
			try {
				if (asyncProgressDialog.isShowing() && asyncProgressDialog != null) {
					asyncProgressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

package de.pelmelin.scanviewapp.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.google.android.material.snackbar.Snackbar;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.Utilities;
import de.pelmelin.scanviewlib.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ScanviewHelper {
    private final static String HELPERTAG = "Scanview/Helper";

    /**
     * This will list all files directly in the given directory (no subdirectories).
     * @param aDirectory The top level directory to search in for files.
     * @return All files in the directory. If an error occurs this will return
     * an empty list of files.
     */
    public static List<File> findFilesInDirectory(File aDirectory) {
        ArrayList<File> files = new ArrayList<>();
        if (aDirectory == null) {
            return files;
        }

        Logger.d(HELPERTAG, "Directory to look for files:" + aDirectory.getAbsolutePath());
        File[] fileList = aDirectory.listFiles();
        if (fileList == null) {
            Logger.d(HELPERTAG, "No files found.");
        } else {
            for (File file : fileList) {
                // only list the files of the topmost directory
                if (!file.isDirectory()) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    /**
     * This will list all files directly in the given directory
     * in the files directory of the application's private storage area.
     *
     * @param context Context of the current application, use Androids application context
     * @param aDirectoryName The top level directory name to search in files directory for files.
     * @return A list of the files in the directory.
     */
    public static List<File> findFilesInDirectory(Context context, String aDirectoryName) {
        if (aDirectoryName == null) {
            return new ArrayList<File>();
        }

        File directory = new File(context.getFilesDir(), aDirectoryName);
        return ScanviewHelper.findFilesInDirectory(directory);
    }

    /**
     * This will delete all files directly in the given directory
     * in the files directory of the application's private storage area.
     *
     * @param context Context of the current application, use Androids application context
     * @param aDirectoryName The top level directory name to tell which files should be erased.
     */
    public static void deleteAllFilesInDirectory(Context context, String aDirectoryName) {
        List<File> files = ScanviewHelper.findFilesInDirectory(context, aDirectoryName);

        if (files != null && files.size() >= 1) {
            for (File file : files) {
                if (!file.isDirectory()) {
                    if (!file.delete()) {
                        Logger.e(HELPERTAG, "Could not delete file: "
                                + file.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Creates a readable string for a filesize by given size in bytes.
     * @param size Size of a file in bytes
     * @return String of a readable filesize w/ unit type
     */
    public static String readableFileSize(long size) {
        if(size <= 0) {
            return "0";
        }
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Creates a readable string for a filesize by given size in bytes.
     * @param size Size of a file in bytes
     * @return String of a readable filesize w/ unit type
     */
    public static String readableFileSize(Double size) {
        long sizeLong = size != null ? size.longValue() : 0;
        return readableFileSize(sizeLong);
    }

    /**
     * Creates a directory in files directory of application data in Android
     * (all directories are private).
     *
     * @param context Context of the current application, use Androids application context
     * @param destinationDirectory Name of the destination directory.
     * @return true if directory is created, false if directory could not be created.
     */
    public static boolean createDirectory(Context context, String destinationDirectory) {
        File directory = new File(context.getFilesDir(), destinationDirectory);
        boolean dirCreated = true;
        if (!directory.exists()) {
            dirCreated = directory.mkdirs(); // make also all non-existent parent directories.
        }
        return dirCreated;
    }

    /**
     * Saves a file in Androids files directory of application data.
     * All files are private.
     *
     * @param context Context of the current application, use Androids application context
     * @param filePath FilePath of the destination file.
     * @param fileContent File content in a byte array.
     * @return true if file has been successfully saved, false if saving did not work.
     */
    public static boolean saveFileToPrivateStorage(Context context, String filePath, byte[] fileContent) {
        boolean saved = false;
        try {
            File file = new File(context.getFilesDir(), filePath);
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(fileContent);
            }
            saved = true;
        } catch (Exception e) {
            Logger.e(HELPERTAG, "Exception : " + e.toString());
            saved = false;
        }
        return saved;
    }

    public static boolean fileExistWithSameSize(Context context, String fullFilePath, long expectedFileSize) {
        boolean returnValue = false;
        File file = new File(context.getFilesDir(), fullFilePath);
        ScanviewCaller scanviewCaller = new ScanviewCaller();
        String currentProfile = scanviewCaller.getActiveProfile(context);
        boolean isFileCacheEnabled = scanviewCaller.isFileCacheEnabled(context, currentProfile);
        if (file.exists() && !isFileCacheEnabled) {
            if (!file.delete()) {
                Logger.e(HELPERTAG, "Could not delete file: " + file.getAbsolutePath());
            }
        }
        if (!file.exists()) {
            returnValue = false;
        } else {
            if (file.length() == expectedFileSize) {
                returnValue = true;
            } else {
                returnValue = false;
            }
        }
        return returnValue;
    }

    /**
     * Shows a long toast
     * @param message
     */
    public static void showToast(View view, String message) {
        Snackbar mySnackbar = Snackbar.make(view,
                message, Snackbar.LENGTH_LONG);
        mySnackbar.show();
    }

    /**
     * Shows a long toast
     * @param id
     */
    public static void showToast(View view, int id) {
        showToast(view, id, Snackbar.LENGTH_LONG);
    }

    /**
     * Shows a Toast for given seconds
     * @param message
     * @param duration
     */
    public static void showToast(View view, int message, int duration) {
        Snackbar mySnackbar = Snackbar.make(view,
                message, duration);
        mySnackbar.setAction(R.string.button_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mySnackbar.dismiss();
            }
        });
        mySnackbar.show();
    }

    /**
     * Gets the mime type for the given file extension.
     * @param fileExtension The file extname to get the mime type for.
     * @return The mime type for the given file extname. "application/octet-stream" if unknown.
     */
    public static String mimeTypeByExt(String fileExtension) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        if (Utilities.stringIsNullOrEmpty(mimeType)) {
            mimeType = "application/octet-stream";
        }
        return mimeType;
    }

    /**
     * Check if the mime type is supported by any of the installed applications.
     * Might return a false positive or false negative result.
     * @param context Context of the current application, use Androids application context
     * @param mimeType The mime type to check.
     * @return true if there are applications that will respond to the given mime type.
     */
    public static boolean isMimeTypeSupported(Context context, String mimeType) {
        // Check if Android supports the image type:
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "testfile");
        Uri fileUri = Uri.fromFile(file);
        testIntent.setDataAndType(fileUri, mimeType);

        // Check if there are activities that are available, these might also
        // depend on the file extension of the given file.
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> testResolve = packageManager.queryIntentActivities(testIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        return testResolve.size() > 0;
    }

    /**
     * Gets the filename without extension
     * @param fileName
     * @return
     */
    public static String getFileNameWithOutExtension(String fileName) {
        String returnFilename = "";
        if (fileName !=null && !"".equalsIgnoreCase(fileName)) {
            int dotLocation = fileName.lastIndexOf('.');
            if (dotLocation < 0) {
                returnFilename = fileName;
            } else {
                returnFilename = fileName.substring(0, dotLocation);
            }
        }
        return returnFilename;
    }

    /**
     * Gets the file extension without filename
     * @param fileName
     * @return
     */
    public static String getFileExtension(String fileName) {
        String extension = "";
        if (fileName !=null && !"".equalsIgnoreCase(fileName)) {

            // Use the last index of to determine the extension
            int dotLocation = fileName.lastIndexOf(".");
            if (dotLocation > 0) {
                extension = fileName.substring(dotLocation + 1);
            }
        }
        return extension;
    }

    /**
     * Gets the filename of an uri
     *
     * @return
     */
    public static String getFileName(ContentResolver contentResolver, Uri uri) {
        Cursor cursor = null;
        try {
            String[] projection = { OpenableColumns.DISPLAY_NAME };
            cursor = contentResolver.query(uri, projection, null, null, null);
            if (cursor == null) {
                return null;
            }
            int columnIndex = cursor.getColumnIndexOrThrow(projection[0]); // Should return index 0
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        } catch (Exception e) {
            Logger.e(HELPERTAG, e.getMessage(), e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
	
}

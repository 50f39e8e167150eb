/*
 * Serves read-only file descriptors for files inside the app's internal files directory to any
 * caller holding a content URI. The URI path is resolved against that directory and canonicalised
 * before opening, so symbolic links and ".." segments are resolved before the containment check.
 * The query, insert, update, delete and type methods do nothing and return null or zero, so only
 * openFile does any work.
 */
package de.pelmelin.scanviewapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import de.pelmelin.scanviewlib.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ScanviewFileProvider extends ContentProvider {
    private static final String TAG = "Scanview/FileProvider";

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Logger.d(TAG, "PATH: " + getContext().getFilesDir() + " " + uri.getPath());
        File baseDir = getContext().getFilesDir();
        // The two-argument File constructor treats a leading slash in the URI path as relative to
        // baseDir, so a path "/logs/a.txt" resolves to files/logs/a.txt.
        File file = new File(baseDir, uri.getPath());
        String basePath;
        String filePath;
        try {
            basePath = baseDir.getCanonicalPath();
            filePath = file.getCanonicalPath();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        // Appending the separator stops a sibling such as files2/x from passing a prefix match
        // against files, and it also rejects the directory itself; a path like /../shared_prefs/x
        // canonicalises outside files and is refused here.
        if (!filePath.startsWith(basePath + File.separator)) {
            throw new FileNotFoundException(uri.getPath());
        }
        // The mode argument is ignored: the descriptor is always read-only and is opened on the
        // canonical path that was just checked.
        return ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.d(TAG, "Query " + uri + " " + projection);
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

/*
 * Places each album as a subfolder named albumName under the public external Pictures directory.
 */
package de.pelmelin.scanviewapp.helpers;

import android.os.Environment;

import java.io.File;

public class AlbumStorageFactory implements AlbumStorageDirFactory {

    @Override
    public File getAlbumStorageDir(String albumName) {
        return new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES
                ),
                albumName
        );
    }

}

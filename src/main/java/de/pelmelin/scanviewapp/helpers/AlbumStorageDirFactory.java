/*
 * Returns the directory used for a named picture album.
 */
package de.pelmelin.scanviewapp.helpers;

import java.io.File;

public interface AlbumStorageDirFactory {
    public File getAlbumStorageDir(String albumName);
}

/*
 * Immutable holder for the file name, the content URI and the document-class map of an item to
 * add; the map is stored as given, so later changes to it by the caller show through.
 */
package de.pelmelin.scanviewapp.helpers;

import android.net.Uri;

import java.util.Map;

/**
 * Holds the params needed for adding an item to a document class.
 */
public class AddItemParams {
    private final String fileName;
    private final Uri data;
    private final Map<String, Object> docClass;

    public AddItemParams(String fileName, Uri data, Map<String, Object> docClass) {
        this.fileName = fileName;
        this.data = data;
        this.docClass = docClass;
    }

    public String getFileName() {
        return fileName;
    }

    public Uri getData() {
        return data;
    }

    public Map<String, Object> getDocClass() {
        return docClass;
    }
}

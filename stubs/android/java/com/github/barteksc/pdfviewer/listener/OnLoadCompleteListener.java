/*
 * Stand-in for the PDF viewer library (com.github.barteksc.pdfviewer): told when a document has
 * been loaded.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}

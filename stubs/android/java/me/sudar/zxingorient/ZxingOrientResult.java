/*
 * Stand-in for the ZxingOrient barcode scanner library (me.sudar.zxingorient): the result of one
 * scan. Only the members the app calls.
 */
package me.sudar.zxingorient;

public class ZxingOrientResult {

    private final String contents;

    ZxingOrientResult(String contents) {
        this.contents = contents;
    }

    /** The scanned code, or null when the scan was cancelled. */
    public String getContents() {
        return contents;
    }
}

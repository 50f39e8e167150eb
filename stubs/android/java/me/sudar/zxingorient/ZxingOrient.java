/*
 * Stand-in for the ZxingOrient barcode scanner library (me.sudar.zxingorient): a camera scanner is
 * a device, so initiateScan opens ZxingOrientScanActivity, where the code is typed in instead of
 * read by the camera. Only the members the app calls.
 */
package me.sudar.zxingorient;

import android.app.Activity;
import android.content.Intent;

public class ZxingOrient {

    /** Request code of the scan screen; results with other codes are not scans. */
    public static final int REQUEST_CODE = 4711;

    private final Activity activity;
    private String toolbarColor;
    private int icon;
    private boolean beep = true;
    private boolean showInfoBox = true;

    public ZxingOrient(Activity activity) {
        this.activity = activity;
    }

    /** Colour of the scan screen's title bar: "#RRGGBB" or a packed ARGB int as decimal text. */
    public void setToolbarColor(String toolbarColor) {
        this.toolbarColor = toolbarColor;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    /** Whether the scan screen beeps when a code is taken. */
    public void setBeep(boolean beep) {
        this.beep = beep;
    }

    /** Whether the scan screen shows a line telling what to do. */
    public void showInfoBox(boolean showInfoBox) {
        this.showInfoBox = showInfoBox;
    }

    public void initiateScan() {
        Intent intent = new Intent(activity, ZxingOrientScanActivity.class);
        intent.putExtra(ZxingOrientScanActivity.EXTRA_TOOLBAR_COLOR, toolbarColor);
        intent.putExtra(ZxingOrientScanActivity.EXTRA_ICON, icon);
        intent.putExtra(ZxingOrientScanActivity.EXTRA_BEEP, beep);
        intent.putExtra(ZxingOrientScanActivity.EXTRA_INFO_BOX, showInfoBox);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * @return null when requestCode is not the scanner's; otherwise the result, whose contents are
     * null when the scan was cancelled.
     */
    public static ZxingOrientResult parseActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            return new ZxingOrientResult(data.getStringExtra(ZxingOrientScanActivity.EXTRA_CONTENTS));
        }
        return new ZxingOrientResult(null);
    }
}

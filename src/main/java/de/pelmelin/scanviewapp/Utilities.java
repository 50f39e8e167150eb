package de.pelmelin.scanviewapp;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Small static helpers shared by the screens and the server caller.
 */
public class Utilities {

    public static boolean stringIsNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean stringIsNotNullOrEmpty(String s) {
        return !stringIsNullOrEmpty(s);
    }

    /**
     * Hides the soft keyboard from the view that has the focus; does nothing when no view has it.
     */
    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}

package de.pelmelin.scanviewapp.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Contains commonly used methods.
 */

public class ListUtils {
    /**
     * Fix height of listview.
     * @param listView to fix height.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {

        // Returns false and leaves the height alone when no adapter is set.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                // Each row is inflated without a recycled view, so the cost grows with the number
                // of items; this suits short lists only.
                View item = listAdapter.getView(itemPos, null, listView);
                // Unspecified measure specs give each row its natural height, ignoring the list
                // width, so wrapped text may be measured too short.
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() * Math.max(0, numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Setting the full content height lets the list size itself inside a scrolling parent
            // instead of scrolling on its own.
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;

        } else {
            return false;
        }

    }
}

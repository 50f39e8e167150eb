/*
 * Lists word list entries, each a tree item whose map holds a "Values" list of strings. getView
 * compares the first value of each entry, ignoring case, with the pipe-separated selectedValue. A
 * matching entry is drawn on a light blue background with all its values stacked; any other entry
 * shows only the value at showedSegmentIndex on white. Rows drawn as selected are gathered in
 * selectedItems, and each row's layout carries a tag with the item and its selected flag. Column
 * headers and destinations are only stored here for callers.
 */
package de.pelmelin.scanviewapp.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.helpers.beans.TreeListItem;
import de.pelmelin.scanviewapp.helpers.beans.TreeListItemTag;
import de.pelmelin.scanviewlib.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WordlistAdapter extends BaseAdapter {
    private static final String TAG = WordlistAdapter.class.getSimpleName();
	private static final int WordListItemPaddingLeft = 25;
	private ArrayList<TreeListItem<Map<String, Object>>> wordListItems;
	private final Context context;
	private String columnDestinations;
	private int showedSegmentIndex;
	private String columnHeaders;
	private String selectedValue;
	/**
	 * Owned by the adapter and returned live by getSelectedItems; getView adds and removes entries
	 * as rows are drawn.
	 */
	private final List<TreeListItem<Map<String, Object>>> selectedItems;

	public WordlistAdapter(Context context) {
		this.context = context;
		this.selectedItems = new LinkedList<>();
	}

	public void setShowedSegmentIndex(int showedSegmentIndex) {
		this.showedSegmentIndex = showedSegmentIndex;
	}

	public void setColumnDestinations(String columnDestinations) {
		this.columnDestinations = columnDestinations;
	}

	public List<TreeListItem<Map<String, Object>>> getSelectedItems() {
		return this.selectedItems;
	}

	public void setColumnHeaders(String columnHeaders) {
		this.columnHeaders = columnHeaders;
	}

	public String getColumnHeaders() {
		return columnHeaders;
	}

	public ArrayList<TreeListItem<Map<String, Object>>> getContent() {
		return wordListItems;
	}

	public void setSelectedValue(String selectedValue) {
		if (selectedValue != null) {
			Logger.d(TAG, "Selected Value: " + selectedValue);
			this.selectedValue = selectedValue;
		} else {
			// Null becomes an empty string, which getView treats as no selection and does not
			// split.
			this.selectedValue = "";
		}
	}

	public void setContent(ArrayList<TreeListItem<Map<String, Object>>> items) {
		wordListItems = items;
	}

	public String[] getColumnDestinations() {
		String[] returnVal = null;
		// Null or empty gives null; "a;b" gives {"a", "b"}.
		if (!"".equals(columnDestinations) && columnDestinations != null) {
			returnVal = columnDestinations.split(";");
		}
		return returnVal;
	}

	// int getCount()----------------------------------------------------------------

	@Override
	public int getCount() {
		return wordListItems == null ? 0 : wordListItems.size();
	}

	// Object getItem(int pos)-------------------------------------------------------

	@Override
	public Object getItem(int pos) {
		// An empty or unset list gives null for any position.
		if (wordListItems != null && wordListItems.size() > 0) {
			return wordListItems.get(pos);
		}
		return null;
	}

	// long getItemId(int pos)-------------------------------------------------------

	@Override
	public long getItemId(int pos) {
		// IDs run from 1, one above the position.
		return pos + 1;
	}

	// View getView(int position, View con, ViewGroup par)---------------------------

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// get layout from resource
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row on every call; the convertView argument is never used.
		View rowView = inflater.inflate(R.layout.word_list_item_row, parent, false);
		TreeListItem<Map<String, Object>> item = (TreeListItem<Map<String, Object>>) getItem(position);

		@SuppressWarnings("unchecked")
		List<String> itemValues = (ArrayList<String>) item.getItem().get("Values");

		LinearLayout itemLayout = rowView.findViewById(R.id.word_list_item);

		itemLayout.removeAllViews();

		List<String> selectedValueList = new LinkedList<>();

		if (!"".equalsIgnoreCase(this.selectedValue)) {
			// Example: "Red|blue" selects entries whose first value is "red" or "BLUE", since the
			// match ignores case.
			selectedValueList = Arrays.asList(selectedValue.split("\\|"));
		}

		TextView tV;
		int blackColor = ContextCompat.getColor(context, R.color.black);
		boolean selected = isSelected(selectedValueList, itemValues.get(0));
		if (selected) {
			// set the light blue color for selected values
			itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.metasonic_lightblue));
			// add selected tree list item
			if (!selectedItems.contains(item)) {
				// selectedItems follows the rows as they are drawn; scrolled-off rows are not added.
				selectedItems.add(item);
			}
			// list all values vertically
			LinearLayout valuesLayout = new LinearLayout(context);

			valuesLayout.setOrientation(LinearLayout.VERTICAL);

			// Empty values are shown with the no_value_available string.
			for (String value : itemValues) {

				tV = new TextView(context);
				tV.setText("".equalsIgnoreCase(value) ? context.getResources().getString(R.string.no_value_available)
						: value);
				tV.setTextColor(blackColor);
				valuesLayout.addView(tV);
			}

			itemLayout.addView(valuesLayout);
		} else {
			itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
			// Removing the item keeps selectedItems in step when a row is redrawn after the
			// selection changes.
			selectedItems.remove(item);

			// The modulo keeps the index inside the list, e.g. segment 3 with 2 values shows value
			// 1. The shown value is trimmed first, unlike the stacked values.
			String itemValue = itemValues.get(showedSegmentIndex % itemValues.size()).trim();
			itemValue = "".equalsIgnoreCase(itemValue) ? context.getResources().getString(R.string.no_value_available)
					: itemValue;

			tV = new TextView(context);
			tV.setText(itemValue);
			tV.setTextColor(blackColor);
			itemLayout.addView(tV);
		}

		TreeListItemTag<TreeListItem<Map<String, Object>>> critereaTag = new TreeListItemTag<TreeListItem<Map<String, Object>>>();
		critereaTag.setSelected(selected);
		critereaTag.setItem(item);
		// Code holding the row can read from this tag which item it shows and whether it was drawn
		// as selected.
		itemLayout.setTag(critereaTag);

		return rowView;
	}

	private boolean isSelected(List<String> selValueList, String itemValue) {
		// A null or empty list matches nothing.
		if (selValueList != null && selValueList.size() != 0) {
			for (String selVal : selValueList) {
				if (selVal.equalsIgnoreCase(itemValue)) {
					return true;
				}
			}
		}
		return false;
	}
}

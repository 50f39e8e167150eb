/*
 * Base for RecyclerView adapters whose rows are maps describing index fields. getItemViewType
 * reads each field's type and the "IndexEditControllerID" in its property map to choose the row
 * type. The helper checks read ReadOnly, Unique, Mandatory and WordListType from the same maps.
 * Entered values live in searchFields: onViewRecycled writes what a recycled row displays, and the
 * add, get, remove and bulk methods read and write entries using string IDs parsed as integers.
 * mostUsedNr is static and so is shared by every adapter instance.
 */
package de.pelmelin.scanviewapp.content.adapters;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import de.pelmelin.scanviewapp.helpers.FieldPropertyTypes;
import de.pelmelin.scanviewapp.helpers.FieldType;
import de.pelmelin.scanviewapp.helpers.WordListTypes;
import de.pelmelin.scanviewapp.listeners.OnIndexFieldClickListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base for field list adapters; it decides each row type and holds entered values keyed by
 * field ID.
 */
public abstract class AbstractFieldListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final String TAG = AbstractFieldListAdapter.class.getSimpleName();
	/**
	 * Row type codes returned by getItemViewType.
	 */
	protected static final int SIMPLE_INPUT_FIELD = 0;
	protected static final int CHECKBOX_FIELD = 1;
	protected static final int WORDLIST_FIELD = 2;
	Context mContext;
	Map<String, Boolean> permissions;

	OnIndexFieldClickListener mOnFieldClickListener;

    /**
     * Must be set before getItemViewType runs, since its string names the key of each field's
     * property map.
     */
    FieldPropertyTypes fieldPropertyTypes;

	static int mostUsedNr;
    // displayed field values, keyed by field ID
    Map<Integer, String> searchFields = new TreeMap<Integer, String>();
    // set while a row is bound, so the text that binding sets is not counted as a use of the field
    boolean binding;
	String docClass = "";


	abstract public int getItemCount();
	abstract public Map<String, Object> getItem(int position);
    abstract public List<Map<String, Object>> getContent();

	abstract public long getItemId(int position);
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // A negative position means the holder is no longer bound to a row, so nothing is saved.
        int fromPosition = holder.getAdapterPosition();
        if (fromPosition >= 0) {
            String displayedValue = "";

            // most used fields
            if (holder instanceof MostUsedFieldListAdapter.SimpleTextViewHolder) {
                displayedValue = ((MostUsedFieldListAdapter.SimpleTextViewHolder)holder).textViewValue.getText().toString();
            }
            if (holder instanceof MostUsedFieldListAdapter.WordListViewHolder) {
                displayedValue = ((MostUsedFieldListAdapter.WordListViewHolder)holder).textViewValue.getText().toString();
            }

            // index fields
            if (holder instanceof FieldListAdapter.SimpleTextViewHolder) {
                 displayedValue = ((FieldListAdapter.SimpleTextViewHolder)holder).textViewValue.getText().toString();
            }
            if (holder instanceof FieldListAdapter.WordListViewHolder) {
                displayedValue = ((FieldListAdapter.WordListViewHolder)holder).textViewValue.getText().toString();
            }
            // check boxes, whose checked state stores "1"
            if (holder instanceof FieldListAdapter.CheckboxViewHolder && ((FieldListAdapter.CheckboxViewHolder)holder).cbValue.isChecked()
                    || holder instanceof MostUsedFieldListAdapter.CheckboxViewHolder && ((MostUsedFieldListAdapter.CheckboxViewHolder)holder).cbValue.isChecked()) {
                // An unchecked box leaves the value empty.
                displayedValue = "1";
            }

            // Saves the text shown in a row as it is recycled, under the row's field ID, so it can
            // be restored when the field is bound again.
            searchFields.put(Integer.valueOf(getItem(fromPosition).get("ID").toString()), displayedValue);
        }
    }

	public abstract void updateContent(List<Map<String, Object>> content);

    public abstract void clearContent();

    /**
     * WordListType must be a Double when present, since it is cast to double; the field is a
     * drop-down only when its integer part exceeds the origin of WordListTypes.None.
     */
    boolean isDropDown(Map<String, Object> item) {
        // determine, if data item will be displayed as dropdown or input spinner
        return item.containsKey("WordListType") && Double.valueOf((double) item.get("WordListType")).intValue() > WordListTypes.None.getOrigin();
    }

    @Override
    public int getItemViewType(int position) {
        Map<String, Object> item = getItem(position);
        Map<String, Object> itemProp = (Map<String, Object>) item.get(fieldPropertyTypes.getString());

        // FieldType is parsed from its text, so both 2 and 2.0 read as 2.
        int fieldType = (int) Double.parseDouble(item.get("FieldType").toString());

        // A checkbox controller wins regardless of the field type.
        if (itemProp.containsKey("IndexEditControllerID")
                && itemProp.get("IndexEditControllerID") != null
                && ((String) itemProp.get("IndexEditControllerID")).equalsIgnoreCase("checkbox")) {
            return CHECKBOX_FIELD;
        } else {
            if ( fieldType == FieldType.String // text or memo
                    && itemProp.containsKey("IndexEditControllerID")
                    && itemProp.get("IndexEditControllerID") != null
                    && (((String) itemProp.get("IndexEditControllerID")).equalsIgnoreCase("text")
                    || ((String) itemProp.get("IndexEditControllerID")).equalsIgnoreCase("memo")))
                return SIMPLE_INPUT_FIELD;
            if (fieldType == FieldType.Number // integer
                    && itemProp.containsKey("IndexEditControllerID")
                    && itemProp.get("IndexEditControllerID") != null
                    && ((String) itemProp.get("IndexEditControllerID")).equalsIgnoreCase("integer"))
                return SIMPLE_INPUT_FIELD;
            if( fieldType == FieldType.FullText
                    || fieldType == FieldType.Counter
                    || fieldType == FieldType.Currency
            )
                return SIMPLE_INPUT_FIELD;
            // Anything not matched above, e.g. a String field with another controller or none,
            // becomes a word list row.
            return WORDLIST_FIELD;
        }
    }

    boolean isReadOnly(Map<String, Object> item) {
        // Only a Boolean value counts; a missing key or a value of another type reads as false.
        // The same rule holds for isUnique and isMandatory.
        if (item.containsKey("ReadOnly") && item.get("ReadOnly") instanceof Boolean) {
            return (Boolean) item.get("ReadOnly");
        } else {
            return false;
        }
    }

    boolean isUnique(Map<String, Object> item) {
        if (item.containsKey("Unique") && item.get("Unique") instanceof Boolean) {
            return (Boolean) item.get("Unique");
        } else {
            return false;
        }
    }

    boolean isMandatory(Map<String, Object> item) {
        if (item.containsKey("Mandatory") && item.get("Mandatory") instanceof Boolean) {
            return (Boolean) item.get("Mandatory");
        } else {
            return false;
        }
    }

    public void addSearchValue(String fieldId, String searchValue) {
        if (searchFields != null) {
            // The key must be a decimal field ID string; anything else throws
            // NumberFormatException.
            searchFields.put(Integer.parseInt(fieldId), searchValue);
        }
	}

    public String getSearchValue(String fieldId) {

        // A field with no stored value reads as an empty string.
        if (searchFields.containsKey(Integer.parseInt(fieldId))) {
            return searchFields.get(Integer.parseInt(fieldId));
        }
        return "";
    }

    /**
     * An ID with no stored value leaves the map unchanged, but the ID must still parse as an
     * integer.
     */
    public void removeSearchValue(String fieldId) {
        if (searchFields != null) {
            searchFields.remove(Integer.parseInt(fieldId));
        }
    }

    public void setFieldPropertyTypes(FieldPropertyTypes fieldPropertyTypes) {
        this.fieldPropertyTypes = fieldPropertyTypes;
    }

    public void setFieldClickListener(OnIndexFieldClickListener fieldClickListener) {
        mOnFieldClickListener = fieldClickListener;
    }

    public Map<String, String> getSearchValues() {
        Map<String, String> values = new HashMap<String, String>();
        // Copies into a new HashMap with the IDs turned back into decimal strings, so the
        // ascending ID order of the TreeMap is not kept.
        for (Integer key : searchFields.keySet()) {
            values.put("" + key, searchFields.get(key));
        }
        return values;
    }

    public void setSearchValues(Map<String, String> searchValues) {
        // Merges into the stored values: matching IDs are overwritten and other stored IDs are
        // kept.
        for (String key : searchValues.keySet()) {
            searchFields.put(Integer.parseInt(key), searchValues.get(key));
        }
    }

    public String getDocClass() {
        return docClass;
    }

    public void setDocClass(String docClass) {
        this.docClass = docClass;
    }

    public void setPermissions(Map<String, Boolean> permissions) {
        this.permissions = permissions;
    }
    public Map<String, Boolean> getPermissions() {
        return this.permissions;
    }

    public static int getMostUsedNr() {
        return mostUsedNr;
    }

    /**
     * Static, so the value set here is seen by every field list adapter.
     */
    public static void setMostUsedNr(int mostUsedNr) {
        AbstractFieldListAdapter.mostUsedNr = mostUsedNr;
    }
}

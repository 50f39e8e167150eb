/*
 * Backs a list of index fields, each a map with keys such as Name, Value, FieldType, ID and
 * IndexingProperties, and builds one row per field in one of three layouts chosen by
 * getItemViewType. getView reads the editing flag set by setEditingIndexFields. While it is on,
 * text and checkbox edits are written straight back into the Value entry of the same map in
 * mItems. Long presses on text rows and taps on word-list rows are passed, with the field's ID or
 * position, to the listener from setFieldClickListener. setContent and setEditingIndexFields both
 * refresh the list, so rows are rebuilt from the current data.
 */
package de.pelmelin.scanviewapp.content.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.helpers.FieldType;
import de.pelmelin.scanviewapp.listeners.OnIndexFieldClickListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class IndexFieldsAdapter extends BaseAdapter {

    private final static String TAG = "de.pelmelin.scanviewapp.content.adapters.IndexFieldsAdapter";
    private final Context mContext;
    private final Map<String, String> searchFields;
    private OnIndexFieldClickListener mOnFieldClickListener;
    /**
     * Held by reference, so edits made in the rows change the maps inside the caller's list.
     */
    private List<Map<String, Object>> mItems;
    /**
     * When false, text rows are disabled, checkboxes cannot be toggled and word-list taps are
     * ignored.
     */
    private boolean isEditingIndexFields;

    private final static int SIMPLE_INPUT_FIELD = 0;
    private final static int CHECKBOX_FIELD = 1;
    private final static int WORDLIST_FIELD = 2;

    public IndexFieldsAdapter(Activity activity, Context context, List<Map<String, Object>> items) {
        mContext = context;
        mItems = items;
        searchFields = new HashMap<>();
    }

    /**
     * click listener for field item click event
     *
     * @param fieldClickListener Listener
     */
    public void setFieldClickListener(OnIndexFieldClickListener fieldClickListener) {
        // Must be set before the user long-presses a text row or taps a word-list row in editing
        // mode, because those handlers call it directly.
        mOnFieldClickListener = fieldClickListener;
    }

    public void setEditingIndexFields(boolean value) {
        this.isEditingIndexFields = value;
        // Rebuilds every visible row, so enabled state, input types and listeners follow the new
        // flag.
        notifyDataSetChanged();
    }

    public void setContent(List<Map<String, Object>> content) {
        this.mItems = content;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        // A null list counts as empty.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems == null ? null : mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is parsed from its string form, so "12" gives 12; a position past the end gives
        // 0.
        return mItems != null && mItems.size() > position ? Long.parseLong(mItems.get(position).get("ID").toString()) : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int fieldViewType = getItemViewType(position);

        Map<String, Object> item = (Map<String, Object>) getItem(position);
        // May be null; only the text branch reads it, and it checks for null first.
        Map<String, Object> indexingProperties = (Map<String, Object>) item.get("IndexingProperties");

        // Every row is made anew, so its value and editable state follow mItems and the editing
        // flag on each refresh; typing does not refresh the list, so the row being edited stays.
        {

            switch (fieldViewType) {
                case SIMPLE_INPUT_FIELD:
                    LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = layoutInflater.inflate(R.layout.layout_doc_class_field, parent, false);
                    convertView.setTag(fieldViewType);
                    final SimpleTextViewHolder holder = new SimpleTextViewHolder(convertView);
                    holder.textViewCaption.setHint((String) item.get("Name"));
                    holder.textViewDetail.setText((String) item.get("Value"));

                    holder.textViewDetail.setFocusable(true);
                    // FieldType may be stored as a decimal string, so it is parsed as a double and
                    // truncated: "2.0" gives 2. A missing FieldType throws here.
                    int type = (int) Double.parseDouble(Objects.requireNonNull(item.get("FieldType")).toString());

                    if (isEditingIndexFields) {
                        holder.textViewDetail.setEnabled(true);

                        // Number, Counter and Currency fields get the numeric keyboard; all others
                        // get plain text.
                        if (type == FieldType.Number || type == FieldType.Counter || type == FieldType.Currency) {
                            holder.textViewDetail.setInputType(InputType.TYPE_CLASS_NUMBER);
                        } else {
                            holder.textViewDetail.setInputType(InputType.TYPE_CLASS_TEXT);
                        }

                        // MaxLength is applied only when present and not blank, through the same
                        // double parse, so "40.0" limits input to 40 characters.
                        if (indexingProperties != null && indexingProperties.get("MaxLength") != null && !String.valueOf(indexingProperties.get("MaxLength")).equals("")) {
                            holder.textViewDetail.setFilters(new InputFilter[]{new InputFilter.LengthFilter((int) Double.parseDouble(indexingProperties.get("MaxLength").toString()))});
                        }
                        // Each new row gets exactly one watcher, tied to the position captured
                        // here.
                        holder.textViewDetail.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Keeps the cursor at the end after every change.
                                holder.textViewDetail.setSelection(Objects.requireNonNull(holder.textViewDetail.getText()).length());
                                final String fieldValue = s.toString();
                                // Stores the text in the item's Value so it survives the row being
                                // rebuilt on the next refresh.
                                mItems.get(position).put("Value", fieldValue);
                            }
                        });

                        // A long press asks the listener to scan for this field; returning false
                        // leaves the event unconsumed, so the view's own long-press handling still
                        // runs.
                        holder.textViewDetail.setOnLongClickListener(v -> {
                            mOnFieldClickListener.onScanClick(item.get("ID").toString(), position);
                            return false;
                        });

                    } else {
                        // Outside editing mode, text fields stay read-only.
                        holder.textViewDetail.setEnabled(false);
                    }
                    break;
                case CHECKBOX_FIELD:
                    layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = layoutInflater.inflate(R.layout.field_list_item_view_checkbox, parent, false);
                    convertView.setTag(fieldViewType);

                    final CheckboxViewHolder cbHolder = new CheckboxViewHolder(convertView);

                    cbHolder.textViewCaption.setHint((String) item.get("Name"));

                    String fieldValue = (String) item.get("Value");

                    // "T", "True" and "1" count as checked; anything else, including null, is
                    // unchecked. A change is always stored as "1" or "0".
                    cbHolder.cbValue.setChecked(fieldValue != null && (fieldValue.equals("T") || fieldValue.equals("True") || fieldValue.equals("1")));
                    cbHolder.cbValue.setEnabled(isEditingIndexFields);
                    // The listener is attached after setChecked, so showing the stored value does
                    // not write it back into the item.
                    cbHolder.cbValue.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        String value = isChecked ? "1" : "0";
                        mItems.get(position).put("Value", value);
                    });
                    break;
                case WORDLIST_FIELD:
                    layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = layoutInflater.inflate(R.layout.layout_doc_class_field, parent, false);
                    convertView.setTag(fieldViewType);

                    final WordListViewHolder wordHolder = new WordListViewHolder(convertView);
                    // Not focusable, so a tap opens no keyboard; the value is chosen through the
                    // listener instead.
                    wordHolder.textViewDetail.setFocusable(false);
                    wordHolder.textViewCaption.setHint((String) item.get("Name"));
                    wordHolder.textViewDetail.setText((String) item.get("Value"));

                    // The flag is read at tap time, so a row built before editing was switched on
                    // still respects the current state.
                    wordHolder.textViewDetail.setOnClickListener(v -> {
                        if (isEditingIndexFields) {
                            mOnFieldClickListener.onFieldClick(position);
                        }
                    });
            }
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three view-type constants, 0 to 2, that getItemViewType returns.
        return 3;
    }

    /**
     * field view type is the type of view that will be inflated
     * field assignment done based on indexing properties for the given field...
     * there are 3 types of field view:
     * simple text field
     * checkbox field (works for boolean)
     * word list field (combo box field)
     */

    @Override
    public int getItemViewType(int position) {

        Map<String, Object> item = (Map<String, Object>) getItem(position);
        Map<String, Object> indexingProperties = (Map<String, Object>) item.get("IndexingProperties");

        int type = (int) Double.parseDouble(item.get("FieldType").toString());
        // A checkbox controller ID, in any letter case, wins for every field type. Text rows are
        // String fields with text or memo, Number fields with integer, and every FullText, Counter
        // or Currency field. Everything else becomes a word list, including any field with no
        // IndexingProperties; for example, a Counter field without them gives WORDLIST_FIELD.
        if (indexingProperties != null) {

            if ((indexingProperties.containsKey("IndexEditControllerID") && indexingProperties.get("IndexEditControllerID") != null &&
                    ((String) indexingProperties.get("IndexEditControllerID")).equalsIgnoreCase("checkbox"))) {
                return CHECKBOX_FIELD;
            } else if ((type == FieldType.String && indexingProperties.containsKey("IndexEditControllerID") && indexingProperties.get("IndexEditControllerID") != null &&
                    (((String) indexingProperties.get("IndexEditControllerID")).equalsIgnoreCase("text") ||
                            ((String) indexingProperties.get("IndexEditControllerID")).equalsIgnoreCase("memo")))
                    ||
                    (type == FieldType.Number && indexingProperties.containsKey("IndexEditControllerID") &&
                            indexingProperties.get("IndexEditControllerID") != null &&
                            ((String) indexingProperties.get("IndexEditControllerID")).equalsIgnoreCase("integer"))
                    ||
                    type == FieldType.FullText || type == FieldType.Counter || type == FieldType.Currency) {
                return SIMPLE_INPUT_FIELD;
            }
        }

        return WORDLIST_FIELD;
    }


    //  View holders for the views of the field layouts
    private static class WordListViewHolder {
        TextInputLayout textViewCaption;
        TextInputEditText textViewDetail;

        private WordListViewHolder(View v) {
            textViewCaption = v.findViewById(R.id.field_name);
            textViewDetail = v.findViewById(R.id.field_value);
        }
    }

    private final class SimpleTextViewHolder {
        TextInputLayout textViewCaption;
        TextInputEditText textViewDetail;

        SimpleTextViewHolder(View v) {
            textViewCaption = v.findViewById(R.id.field_name);
            textViewDetail = v.findViewById(R.id.field_value);
        }
    }

    private static class CheckboxViewHolder {
        TextInputLayout textViewCaption;
        CheckBox cbValue;

        private CheckboxViewHolder(View v) {
            textViewCaption = v.findViewById(R.id.field_name);
            cbValue = v.findViewById(R.id.cb_field_value);
            // Starts disabled; getView then enables it according to the editing flag.
            cbValue.setEnabled(false);
        }
    }
}

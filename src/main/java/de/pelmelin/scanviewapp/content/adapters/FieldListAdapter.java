/*
 * Binds a list of field maps to RecyclerView rows of three kinds: a plain text input, a checkbox,
 * and a word-list input that can also carry a date picker or a table or scan end icon. Text
 * changes and checkbox toggles write into the base class's search values through addSearchValue
 * and removeSearchValue. Bind restores each row from searchFields, keyed by the field's integer
 * ID, and falls back to the DefaultValue in SearchingProperties. The binding flag stays true for
 * the whole of onBindViewHolder, so text set while binding is stored but does not raise the
 * field's counter in FieldsDatabase. The public constructor leaves the content null, so no rows
 * appear until updateContent supplies a list.
 */
package de.pelmelin.scanviewapp.content.adapters;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.helpers.FieldType;
import de.pelmelin.scanviewapp.realm.FieldsDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The class represents the list of the fields which is displayed before starting the capturing and
 * allows to add the searching words for the fields. This class also provides click listeners for
 * the wordlist fields and barcode/qr-code scan buttons
 */
public class FieldListAdapter extends AbstractFieldListAdapter {

    private final static String TAG = "FieldListAdapter";

    /**
     * One map per row, read through keys such as "ID", "Name", "FieldType" and
     * "SearchingProperties"; it is null until updateContent runs, and getItemCount then reports 0.
     */
    public List<Map<String, Object>> mContent;
    private final LayoutInflater layoutInflater;

    public FieldListAdapter(Context context) {
        this(context, null);
    }

    /**
     * The list reference is kept as given, not copied, so later changes to it show in the adapter.
     */
    private FieldListAdapter(final Context context, final List<Map<String, Object>> content) {
        this.mContent = content;
        this.mContext = context;
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Each holder gets its listeners once, here, and bind only rewires what depends on the field;
     * the view is tagged with its view type.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder holder;
        switch (viewType) {
            // On focus loss, an empty mandatory value sets a one-space error on the caption
            // layout, and if that layout has exactly two children the second is hidden; regaining
            // focus turns the error off again.
            case SIMPLE_INPUT_FIELD:
                View view = layoutInflater.inflate(R.layout.layout_doc_class_field, parent, false);
                view.setTag(viewType);
                holder = new SimpleTextViewHolder(view);
                ((SimpleTextViewHolder)holder).textViewValue.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus){
                        ((SimpleTextViewHolder) holder).textViewCaption.setErrorEnabled(false);
                    } else {
                        SimpleTextViewHolder holderWithValue = (SimpleTextViewHolder) holder;
                        if (holderWithValue.isMandatory && holderWithValue.textViewValue.getText().length() < 1) {
                            ((SimpleTextViewHolder) holder).textViewCaption.setError(" ");
                            if (holderWithValue.textViewCaption.getChildCount() == 2)
                                (holderWithValue.textViewCaption.getChildAt(1)).setVisibility(View.GONE);
                        }
                    }
                });
                break;
            case CHECKBOX_FIELD:
                view = layoutInflater.inflate(R.layout.field_list_item_view_checkbox, parent, false);
                view.setTag(viewType);
                holder = new CheckboxViewHolder(view);
                break;
            // Same focus rule as the simple input, repeated for the word-list holder, which uses
            // the same layout.
            case WORDLIST_FIELD:
                view = layoutInflater.inflate(R.layout.layout_doc_class_field, parent, false);
                view.setTag(viewType);
                holder = new WordListViewHolder(view);
                ((WordListViewHolder)holder).textViewValue.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus){
                        ((WordListViewHolder) holder).textViewCaption.setErrorEnabled(false);
                    } else {
                        WordListViewHolder holderWithValue = (WordListViewHolder) holder;
                        if (holderWithValue.isMandatory && holderWithValue.textViewValue.getText().length() < 1) {
                            ((WordListViewHolder) holder).textViewCaption.setError(" ");
                            if (holderWithValue.textViewCaption.getChildCount() == 2) (holderWithValue.textViewCaption.getChildAt(1)).setVisibility(View.GONE);
                        }
                    }
                });
                break;
            // Any view type other than the three handled here makes row creation fail rather than
            // return a holder with no layout.
            default:
                throw new IllegalStateException("Unexpected value: " + viewType);
        }
        return holder;
    }

    /**
     * Fills a recycled holder from the field at this position. Setting text here fires the
     * holder's TextWatcher, so binding guards the counter update.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        binding = true;
        final Map<String, Object> field = getItem(position);
        // fieldSpecificInfo sits under the key named by fieldPropertyTypes and may be null;
        // isMandatory and the MaxLength check read it.
        final Map<String, Object> fieldSpecificInfo = (Map<String, Object>) field.get(fieldPropertyTypes.getString());
        Map<String, Object> searchingProperties = (Map<String, Object>) field.get("SearchingProperties");
        // DefaultValue must be present in SearchingProperties, or requireNonNull throws before any
        // view is touched.
        String defValue = Objects.requireNonNull(searchingProperties.get("DefaultValue")).toString();
        int type = getItemViewType(position);
        // FieldType can arrive as a decimal string, so it goes through a double; "3.0" becomes 3.
        int fieldType = (int)Double.parseDouble(field.get("FieldType").toString());
        switch (type){
            case SIMPLE_INPUT_FIELD:
                ((SimpleTextViewHolder) holder).setField(field);
                ((SimpleTextViewHolder) holder).textViewCaption.setHint((String) field.get("Name"));
                ((SimpleTextViewHolder) holder).isMandatory = isMandatory(fieldSpecificInfo);
                // The error check reads the text still in the recycled view, before this field's
                // value is set further down.
                if (searchFields != null) {
                    if (Objects.requireNonNull(((SimpleTextViewHolder) holder).textViewValue.getText()).length() < 1 && ((SimpleTextViewHolder)holder).isMandatory) {
                        ((SimpleTextViewHolder) holder).textViewCaption.setError(" ");
                    }
                    if (((SimpleTextViewHolder) holder).textViewCaption.getChildCount() == 2)
                        (((SimpleTextViewHolder)holder).textViewCaption.getChildAt(1)).setVisibility(View.GONE);
                    String value = "";
                    if (field.get("ID") != null) {
                        value = searchFields.get(Integer.valueOf(field.get("ID").toString()));
                    }
                }
                ((SimpleTextViewHolder)holder).textViewCaption.setEndIconDrawable(null);
                // Number, Counter and Currency fields get a numeric keyboard, and all other types
                // get plain text. The type is set on every bind because a recycled holder keeps
                // the type of its earlier field.
                if (fieldType == FieldType.Number || fieldType == FieldType.Counter || fieldType == FieldType.Currency){
                    ((SimpleTextViewHolder)holder).textViewValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else {
                    ((SimpleTextViewHolder) holder).textViewValue.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                // MaxLength is also parsed through a double, so "20.0" becomes a 20-character
                // limit. A missing or empty value leaves whatever filters the view already has.
                if (fieldSpecificInfo != null && fieldSpecificInfo.get("MaxLength")!= null && !String.valueOf(fieldSpecificInfo.get("MaxLength")).equals("")){
                    ((SimpleTextViewHolder)holder).textViewValue.setFilters(new InputFilter[] {new InputFilter.LengthFilter((int)Double.parseDouble(fieldSpecificInfo.get("MaxLength").toString()))});
                }
                ((SimpleTextViewHolder)holder).textViewValue.setOnLongClickListener(v -> {
                    // Returning false does not consume the long press, so the text field's own
                    // long-press handling still runs after the scan callback.
                    mOnFieldClickListener.onScanClick(field.get("ID").toString(), position);
                    return false;
                });

                // The value stored for this field is shown, else its default, so a recycled row
                // never keeps the text of the field it showed before. Setting text fires
                // afterTextChanged, which stores the value.
                String shownValue = searchFields.get(Integer.valueOf(field.get("ID").toString()));
                ((SimpleTextViewHolder) holder).textViewValue.setText(shownValue != null ? shownValue : defValue);
                break;
            // The listener is attached before setChecked below, so restoring the state also runs
            // it. A checked box stores "1" under the field ID and an unchecked one removes the
            // entry. The cast requires the ID here to be a String.
            case CHECKBOX_FIELD:
                ((CheckboxViewHolder) holder).textViewCaption.setHint((String) field.get("Name"));
                ((CheckboxViewHolder) holder).cbValue.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        addSearchValue(((String)field.get("ID")), "1");
                    } else removeSearchValue(((String)field.get("ID")));
                });
                // The box shows the value stored for this field, not the state of the row recycled.
                ((CheckboxViewHolder) holder).cbValue.setChecked("1".equals(searchFields.get(Integer.valueOf(field.get("ID").toString()))));
                break;
            case WORDLIST_FIELD:
                ((WordListViewHolder) holder).setField(field);
                ((WordListViewHolder) holder).textViewCaption.setHint((String) field.get("Name"));
                ((WordListViewHolder) holder).isMandatory = isMandatory(fieldSpecificInfo);
                // value stays "" when there are no searchFields, and in that case no text is set
                // at the end of this case.
                String value = "";
                if (searchFields != null) {
                    if (((WordListViewHolder) holder).textViewValue.getText().length() < 1 && ((WordListViewHolder)holder).isMandatory){
                        ((WordListViewHolder) holder).textViewCaption.setError(" ");
                    }
                    if (((WordListViewHolder) holder).textViewCaption.getChildCount() == 2) (((WordListViewHolder)holder).textViewCaption.getChildAt(1)).setVisibility(View.GONE);
                    // searchFields returns null for a field with no stored value, and that null is
                    // replaced by the default below.
                    value = searchFields.get(Integer.parseInt(Objects.requireNonNull(field.get("ID")).toString()));
                }
                // Type 3 is a date field. Typing allows only digits and dots, and the end icon
                // opens a picker that writes the date as dd.MM.yyyy. Other fields start from plain
                // text and no icon.
                ((WordListViewHolder) holder).textViewValue.setInputType(InputType.TYPE_CLASS_TEXT);
                ((WordListViewHolder) holder).textViewCaption.setEndIconDrawable(null);
                // The picker opens on today's date, taken at bind time. Android's picker and
                // Calendar both use zero-based months, so monthOfYear passes through unchanged.
                // Writing the formatted date into the field fires afterTextChanged, which stores
                // it.
                if (fieldType == FieldType.DateTime){
                    ((WordListViewHolder) holder).textViewValue.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
                    ((WordListViewHolder) holder).textViewCaption.setEndIconDrawable(R.drawable.ic_date);
                    @SuppressLint("SimpleDateFormat") final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy");
                    final Calendar calendar = Calendar.getInstance();
                    final DatePickerDialog dialog = new DatePickerDialog(mContext, (view, year, monthOfYear, dayOfMonth) -> {
                        Calendar newDate = Calendar.getInstance();
                        newDate.set(year, monthOfYear, dayOfMonth);
                        ((WordListViewHolder) holder).textViewValue.setText(dateFormatter.format(newDate.getTime()));
                    },    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                    ((WordListViewHolder) holder).textViewCaption.setEndIconOnClickListener(v -> {
                        dialog.show();
                    });
                } else if (fieldType == FieldType.String || fieldType == FieldType.FullText || fieldType == FieldType.Number || fieldType == FieldType.Currency || fieldType == FieldType.Counter || fieldType == FieldType.User || fieldType == FieldType.Category){
                    // Only Counter is switched to numeric input here; Number and Currency keep
                    // plain text in the word-list row.
                    if (fieldType == FieldType.Counter){
                        ((WordListViewHolder)holder).textViewValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }
                    Map<String, Object> wordlistSQLInfo = (Map<String, Object>)fieldSpecificInfo.get("WordlistSQLInfo");
                    if (wordlistSQLInfo != null) {
                        String columnHeaders = wordlistSQLInfo.containsKey("ColumnHeaders") ? Objects.requireNonNull(wordlistSQLInfo.get("ColumnHeaders")).toString() : "";
                        if (columnHeaders.contains(";")) {
                            ((WordListViewHolder) holder).textViewCaption.setEndIconDrawable(R.drawable.ic_multi_col_table);
                            ((WordListViewHolder) holder).textViewCaption.setEndIconOnClickListener(v -> mOnFieldClickListener.onFieldClick(position));
                        }
                    } else {
                        ((WordListViewHolder) holder).textViewCaption.setEndIconOnClickListener(v -> mOnFieldClickListener.onScanClick(field.get("ID").toString(), position));
                    }
                }
                ((WordListViewHolder) holder).textViewValue.setOnClickListener(v -> mOnFieldClickListener.onFieldClick(position));
                // Setting the text here also fires afterTextChanged while binding is still true,
                // so the shown value is stored without a counter increase.
                if (searchFields != null) {
                    // The value found by field ID is shown; if there is none, the default is used.
                    if (value == null) value = defValue;
                    ((WordListViewHolder) holder).textViewValue.setText(value);
                }
                break;
        }
        // Cleared only after every setText and setChecked above has run, so their listeners all
        // see binding as true.
        binding = false;
    }

    @Override
    public int getItemCount() {
        return mContent != null ? mContent.size() : 0;
    }

    /**
     * An index beyond the list, or a null list, gives null instead of throwing.
     */
    @Override
    public Map<String, Object> getItem(int i) {
        return mContent != null && mContent.size() > i ? mContent.get(i) : null;
    }

    @Override
    public List<Map<String, Object>> getContent() {
        return mContent;
    }

    /**
     * Empties the list that was passed to updateContent, since the adapter holds that same
     * reference.
     */
    @Override
    public void clearContent() {
        mContent.clear();
    }

    /**
     * The ID must be a plain integer string; "12" gives 12, while "12.0" makes Long.parseLong
     * throw.
     */
    @Override
    public long getItemId(int i) {
        return mContent != null && mContent.size() > i ? Long.parseLong(mContent.get(i).get("ID").toString()) : 0;
    }

    /**
     * Each field in the new list is passed to FieldsDatabase under the current docClass before it
     * is shown; a field without an ID throws on toString.
     */
    @Override
    public void updateContent(List<Map<String, Object>> content) {
        this.mContent = content;

        for (Map<String, Object> newField: content) FieldsDatabase.getInstance().insertOrUpdateField(docClass, newField.get("ID").toString(), mContext);
    }

    /**
     * Writes clickedViewValue as the DefaultValue of the row whose ID is clickedViewId.
     */
    public void updateViewHoldersContent(String clickedViewId, String clickedViewValue) {
        // clickedViewFound stays true once set, and alreadyUpdatedViewNum counts the rows already
        // passed, so it is the index of the row being looked at.
        boolean clickedViewFound = false;
        Map<String, Object> searchingProperties, clickedView;
        int alreadyUpdatedViewNum = 0;
        List<Map<String, Object>> content = mContent;
        for (Map<String, Object> fieldsMap: content) {
            for (String key: fieldsMap.keySet()){
                clickedView = fieldsMap;
                // IDs are compared as text, so a clickedViewId of "7" matches a stored String "7"
                // or Integer 7 but not a Double 7.0, which prints as "7.0". Example: with rows
                // whose IDs are 5, 7 and 9 and a clickedViewId of "7", row 0 does not match and
                // the index becomes 1. Row 1 matches, its SearchingProperties holds DefaultValue,
                // and content.get(1) receives the new value.
                if (clickedViewId.equals(String.valueOf(clickedView.get("ID")))){
                    clickedViewFound = true;
                }
                if (clickedViewFound && "SearchingProperties".equals(key)) {
                    searchingProperties = (Map<String, Object>) fieldsMap.get(key);
                    for (Object subkey : searchingProperties.keySet()) {
                        // Stops once the row index runs past the list instead of reading beyond
                        // it.
                        if (alreadyUpdatedViewNum >= content.size()) return;
                        if ("DefaultValue".equals(Objects.requireNonNull(subkey).toString())) {
                            ((Map<String, Object>) content.get(alreadyUpdatedViewNum).get("SearchingProperties")).put("DefaultValue", clickedViewValue);
                            mContent = content;
                            return;
                        }
                    }
                }
            }
            // The row index advances only after every key of the current row has been checked.
            alreadyUpdatedViewNum++;
        }
    }

    /**
     * The view holder containing the view contained the field name and the field value
     */
    public class SimpleTextViewHolder extends RecyclerView.ViewHolder implements TextWatcher {
        TextInputLayout textViewCaption;
        TextInputEditText textViewValue;
        Map<String, Object> field;
        public boolean isMandatory = false;
        public String TAG = SimpleTextViewHolder.class.getCanonicalName();

        SimpleTextViewHolder(final View view) {
            super(view);
            textViewCaption = view.findViewById(R.id.field_name);
            textViewValue = view.findViewById(R.id.field_value);
            textViewValue.addTextChangedListener(this);
        }

        void setField(final Map<String, Object> field) {
            this.field = field;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Non-empty text turns off the mandatory error at once, without waiting for focus to
            // leave.
            if (this.textViewValue.getText().length() > 0) {
                textViewCaption.setErrorEnabled(false);
            }
            // Moves the cursor to the end after every change, including text set while binding or
            // by a scan.
            this.textViewValue.setSelection(Objects.requireNonNull(this.textViewValue.getText()).length());
            String fieldValue = s.toString();
            String fieldId = field.get("ID").toString();
            // Empty text removes the search value, and any other text replaces it. Each change
            // increases the field counter, except changes made during binding.
            if (fieldValue.length() == 0) removeSearchValue(fieldId);
            else addSearchValue(fieldId, fieldValue);

            // update the counter value for the field whose text changed
            if (!binding) FieldsDatabase.getInstance().increaseFieldCounter(getDocClass(), fieldId, mContext);
        }
    }

    /**
     * Holder for word-list rows; it handles text exactly as SimpleTextViewHolder does, and its end
     * icon and click behaviour are wired in onBindViewHolder.
     */
    public class WordListViewHolder extends RecyclerView.ViewHolder implements TextWatcher  {
        TextInputLayout textViewCaption;
        TextInputEditText textViewValue;
        Map<String, Object> field;
        public boolean isMandatory = false;
        public String TAG = WordListViewHolder.class.getCanonicalName();

        WordListViewHolder(final View view) {
            super(view);
            textViewCaption = view.findViewById(R.id.field_name);
            textViewValue = view.findViewById(R.id.field_value);
            textViewValue.addTextChangedListener(this);
        }

        void setField(final Map<String, Object> field) {
            this.field = field;
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

        }

        @Override
        public void afterTextChanged(final Editable s) {
            if (this.textViewValue.getText().length() > 0) {
                textViewCaption.setErrorEnabled(false);
            }
            this.textViewValue.setSelection(this.textViewValue.getText().length());
            String fieldValue = s.toString();
            String fieldId = field.get("ID").toString();
            // Empty text removes the field's search value, and any other text replaces it.
            if (fieldValue.length() == 0) removeSearchValue(fieldId);
            else addSearchValue(fieldId, fieldValue);

            // update the counter value for the field whose text changed
            if (!binding) FieldsDatabase.getInstance().increaseFieldCounter(getDocClass(), fieldId, mContext);
        }
    }

    /**
     * The view holder containing the view contained the field name and the checkbox for boolean value
     */
    class CheckboxViewHolder extends RecyclerView.ViewHolder {
        /**
         * Caption and checkbox only; the check state is wired and restored in onBindViewHolder.
         */
        TextInputLayout textViewCaption;
        CheckBox cbValue;

        CheckboxViewHolder(View view) {
            super(view);
            textViewCaption = view.findViewById(R.id.field_name);
            cbValue = view.findViewById(R.id.cb_field_value);
        }
    }
}

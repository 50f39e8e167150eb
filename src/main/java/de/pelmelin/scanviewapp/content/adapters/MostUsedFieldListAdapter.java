/*
 * Shows a short list of the fields a document class uses most, as search inputs in a RecyclerView,
 * with three row kinds chosen through the inherited getItemViewType. updateContent picks the rows
 * by matching each most-used field from FieldsDatabase against the given field maps. Binding fills
 * each row from the field's SearchingProperties DefaultValue, or else from the searchFields value
 * looked up by numeric ID. Typing or ticking goes through addSearchValue and removeSearchValue.
 * The inherited binding flag stays set for the whole of onBindViewHolder, so text set by code is
 * not counted by increaseFieldCounter, which each user change calls for the current document
 * class.
 */
package de.pelmelin.scanviewapp.content.adapters;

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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.helpers.FieldType;
import de.pelmelin.scanviewapp.realm.Field;
import de.pelmelin.scanviewapp.realm.FieldsDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MostUsedFieldListAdapter extends AbstractFieldListAdapter {

    private final static String TAG = "MostUsedFieldListAdapter";
    private final LayoutInflater layoutInflater;
    /**
     * Null until content is given; getItemCount and getItem treat null as empty.
     */
    public List<Map<String, Object>> mContent;

    public MostUsedFieldListAdapter(Context context) {
        this(context, null);
    }

    /**
     * constructor
     *
     * @param context passed in context
     * @param content the content is to add
     */
    public MostUsedFieldListAdapter(Context context, List<Map<String, Object>> content) {
        this.mContext = context;
        this.mContent = content;
        // Made once from the given context and reused for every row.
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;

        RecyclerView.ViewHolder viewHolder;

        // Text and word-list rows share one layout but use different holders, so only the view
        // type decides how a row behaves; an unknown type throws.
        switch (viewType) {
            case SIMPLE_INPUT_FIELD:
                view = layoutInflater.inflate(R.layout.layout_doc_class_field, parent, false);
                viewHolder = new SimpleTextViewHolder(view);
                break;
            case CHECKBOX_FIELD:
                view = layoutInflater.inflate(R.layout.field_list_item_view_checkbox, parent, false);
                viewHolder = new CheckboxViewHolder(view);
                break;
            case WORDLIST_FIELD:
                view = layoutInflater.inflate(R.layout.layout_doc_class_field, parent, false);
                viewHolder = new WordListViewHolder(view);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + viewType);
        }

        view.setTag(viewType);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Must be reset at the end of this method. While it is true, the watchers still store
        // search values but skip the usage count.
        binding = true;

        Map<String, Object> item = Objects.requireNonNull(getItem(position));
        Map<String, Object> indexingProperties = (Map<String, Object>) item.get(fieldPropertyTypes.getString());
        Map<String, Object> searchingProperties = (Map<String, Object>) item.get("SearchingProperties");
        // Every item needs SearchingProperties with a non-null DefaultValue; if either is missing,
        // this line throws.
        String fieldDefaultValue = Objects.requireNonNull(Objects.requireNonNull(searchingProperties).get("DefaultValue")).toString();


        int viewType = getItemViewType(position);
        int focusedColor = ContextCompat.getColor(mContext, R.color.black);

        // Parsed as a double and then truncated, so a stored "3.0" gives 3.
        int fieldType = (int) Double.parseDouble(Objects.requireNonNull(item.get("FieldType")).toString());

        switch (viewType) {
            case SIMPLE_INPUT_FIELD:
                SimpleTextViewHolder simpleTextViewHolder = ((SimpleTextViewHolder) holder);
                // The field must be set before the setText below, because setText runs
                // afterTextChanged, which reads the field's ID.
                simpleTextViewHolder.setField(item);
                simpleTextViewHolder.textViewCaption.setHint((String) item.get("Name"));

                simpleTextViewHolder.isMandatory = isMandatory(indexingProperties);
                String previousValue = "";
                if (searchFields != null) {
                    // The mandatory check reads the text already in the view, before this bind
                    // sets the new value; the error message is a single space, so only the error
                    // state shows.
                    if (Objects.requireNonNull(simpleTextViewHolder.textViewValue.getText()).toString().length() < 1 && simpleTextViewHolder.isMandatory) {
                        simpleTextViewHolder.textViewCaption.setError(" ");
                    }
                    if (simpleTextViewHolder.textViewCaption.getChildCount() == 2) {
                        (simpleTextViewHolder.textViewCaption.getChildAt(1)).setVisibility(View.GONE);
                    }
                    if (item.get("ID") != null) {
                        // searchFields is read with the integer form of the ID, so ID "7" looks up
                        // key 7; an absent key gives null, which the setText below handles.
                        previousValue = searchFields.get(Integer.valueOf(Objects.requireNonNull(item.get("ID")).toString()));
                    }
                }

                simpleTextViewHolder.textViewCaption.setEndIconDrawable(null);

                // Number, Counter and Currency fields get the numeric keyboard.
                if (fieldType == FieldType.Number || fieldType == FieldType.Counter || fieldType == FieldType.Currency) {
                    simpleTextViewHolder.textViewValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else {
                    simpleTextViewHolder.textViewValue.setInputType(InputType.TYPE_CLASS_TEXT);
                }

                if (indexingProperties != null && (indexingProperties.get("MaxLength") != null &&
                        !String.valueOf(indexingProperties.get("MaxLength")).equals(""))
                ) {
                    simpleTextViewHolder.textViewValue.setFilters(new InputFilter[]{new InputFilter.LengthFilter((int) Double.parseDouble(indexingProperties.get("MaxLength").toString()))});
                }

                // A long press hands the field's ID and position to onScanClick; returning false
                // does not consume the event.
                simpleTextViewHolder.textViewValue.setOnLongClickListener(v -> {
                    mOnFieldClickListener.onScanClick(item.get("ID").toString(), position);
                    return false;
                });

                // A non-empty default is shown, else the value stored for this field, so a recycled
                // row never keeps the text of the field it showed before. This means a non-empty
                // default overwrites whatever the user typed whenever the row is rebound.
                simpleTextViewHolder.textViewValue.setText(fieldDefaultValue.isEmpty() && previousValue != null ? previousValue : fieldDefaultValue);
                break;

            case CHECKBOX_FIELD:
                CheckboxViewHolder checkboxViewHolder = ((CheckboxViewHolder) holder);
                checkboxViewHolder.textViewCaption.setHint((String) item.get("Name"));

                // The listener is replaced before setChecked, so if setChecked fires it, the
                // change goes to this item's ID and not to the one the recycled row showed before.
                // The cast requires the ID to be a String.
                checkboxViewHolder.cbValue.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    if (isChecked) {
                        addSearchValue((String) item.get("ID"), "1");
                    } else {
                        removeSearchValue((String) item.get("ID"));
                    }
                });
                // The box shows the value stored for this field, not the state of the row recycled.
                checkboxViewHolder.cbValue.setChecked("1".equals(searchFields.get(Integer.valueOf(item.get("ID").toString()))));
                break;

            case WORDLIST_FIELD:
                WordListViewHolder wordListViewHolder = ((WordListViewHolder) holder);
                wordListViewHolder.setField(item);
                wordListViewHolder.textViewCaption.setHint((String) item.get("Name"));

                String previousValueWordList = "";
                if (searchFields != null) {
                    // If the integer ID is not in searchFields, the value is the empty string,
                    // never null.
                    previousValueWordList = searchFields.containsKey(Integer.parseInt(Objects.requireNonNull(item.get("ID")).toString())) ? searchFields.get(Integer.parseInt(Objects.requireNonNull(item.get("ID")).toString())) : "";
                }

                // Type 3 is a date field. Typing is limited to digits and dots, and the end icon
                // opens a picker. The picker writes the chosen day as dd.MM.yyyy, for example
                // 5.3.2024 becomes "05.03.2024". Other fields start from plain text and no icon.
                wordListViewHolder.textViewValue.setInputType(InputType.TYPE_CLASS_TEXT);
                wordListViewHolder.textViewCaption.setEndIconDrawable(null);
                if (fieldType == FieldType.DateTime) {
                    wordListViewHolder.textViewValue.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
                    wordListViewHolder.textViewCaption.setEndIconDrawable(R.drawable.ic_date);

                    SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
                    // The picker opens on today's date and is built anew on each bind.
                    Calendar calendar = Calendar.getInstance();

                    DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, (view, year, month, dayOfMonth) -> {
                        Calendar date = Calendar.getInstance();
                        // The picker's month is zero-based like Calendar's, so it can be passed
                        // straight to set.
                        date.set(year, month, dayOfMonth);

                        wordListViewHolder.textViewValue.setText(format.format(date.getTime()));
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    wordListViewHolder.textViewCaption.setEndIconOnClickListener(v -> datePickerDialog.show());
                } else if (fieldType == FieldType.String || fieldType == FieldType.FullText || fieldType == FieldType.Number || fieldType == FieldType.Currency || fieldType == FieldType.Counter || fieldType == FieldType.User || fieldType == FieldType.Category) {

                    // Of these types, only Counter switches to the numeric keyboard.
                    if (fieldType == FieldType.Counter)
                        wordListViewHolder.textViewValue.setInputType(InputType.TYPE_CLASS_NUMBER);

                    // This branch reads indexingProperties without a null check, so these field
                    // types need IndexingProperties present.
                    Map<String, Object> wordListInfoMap = (Map<String, Object>) indexingProperties.get("WordlistSQLInfo");
                    if (wordListInfoMap != null) {
                        String columnHeaders = "";
                        if (wordListInfoMap.containsKey("ColumnHeaders")) {
                            columnHeaders = Objects.requireNonNull(wordListInfoMap.get("ColumnHeaders")).toString();
                        }

                        // Headers containing a semicolon, for example "Code;Name", give the table
                        // icon, whose click opens the listener's field click.
                        if (columnHeaders.contains(";")) {
                            wordListViewHolder.textViewCaption.setEndIconDrawable(R.drawable.ic_multi_col_table);
                            wordListViewHolder.textViewCaption.setEndIconOnClickListener(v -> mOnFieldClickListener.onFieldClick(position));
                        }
                    } else {
                        // Without wordlist info, the end icon starts a scan through onScanClick
                        // instead; no icon drawable is set here.
                        wordListViewHolder.textViewCaption.setEndIconOnClickListener(v ->
                                mOnFieldClickListener.onScanClick(item.get("ID").toString(), position));
                    }
                }
                // A tap on the value always goes to onFieldClick, whatever the field type.
                wordListViewHolder.textViewValue.setOnClickListener(v ->
                        mOnFieldClickListener.onFieldClick(position));

                // Text already in the view is kept only when it is non-empty and there is no
                // default. With default "" and "42" showing, "42" stays; with default "7", "7"
                // replaces it.
                if (wordListViewHolder.textViewValue.getText().toString().isEmpty() ||
                        (!wordListViewHolder.textViewValue.getText().toString().isEmpty() && !fieldDefaultValue.isEmpty())) {
                    // With no default, the value falls back to searchFields looked up by field ID.
                    if (fieldDefaultValue.isEmpty()) {
                        fieldDefaultValue = previousValueWordList;
                    }

                    wordListViewHolder.textViewValue.setText(fieldDefaultValue);
                }
                break;

            default:
        }
        // Cleared so that later user edits are counted again.
        binding = false;
    }

    @Override
    public int getItemCount() {
        return mContent != null ? mContent.size() : 0;
    }


    @Override
    public Map<String, Object> getItem(int position) {
        // An out-of-range position gives null, which onBindViewHolder rejects through
        // requireNonNull.
        return mContent != null && mContent.size() > position ? mContent.get(position) : null;
    }

    @Override
    public List<Map<String, Object>> getContent() {
        return mContent;
    }

    @Override
    public void clearContent() {
        // Empties the list in place, so content must have been set.
        mContent.clear();
    }

    @Override
    public long getItemId(int position) {
        // An out-of-range position gives 0; otherwise the ID string must parse as a long.
        return mContent != null && mContent.size() > position ? Long.parseLong(mContent.get(position).get("ID").toString()) : 0;
    }

    @Override
    public void updateContent(List<Map<String, Object>> content) {
        // The passed list is filtered, not kept: the result follows the order returned by
        // getMostUsedFields, and fields that are not among the most used are dropped. No adapter
        // notification is sent here.
        mContent = new ArrayList<>();

        for (Field mostUsedField : FieldsDatabase.getInstance().getMostUsedFields(docClass, mostUsedNr, mContext)) {
            for (Map<String, Object> field : content) {
                // IDs are compared as strings. A field is added while the list holds at most
                // mostUsedNr entries, so with mostUsedNr 5 up to six fields can be taken; fields
                // in content that share an ID are each added.
                if (field.get("ID").toString().equals(mostUsedField.getId()) && mContent.size() <= mostUsedNr) {
                    mContent.add(field);
                }
            }
        }
    }

    /**
     * Unlike the text holders, it keeps no field and no watcher; onBindViewHolder gives it a new
     * listener on each bind.
     */
    class CheckboxViewHolder extends RecyclerView.ViewHolder {
        TextInputLayout textViewCaption;
        CheckBox cbValue;

        CheckboxViewHolder(View itemView) {
            super(itemView);
            textViewCaption = itemView.findViewById(R.id.field_name);
            cbValue = itemView.findViewById(R.id.cb_field_value);
        }
    }


    /**
     * Watches its own value view and writes each change into the search values under the ID of the
     * field bound last.
     */
    public class WordListViewHolder extends RecyclerView.ViewHolder implements TextWatcher {

        public boolean isMandatory = false;
        public String TAG = WordListViewHolder.class.getCanonicalName();
        TextInputLayout textViewCaption;
        TextInputEditText textViewValue;
        Map<String, Object> field;


        WordListViewHolder(View itemView) {
            super(itemView);
            textViewCaption = itemView.findViewById(R.id.field_name);
            textViewValue = itemView.findViewById(R.id.field_value);

            // Each holder is its own text watcher, registered once when it is created. Rebinding
            // only swaps field, so edits always go to the item bound most recently.
            textViewValue.addTextChangedListener(this);
        }

        void setField(Map<String, Object> field) {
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
            if (textViewValue.getText().length() > 0) {
                // Any text clears the mandatory error; clearing the text does not bring the error
                // back here.
                textViewCaption.setErrorEnabled(false);
            }

            // Moves the cursor to the end after every change, including text set while binding.
            textViewValue.setSelection(Objects.requireNonNull(textViewValue.getText()).length());
            String fieldValue = s.toString();
            String fieldId = Objects.requireNonNull(field.get("ID")).toString();

            // Empty text removes the field from the search values instead of storing an empty
            // string.
            if (fieldValue.length() == 0) {
                removeSearchValue(fieldId);
            } else {
                addSearchValue(fieldId, fieldValue);
            }
            // Every change, except one made by code during binding, raises this field's usage
            // count for the document class.
            if (!binding) FieldsDatabase.getInstance().increaseFieldCounter(getDocClass(), fieldId, mContext);
        }
    }

    /**
     * Follows the same flow as the word-list holder: each change updates the search values for the
     * bound field and, outside binding, its usage count.
     */
    public class SimpleTextViewHolder extends RecyclerView.ViewHolder implements TextWatcher {

        public boolean isMandatory = false;
        public String TAG = SimpleTextViewHolder.class.getCanonicalName();
        TextInputLayout textViewCaption;
        TextInputEditText textViewValue;
        Map<String, Object> field;


        SimpleTextViewHolder(View itemView) {
            super(itemView);
            textViewCaption = itemView.findViewById(R.id.field_name);
            textViewValue = itemView.findViewById(R.id.field_value);

            // Registered once; setField must run before any text change, since the watcher reads
            // the field's ID.
            textViewValue.addTextChangedListener(this);
        }

        void setField(Map<String, Object> field) {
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
            // Typing clears the error that onBindViewHolder sets on empty mandatory fields.
            if (textViewValue.getText().length() > 0) {
                textViewCaption.setErrorEnabled(false);
            }

            textViewValue.setSelection(Objects.requireNonNull(textViewValue.getText()).length());
            String fieldValue = s.toString();
            String fieldId = field.get("ID").toString();

            // Empty text removes the entry; any other text replaces the stored value.
            if (fieldValue.length() == 0) {
                removeSearchValue(fieldId);
            } else {
                addSearchValue(fieldId, fieldValue);
            }
            // Usage is counted on every text change, so each keystroke adds one; the text set
            // while binding is not counted.
            if (!binding) FieldsDatabase.getInstance().increaseFieldCounter(getDocClass(), fieldId, mContext);

        }


    }
}

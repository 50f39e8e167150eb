/*
 * Shows one document's items as rows in an Android ListView. setContent takes the document map and
 * reads its "ItemList". It marks each item map in place with a display kind and an enabled flag,
 * and keeps those maps as the row list. getView then picks a row layout by each row's kind. The
 * annotation, item-notes and delete buttons in item rows use the public listener fields, so the
 * owner assigns them before rows are drawn. The row list is rebuilt only in setContent, so later
 * changes to the item list need another setContent call.
 */
package de.pelmelin.scanviewapp.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.helpers.ScanviewHelper;
import de.pelmelin.scanviewlib.Logger;

import java.util.ArrayList;
import java.util.Map;

/**
 * This Adapter displays a Document and its Items in a List View
 */
public class DocumentAdapter extends BaseAdapter {

    private static final String TAG = DocumentAdapter.class.getSimpleName();
    private static final String CONTENT = "content";
    private static final String PLACEHOLDER = "placeholder";
    private static final String EMPTY = "empty";
    /**
     * Key written into each row map that selects its layout in getView; its values are the string
     * constants of this class, which getView compares by reference.
     */
    private static final String TO_DISPLAY = "toDisplay";
    private static final String DOCUMENT = "document";
    private static final String FIELD = "field";
    private static final String ITEM = "item";
    /**
     * Key for the Boolean that isEnabled reads; addItems sets it to true for every item row.
     */
    private static final String IS_ENABLED = "isEnabled";
    /**
     * When false, item rows hide the annotation button instead of wiring it.
     */
    public boolean annotationSupport;
    /**
     * Shared by all item rows; the clicked button's tag holds the row position as an Integer.
     */
    public View.OnClickListener annotationButtonClickListener = null;
    private final Context context;
    /**
     * The whole document map; null means no content, and then getCount reports zero rows.
     */
    private Map<String, Object> document;
    /**
     * Rows actually shown, in display order; these are the same map objects as in items, not
     * copies.
     */
    private ArrayList<Map<String, Object>> displayedList = new ArrayList<>();
    /**
     * Attached only by DocumentInfo to the document notes button.
     */
    public View.OnClickListener documentNotesButtonClickListener = null;
    /**
     * Attached to every item row's notes button, which gets no position tag, so the listener
     * cannot tell rows apart by tag.
     */
    public View.OnClickListener itemNotesButtonClickListener = null;
    /**
     * Raw "ItemList" of the document; it may be null when the map has no such entry, which
     * addItems tolerates.
     */
    private ArrayList<Map<String, Object>> items = new ArrayList<>();
    /**
     * Delete listener for item rows; the delete button carries the row position as its tag.
     */
    public View.OnClickListener mItemDeleteButtonClickListener;

    public DocumentAdapter(Context context, Map<String, Object> data) {

        this.context = context;
        setContent(data);
    }

    /**
     * Replaces all content. A null map leaves an empty item list and an empty row list. Otherwise
     * the row list is rebuilt from the document's "ItemList". The caller still has to notify the
     * ListView of the change.
     */
    public void setContent(Map<String, Object> data) {
        document = data;
        displayedList = new ArrayList<>();
        if (document == null) {
            Logger.d(TAG, "ResultWrapper empty");
            items = new ArrayList<>();
        } else {
            // Unchecked cast: "ItemList" must hold an ArrayList of maps or be absent; a value of
            // another type fails here with a ClassCastException.
            items = (ArrayList<Map<String, Object>>) document.get("ItemList");

            setDisplayedList();
        }
    }

    /**
     * Starts from a fresh list so repeated setContent calls never duplicate rows.
     */
    private void setDisplayedList() {
        displayedList = new ArrayList<>();
        addItems();
     }

    /**
     * Skips a null or empty item list, leaving zero rows. Otherwise each item map gets TO_DISPLAY
     * set to ITEM and IS_ENABLED set to true, so the caller's maps are changed in place.
     */
    private void addItems(){
        if (items != null && items.size() > 0) {
            for (Map<String, Object> item : items) {
                item.put(TO_DISPLAY, ITEM);
                item.put(IS_ENABLED, true);
                displayedList.add(item);
            }
        }
    }


    /**
     * Reads "ID" from the row at pos; a position outside the row list throws from the ArrayList.
     */
    public String getScanviewItemId(int pos){
        return (String) getItem(pos).get("ID");
    }

    /**
     * Reads "ID" from the document map, which must not be null when this is called.
     */
    @SuppressWarnings("unchecked")
    public String getScanviewDocumentId(){
        return (String) document.get("ID");
    }

    /**
     * Checks document rather than the list, so a cleared adapter reports zero rows.
     */
    @Override
    public int getCount() {
        if (document == null)
            return 0;
        else
            return displayedList.size();
    }

    @Override
    public Map<String, Object> getItem(int pos) {
        if (displayedList == null)
            return null;
        else
            return  displayedList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    /**
     * A row is clickable only when its map holds IS_ENABLED as Boolean true; a missing flag counts
     * as disabled.
     */
    @Override
    public boolean isEnabled(int position) {
        Map<String, Object> item = getItem(position);
        return item != null && (item.get(IS_ENABLED) != null) && (Boolean) item.get(IS_ENABLED);
    }

    /*
     * Inflate a layout that displays a single line of text and a icon
     */
    private View captionRow(LayoutInflater inflater, ViewGroup parent, String text) {

        // Inflates without attaching to parent, as the ListView adds the returned view itself.
        View rowView = inflater.inflate(R.layout.row_caption, parent, false);
        if (rowView != null)
            ((TextView) rowView.findViewById(R.id.caption_text)).setText(text);
        return rowView;
    }

    private View emptyRow(LayoutInflater inflater, ViewGroup parent, String text) {

        // Same pattern as captionRow, with the empty-row layout and its text view.
        View rowView = inflater.inflate(R.layout.empty_row, parent, false);
        if (rowView != null)
            ((TextView) rowView.findViewById(R.id.empty_text_row)).setText(text);
        return rowView;
    }

    /**
     * Row for a DOCUMENT entry: it shows the document's "InfoRow" and wires the document notes
     * listener.
     */
    @SuppressWarnings("unused")
    @Deprecated
    private View DocumentInfo(LayoutInflater inflater, ViewGroup parent) {
        View docInfoView = inflater.inflate(R.layout.document_info_row, parent, false);
        if (docInfoView != null) {
            ((TextView) docInfoView.findViewById(R.id.info_row)).setText((String) document.get("InfoRow"));
            View notesButton = docInfoView.findViewById(R.id.document_notes_button);
            notesButton.setOnClickListener(documentNotesButtonClickListener);
        }
        return docInfoView;
    }

    @SuppressLint({"SetTextI18n", "StringFormatMatches"})
    private View getItemView(int position, LayoutInflater inflater, ViewGroup parent) {
        // Builds a full item row: name, a type-and-size line, the creation date and three buttons.
        View rowView = inflater.inflate(R.layout.document_row, parent, false);
        if (rowView != null) {
            Map<String, Object> item = getItem(position);

            ((TextView) rowView.findViewById(R.id.documents_head_line)).setText((String) item.get("ItemName"));
            TextView secondLine = rowView.findViewById(R.id.documents_second_line);
            // For example, with extension pdf the line reads "<filetype>: pdf (<size>)". The size
            // comes from ScanviewHelper.readableFileSize applied to the Double in "FileSize", so
            // that entry must be a Double.
            String str = context.getString(R.string.filetype) +
                    ": " +
                    item.get("FileExtension") +
                    " " +
                    "(" +
                    ScanviewHelper.readableFileSize((Double) item.get("FileSize")) +
                    ")";
            secondLine.setText(str);
            ((TextView) rowView.findViewById(R.id.tv_file_creation_date)).setText(
                    ((String) item.get("CreationDate")));

            // The position tag lets the single shared listener know which row was tapped.
            if (annotationSupport) {
                ImageView annotationButton = rowView.findViewById(R.id.annotation_button);
                annotationButton.setTag(position);
                annotationButton.setOnClickListener(annotationButtonClickListener);
            }
            else {
                // INVISIBLE keeps the button's space in the layout, so rows line up whether or not
                // annotations are supported.
                rowView.findViewById(R.id.annotation_button).setVisibility(View.INVISIBLE);
            }
            rowView.findViewById(R.id.item_notes_button).setOnClickListener(itemNotesButtonClickListener);
            ImageView deleteButton = rowView.findViewById(R.id.iv_delete_file);
            deleteButton.setTag(position);
            deleteButton.setOnClickListener(mItemDeleteButtonClickListener);
        }  // check rowView null
        return  rowView;
    }

    /**
     * Field rows show a "Name" and "Value" pair from the row map.
     */
    private View getFieldView(int position, LayoutInflater inflater, ViewGroup parent) {
        View rowView = inflater.inflate(R.layout.layout_doc_class_field, parent, false);
        if (rowView != null) {
            Map<String, Object> field = getItem(position);

            ((TextView) rowView.findViewById(R.id.field_name)).setText((String) field.get("Name"));
            ((TextView) rowView.findViewById(R.id.field_value)).setText((String) field.get("Value"));
        }   // check rowView null
        return rowView;
    }

    /**
     * Inflates a new view on every call and ignores convertView. The field layout is inflated up
     * front as the fallback for a null row or an unknown kind.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.layout_doc_class_field, parent, false);
        Map<String, Object> item = getItem(position);

        // The branches use ==, so a row matches only when its TO_DISPLAY holds the same String
        // object as the constant, as addItems puts it; an equal string from elsewhere falls
        // through to the fallback.
        if (item == null)
            return rowView;
        else if (item.get(TO_DISPLAY) == DOCUMENT)
            return DocumentInfo(inflater, parent);
        else if (item.get(TO_DISPLAY) == PLACEHOLDER)
            return captionRow(inflater,parent, (String) item.get(CONTENT));
        else if (item.get(TO_DISPLAY) == EMPTY)
            return emptyRow(inflater,parent, (String) item.get(CONTENT));
        else if (item.get(TO_DISPLAY) == ITEM)
            return getItemView(position, inflater, parent);
        else if (item.get(TO_DISPLAY) == FIELD)
            return getFieldView(position, inflater, parent);
        else
            return rowView;
    }
}

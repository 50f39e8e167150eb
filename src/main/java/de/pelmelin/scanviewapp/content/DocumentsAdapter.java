/*
 * Lists fetched documents in a ListView, one row per document map, showing its "InfoRow", its file
 * count taken from "ItemList" and its "ModificationDate". The adapter holds the caller's list
 * object itself, so setContent, addContent and removeItems all act on that backing list, and the
 * caller must notify the ListView afterwards. getView inflates a fresh row for each call.
 */
package de.pelmelin.scanviewapp.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewlib.Logger;

import java.util.ArrayList;
import java.util.Map;

/**
 * This adapter presents all fetched documents and their items inside of a ListView
 */
public class DocumentsAdapter extends BaseAdapter {

    private static final String TAG = DocumentAdapter.class.getSimpleName();
    private final Context context;
    /**
     * Backing list, shared with the caller; it may be null until content is set, but getCount then
     * throws.
     */
    private ArrayList<Map<String, Object>> documents;

    public DocumentsAdapter(Context context, ArrayList<Map<String, Object>> documents) {

        this.context = context;
        setContent(documents);
    }

    public void setContent(ArrayList<Map<String, Object>> documents) {
        this.documents = documents;
    }

    /**
     * Appends to the existing list in place. When no list is set yet, the given list itself
     * becomes the backing list. A null argument changes nothing.
     */
    public void addContent(ArrayList<Map<String, Object>> moreDocuments) {
        if (moreDocuments != null) {
            if (documents != null)
                documents.addAll(moreDocuments);
            else {
                Logger.d(TAG, "documents not initialized");
                setContent(moreDocuments);
            }
        }
    }

    /**
     * Returns the backing list itself, so edits by the caller change what the adapter shows.
     */
    public ArrayList<Map<String, Object>> getDocuments() {
        return documents;
    }

    /**
     * Unchecked cast of the document's "ItemList"; it returns null when the entry is absent.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<Map<String, Object>> getItems(int position){
        return (ArrayList<Map<String, Object>>) documents.get(position).get("ItemList");
    }

    @Override
    public int getCount() {
        return documents.size() ;
    }

    @Override
    public Map<String, Object> getItem(int pos) {
        return  documents.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @SuppressWarnings({"ConstantConditions", "StringFormatMatches"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.documents_row, parent, false);
        Map<String, Object> scanviewDocument = getItem(position);
        ArrayList<Map<String, Object>> filesOfDocuments = getItems(position);

        // A row is filled only when the document and its item list are both present; otherwise the
        // inflated layout is returned with its default texts.
        if (rowView != null && scanviewDocument != null && filesOfDocuments != null) {
            // For example, a document with three items gives "<files>: 3".
            String files = context.getString(R.string.files) + ": " + filesOfDocuments.size();
            // InfoRow must be present, since toString on null throws; the head line shows the info
            // row.
            String infoRow = scanviewDocument.get("InfoRow").toString();
             ((TextView) rowView.findViewById(R.id.documents_head_line)).setText(infoRow);
             ((TextView) rowView.findViewById(R.id.documents_second_line)).setText(files);
            ((TextView) rowView.findViewById(R.id.document_create_date)).setText(String.valueOf(scanviewDocument.get("ModificationDate")));
        }
         return rowView;
    }

    /**
     * List.remove(Object) matches by equals, so each deleted map removes the first equal document;
     * maps not in the list are skipped.
     */
    public ArrayList<Map<String, Object>> removeItems(ArrayList<Map<String, Object>> deletedDocuments) {
             // Removal changes the backing list in place, not a copy.
        for(Map<String, Object> d : deletedDocuments)
                documents.remove(d);

        return documents;
    }
}

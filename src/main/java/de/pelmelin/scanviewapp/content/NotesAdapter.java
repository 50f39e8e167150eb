/*
 * Shows notes as list rows, each with a name, a body text and a delete button. setContent copies
 * the given maps into the adapter's own list, and getCount and getItem read from that list.
 * getView inflates a fresh row on every call and fills it from the map at that position. The
 * delete button of every row shares the one listener held in deleteButtonClickListener.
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

public class NotesAdapter extends BaseAdapter {

    private static final String TAG = NotesAdapter.class.getSimpleName();
    private final Context context;
    /**
     * Read in getView each time a row is built, so assigning it affects only rows drawn
     * afterwards; null leaves the buttons without a listener.
     */
    public View.OnClickListener deleteButtonClickListener = null;

    private ArrayList<Map<String, Object>> notes;

    public NotesAdapter(Context context, ArrayList<Map<String, Object>> items) {
        this.context = context;
        setContent(items);
    }

    public void setContent(ArrayList<Map<String, Object>> content) {
        // A new list on each call, so later changes to the caller's list do not reach this
        // adapter; no redraw is requested here.
        this.notes = new ArrayList<>();
        Logger.d(TAG, "set content");
        notes.addAll(content);
    }

    // int getCount()----------------------------------------------------------------

    @Override
    public int getCount() {
        return notes.size();
    }

    // Map<String, Object> getItem(int pos)------------------------------------------

    @Override
    public Map<String, Object> getItem(int pos) {
        return notes.get(pos);
    }

    // long getItemId(int pos)-------------------------------------------------------

    @Override
    public long getItemId(int pos) {
        // The position doubles as the ID, so an ID refers to whatever note currently sits at that
        // position.
        return pos;
    }

    // View getView(int position, View con, ViewGroup par)---------------------------

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // get layout from resource
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.note_row, parent, false);

        Map<String, Object> note = getItem(position);

        // set values to the text views of the layout
        TextView textView = rowView.findViewById(R.id.note_name);
        // from item
        textView.setText((String) note.get("Name"));

        textView = rowView.findViewById(R.id.note_body);
        // from item
        textView.setText((String) note.get("NoteText"));
        rowView.findViewById(R.id.delete_button).setOnClickListener(deleteButtonClickListener);

        return rowView;
    }


}

/*
 * Read-only list adapter that shows each note's name and text from the given NotesDetails list,
 * using the note_row layout with its delete button hidden.
 */
package de.pelmelin.scanviewapp.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewlib.NotesDetails;

import java.util.List;

public class AddNoteToFileAdapter extends BaseAdapter {

    private final List<NotesDetails> list;
    private final Activity activity;

    public AddNoteToFileAdapter(List<NotesDetails> list, Activity activity) {
        this.list = list;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports ID 0, so IDs cannot tell notes apart.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        NoteHolder viewHolder;
        // Only new rows are inflated; recycled rows reuse the views cached in their tag.
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.note_row, parent, false);

            viewHolder = new NoteHolder();

            viewHolder.tvNoteName = view.findViewById(R.id.note_name);
            viewHolder.tvNoteText = view.findViewById(R.id.note_body);
            viewHolder.ivDeleteButton = view.findViewById(R.id.delete_button);
            // The button is hidden once at inflation. Nothing makes it visible again, so recycled
            // rows keep it hidden.
            viewHolder.ivDeleteButton.setVisibility(View.GONE);

            view.setTag(viewHolder);
        } else {
            viewHolder = (NoteHolder) view.getTag();
        }

        // Name and text are set on every bind so a recycled row shows its current note.
        viewHolder.tvNoteName.setText(list.get(position).getName());
        viewHolder.tvNoteText.setText(list.get(position).getNoteText());

        viewHolder.ivDeleteButton.setOnClickListener(v -> {

        });

        return view;
    }

    private static class NoteHolder {
        TextView tvNoteName;
        TextView tvNoteText;
        ImageView ivDeleteButton;
    }
}

/*
 * List adapter over the caller's own FileDetails list. Each row shows a file name and offers three
 * actions: remove the entry, open AddNoteToFileActivity with the file's ID and notes, or open
 * FileUploadActivity to edit it. Because the list is the caller's instance, removals here change
 * it directly. Editing copies the chosen file's fields into the object returned by
 * FileDetails.getInstance() and passes only the document class map in the bundle. The result
 * returns to the activity under request code 3.
 */
package de.pelmelin.scanviewapp.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.addItem.FileUploadActivity;
import de.pelmelin.scanviewapp.helpers.ScanviewHelper;
import de.pelmelin.scanviewapp.notes.AddNoteToFileActivity;
import de.pelmelin.scanviewlib.FileDetails;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class AddFileAdapter extends BaseAdapter {

    private final List<FileDetails> list;
    private final Activity activity;
    /**
     * Passed unchanged to FileUploadActivity under the key "Doc_Class".
     */
    private final HashMap<String, Object> mDocCLass;

    public AddFileAdapter(List<FileDetails> list, Activity activity, HashMap<String, Object> docClass) {
        this.list = list;
        this.activity = activity;
        this.mDocCLass = docClass;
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
        // Every row reports ID 0, so item IDs cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        FileHolder viewHolder;
        // Only new rows are inflated; recycled rows reuse the child views cached in their tag.
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.item_add_file, parent, false);

            viewHolder = new FileHolder();

            viewHolder.tvFileName = view.findViewById(R.id.tvFileName);
            viewHolder.ivAddNote = view.findViewById(R.id.ivAddNote);
            viewHolder.tvUpdateDate = view.findViewById(R.id.tvUpdateDate);
            viewHolder.ivFileView = view.findViewById(R.id.ivViewFile);
            viewHolder.rlFilesAdded = view.findViewById(R.id.relative_item_files_added);

            view.setTag(viewHolder);

        } else {
            viewHolder = (FileHolder) view.getTag();
        }

        // The text and all three listeners are reassigned on every bind, so a recycled row acts on
        // its current position.
        viewHolder.tvFileName.setText(list.get(position).getItemName());

        viewHolder.ivFileView.setOnClickListener(v -> {
            // Removes the entry from the backing list and redraws, which shifts every later entry
            // down by one position.
            list.remove(position);
            notifyDataSetChanged();
            ScanviewHelper.showToast(v, R.string.deleted_successfully, 0);
        });

        viewHolder.ivAddNote.setOnClickListener(v -> {
            Intent intent = new Intent(activity, AddNoteToFileActivity.class);
            intent.putExtra("FileID", list.get(position).getFileId());
            // The cast is needed for putExtra; the note list must be Serializable at runtime or a
            // ClassCastException is thrown.
            intent.putExtra("NotesList", (Serializable) list.get(position).getNoteList());
            activity.startActivity(intent);
        });

        viewHolder.rlFilesAdded.setOnClickListener(v -> {

            Intent intent = new Intent(activity, FileUploadActivity.class);

            Bundle bundle = new Bundle();
            bundle.putSerializable("Doc_Class", mDocCLass);

            // The file's fields are copied into the getInstance() object rather than put in the
            // intent, and both editing and creating-document flags are set to true.
            FileDetails fileDetails = FileDetails.getInstance();
            fileDetails.setFileId(list.get(position).getFileId());
            fileDetails.setFile(list.get(position).getFile());
            fileDetails.setFileData(list.get(position).getFileData());
            fileDetails.setItemName(list.get(position).getItemName());
            fileDetails.setFileExtension(list.get(position).getFileExtension());
            fileDetails.setNoteList(list.get(position).getNoteList());
            fileDetails.setEditingFile(true);
            fileDetails.setCreatingDocument(true);

            intent.putExtras(bundle);

            // Request code 3 identifies this edit when the result reaches the activity's
            // onActivityResult.
            activity.startActivityForResult(intent, 3);
        });

        return view;
    }

    private static class FileHolder {
        TextView tvFileName;
        TextView tvUpdateDate;
        ImageView ivAddNote;
        ImageView ivFileView;
        RelativeLayout rlFilesAdded;
    }
}

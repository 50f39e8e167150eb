/*
 * RecyclerView adapter that owns a growing list of FileDetails for upload and shows each one as an
 * editable name field with a scan icon and an options menu. Rows forward delete, edit, show and
 * scan actions to the FileUploadListFragment given through setFragment, so setFragment must be
 * called before any row is tapped. Typing in a row's field writes the name, minus its extension,
 * back into the FileDetails at that position. updateContent appends files and remove drops them,
 * and each redraws the whole list.
 */
package de.pelmelin.scanviewapp.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.addItem.FileUploadListFragment;
import de.pelmelin.scanviewlib.FileDetails;

import java.util.ArrayList;

public class FileUploadListAdapter extends RecyclerView.Adapter {
    private FileUploadListFragment fileUploadListFragment;
    private final LayoutInflater layoutInflater;
    private final Context context;
    /**
     * Created here and handed out as-is by getContent, so callers that change it must notify the
     * adapter themselves.
     */
    private final ArrayList<FileDetails> mDataset;

    public FileUploadListAdapter( Context context ) {
        layoutInflater = LayoutInflater.from( context );
        this.context = context;
        mDataset = new ArrayList<>();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType ) {
        View fileFieldView = layoutInflater.inflate( R.layout.layout_upload_file_field, parent, false );
        // The view type is stored as the tag; every row uses the same layout.
        fileFieldView.setTag( viewType );

        final FileRow row = new FileRow( fileFieldView );
        // The menu listener is set once per holder and reads the row's text only when clicked, so
        // it follows whichever file the row currently shows.
        row.btnOptionsmenu.setOnClickListener( view -> {
            //Creating the instance of PopupMenu
            PopupMenu popup = new PopupMenu( view.getContext(), view );
            //Inflating the Popup using xml file
            popup.getMenuInflater().inflate( R.menu.menu_upload_file_item, popup.getMenu() );

            //registering popup with OnMenuItemClickListener
            popup.setOnMenuItemClickListener( item -> {
                switch ( item.getItemId() ) {
                    case R.id.menu_delete:
                        // The fragment receives the row's displayed text, name plus extension,
                        // rather than a position or the FileDetails object.
                        fileUploadListFragment.remove( row.textViewValue.getText() );
                        break;
                    case R.id.menu_edit:
                        fileUploadListFragment.changeItem( row.textViewValue.getText() );
                        break;
                    case R.id.menu_show:
                        fileUploadListFragment.showItem( row.textViewValue.getText() );
                        break;
                    default:
                        break;
                }

                // Returning false marks the menu click as not consumed by this listener.
                return false;
            } );

            popup.show();
        } );

        return row;
    }

    @Override
    public void onBindViewHolder( @NonNull RecyclerView.ViewHolder holder,
                                  int position ) {

        FileDetails fileDetails = mDataset.get( position );
        // For example, name "scan" with extension "pdf" is shown as "scan.pdf".
        String fileName = fileDetails.getItemName() + "." + fileDetails.getFileExtension();
        final FileRow row = ( FileRow ) holder;
        // The watcher of the row's previous bind goes first, so it writes into no other file.
        row.textViewValue.removeTextChangedListener( row.nameWatcher );
        row.textViewValue.setText( fileName );
        // The scan icon passes the position this row was bound at.
        row.textViewCaption.setEndIconOnClickListener( view -> fileUploadListFragment.onScanClick(position) );
        // The watcher is added after setText, so showing the name on this bind does not trigger
        // it.
        row.nameWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
            }

            @Override
            public void onTextChanged( final CharSequence s, final int start, final int before, final int count ) {
                // setItemName strips a trailing extension from the typed name before storing it:
                // with extension pdf, "my.scan.pdf" is stored as "my.scan".
                getItem( position ).setItemName( s.toString() );
            }

            @Override
            public void afterTextChanged( final Editable s ) {
            }
        };
        row.textViewValue.addTextChangedListener( row.nameWatcher );
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public FileDetails getItem( int position ) {
        // An out-of-range position throws IndexOutOfBoundsException.
        return mDataset.get( position );
    }

    public ArrayList<FileDetails> getContent() {
        return mDataset;
    }

    /**
     * Files are appended at the end of the list; a duplicate is added again.
     */
    public void updateContent( FileDetails fileDetails ) {
        // Add the file to the list
        mDataset.add( fileDetails );
        // Inform the views that the underlying data has changed
        notifyDataSetChanged();
    }

    public void setFragment( FileUploadListFragment fragment ) {
        this.fileUploadListFragment = fragment;
    }

    public static class FileRow extends RecyclerView.ViewHolder {
        TextInputLayout textViewCaption;
        TextInputEditText textViewValue;
        ImageButton btnOptionsmenu;
        TextWatcher nameWatcher;

        FileRow( View itemView ) {
            super( itemView );
            textViewCaption = itemView.findViewById( R.id.field_name );
            textViewValue = itemView.findViewById( R.id.field_value );
            btnOptionsmenu = itemView.findViewById( R.id.options_button );
        }
    }

    public void remove( FileDetails item ) {
        // Removes the first element equal to item. If none matches, the list is unchanged but is
        // still redrawn.
        mDataset.remove(item);
        notifyDataSetChanged();
    }
}

/*
 * Shows one user folder as a list. Row 0 summarises the folder with its name and document count,
 * row 1 is a caption over the child folders, and every later row shows one child folder taken from
 * the folder's "ChildFolderList". Rows are offset by NrOfAdditionalRows, so list position p maps
 * to child p - 2 in getItem and getScanviewChildFolderId. getView builds a new row on each call
 * through getListView, which switches on the position to pick one of the three layouts.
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
import java.util.Arrays;
import java.util.Map;

/**
 * Adapter for user folder content
 */
public class UserFolderAdapter extends BaseAdapter {

    private static final String TAG = "Scanview/UserFolderAdapter";
    private final Context context;
    private Map<String, Object> userFolder;
    private ArrayList<Map<String, Object>> childUserFolders;
    /**
     * Position of the folder summary row; additionalRows copies its value when the class loads.
     */
    public static Integer DocPosition = 0;
    private static final Integer additionalRows[] = new Integer[]{DocPosition, 1};
    /**
     * Number of fixed rows ahead of the children, 2 here.
     */
    private static final Integer NrOfAdditionalRows = additionalRows.length;

    public UserFolderAdapter(Context context, Map<String, Object> userFolder) {
        this.context = context;
        setContent(userFolder);
    }

    public void setContent(Map<String, Object> userFolder) {
        this.userFolder = userFolder;
        if (userFolder != null) {
            // The child list is taken from the map as it is, not copied.
            childUserFolders = (ArrayList<Map<String, Object>>) userFolder.get("ChildFolderList");
        } else {
            Logger.d(TAG, "Content is null");
            childUserFolders = new ArrayList<>();
        }
    }

    /**
     * return the real scanview user folder ID.
     * @param id ID from refering to the adapter list item
     * @return a scanview user folder ID from the child folder list
     */
    public String getScanviewChildFolderId(int id) {
        // Example: list row 4 is child index 2.
        return (String) childUserFolders.get(id - NrOfAdditionalRows).get("ID");
    }

    public String getScanviewFolderId() {
        return (String) userFolder.get("ID");
    }

    @Override
    public int getCount() {
        if (userFolder == null) {
            return 0;
        }
        // Example: 3 children give 5 rows; a null folder gives 0, so the fixed rows are not shown
        // either.
        return childUserFolders.size() + NrOfAdditionalRows;
    }

    @Override
    public Map<String,Object> getItem(int position) {
        return childUserFolders.get(position - NrOfAdditionalRows); // a scanview row index
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Row 0 (summary) is enabled, row 1 (caption) is disabled because it is in additionalRows
        // and is not DocPosition, and every child row is enabled.
        return position == DocPosition || ! Arrays.asList(additionalRows).contains(position);
    }

    /**
     * @return the userFolderName
     */
    public String getUserFolderName() {
        if (userFolder == null) {
            return "";
        }
        return (String) userFolder.get("Name");
    }

    // ----------------------------------------------------------------

    private View captionRow(LayoutInflater inflater, ViewGroup parent, String caption) {
        View rowView = inflater.inflate(R.layout.row_caption, parent, false);
        if (rowView != null) {
            TextView textView = rowView.findViewById(R.id.caption_text);
            textView.setText(caption);
        }
        return rowView;
    }

    // ----------------------------------------------------------------

    private View userFolderInfo(LayoutInflater inflater, ViewGroup parent) {
        View rowView = inflater.inflate(R.layout.user_folder_info_row, parent, false);
        if (rowView != null) {
            // DocumentCount is read as a Double and truncated by intValue, e.g. 12.0 is shown as
            // "<label>: 12", with the label taken from the documents string resource.
            Double nrDocuments = (Double) userFolder.get("DocumentCount");
            Integer docNr = nrDocuments.intValue();
            String docNrTxt = context.getResources().getString(R.string.documents);
            String docInfoText = String.format("%s: %d", docNrTxt, docNr);

            TextView textView = rowView.findViewById(R.id.documents_head_line);
            // from item
            textView.setText(userFolder.get("Name").toString());
            textView = rowView.findViewById(R.id.count_documents);
            // from item
            textView.setText(docInfoText);
        }

        return rowView;
    }

    // ----------------------------------------------------------------

    private View getListView(int position, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = null;
        // Positions 0 and 1 match the two entries of additionalRows; all other positions fall
        // through to the child row.
        switch (position) {
            case 0 :
                // User Folder Infos
                rowView = userFolderInfo(inflater, parent);
                break;
            case 1 :
                // header child user folder
                rowView = captionRow(inflater, parent, context.getString(R.string.child_folders));
                break;
            default :
                // Child rows read their map through getItem, which applies the two-row offset.
                rowView = inflater.inflate(R.layout.user_folders_row_layout, parent, false);

                if (rowView != null) {
                    Map<String, Object> aUserFolder = getItem(position);
                    // set root textView caption
                    TextView textView = rowView.findViewById(R.id.user_folders_head_line);
                    // from item
                    textView.setText((String)aUserFolder.get("Name"));

                    // set second row caption
                    Double nrDocuments = (Double) aUserFolder.get("DocumentCount");
                    Integer docNr = nrDocuments.intValue();
                    String docNrTxt = context.getString(R.string.documents);
                    textView = rowView.findViewById(R.id.user_folders_second_line);

                    // Same "label: count" text as the summary row, built from the child's own
                    // DocumentCount.
                    String text = String.format("%s: %s", docNrTxt, docNr.toString());
                    textView.setText(text);
                }
                break;
        }

        return rowView;
    }

    // ----------------------------------------------------------------

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so each call inflates a new row.
        return getListView(position, parent);
    }

}

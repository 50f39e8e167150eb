/*
 * Flattens one mail into a single list of row maps for an Android list view: the mail body, the
 * items of its documents, the qualifier fields of a document, the workflow stamps and, when
 * showHistory is set, the workflow history. The setters for mail, documents and document detail
 * each rebuild displayedList through setDisplayedList. Every row map gets a TO_DISPLAY tag, which
 * getView reads to choose a row builder. Stamp, item, qualifier and history maps are tagged in
 * place, so the maps handed in keep these extra keys afterward. Click handling comes from public
 * listener fields, which document and caption rows attach when they are built.
 */
package de.pelmelin.scanviewapp.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.helpers.ScanviewHelper;
import de.pelmelin.scanviewapp.utils.Constants;
import de.pelmelin.scanviewlib.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class MailAdapter extends BaseAdapter
{
    private static final String TAG = "Scanview/DocumentAdapter";

    /**
     * Read only while the list is rebuilt. After changing it, call setDisplayedList and notify the
     * view, or the history rows and the caption's plus/minus icon stay as they were.
     */
    public boolean showHistory = false;
    private final Context context;

    private Map<String, Object> mail = null;
    private ArrayList<Map<String, Object>> documents = null;
    /**
     * Starts as an empty map, so addDocumentQualifiers adds nothing until setDocumentContent
     * supplies fields; passing null also skips that section.
     */
    private Map<String, Object> documentDetail = new HashMap<String, Object>();
    private ArrayList<Map<String, Object>> workflowStamps = null;
    private ArrayList<Map<String, Object>> workflowHistory = null;

    /**
     * Recreated on each setDisplayedList call; getItem, getCount, isEnabled and getView all index
     * into it by position.
     */
    private ArrayList<Map<String, Object>> displayedList = new ArrayList<>();

    /**
     * workflowTaskID, workflowProcID and useExternalWorkFlow are only stored and returned here; no
     * row builder reads them.
     */
    private String workflowTaskID;
    private String workflowProcID;
    private boolean useExternalWorkFlow;

    private final boolean isActionEnabled;
    /**
     * Read each time a document row is built; when false, that row's annotation button is hidden
     * instead of wired.
     */
    public boolean annotationSupport;

    // macros
    public static final String MAILBODY = "mailBody";
    public static final String PLACEHOLDER = "placeholder";
    public static final String DOCUMENT = "documentDetail";
    public static final String FIELD = "field";
    public static final String STAMP = "stamp";
    public static final String HISTORY = "history";
    /**
     * Key present in every row map; its value is one of these constants, and getView matches it by
     * reference.
     */
    public static final String TO_DISPLAY = "toDisplay";
    public static final String CONTENT = "content";
    public static final String IS_ENABLED = "isEnabled";
    public static final String HAS_BUTTON = "hasButton";
    public static final String ICON = "icon";
    public static final String EMPTY_ROW = "emptyRow";

    /**
     * Each listener is attached to buttons only when a row is built, so one set later reaches only
     * rows built after it.
     */
    public View.OnClickListener annotationButtonClickListener = null;
    public View.OnClickListener infoButtonClickListener = null;
    public View.OnClickListener historyButtonClickListener = null;
    public View.OnClickListener docNotesButtonClickListener = null;
    public View.OnClickListener itemNotesButtonClickListener = null;

    /**
     * Context is assigned before setMailContent because building the list reads string resources
     * through it.
     */
    public MailAdapter( final Context context, final Map<String, Object> mailContent, boolean isActionEnabled) {
        super();
        this.context = context;
        this.isActionEnabled = isActionEnabled;
        setMailContent(mailContent);
    }

    public void setMailContent( final Map<String, Object> mailContent) {
        mail = mailContent;
        // Both lists are reset before the empty check, so a null or empty mail leaves no stale
        // stamps or history. That early return skips the rebuild, so displayedList keeps its
        // previous rows, though getCount reports 0 while mail is null.
        workflowStamps = new ArrayList<Map<String, Object>>();
        workflowHistory = new ArrayList<Map<String, Object>>();

        if (mail == null || mail.size() < 1)
            return;

        // Either key may be missing, which leaves null; addWorkflowStamps and addWorkflowHistory
        // treat null like an empty list.
        workflowStamps = (ArrayList<Map<String, Object>>) mail.get("WorkflowStamps");
        workflowHistory = (ArrayList<Map<String, Object>>) mail.get("WorkflowHistory");

        setDisplayedList();
    }

    public void setMailDocumentsContent(final ArrayList<Map<String, Object>> attachments) {
        documents = attachments;
        setDisplayedList();
    }

    public void setDocumentContent(final Map<String, Object> document) {
        documentDetail = document;
        setDisplayedList();
    }

    /**
     * Section order is fixed: body row, documents caption with items or an empty-row message,
     * qualifiers when document detail exists, stamps when any exist, then the history caption,
     * which always appears, followed by history rows only if showHistory is set.
     */
    public void setDisplayedList() {
        displayedList = new ArrayList<>();

        //mail body
        Map<String, Object> currentRow = new HashMap<>();
        currentRow.put(TO_DISPLAY, MAILBODY);
        currentRow.put(IS_ENABLED, false);
        displayedList.add(currentRow);

        addDocuments();
        addDocumentQualifiers();
        addWorkflowStamps();

        //workflow history
        currentRow = new HashMap<>();
        currentRow.put(TO_DISPLAY, PLACEHOLDER);
        currentRow.put(CONTENT, context.getString(R.string.workflow_history));
        currentRow.put(IS_ENABLED, false);
        // Only this caption carries HAS_BUTTON, which is what makes captionRow show a toggle; the
        // stored value picks the minus icon when history is shown and the plus icon otherwise.
        currentRow.put(HAS_BUTTON, showHistory);
        currentRow.put(ICON, R.mipmap.workflow_history_icon);
        displayedList.add(currentRow);

        if (showHistory)
            addWorkflowHistory();
    }

    private void addDocumentQualifiers() {
        if (documentDetail == null || documentDetail.size() < 1)
            return;

        //doc quals
        Map<String, Object> currentRow = new HashMap<>();
        currentRow.put(TO_DISPLAY, PLACEHOLDER);
        currentRow.put(CONTENT, context.getString(R.string.qualifier));
        currentRow.put(IS_ENABLED, false);
        displayedList.add(currentRow);

        // Each field's ID must be a numeric string, because Integer.parseInt throws
        // NumberFormatException otherwise; IDs at or above the limit are left out of the list.
        ArrayList<Map> qualifiers = (ArrayList<Map>)documentDetail.get("FieldList");
        for( Map quali : qualifiers)
        {
            if( Integer.parseInt( (String)quali.get("ID") ) >= Constants.NORMAL_INDEX_FIELD_ID_LIMIT )
                continue;

            quali.put(TO_DISPLAY, FIELD);
            quali.put(IS_ENABLED, false);
            displayedList.add(quali);
        }
    }

    private void addDocuments() {
        //document label
        Map<String, Object> currentRow = new HashMap<>();
        currentRow.put(TO_DISPLAY, PLACEHOLDER);
        currentRow.put(CONTENT, context.getString(R.string.documents));
        currentRow.put(IS_ENABLED, false);
        currentRow.put(ICON, R.mipmap.document_icon);
        displayedList.add(currentRow);

        // With no documents, the caption is followed by a non-clickable message row, so the
        // section is never blank.
        if( documents == null || documents.size() < 1  ) {
            Logger.d(TAG, "no documents loaded");

            currentRow = new HashMap<>();
            currentRow.put(TO_DISPLAY, EMPTY_ROW);
            currentRow.put(IS_ENABLED, false);
            currentRow.put(CONTENT, context.getResources().getString(R.string.no_documents_found));
            displayedList.add(currentRow);

            return;
        }

        //documents
        ArrayList<Map> currentList;
        String infoRow;
        for( Map<String, Object> doc : documents)
        {
            // Each item is tagged and given its parent document's InfoRow, or an empty string if
            // the parent has none, so documentRow can show that heading on every item row. A
            // document with a null or empty ItemList adds no row.
            currentList = (ArrayList<Map>)doc.get("ItemList");
            infoRow = (String)doc.get("InfoRow");
            if( infoRow == null )
                infoRow = "";
            if(  currentList != null && currentList.size() >= 1 ) {
                for (Map item : currentList) {
                    item.put(TO_DISPLAY, DOCUMENT);
                    item.put(IS_ENABLED, true);
                    item.put("InfoRow", infoRow);
                    displayedList.add(item);
                }
            }
            else
                Logger.d(TAG, "no items in document " + infoRow  );
        }
    }

    private void addWorkflowStamps() {

        if (workflowStamps == null || workflowStamps.size() < 1)
            return;

        Map<String, Object> currentRow = new HashMap<>();
        currentRow.put(TO_DISPLAY, PLACEHOLDER);
        currentRow.put(CONTENT, context.getString(R.string.workflow_actions));
        currentRow.put(IS_ENABLED, false);
        currentRow.put(ICON, R.drawable.workflow_tasks_icon);
        displayedList.add(currentRow);

        for( Map<String, Object> task : workflowStamps)
        {
            task.put(TO_DISPLAY, STAMP);
            // The enabled flag follows isActionEnabled, which decides through isEnabled whether
            // stamp rows can be clicked.
            task.put(IS_ENABLED, this.isActionEnabled);
            displayedList.add(task);
        }
    }

    /**
     * Moves up to two special entries to the top: the "Initiator" row is inserted at index 0, and
     * the "Now at:" row is appended after it. Both are removed from a copy of workflowHistory, so a
     * rebuild finds them again. The scan stops after two matches, so any further matches stay in
     * the sorted remainder.
     */
    private void addWorkflowHistory(){

        if (workflowHistory == null || workflowHistory.size() < 1)
            return;

        ArrayList<Map<String, Object>> headOfList = new ArrayList<>(2);
        // Working on a copy lets rows be removed and the rest sorted without reordering
        // workflowHistory. The maps themselves are shared, so the tags land in the source rows.
        ArrayList<Map<String, Object>> history = new ArrayList<>(workflowHistory);
        Iterator<Map<String, Object>> rows = history.iterator();
        while (rows.hasNext()) {
            Map<String, Object> row = rows.next();
            // Every row scanned must have Date and User; calling toString on a missing value
            // throws NullPointerException. The "Now at:" test runs first, so a row matching both
            // tests counts as the "Now at:" entry.
            if (row.get("Date").toString().startsWith("Now at:")){
                row.put(TO_DISPLAY, HISTORY);
                row.put(IS_ENABLED, false);
                headOfList.add(row);
                rows.remove();
            }
            else if (row.get("User").toString().equals("Initiator")){
                row.put(TO_DISPLAY, HISTORY);
                row.put(IS_ENABLED, false);
                headOfList.add(0, row);
                rows.remove();
            }

            if (headOfList.size() == 2)
                break;
        }

        displayedList.addAll(headOfList);

        // Sorted newest first by MapComparator; rows whose dates cannot be parsed compare as equal
        // and keep no reliable order.
        Collections.sort(history,
                new MapComparator("Date"));

        for( Map<String, Object> task : history)
        {
            task.put(TO_DISPLAY, HISTORY);
            task.put(IS_ENABLED, false);
            displayedList.add(task);
        }
    }

    public String getScanviewMailId() {
        // Requires mail to be set; with a null mail this throws NullPointerException.
        return (String)mail.get("ID");
    }

    public String getScanviewId(int position)
    {
        // Caption, body and empty rows carry no ID and yield null. A position out of range throws
        // from ArrayList.get rather than returning null.
        Map<String, Object> currentRow = displayedList.get(position);
        if( currentRow == null )
            return null;
        return (String)currentRow.get("ID");
    }

    @Override
    public int getCount() {
        // Reports 0 while mail is null, even if documents were set and rows exist.
        return mail == null ? 0 : displayedList.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
           return displayedList == null ? null : displayedList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position)
    {
        Map<String, Object> item = getItem(position);
        // Only rows flagged true are clickable: document items always, stamps when actions are
        // enabled. A missing flag counts as false.
        return item != null && item.get(IS_ENABLED) != null && (boolean) item.get(IS_ENABLED);
    }

    /**
     * hasButton is whether the row has a HAS_BUTTON key at all, while that key's value only picks
     * the icon.
     */
    private View captionRow( LayoutInflater inflator, ViewGroup parent, String title, boolean hasButton, final int position){
        final View rowView = inflator.inflate(R.layout.row_caption, parent, false);

        if( rowView != null ) {

            Map<String, Object> item = getItem(position);

            // The icon is made visible only for rows with ICON; the qualifier caption has none, so
            // the layout's own visibility for it applies.
            if (item.containsKey(ICON)) {
                ImageView icon = rowView.findViewById(R.id.caption_icon);
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource((int) item.get(ICON));
            }

            TextView sep_text = rowView.findViewById(R.id.caption_text);
            sep_text.setText(title);

            ImageView button = rowView.findViewById(R.id.button);
            if (hasButton) {
                if ((boolean) item.get(HAS_BUTTON))
                    button.setImageResource(R.mipmap.minus_icon_small);
                else
                    button.setImageResource(R.mipmap.add_icon);

                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(historyButtonClickListener);
            }
        }

        return rowView;
    }

    private View emptyRow( LayoutInflater inflator, ViewGroup parent, String text){
        final View rowView = inflator.inflate(R.layout.row_caption_empty, parent, false);

        if( rowView != null ) {

            TextView message = rowView.findViewById(R.id.empty_text);
            message.setText(text);
        }

        return rowView;
    }

    private View mailInfo( LayoutInflater inflator, ViewGroup parent){
        final View rowView = inflator.inflate(R.layout.mail_info_row, parent, false);

        if( rowView != null ) {

            if (mail != null) {

                // All three flags must be Booleans in the map, since unboxing a missing one throws
                // NullPointerException. For a workflow mail the icon is chosen done first, then
                // overdue, then to-do, so a mail both done and overdue shows the done icon.
                boolean isWorkFlowDone = (boolean) mail.get("WorkflowDone");
                boolean isWorkFlowOverDue = (boolean) mail.get("WorkflowOverDue");
                boolean isWorkFlowMail = (boolean) mail.get("IsWorkflowMail");

                ImageView icon = rowView.findViewById(R.id.mail_icon);
                if (isWorkFlowMail) {
                    if (isWorkFlowDone)
                        icon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.mail_wf_done_icon));
                    else if (isWorkFlowOverDue)
                        icon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.mail_wf_overdue_icon));
                    else
                        icon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.mail_wf_todo_icon));
                } else {
                    icon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.mail_unread_icon));
                }

                TextView sender = rowView.findViewById(R.id.mail_sender);
                sender.setText((String) mail.get("SenderName"));

                TextView subject = rowView.findViewById(R.id.mail_subject);
                subject.setText((String) mail.get("Subject"));

                TextView body = rowView.findViewById(R.id.mail_body );
                body.setText((String) mail.get("Body"));

                TextView date = rowView.findViewById(R.id.mail_date);
                date.setText((String) mail.get("SendDate"));
            }
        }

        return rowView;
    }

    public View documentRow( int position, LayoutInflater inflator, ViewGroup parent ) {
        final View rowView = inflator.inflate(R.layout.mail_document_row, parent, false);

        if (rowView != null) {

            Map document = getItem(position);

            TextView headLine = rowView.findViewById(R.id.documents_head_line);
            headLine.setText((String) document.get("InfoRow"));

            // FileSize must be stored as a Double, or the cast fails. The label reads as
            // DisplayLabel, then the filetype string, the extension and the readable size, for
            // example "Scan, <filetype>: pdf (<size>)".
            double fileSize = (double)document.get("FileSize");
            String docLabel = document.get("DisplayLabel") + ", " + context.getString(R.string.filetype) + ": "  + document.get("FileExtension")  + " (" + ScanviewHelper.readableFileSize(fileSize) + ")";

            TextView secondLine = rowView.findViewById(R.id.documents_second_line);
            secondLine.setText(docLabel);

            if (annotationSupport) {
                View button = rowView.findViewById(R.id.annotation_button);
                button.setOnClickListener(annotationButtonClickListener);
            }
            else {
                View button = rowView.findViewById(R.id.annotation_button);
                button.setVisibility(View.INVISIBLE);
            }

            View docInfoButton = rowView.findViewById(R.id.info_button);
            docInfoButton.setOnClickListener(infoButtonClickListener);

            View notesButton = rowView.findViewById(R.id.doc_notes_button);
            notesButton.setOnClickListener(docNotesButtonClickListener);

            notesButton = rowView.findViewById(R.id.item_notes_button);
            notesButton.setOnClickListener(itemNotesButtonClickListener);
        }

        return rowView;
    }

    public View historyRow( int position, LayoutInflater inflator, ViewGroup parent ) {
        final View rowView = inflator.inflate(R.layout.mail_history_row, parent, false);

        if (rowView != null) {

            Map step = getItem(position);

            TextView action = rowView.findViewById(R.id.history_action);
            String actionText = (String)step.get("Action");
            // A null or empty Action falls back to the generic workflow action string, so the
            // first line is never blank.
            if( actionText == null || actionText.equals("") )
                actionText = context.getString(R.string.workflow_action);

            action.setText( actionText );

            TextView user = rowView.findViewById(R.id.history_second_line );

            // String concatenation prints "null" for a missing User or Date instead of failing.
            String userAndDate =step.get("User") + ", " + step.get("Date");
            user.setText(userAndDate);
        }

        return rowView;
    }

    public View fieldRow(int position, LayoutInflater inflater, ViewGroup parent ) {
        final View rowView = inflater.inflate(R.layout.layout_doc_class_field, parent, false);

        if (rowView != null) {

            Map<String, Object> field = getItem(position);

            TextInputLayout fieldName = rowView.findViewById(R.id.field_name);
            fieldName.setHint( (String)field.get("Name") );

            TextView fieldValue = rowView.findViewById(R.id.field_value);
            fieldValue.setText( (String)field.get("Value"));
        }

        return rowView;
    }

    public View stampRow(int position, LayoutInflater inflater, ViewGroup parent ) {
        final View rowView = inflater.inflate(R.layout.mail_stamp_row, parent, false);

        if (rowView != null) {

            Map<String, Object> stamp = getItem(position);

            TextView task = rowView.findViewById(R.id.stamp_name);
            task.setText((String) stamp.get("StampName"));
        }

        return rowView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // convertView is never reused: each call inflates a new row, and the empty view is
        // inflated up front even when a typed row is returned.
        final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View emptyView = inflater.inflate(R.layout.empty, parent, false);

        Map<String, Object> currentRow = getItem(position);
        if( currentRow == null )
            return emptyView;

        // Tags are compared with ==, which matches because the list builders store these same
        // constant instances. An equal string built elsewhere would fall through to the empty
        // view.
        if (currentRow.get( TO_DISPLAY) == MAILBODY)
            return mailInfo(inflater, parent);

        if( currentRow.get(TO_DISPLAY ) == PLACEHOLDER)
            return captionRow( inflater, parent, ( String)currentRow.get( CONTENT), currentRow.containsKey(HAS_BUTTON), position );

        if( currentRow.get( TO_DISPLAY ) == EMPTY_ROW)
            return emptyRow( inflater, parent, ( String)currentRow.get( CONTENT) );

        if (currentRow.get(TO_DISPLAY ) == DOCUMENT)
            return documentRow( position, inflater, parent );

        if (currentRow.get(TO_DISPLAY ) == HISTORY)
            return historyRow( position, inflater, parent );

        if (currentRow.get(TO_DISPLAY ) == FIELD)
            return fieldRow(position, inflater, parent );

        if (currentRow.get(TO_DISPLAY ) == STAMP)
            return stampRow(position, inflater, parent );

        return emptyView;
    }

    public String getWorkflowProcID() {
        return workflowProcID;
    }

    public void setWorkflowProcID(String workflowProcID) {
        this.workflowProcID = workflowProcID;
    }

    public String getWorkflowTaskID() {
        return workflowTaskID;
    }

    public void setWorkflowTaskID(String workflowTaskID) {
        this.workflowTaskID = workflowTaskID;
    }

    public int getWorkflowID() {
        // The value is read as text and parsed as a double before truncation, so "7.0" and "7"
        // both give 7. A missing key throws NullPointerException.
        return (int) Double.parseDouble(mail.get("WorkflowID").toString());
    }

    public boolean isUseExternalWorkFlow() {
        return useExternalWorkFlow;
    }

    public void setUseExternalWorkFlow(boolean useExternalWorkFlow) {
        this.useExternalWorkFlow = useExternalWorkFlow;
    }

    public boolean isWorkflowMail() {
        // Any text other than "true", ignoring case, gives false; a missing key throws
        // NullPointerException on toString.
        return Boolean.parseBoolean(mail.get("IsWorkflowMail").toString());
    }

    /**
     * Orders history maps by the date text under the given key, newest first.
     */
    private class MapComparator implements Comparator<Map<String, Object>>
    {
        private final String key;

        public MapComparator(String key)
        {
            this.key = key;
        }

        public int compare(Map<String, Object> first,
                           Map<String, Object> second)
        {
            // A null map or missing key throws instead of sorting, so every history row passed to
            // the sort needs a Date.
            if(first == null || second == null || first.get(key) == null || second.get(key) == null)
                throw new IllegalArgumentException( "One of the Arguments or its key values are null" );

            String firstValue = (String)first.get(key);
            String secondValue = (String)second.get(key);

            Date firstDate = null;
            Date secondDate = null;

            // A new formatter is made for each comparison, using the "dd.MM.yyyy HH:mm:ss" pattern
            // and the device's default locale. If either value fails to parse, the pair compares
            // as equal.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss",
                    Locale.getDefault());
            try {
                firstDate = sdf.parse(firstValue);
                secondDate = sdf.parse(secondValue);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (firstDate == null || secondDate == null) {
                return 0;
            }

            // The arguments are reversed to sort in descending order: if first is one day later
            // than second, the result is negative, so first sorts ahead.
            return  secondDate.compareTo(firstDate);
        }
    }
}

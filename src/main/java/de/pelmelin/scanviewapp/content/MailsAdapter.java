package de.pelmelin.scanviewapp.content;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.workflow.MailsFragment;
import de.pelmelin.scanviewapp.workflow.WorkflowFilterEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * RecyclerView adapter for the mail list. It supports filtering by workflow state and swipe
 * removal with a three-second undo window.
 */
public class MailsAdapter extends RecyclerView.Adapter
{

    private final Context context;
    private final boolean mIsInbox;
    public int activeMailFilter = WorkflowFilterEnum.WORKFLOW_FILTER_ALL.ordinal();

    private MailsFragment.OnFragmentInteractionListener listener;

    private final ArrayList<Map<String, Object>> displayedMails = new ArrayList<Map<String, Object>>();
    private final ArrayList<Map<String, Object>> itemsPendingRemoval = new ArrayList<Map<String, Object>>();
    private final Handler handler = new Handler(); // hanlder for running delayed runnables
    Map< Map<String, Object>, Runnable> pendingRunnables = new HashMap< Map<String, Object>, Runnable>(); // map of items to pending runnables, so we can cancel a removal if need be

    private boolean undoOn; // is undo on
    private ArrayList<Map<String, Object>> rawMails;

    public MailsAdapter( final Context context, final ArrayList<Map<String, Object>> newMails, boolean isInbox) {
        super();
        this.context = context;
        setContent(newMails);
        this.mIsInbox = isInbox;
    }

    /**
     * WORKFLOW_FILTER_ALL restores all raw mails; other filters rebuild the list. No notify call
     * is made here, so the caller must refresh the view.
     */
    public void setFilter(int newFilter) {

        this.activeMailFilter = newFilter;
        if (newFilter == WorkflowFilterEnum.WORKFLOW_FILTER_ALL.ordinal()) {
            displayedMails.clear();
            displayedMails.addAll(rawMails);
        }
        else {
            applyFilter(newFilter);
        }
    }

    /**
     * Replaces the shown list. rawMails keeps the caller's list by reference.
     */
    public void setContent( final ArrayList<Map<String, Object>> newMails) {
        rawMails = newMails;
        displayedMails.clear();
        displayedMails.addAll(newMails);

    }

    private void applyFilter(int newFilter) {

        // With no raw mails the shown list is left untouched rather than cleared.
        if (rawMails.size() < 1)
            return;

        displayedMails.clear();
        for (Map<String, Object> mail : rawMails) {
            // The first mail without the flag stops filtering, leaving only the mails matched so
            // far.
            if (mail.get("IsWorkflowMail") == null)
                return;

            // A filter value other than WORKFLOW and WORKFLOW_NOT_DONE matches nothing and leaves
            // the list empty. WorkflowDone is unboxed only for workflow mails when the first
            // branch fails.
            if ((boolean) mail.get("IsWorkflowMail")
                    && newFilter == WorkflowFilterEnum.WORKFLOW_FILTER_WORKFLOW.ordinal()) {
                displayedMails.add(mail);
            }

            else if ((boolean) mail.get("IsWorkflowMail")
                    && !(boolean) mail.get("WorkflowDone")
                    && newFilter == WorkflowFilterEnum.WORKFLOW_FILTER_WORKFLOW_NOT_DONE.ordinal()) {
                displayedMails.add(mail);
            }
        }
    }


    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MailViewHolder(parent);
    }

    public Map<String, Object> getItem(int position) {
        return displayedMails.get(position);
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        MailViewHolder holder = (MailViewHolder)viewHolder;
        final Map<String, Object> mail = displayedMails.get(position);

        // Every mail must carry the three Boolean flags, even non-workflow mails, or unboxing
        // throws NullPointerException.
        boolean isWorkFlowDone = (boolean) mail.get("WorkflowDone");
        boolean isWorkFlowOverdue = (boolean) mail.get("WorkflowOverDue");
        if( (boolean) mail.get("IsWorkflowMail") )
        {
            if(isWorkFlowDone)
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.mail_wf_done_icon));
            else if(isWorkFlowOverdue)
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.mail_wf_overdue_icon));
            else
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.mail_wf_todo_icon));
        }
        else{
            holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.mail_unread_icon));
        }
        holder.textViewCaption.setText((String) mail.get("Subject"));
        String senderAndDate = String.format("%s, %s", mail.get("SenderName"), mail.get("SendDate"));
        holder.textViewDetail.setText(senderAndDate);
        holder.itemView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onMailSelect(mail, mIsInbox);
                }
            }
        });

        holder.itemView.setTag(mail);

        // Membership is checked with List.contains, which compares by map equality, not identity,
        // so two equal mail maps share the pending state.
        if (itemsPendingRemoval.contains(mail)) {
            // we need to show the "undo" state of the row
            holder.itemView.setBackgroundColor(Color.RED);
            holder.textViewCaption.setVisibility(View.GONE);
            holder.textViewDetail.setVisibility(View.GONE);
            holder.undoButton.setVisibility(View.VISIBLE);
            holder.undoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // user wants to undo the removal, let's cancel the pending task
                    Runnable pendingRemovalRunnable = pendingRunnables.get(mail);
                    pendingRunnables.remove(mail);
                    if (pendingRemovalRunnable != null)
                        handler.removeCallbacks(pendingRemovalRunnable);
                    itemsPendingRemoval.remove(mail);
                    // this will rebind the row in "normal" state
                    notifyItemChanged(displayedMails.indexOf(mail));
                }
            });
        } else {
            // we need to show the "normal" state
            holder.itemView.setBackgroundColor(Color.WHITE);
            holder.textViewCaption.setVisibility(View.VISIBLE);
            holder.textViewDetail.setVisibility(View.VISIBLE);
            holder.undoButton.setVisibility(View.GONE);
            holder.undoButton.setOnClickListener(null);
        }
    }

    // Return the total count of items
    @Override
    public int getItemCount() {
        return displayedMails.size();
    }

    public void setListener( MailsFragment.OnFragmentInteractionListener listener) {
        this.listener = listener;
    }

    public boolean isUndoOn() {
        return undoOn;
    }

    public void setUndoOn(boolean undoOn) {
        this.undoOn = undoOn;
    }

    public boolean isPendingRemoval(int position) {
        final Map<String, Object> item = displayedMails.get(position);
        return itemsPendingRemoval.contains(item);
    }

    /**
     * Repeat calls for a row already pending do nothing, so only one removal runnable is ever
     * scheduled per mail. The runnable is stored so that undo can cancel it.
     */
    public void pendingRemoval(int position) {
        final Map<String, Object> item = displayedMails.get(position);
        if (!itemsPendingRemoval.contains(item)) {
            itemsPendingRemoval.add(item);
            notifyItemChanged(position);

            // this will redraw row in "undo" state
            // let's create, store and post a runnable to remove the item
            Runnable pendingRemovalRunnable = new Runnable() {
                @Override
                public void run() {
                    // The index is looked up again when the runnable fires, because earlier
                    // removals may have shifted positions. A mail that a filter has hidden by then
                    // is taken from the raw mails and deleted all the same.
                    if (displayedMails.contains(item)) {
                        remove(displayedMails.indexOf(item));
                    } else if (rawMails.remove(item)) {
                        itemsPendingRemoval.remove(item);
                        if (listener != null)
                            listener.onDeleteMail((String) item.get("ID"), "0");
                    }
                }
            };
            handler.postDelayed(pendingRemovalRunnable, 3000);
            pendingRunnables.put(item, pendingRemovalRunnable);
        }
    }

    /**
     * Removal also deletes the mail on the server side through the listener, passing "0" as the
     * second argument. The row is taken out of rawMails as well, so no filter shows it again.
     */
    public void remove(int position) {
        Map<String, Object> item = displayedMails.get(position);
        itemsPendingRemoval.remove(item);
        if( displayedMails.contains(item)) {
            displayedMails.remove(position);
            rawMails.remove(item);
            if( listener != null )
                listener.onDeleteMail((String)item.get("ID"), "0");
            notifyItemRemoved(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class MailViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView textViewCaption;
        TextView textViewDetail;
        Button undoButton = null;

        MailViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.mail_row, parent, false));
            this.icon = itemView.findViewById(R.id.icon);
            this.textViewCaption = itemView.findViewById(R.id.mails_subject);
            this.textViewDetail = itemView.findViewById(R.id.mails_second_line);
            this.undoButton = itemView.findViewById(R.id.undo_button);
        }
    }

}

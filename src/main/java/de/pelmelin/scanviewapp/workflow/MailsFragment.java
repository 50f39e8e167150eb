package de.pelmelin.scanviewapp.workflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.content.MailsAdapter;
import de.pelmelin.scanviewapp.helpers.ScanviewAsyncTask;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;
import de.pelmelin.scanviewapp.utils.Constants;

import java.util.ArrayList;
import java.util.Map;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class MailsFragment extends Fragment {
    /**
     * Request code matched in onActivityResult; the filter screen must answer with result code
     * 1001 for the new filter to be taken over.
     */
    private static final int REQUEST_CODE_START_FILTER = 121;
    private ScanviewCaller scanviewCaller = new ScanviewCaller();
    private boolean doNotShowRefreshIcon;
    private int mailRequest;
    /**
     * 0 means current inbox mails, any other value fetches reminders only; it survives only as
     * long as this instance and is sent to the filter screen as its starting choice.
     */
    private int mFilter = Constants.FILTER_CURRENT_MESSAGE;
    private TextView mTvFilterText;

    private OnFragmentInteractionListener mListener;
    private MailsAdapter mailsAdapter;
    private GetScanviewMailsTask scanviewTask;
    private RecyclerView mRecyclerView;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MailsFragment() {
    }

    @SuppressWarnings("unused")
    public static MailsFragment newInstance() {
        MailsFragment fragment = new MailsFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are required: getArguments() returning null here throws, so callers must
        // always set "Inbox_Outbox" before the fragment is attached.
        mailRequest = getArguments().getInt("Inbox_Outbox");
        // The adapter starts empty and is filled by getMails(); the boolean tells it whether rows
        // are shown as inbox mail.
        mailsAdapter = new MailsAdapter(getActivity(), new ArrayList<Map<String, Object>>(), mailRequest == Constants.INBOX_INTENT_ID);
        // mListener is set in onAttach, which runs before onCreate, so the adapter gets the
        // hosting activity here.
        mailsAdapter.setListener(mListener);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mails_list, container, false);

        // Read again because WorkSpace reuses one instance and may replace its arguments between
        // visits.
        mailRequest = getArguments().getInt("Inbox_Outbox");

        View filterStrip = view.findViewById(R.id.view_filter_strip);
        mTvFilterText = view.findViewById(R.id.tv_filter_text);

        // The filter strip is only offered for the inbox; for the outbox it keeps the layout's
        // default visibility.
        if(mailRequest == Constants.INBOX_INTENT_ID) {
            filterStrip.setVisibility(View.VISIBLE);
        }

        doNotShowRefreshIcon = getArguments().getBoolean("DoNotShowRefreshIcon", false);
        RecyclerView recyclerView = view.findViewById(R.id.mail_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mailsAdapter);
        this.mRecyclerView = recyclerView;


        // Both helpers use mRecyclerView, so it must be assigned before these calls.
        setUpItemTouchHelper();
        setUpAnimationDecoratorHelper();

        recyclerView.setHasFixedSize(true);



        filterStrip.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), InboxMailFilterActivity.class);
            intent.putExtra("filter", mFilter);
            startActivityForResult(intent, REQUEST_CODE_START_FILTER);
        });

        return view;
    }

    /**
     * Set up the {@link ItemTouchHelper} which enables swipe to dismiss
     * functionality for {@link RecyclerView.ViewHolder}s.
     */
    private void setUpItemTouchHelper() {

        // Only left swipes are enabled; drag-to-move is disabled by onMove returning false.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0 , ItemTouchHelper.LEFT) {

            // we want to cache these and not allocate anything repeatedly in the onChildDraw method
            Drawable background;
            Drawable xMark;
            int xMarkMargin;
            boolean initiated;

            // Drawables and margin are created lazily on first draw, since getActivity() is needed
            // and allocation inside onChildDraw would run every frame.
            private void init() {
                background = new ColorDrawable(Color.RED);
                xMark = ContextCompat.getDrawable(getActivity(), R.drawable.ic_clear);
                xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                xMarkMargin = (int) getActivity().getResources().getDimension(R.dimen.clear_margin);
                initiated = true;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // An item already waiting for undo cannot be swiped a second time; returning 0
                // disables swiping for that row.
                int position = viewHolder.getAdapterPosition();
                MailsAdapter inboxMailsAdapter = (MailsAdapter) recyclerView.getAdapter();
                if (inboxMailsAdapter.isUndoOn() && inboxMailsAdapter.isPendingRemoval(position)) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                int swipedPosition = viewHolder.getAdapterPosition();
                View item = viewHolder.itemView;
                // The row tag must be the mail map; a missing "IsWorkflowMail" or "WorkflowDone"
                // entry unboxes null and throws.
                Map<String, Object> tag = (Map<String, Object>) item.getTag();
                Boolean workflow = (Boolean) tag.get("IsWorkflowMail");
                Boolean workflowDone = (Boolean) tag.get("WorkflowDone");
                // Workflow mails can only be removed once their workflow is done; otherwise the
                // swipe changes nothing in the adapter.
                if(!workflow ||(workflow && workflowDone)) {
                    MailsAdapter inboxMailsAdapter = (MailsAdapter) mRecyclerView.getAdapter();
                    boolean undoOn = inboxMailsAdapter.isUndoOn();
                    // With undo on the row is only marked; otherwise it is removed at once.
                    if (undoOn) {
                        inboxMailsAdapter.pendingRemoval(swipedPosition);
                    } else {
                        inboxMailsAdapter.remove(swipedPosition);
                    }
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;

                // this method also gets called for viewholders that are already swiped away
                if (viewHolder.getAdapterPosition() == -1) {
                    // not interested in those
                    return;
                }

                if (!initiated) {
                    init();
                }



                // draw red background
                Map<String, Object> tag = (Map<String, Object>) itemView.getTag();
                Boolean workflow = (Boolean) tag.get("IsWorkflowMail");
                Boolean workflowDone = (Boolean) tag.get("WorkflowDone");
                // Same rule as onSwiped: rows that cannot be removed get no red background and,
                // since super is skipped, do not move either.
                if(!workflow ||(workflow && workflowDone)) {
                    // dX is negative for a left swipe, so the red area runs from the right edge
                    // leftwards by the swiped distance, e.g. right 1080 and dX -300 give 780 to
                    // 1080.
                    background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                    background.draw(c);

                    // draw x mark
                    int itemHeight = itemView.getBottom() - itemView.getTop();
                    int intrinsicWidth = xMark.getIntrinsicWidth();
                    // Height is taken from the intrinsic width, so the mark is drawn as a square.
                    int intrinsicHeight = xMark.getIntrinsicWidth();

                    int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
                    int xMarkRight = itemView.getRight() - xMarkMargin;
                    // Centres the mark vertically, e.g. item height 120 and mark 48 gives an
                    // offset of 36.
                    int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                    int xMarkBottom = xMarkTop + intrinsicHeight;
                    xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

                    xMark.draw(c);

                    // let the default implementation move the swiped view
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }

        };
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    /**
     * We're gonna setup another ItemDecorator that will draw the red background in the empty space while the items are animating to their new positions
     * after an item is removed.
     */
    private void setUpAnimationDecoratorHelper() {
        // Fills the gap left by a removed row with red while the remaining rows animate into
        // place.
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            // we want to cache this and not allocate anything repeatedly in the onDraw method
            Drawable background;
            boolean initiated;

            private void init() {
                background = new ColorDrawable(Color.RED);
                initiated = true;
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

                if (!initiated) {
                    init();
                }

                // only if animation is in progress
                if (parent.getItemAnimator().isRunning()) {

                    // some items might be animating down and some items might be animating up to close the gap left by the removed item
                    // this is not exclusive, both movement can be happening at the same time
                    // to reproduce this leave just enough items so the first one and the last one would be just a little off screen
                    // then remove one from the middle

                    // find first child with translationY > 0
                    // and last one with translationY < 0
                    // we're after a rect that is not covered in recycler-view views at this point in time
                    View lastViewComingDown = null;
                    View firstViewComingUp = null;

                    // this is fixed
                    int left = 0;
                    int right = parent.getWidth();

                    // this we need to find out
                    int top = 0;
                    int bottom = 0;

                    // find relevant translating views
                    int childCount = parent.getLayoutManager().getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = parent.getLayoutManager().getChildAt(i);
                        // The last child with negative translation and the first with positive
                        // translation bound the uncovered gap.
                        if (child.getTranslationY() < 0) {
                            // view is coming down
                            lastViewComingDown = child;
                        } else if (child.getTranslationY() > 0) {
                            // view is coming up
                            if (firstViewComingUp == null) {
                                firstViewComingUp = child;
                            }
                        }
                    }

                    // If no child is translating, top and bottom stay 0 and an empty rect is
                    // drawn.
                    if (lastViewComingDown != null && firstViewComingUp != null) {
                        // views are coming down AND going up to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    } else if (lastViewComingDown != null) {
                        // views are going down to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = lastViewComingDown.getBottom();
                    } else if (firstViewComingUp != null) {
                        // views are coming up to fill the void
                        top = firstViewComingUp.getTop();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    }

                    background.setBounds(left, top, right, bottom);
                    background.draw(c);

                }
                super.onDraw(c, parent, state);
            }

        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Cleared first so menu items from the activity or earlier inflation are not duplicated.
        menu.clear();

        if (doNotShowRefreshIcon) {
            inflater.inflate(R.menu.all, menu);
        } else {
            inflater.inflate(R.menu.workflow, menu);
            // Filter action is inbox only, matching the filter strip.
            menu.findItem(R.id.action_filter).setVisible(mailRequest == Constants.INBOX_INTENT_ID);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_refresh:
                refresh();
                break;
            case R.id.action_filter:
                filter();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void filter() {
        // Ignored while a fetch is running; scanviewTask stays null while only the mails handed
        // over in InboxMailsHolder were shown.
        if (scanviewTask != null && scanviewTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }

        selectMailsFilter();
    }

    /**
     * Select how to filter mails and apply the selected filter.
     */
    public void selectMailsFilter() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        dialogBuilder.setTitle(getString(R.string.select_filter))
                .setSingleChoiceItems(getResources().getStringArray(R.array.workflow_filters), mailsAdapter.activeMailFilter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        applyFilter(which);
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Apply an already selected filter.
     *
     * @param which Filter ID within R.array.workflow_filters.
     */
    public void applyFilter(int which) {
        mailsAdapter.setFilter(which);
        mailsAdapter.notifyDataSetChanged();
        // Title shows the item count, so it is updated after the filter changes the adapter.
        setTitle();
    }


    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(getString(R.string.inbox_mails));

        // Runs on every start, so returning to the fragment either takes cached data or fetches
        // again.
        getMails();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (scanviewTask != null) {
            // Stops the network request of a running fetch when the fragment is no longer visible.
            scanviewTask.cancelNetworkConnection();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void setTitle() {
        getActivity().setTitle(getString(R.string.inbox_mails) + " (" + mailsAdapter.getItemCount() + ")");
    }

    private void getMails() {
        // Data left in InboxMailsHolder is used once and then cleared, so the next start fetches
        // from the server.
        if (InboxMailsHolder.getInstance().getData() != null) {
            mailsAdapter.setContent(InboxMailsHolder.getInstance().getData());
            mailsAdapter.notifyDataSetChanged();
            InboxMailsHolder.getInstance().setData(null);
            setTitle();
        } else {

            scanviewTask = new GetScanviewMailsTask();
            scanviewTask.setContext(getActivity());
            scanviewTask.setView(getView());
            scanviewTask.execute();
        }
    }

    public void refresh() {
        // A refresh is ignored while the previous fetch is still running.
        if (scanviewTask == null || scanviewTask.getStatus() == AsyncTask.Status.FINISHED) {
            getMails();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        void onMailSelect(Map<String, Object> content, boolean asInbox);

        void onDeleteMail(String mailId, String mailOrigin);
    }




    private class GetScanviewMailsTask extends ScanviewAsyncTask<Void, Void, ArrayList<Map<String, Object>>> {

        /**
         * Always false here, so fetches ask for all mails rather than only new ones.
         */
        public boolean onlyNew = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showActionBarSpinner(getActivity());
        }

        @Override
        protected ArrayList<Map<String, Object>> doInBackground(Void... voids) {
            scanviewCaller.setupScanview(this.context);
            ArrayList<Map<String, Object>> ret = null;

            if (mailRequest == Constants.INBOX_INTENT_ID) {
                if (mFilter == Constants.FILTER_CURRENT_MESSAGE) {
                    ret = scanviewCaller.scanview.fetchInboxMails(onlyNew);
                } else {
                    ret = scanviewCaller.scanview.fetchReminders();
                }
            } else {
                ret = scanviewCaller.scanview.fetchOutboxMails(onlyNew);
            }

            // Only a successful response updates the stored session.
            if (ret != null) {
                scanviewCaller.saveScanviewSessionFromResponse(this.context);
            }

            return ret;
        }

        @Override
        protected void onPostExecute(ArrayList<Map<String, Object>> ret) {
            hideActionBarSpinner(getActivity());

            // A null result shows an error; a cancelled task keeps the old list without a message.
            if (ret == null || doCancel) {
                if (ret == null) {
                    showToastError(getString(R.string.no_mails_found));
                }

                return;
            }

            mailsAdapter.setContent(ret);

            // Re-applies the active filter to the fresh list, which also updates the title.
            applyFilter(mailsAdapter.activeMailFilter);
            mailsAdapter.notifyDataSetChanged();
            setTitle();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // mFilter changes only for the filter screen's result code 1001; any other result keeps
        // the current filter.
        if (requestCode == REQUEST_CODE_START_FILTER && resultCode == Constants.RESULT_CODE_FILTER_INBOX) {
            mFilter = data.getIntExtra("filter", 0);
            mTvFilterText.setText(mFilter == Constants.FILTER_CURRENT_MESSAGE ? getString(R.string.lbl_current_messages) : getString(R.string.lbl_reminders_only));

            // trigger new network call
            if (scanviewTask != null && scanviewTask.getStatus() != AsyncTask.Status.FINISHED) {
                scanviewTask.cancelNetworkConnection();
            }

            scanviewTask = new GetScanviewMailsTask();
            scanviewTask.setContext(getActivity());
            scanviewTask.setView(getView());
            scanviewTask.execute();
        }
    }

}

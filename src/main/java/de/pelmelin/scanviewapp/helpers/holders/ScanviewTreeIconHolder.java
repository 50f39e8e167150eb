/*
 * Builds a tree row with an arrow slot that shows folder images, a side image that uses the item's
 * icon as a drawable resource directly, and the node text. A non-empty search term highlights the
 * text and forces the node open. The three folder images live in one static map shared by all
 * instances, and setToggleIcons replaces them for every row built or toggled afterwards.
 * createNodeView records the arrow view and the child flag that toggle depends on, so toggle must
 * follow createNodeView on the same holder.
 */
package de.pelmelin.scanviewapp.helpers.holders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.unnamed.b.atv.model.TreeNode;

import de.pelmelin.scanviewapp.R;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link TreeNode} view holder designed to display an icon indicating its expansion state,
 * an icon from {@link IconTreeItem}, text from {@link IconTreeItem} and a clickable image which
 * reacts to a specific onSearch event
 */
public class ScanviewTreeIconHolder<T> extends TreeNode.BaseNodeViewHolder<ScanviewTreeIconHolder.IconTreeItem<T>> {

    boolean hasChildren;

    private ImageView arrowView;
    /**
     * Starts with the folder icons from the static block until setToggleIcons swaps them.
     */
    private static Map<String, Integer> toggleIcons = new HashMap<>();

    private OnSearchClickListener listener;

    private static final String OPENED = "OPENED";
    private static final String CLOSED = "CLOSED";
    private static final String NEUTRAL = "NEUTRAL";

    static {
        toggleIcons.put(NEUTRAL, R.mipmap.folder_icon);
        toggleIcons.put(OPENED, R.mipmap.folder_opened_icon);
        toggleIcons.put(CLOSED, R.mipmap.folder_closed_icon);
    }

    public static void setToggleIcons(int neutral, int opened, int closed) {
        // Clearing first keeps exactly the three state keys. Rows already drawn keep their old
        // images until they are rebuilt or toggled.
        toggleIcons.clear();
        toggleIcons.put(NEUTRAL, neutral);
        toggleIcons.put(OPENED, opened);
        toggleIcons.put(CLOSED, closed);
    }

    public ScanviewTreeIconHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, IconTreeItem<T> value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.layout_icon_node, null, false);
        TextView nodeValue = view.findViewById(R.id.node_value);
        nodeValue.setText(value.text);

        // Highlight searchValue in layout
        int searchColor = (value.text.toLowerCase().contains(value.searchValue.toLowerCase()) && !"".equals(value.searchValue)) ?
                ContextCompat.getColor(context, R.color.metasonic_lightblue)
                : ContextCompat.getColor(context, R.color.black);
        // A non-empty term expands the node before the arrow is picked, so a matching parent shows
        // the opened folder.
        if (!"".equalsIgnoreCase(value.searchValue)) {
            node.setExpanded(true);
        }
        // The text is light blue only for a non-empty term found ignoring case, for example text
        // Scans with term CAN; otherwise it is black.
        nodeValue.setTextColor(searchColor);

        hasChildren = node.getChildren().size() > 0;

        arrowView = view.findViewById(R.id.arrow_icon);

        // Leaves get the neutral folder, while parents get opened or closed by expansion state.
        if (node.getChildren().size() > 0) {
            if (node.isExpanded())
                arrowView.setImageResource(toggleIcons.get(OPENED));
            else
                arrowView.setImageResource(toggleIcons.get(CLOSED));
        } else {
            arrowView.setImageResource(toggleIcons.get(NEUTRAL));
        }

        // Read by the click lambda at click time, and a null listener makes taps do nothing.
        listener = value.listener;

        ImageView search = view.findViewById(R.id.search_docs);
        // The icon value is passed straight in as a drawable resource id, with no lookup.
        search.setImageResource(value.icon);
        if (value.selectable) {
            // The tag lets the listener recover the node's item from the clicked view.
            search.setTag(value.item);
            search.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onSearch(v);
                }
            });
        } else {
            // Non-selectable nodes hide the image, so no tap reaches the listener.
            search.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void toggle(boolean active) {
        // Only rows built with children change image; leaves keep the neutral folder.
        if (hasChildren)
            arrowView.setImageResource(toggleIcons.get(active ? OPENED : CLOSED));
    }

    public static class IconTreeItem<T> {
        public int icon;
        public String text;
        public T item;
        public boolean selectable;
        public OnSearchClickListener listener;
        /**
         * Package-private; the shorter constructor sets it to an empty string, which turns off
         * highlighting and forced expansion.
         */
        String searchValue;


        public IconTreeItem(int icon, String text, T item, OnSearchClickListener listener, boolean selectable) {
            this(icon, text, item, listener, selectable, "");
        }

        public IconTreeItem(int icon, String text, T item, OnSearchClickListener listener, boolean selectable, String searchValue) {
            this.icon = icon;
            this.text = text;
            this.listener = listener;
            this.item = item;
            this.selectable = selectable;
            this.searchValue = searchValue;
        }

    }

    public interface OnSearchClickListener {
        void onSearch(View view);
    }
}

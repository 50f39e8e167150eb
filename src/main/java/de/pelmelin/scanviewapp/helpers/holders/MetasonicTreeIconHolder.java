/*
 * Renders a tree node as a row with an expand-state arrow, a document-class icon and the node
 * text, and highlights the text and forces the node open when a search term is set. createNodeView
 * builds the row and stores the arrow view and whether the node has children. toggle later reuses
 * both fields, so it must run only after createNodeView on the same holder. Taps on the icon go to
 * the item's listener, with the item as the view's tag.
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
import de.pelmelin.scanviewapp.helpers.DocClassTypes;

import java.util.HashMap;
import java.util.Map;

public class MetasonicTreeIconHolder<T> extends TreeNode.BaseNodeViewHolder<MetasonicTreeIconHolder.IconTreeItem<T>> {
    boolean hasChildren;

    private ImageView arrowView;
    /**
     * Shared by every holder; it maps each arrow state to a drawable resource.
     */
    private static Map<String, Integer> toggleIcons = new HashMap<>();

    /**
     * Static but rebuilt by each constructor call. createNodeView looks up IconTreeItem.icon here,
     * so that value must be one of the four class type keys, since a missing key yields null,
     * which cannot be unboxed.
     */
    private static Map<Integer, Integer> docClassIcons;

    private OnSearchClickListener listener;

    private static final String OPENED = "OPENED";
    private static final String CLOSED = "CLOSED";
    private static final String NEUTRAL = "NEUTRAL";

    static {
        toggleIcons.put(OPENED, R.drawable.ic_keyboard_arrow_up);
        toggleIcons.put(CLOSED, R.drawable.ic_keyboard_arrow_down_black);
        toggleIcons.put(NEUTRAL, R.drawable.ic_chevron_right);
    }

    public MetasonicTreeIconHolder(Context context) {
        super(context);
        docClassIcons = new HashMap<>();
        docClassIcons.put(DocClassTypes.ParentOnlyClass, R.mipmap.doc_class_icon_grey);
        docClassIcons.put(DocClassTypes.ParentWithDocuments, R.mipmap.doc_class_icon);
        docClassIcons.put(DocClassTypes.ParentWithoutDocuments, R.mipmap.doc_class_without_doc_icon);
        docClassIcons.put(DocClassTypes.Normal, R.mipmap.doc_class_icon);
    }

    @Override
    public View createNodeView(TreeNode node, IconTreeItem value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.layout_icon_node, null, false);
        TextView tvValue = view.findViewById(R.id.node_value);
        tvValue.setText(value.text);

        // Highlight searchValue in layout
        int searchColor = (value.text.toLowerCase().contains(value.searchValue.toLowerCase()) && !"".equals(value.searchValue)) ?
                ContextCompat.getColor(context, R.color.metasonic_lightblue)
                : ContextCompat.getColor(context, R.color.black);
        // Any non-empty search term expands the node before the arrow is chosen below, so a
        // matching parent shows the OPENED arrow.
        if (!"".equalsIgnoreCase(value.searchValue)) {
            node.setExpanded(true);
        }
        // The text is light blue only when the term is non-empty and occurs in it ignoring case,
        // for example text Invoices with term VOI; otherwise it is black.
        tvValue.setTextColor(searchColor);

        hasChildren = node.getChildren().size() > 0;

        arrowView = view.findViewById(R.id.arrow_icon);

        // Leaf nodes get the neutral chevron, while parents show up or down by expansion state.
        if (node.getChildren().size() > 0) {
            if (node.isExpanded())
                arrowView.setImageResource(toggleIcons.get(OPENED));
            else
                arrowView.setImageResource(toggleIcons.get(CLOSED));
        } else {
            arrowView.setImageResource(toggleIcons.get(NEUTRAL));
        }

        // The click handler reads this field at click time, and a null listener makes taps do
        // nothing.
        listener = value.listener;
        ImageView search = view.findViewById(R.id.search_docs);
        search.setImageResource(docClassIcons.get(value.icon));
        if (value.selectable) {
            search.setTag(value.item);
            search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onSearch(view);
                    }
                }
            });
        } else {
            // Non-selectable nodes hide the icon, so no tap reaches the listener.
            search.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void toggle(boolean active) {
        // Only rows built with children switch arrows; leaves keep the chevron.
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
         * Package-private; the five-argument constructor sets it to an empty string, which turns
         * off highlighting and forced expansion.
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

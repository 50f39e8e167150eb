/*
 * Builds the side-drawer menu for a ListView. Position 0 is a logo header, and each later position
 * n shows menu entry n-1 with an icon and a background taken from two typed-array resources.
 * getView makes a new holder on every call through onCreateViewHolder and fills it through
 * onBindViewHolder, so convertView is never reused. The public constants name menu positions, and
 * currentPosition is left for the owner to track the selection. Entries beyond the icon array show
 * their text with a fixed suffix in the separator color instead of an icon.
 */
package de.pelmelin.scanviewapp.content;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.pelmelin.scanviewapp.R;

/**
 * The main menu in the side drawer.
 */
public class DrawerAdapter extends BaseAdapter {

    /**
     * View types; getItemViewType returns only Header and Item.
     */
    private static final int Header = 0;
    private static final int Item = 1;
    private static final int InvisibleItem = 2;

    private final Context mContext;
    /**
     * Icons are indexed by menu entry, so icon i belongs to entry i at list position i+1.
     */
    private final TypedArray iconArray;
    private final String[] menuItems;
    private final TypedArray itemsBackgroundArray;

    /**
     * Menu positions as list positions, counting the header at 0; HOME is the first entry.
     */
    public static final int UNKNOWN_POSITION = -1;
    public static final int HOME = 1;
    public static final int DOC_CLASSES = 2;
    public static final int USER_FOLDERS = 3;
    public static final int MAILBOX = 4;
    public static final int LOCAL_DOCS = 5;
    public static final int SETTINGS = 6;
    public static final int IMPRINT = 7;
    public static final int LOGGING = 8;
    public static final int LOGOUT = 9;

    /**
     * Not read or written in this class.
     */
    public int currentPosition = UNKNOWN_POSITION;

    public static final int ADD_ITEM = 10;

    public DrawerAdapter(Context context, String[] menuEntries) {
        this.menuItems = menuEntries;
        this.mContext = context;

        iconArray = context.getResources().obtainTypedArray(R.array.drawer_icon_array);
        itemsBackgroundArray = context.getResources().obtainTypedArray(R.array.drawer_items_background);
    }

    @Override
    public int getCount() {
        // For example, 9 menu entries give 10 rows, with positions 0 to 9.
        return menuItems.length + 1;  // +1 because of Header
    }

    @Override
    public Object getItem(int position) {
        // Position 0 is the header and has no entry, so callers ask only for positions from 1.
        return menuItems[position - 1];  // -1 because of Header
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the views of one row; which fields are set depends on holderId, and the others stay
     * null.
     */
    public static class ViewHolder {
        TextView item;
        ImageView itemIcon;
        ImageView headerImage;
        View itemView;
        int holderId;

        public ViewHolder(View itemView, int holderId) {
            this.itemView = itemView;

            if(holderId == Header) {
                this.headerImage = itemView.findViewById(R.id.drawer_header_icon);
                this.holderId = Header;
            }
            else if (holderId == Item) {
                this.itemIcon = itemView.findViewById(R.id.drawer_icon);
                this.item = itemView.findViewById(R.id.menu_entry);
                this.holderId = Item;
            }
            else
                this.holderId = InvisibleItem;
        }
    }

    /**
     * Inflates the layout for the view type without attaching it to parent; any type other than
     * Item or Header gets the invisible row.
     */
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder;
        View itemView;
        if (viewType == Item) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_list_item, parent, false);
            viewHolder = new ViewHolder(itemView, viewType);
        }
        else if (viewType == Header) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_list_header, parent, false);

            viewHolder = new ViewHolder(itemView, viewType);
        }
        else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.invisible_row, parent, false);
            viewHolder = new ViewHolder(itemView, viewType);
        }

        return viewHolder;
    }

    /**
     * Fills a holder by its type. The header gets the logo at half of 280 dp. Items get their icon
     * and text when the icon array covers the position.
     */
    public void onBindViewHolder(ViewHolder holder, int listPosition) {

        if (holder.holderId == Header) {
            holder.headerImage.setImageResource(R.drawable.metasonic_doc_suite_logo);
            holder.headerImage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_drawer_background));
            // For example, at density 2.0 this is 560 px halved to 280 px.
            holder.headerImage.getLayoutParams().width = convertDpToPx(mContext, 280) / 2;

            holder.headerImage.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        else if (holder.holderId == Item) {
            // For example, with 8 icons, positions 1 to 8 show icon and text. Position 9 takes the
            // else branch and shows its text with the suffix.
            if (iconArray.length() >= listPosition) {
                holder.itemIcon.setImageResource(iconArray.getResourceId(listPosition - 1, -1));
                holder.item.setText(menuItems[listPosition - 1]);
            }
            else {
                // entries without icon show the app version
                holder.item.setText(menuItems[listPosition - 1].concat(" ").concat("7.3.3").concat(" (46)"));
                holder.item.setTextColor(ContextCompat.getColor(mContext, R.color.separator_color));
            }
            // The background is set only when the background array has an entry for this menu
            // index; otherwise the layout default stays.
            if (itemsBackgroundArray.length() > listPosition - 1)
                holder.itemView.setBackgroundResource(itemsBackgroundArray.getResourceId(listPosition -1, -1));
         }
    }

    /**
     * A row is enabled when the icon array reaches its entry index or the position equals
     * menuItems.length - 1. With 8 icons and 10 entries, positions up to 8 and position 9 pass.
     */
    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position)
                && (iconArray.length() > position - 1
                || (menuItems.length - 1 == position));
    }

    @Override
    public int getItemViewType(int position) {
        return (isPositionHeader(position)) ? Header : Item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = onCreateViewHolder(parent, getItemViewType(position));
        onBindViewHolder(viewHolder, position);
        return viewHolder.itemView;
    }

    /**
     * Multiplies by the screen density and truncates the float toward zero; 280 dp at density 1.5
     * gives 420 px.
     */
    public int convertDpToPx(Context context, float dp){
        return new Float(dp * context.getResources().getDisplayMetrics().density).intValue();
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }
}

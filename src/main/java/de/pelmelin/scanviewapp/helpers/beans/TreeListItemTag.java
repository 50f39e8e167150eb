package de.pelmelin.scanviewapp.helpers.beans;

/**
 * View tag of a list row: the item the row shows and whether the row is drawn as selected.
 */
public class TreeListItemTag<T> {

    private boolean selected;
    private T item;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public T getItem() {
        return item;
    }

    public void setItem(T item) {
        this.item = item;
    }
}

/*
 * Holds one entry of a flattened tree: the wrapped item, its depth level, a flag for whether it
 * has a parent, and an optional parent item. Equality and hashing cover all four values, so two
 * entries match only when flag, level, item and parent all agree.
 */
package de.pelmelin.scanviewapp.helpers.beans;

import java.io.Serializable;

public class TreeListItem<T> implements Serializable {

    private final boolean hasParent;
    private final T item;

    private final int level;
    /**
     * Not final and has no getter; it is set only through the four-argument constructor and is
     * read only by equals and hashCode.
     */
    private T parent;

    public TreeListItem(boolean hasParent, T item, int level) {
        this(hasParent, item, level, null);
    }

    public TreeListItem(boolean hasParent, T item, int level, T parent) {
        super();
        this.hasParent = hasParent;
        this.item = item;
        this.level = level;
        this.parent = parent;
    }

    public boolean isHasParent() {
        return this.hasParent;
    }

    public T getItem() {
        return this.item;
    }

    public int getLevel() {
        return this.level;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TreeListItem)) {
            return false;
        }

        final TreeListItem<?> that = (TreeListItem<?>) o;

        if (this.isHasParent() != that.isHasParent()) {
            return false;
        }
        if (this.getLevel() != that.getLevel()) {
            return false;
        }
        if (!getItem().equals(that.getItem())) {
            return false;
        }
        // Two null parents count as equal, and a null parent never equals a non-null one.
        return this.parent != null ? this.parent.equals(that.parent) : that.parent == null;
    }

    @Override
    public int hashCode() {
        // Folds flag, level, item hash and parent hash in that order with multiplier 31, keeping
        // equal entries at equal hashes; for example, flag true, level 2 and a null parent give
        // ((1*31+2)*31+itemHash)*31, which is 31713 plus 31 times the item hash.
        int result = (this.isHasParent() ? 1 : 0);
        result = 31 * result + this.getLevel();
        result = 31 * result + this.getItem().hashCode();
        result = 31 * result + (this.parent != null ? this.parent.hashCode() : 0);
        return result;
    }
}

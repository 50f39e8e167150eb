package de.pelmelin.scanviewapp.helpers;

/**
 * An enum for all action types of the index.
 */
public enum IndexActionType {
    Search(1),
    Index(2),
    Create(3);

    int indexValue;

    IndexActionType(int indexValue) {
        this.indexValue = indexValue;
    }

    public int getIndexValue() {
        return indexValue;
    }
}

/*
 * Stand-in for the Realm database library (io.realm): the objects a query found, as a list.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    RealmResults(Collection<E> objects) {
        super(objects);
    }

    /** A new list of the same objects ordered by the named field, whose values must be Comparable. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        RealmResults<E> sorted = new RealmResults<>(this);
        Comparator<E> byField = (a, b) -> ((Comparable) Realm.getFieldValue(a, fieldName)).compareTo(Realm.getFieldValue(b, fieldName));
        sorted.sort(sortOrder == Sort.DESCENDING ? byField.reversed() : byField);
        return sorted;
    }
}

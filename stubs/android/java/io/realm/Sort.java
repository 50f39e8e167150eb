/*
 * Stand-in for the Realm database library (io.realm): sort direction of RealmResults.sort.
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}

/*
 * Realm record identified by a string primary key that counts how often it was used; the counter
 * starts at zero and rises by one for each increaseCounter call.
 */
package de.pelmelin.scanviewapp.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Field extends RealmObject {
    @PrimaryKey
    private String id;
    private int accessCounter;

    public Field() {
        accessCounter = 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getAccessCounter() {
        return accessCounter;
    }

    public void increaseCounter() {
        accessCounter++;
    }
}

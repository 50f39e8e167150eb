/*
 * Keeps Field records in separate Realm stores, one per name, and ranks them by access counter.
 * Every method turns the given name into a realm name by dropping slashes and opens that realm. It
 * then either reads rows sorted by accessCounter, highest first, or writes rows in an asynchronous
 * transaction. insertOrUpdateField creates the row for an id and increaseFieldCounter bumps it, so
 * an id has to be inserted before it can be counted. getFields is the only method that skips
 * Realm.init, so initiRealm has to run before it.
 */
package de.pelmelin.scanviewapp.realm;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

public class FieldsDatabase {

    // Class to get the most recent searched fields
    // You can call getInstance to get an instance of the fieldsDatabase.

    private static FieldsDatabase instance = null;
    // Realm database instance to access the records
    private Realm realm;
    // TAG name for logging.
    private static final String TAG = FieldsDatabase.class.getName();

    public static FieldsDatabase getInstance() {
        // Create an instance if there is no instance to work with.
        return instance == null ? new FieldsDatabase() : instance;
    }

    /**
     * Realm.init has to run before any realm is opened; getFields relies on this call because it
     * does not initialise Realm itself.
     */
    public void initiRealm(Context context) {
        Realm.init(context);
    }

    public ArrayList<Field> getFields(String name) {
        // Remove all slashes from the name, it is used as the realm name.
        name = name.replaceAll("/", "");

        // With deleteRealmIfMigrationNeeded, a schema change wipes the stored counters instead of
        // making the open fail.
        RealmConfiguration config = new RealmConfiguration.Builder().name(name).deleteRealmIfMigrationNeeded().build();
        realm = Realm.getInstance(config);

        // Find all fields that are stored in the database and order
        // them descending. Returns a list with all stored fields
        RealmResults<Field> realmResults = realm.where(Field.class).findAll().sort("accessCounter", Sort.DESCENDING);
        realm.beginTransaction();
        ArrayList<Field> fields = new ArrayList<>();
        fields.addAll(realmResults);
        realm.commitTransaction();
        // Return all fields as a list
        return fields;
    }

    public ArrayList<Field> getMostUsedFields(String name, int count, Context context) {
        Realm.init(context);
        // Remove all slashes from the name, it is used as the realm name.
        name = name.replaceAll("/", "");

        RealmConfiguration config = new RealmConfiguration.Builder().name(name).deleteRealmIfMigrationNeeded().build();
        realm = Realm.getInstance(config);

        // Find all fields that are stored in the database and order
        // them descending. Returns a list with all stored fields
        RealmResults<Field> realmResults = realm.where(Field.class).findAll().sort("accessCounter", Sort.DESCENDING);

        realm.beginTransaction();
        ArrayList<Field> fields = new ArrayList<>();
        // Stops at whichever is smaller, count or the number of stored rows: with counters 5, 3
        // and 1 and a count of 2, the rows with 5 and 3 are returned; a count of zero or less
        // gives an empty list.
        for (int loop = 0; loop < count && loop < realmResults.size(); loop++) {
            fields.add(realmResults.get(loop));
        }
        realm.commitTransaction();
        // Return the most used fields as a list
        return fields;
    }

    // Method to insert a field if it does not exist in the database yet.
    public void insertOrUpdateField(String name, String fieldId, Context context) {
        Realm.init(context);
        // Remove all slashes from the name, it is used as the realm name.
        name = name.replaceAll("/", "");

        RealmConfiguration config = new RealmConfiguration.Builder().name(name).deleteRealmIfMigrationNeeded().build();
        realm = Realm.getInstance(config);

        // Execute the transaction asynchronously.
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Field foundField = realm.where(Field.class).equalTo("id", fieldId).findFirst();
            // if field is null then there is no field in the database with the same id.
            if (foundField == null) {
                // The constructor sets accessCounter to 0, and an existing row is left untouched,
                // so inserting the same id twice keeps its count.
                realm.createObject(Field.class, fieldId);
            }
            }
        });
    }

    // Method to increase the access counter of a field in the database. If you
    // select one field then the field counter is increased by 1.
    public void increaseFieldCounter(String name, String fieldId, Context context) {
        Realm.init(context);

        // Remove all slashes from the name, it is used as the realm name.
        name = name.replaceAll("/", "");

        RealmConfiguration config = new RealmConfiguration.Builder().name(name).deleteRealmIfMigrationNeeded().build();
        realm = Realm.getInstance(config);


        // Execute the transaction asynchronously.
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
               // Runs on the background realm handed to execute; findFirst yields null when the id
               // was never inserted, so insertOrUpdateField must have been called for this id
               // first.
               Field foundField = realm.where(Field.class).equalTo("id", fieldId).findFirst();
               // Increase the counter
               foundField.increaseCounter();
            }
        });
    }
}

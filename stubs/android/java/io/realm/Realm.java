/*
 * Stand-in for the Realm database library (io.realm): an in-memory object store per process, one
 * per configuration name. Objects are kept by the value of their @PrimaryKey field and handed out
 * as the stored instances themselves, so a change made to a found object is a change in the
 * store. Fields are read and written by reflection. Only the members the app calls.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Realm {

    private static final String TAG = "Realm";
    /** Store name -> class -> primary key -> object. */
    private static final Map<String, Map<Class<?>, Map<Object, RealmObject>>> stores = new HashMap<>();

    private final Map<Class<?>, Map<Object, RealmObject>> store;

    private Realm(Map<Class<?>, Map<Object, RealmObject>> store) {
        this.store = store;
    }

    /** The stores are kept in memory, so there are no files to set up for the context. */
    public static void init(Context context) {
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        Map<Class<?>, Map<Object, RealmObject>> store = stores.get(configuration.getName());
        if (store == null) {
            store = new HashMap<>();
            stores.put(configuration.getName(), store);
        }
        return new Realm(store);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        synchronized (store) {
            return new RealmQuery<>(new ArrayList<>((Collection<E>) table(clazz).values()));
        }
    }

    /** Found objects are the stored ones and change in place, so a transaction has nothing to write. */
    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    /**
     * Runs the transaction later on the main thread, in the order the transactions were started.
     * An exception thrown by the transaction is logged.
     */
    public void executeTransactionAsync(final Transaction transaction) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                transaction.execute(this);
            } catch (RuntimeException e) {
                Log.e(TAG, "Transaction failed", e);
            }
        });
    }

    /** Creates and stores an object whose primary key is primaryKeyValue; the key must be new. */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        E object;
        try {
            object = clazz.getDeclaredConstructor().newInstance();
            primaryKeyField(clazz).set(object, primaryKeyValue);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + clazz.getName(), e);
        }
        synchronized (store) {
            Map<Object, RealmObject> table = table(clazz);
            if (table.containsKey(primaryKeyValue)) {
                throw new IllegalStateException("Primary key " + primaryKeyValue + " already exists in " + clazz.getName());
            }
            table.put(primaryKeyValue, object);
        }
        return object;
    }

    private Map<Object, RealmObject> table(Class<?> clazz) {
        Map<Object, RealmObject> table = store.get(clazz);
        if (table == null) {
            table = new LinkedHashMap<>();
            store.put(clazz, table);
        }
        return table;
    }

    private static Field primaryKeyField(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new IllegalStateException(clazz.getName() + " has no @PrimaryKey field");
    }

    static Object getFieldValue(Object object, String fieldName) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(object.getClass().getName() + " has no field " + fieldName);
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}

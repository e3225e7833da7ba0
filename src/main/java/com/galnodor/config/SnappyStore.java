/*
 * Stores serializable objects in one SnappyDB database under keys of the form lowercased class
 * simple name, "-", then the entity key, e.g. "lookupitem-abc". The handle is static and opened by
 * the constructor, which getInstance or openDatabase call when nothing is open yet. Objects saved
 * with saveObject must be DbEntity subclasses, whose entityClass and getKey build the key.
 * Class-wide reads, counts and deletes work by that key prefix. Database errors are printed, and
 * the method then returns an empty, null, zero or true result.
 */
package com.galnodor.config;

import android.content.Context;

import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.KeyIterator;
import com.snappydb.SnappydbException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class SnappyStore implements Serializable {
    /**
     * Static, so every instance shares the one handle; it stays null if opening failed.
     */
    private static DB db;
    public static SnappyStore instance;


    /**
     * The database name is "db" followed by the package name; on an open error only the stack
     * trace is printed.
     */
    private SnappyStore(Context context) {
        try {
            db = DBFactory.open(context,"db" + context.getPackageName());
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }

    private SnappyStore() {}

    private String buildKey(Class<?> clazz, String key) {
        return (new StringBuilder()).append(clazz.getSimpleName().toLowerCase(Locale.getDefault())).append("-").append(key).toString();
    }

    /**
     * Casts the entity to DbEntity, so any other type throws ClassCastException.
     */
    private <T> String buildObjectKey(Class<T> clazz, T entity) {
        return (new StringBuilder()).append(clazz.getSimpleName().toLowerCase(Locale.getDefault())).append("-").append(((DbEntity) entity).getKey()).toString();
    }

    /**
     * Deletes the database if one was opened; db and instance keep their references.
     */
    public static void destroyDb() {
        try {
            if (db != null)
                db.destroy();
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects every object whose key starts with the class prefix. A read error stops the loop,
     * and the objects gathered so far are returned.
     */
    public <T> ArrayList<T> findAll(Class<T> clazz) {
        ArrayList<T> results = new ArrayList();
        try {
            String keys[] = db.findKeys((new StringBuilder()).append(clazz.getSimpleName().toLowerCase()).append("-").toString());
            for (String key : keys)
                results.add(db.getObject(key, clazz));
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Only the first context opens the database; later calls return the same instance.
     */
    public static SnappyStore getInstance(Context applicationContext) {
        if (instance == null) {
            instance = new SnappyStore(applicationContext);
        }
        return instance;
    }

    /**
     * Returns 0 on any error.
     */
    public <T> int countAll(Class<T> clazz) {
        try {
            return db.countKeys((new StringBuilder()).append(clazz.getSimpleName().toLowerCase()).append("-").toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Opens the database only when no handle exists, and replaces instance while doing so.
     */
    public static DB openDatabase(Context context) {
        if (db == null) {
            instance = new SnappyStore(context);
        }
        return db;
    }

    /**
     * Returns false only when the key is absent; it returns true even if the delete itself throws.
     */
    public <T> boolean deleteByKey(Class<T> clazz, String key) {
        String dbEntityKey = buildKey(clazz, key);
        try {
            if (!db.exists(dbEntityKey)) return false;
            db.del(dbEntityKey);
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
        return true;
    }

    public <T> boolean deleteObject(T entity) {
        String key = buildObjectKey(((DbEntity) entity).entityClass, entity);
        try {
            if (!db.exists(key)) return false;
            db.del(key);
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Walks the prefix one key at a time and stops at the first key without the prefix. It returns
     * true even after an error.
     */
    public <T> Boolean deleteAll(Class<T> clazz) {
        KeyIterator iterator = null;
        try {
            String key = (new StringBuilder()).append(clazz.getSimpleName().toLowerCase()).append("-").toString();
            iterator = db.findKeysIterator(key);
            while (iterator.hasNext()) {
                String thisKey = iterator.next(1)[0];
                if (!thisKey.startsWith(key)) break;
                db.del(thisKey);
            }
            iterator.close();
        } catch (SnappydbException e) {
            if (iterator != null) iterator.close();
            e.printStackTrace();
        }
        return true;
    }

    public <T> T getByKey(Class<T> clazz, String key) {
        try {
            return db.getObject(buildKey(clazz, key), clazz);
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the key exactly as given, with no class prefix, which suits keys written by putArray.
     */
    public <T> T getByRawKey(Class<T> clazz, String key) {
        try {
            return db.getObject(key, clazz);
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
        return null;
    }

    public DB getDatabase() {
        return db;
    }

    /**
     * Returns null on error; a non-null iterator must be closed by the caller.
     */
    public <T> KeyIterator keyIterator(Class<T> clazz) {
        KeyIterator iterator = null;
        try {
            String key = (new StringBuilder()).append(clazz.getSimpleName().toLowerCase()).append("-").toString();
            iterator = db.findKeysIterator(key);
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
        return iterator;
    }

    /**
     * put overwrites any value already stored under the same key.
     */
    public <T> void saveObject(T entity) {
        String objectKey = buildObjectKey(((DbEntity) entity).entityClass, entity);
        try {
            db.put(objectKey, entity);
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }

    /**
     * The key is used as given, so these arrays fall outside the class prefixes that findAll,
     * countAll and deleteAll scan.
     */
    public <T> void putArray(String key, T[] entityArray) {
        try {
            db.put(key, entityArray);
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both steps derive the same key from the entity, so this removes the old value before writing
     * the new one.
     */
    public <T> void replaceObject(T replacement) {
        deleteObject(replacement);
        saveObject(replacement);
    }
}

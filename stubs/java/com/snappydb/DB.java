// Stand-in for SnappyDB (com.snappydb), whose native LevelDB library cannot load on the JVM.
// A sorted key-value store kept in one JSON file; each value is stored as its Gson JSON and read
// back as a new object of the class asked for.
package com.snappydb;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DB {
    private static final Gson GSON = new Gson();
    private final File file;
    private final TreeMap<String, String> values;

    DB(File file) throws SnappydbException {
        this.file = file;
        try {
            values = file.exists()
                    ? GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8),
                    new TypeToken<TreeMap<String, String>>() {}.getType())
                    : new TreeMap<>();
        } catch (IOException e) {
            throw new SnappydbException(e.getMessage());
        }
    }

    public synchronized void put(String key, Object value) throws SnappydbException {
        values.put(key, GSON.toJson(value));
        write();
    }

    public synchronized <T> T getObject(String key, Class<T> type) throws SnappydbException {
        String json = values.get(key);
        if (json == null) throw new SnappydbException("Key not found: " + key);
        return GSON.fromJson(json, type);
    }

    public synchronized boolean exists(String key) throws SnappydbException {
        return values.containsKey(key);
    }

    public synchronized void del(String key) throws SnappydbException {
        values.remove(key);
        write();
    }

    public synchronized String[] findKeys(String prefix) throws SnappydbException {
        return keysWith(prefix).toArray(new String[0]);
    }

    public synchronized int countKeys(String prefix) throws SnappydbException {
        return keysWith(prefix).size();
    }

    public synchronized KeyIterator findKeysIterator(String prefix) throws SnappydbException {
        return new KeyIterator(keysWith(prefix));
    }

    public synchronized void destroy() throws SnappydbException {
        values.clear();
        if (file.exists() && !file.delete()) throw new SnappydbException("Cannot delete " + file);
    }

    private List<String> keysWith(String prefix) {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, String> entry : values.tailMap(prefix, true).entrySet()) {
            if (!entry.getKey().startsWith(prefix)) break;
            keys.add(entry.getKey());
        }
        return keys;
    }

    /**
     * Each put and del rewrites the file with every entry, unlike SnappyDB, whose LevelDB store
     * writes only the changed record.
     */
    private void write() throws SnappydbException {
        try {
            Files.write(file.toPath(), GSON.toJson(values).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SnappydbException(e.getMessage());
        }
    }
}

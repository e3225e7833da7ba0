// Stand-in for SnappyDB (com.snappydb), whose native LevelDB library cannot load on the JVM.
package com.snappydb;

import java.util.Arrays;
import java.util.List;

/** Walks keys in sorted order. */
public class KeyIterator {
    private final List<String> keys;
    private int position;

    KeyIterator(List<String> keys) {
        this.keys = keys;
    }

    public boolean hasNext() {
        return position < keys.size();
    }

    public String[] next(int max) {
        int end = Math.min(keys.size(), position + max);
        String[] batch = keys.subList(position, end).toArray(new String[0]);
        position = end;
        return batch;
    }

    public void close() {
    }

    @Override
    public String toString() {
        return Arrays.toString(keys.toArray());
    }
}

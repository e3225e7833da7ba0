// Stand-in for SnappyDB (com.snappydb), whose native LevelDB library cannot load on the JVM.
package com.snappydb;

public class SnappydbException extends Exception {
    public SnappydbException(String message) {
        super(message);
    }
}

// Stand-in for SnappyDB (com.snappydb), whose native LevelDB library cannot load on the JVM.
package com.snappydb;

import android.content.Context;

import java.io.File;

public class DBFactory {
    /** Opens (or creates) the store named dbName in the app's files folder. */
    public static DB open(Context context, String dbName) throws SnappydbException {
        return new DB(new File(context.getFilesDir(), dbName + ".snappy.json"));
    }
}

/*
 * One Room database per process, built lazily by getInstance and shared by every caller that needs
 * its DAOs.
 */
package com.galnodor.data.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.galnodor.data.db.dao.AppConfigDao;
import com.galnodor.data.db.dao.CardDao;
import com.galnodor.data.db.dao.NotificationDao;
import com.galnodor.data.db.models.AppConfig;
import com.galnodor.data.db.models.Card;
import com.galnodor.data.db.models.Notifications;

/**
 * The app's local database: the client's config row, the stored cards and the push inbox. The
 * screens query it on the main thread.
 */
@Database(entities = {AppConfig.class, Card.class, Notifications.class}, version = 1, exportSchema = false)
public abstract class AppRoomDatabase extends RoomDatabase {

    // volatile makes sure a thread that sees a non-null value also sees the fully built database.
    private static volatile AppRoomDatabase instance;

    public abstract AppConfigDao appConfigDao();

    public abstract CardDao cardDao();

    public abstract NotificationDao notificationsDao();

    public static AppRoomDatabase getInstance(Context context) {
        // The first check skips the lock once the database is built. The second check, inside the
        // lock, stops two threads from each building one.
        if (instance == null) {
            synchronized (AppRoomDatabase.class) {
                if (instance == null) {
                    // The application context is used so the singleton does not hold on to an
                    // Activity.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppRoomDatabase.class, "app_database")
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return instance;
    }
}

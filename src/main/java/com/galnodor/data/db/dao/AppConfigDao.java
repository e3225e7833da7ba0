/*
 * Room access to the app_config table, read as a single row: getAppConfig returns the first row or
 * null, and deleteAll empties the table.
 */
package com.galnodor.data.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.galnodor.data.db.models.AppConfig;

@Dao
public interface AppConfigDao {

    /**
     * Existing rows stay when a new one is inserted, so keeping a single row takes a deleteAll
     * first.
     */
    @Insert
    void insert(AppConfig appConfig);

    /** The single stored row, or null. */
    @Query("SELECT * FROM app_config LIMIT 1")
    AppConfig getAppConfig();

    @Query("DELETE FROM app_config")
    void deleteAll();
}

/*
 * Room access to stored cards, where is_default marks the selected card. Making a card the default
 * takes clearDefault and then setDefaultById, because setDefaultById sets the flag without
 * clearing it on the others.
 */
package com.galnodor.data.db.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.galnodor.data.db.models.Card;

import java.util.List;

@Dao
public interface CardDao {

    /**
     * Room returns the new row's SQLite row id.
     */
    @Insert
    long insert(Card card);

    @Query("SELECT * FROM card ORDER BY id")
    List<Card> getAll();

    /** The default card (is_default = 1), or null. */
    @Query("SELECT * FROM card WHERE is_default = 1 LIMIT 1")
    Card getSelectedCard();

    @Delete
    void delete(Card card);

    @Query("DELETE FROM card")
    void deleteAll();

    @Query("SELECT COUNT(*) FROM card")
    int count();

    @Query("UPDATE card SET is_default = 0")
    void clearDefault();

    @Query("UPDATE card SET is_default = 1 WHERE id = :id")
    void setDefaultById(int id);
}

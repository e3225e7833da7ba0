/*
 * Room data-access interface for the notifications table: it inserts rows, lists them by
 * descending id, counts all rows or unread ones (was_read = 0), marks one row read by id and
 * deletes every row.
 */
package com.galnodor.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.galnodor.data.db.models.Notifications

@Dao
interface NotificationDao {

    @Insert
    fun insert(notification: Notifications)

    @Query("SELECT * FROM notifications ORDER BY id DESC")
    fun getAll(): List<Notifications>

    @Query("SELECT COUNT(*) FROM notifications WHERE was_read = 0")
    fun countUnread(): Int

    @Query("UPDATE notifications SET was_read = 1 WHERE id = :id")
    fun markAsRead(id: Int)

    @Query("DELETE FROM notifications")
    fun clear()

    @Query("SELECT COUNT(*) FROM notifications")
    fun count(): Int
}

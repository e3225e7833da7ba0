/*
 * Room entity for the notifications table, holding one row per inbox message with its title, text
 * and the optional image, link and coupon. Being Serializable, a row can be put whole into an
 * Intent or Bundle.
 */
package com.galnodor.data.db.models;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/**
 * A push message kept in the inbox.
 */
@Entity(tableName = "notifications")
public class Notifications implements Serializable {

    /**
     * Room generates the id on insert while it is left at 0, so a new message needs no id set.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;

    @ColumnInfo(name = "title")
    private String title;

    @ColumnInfo(name = "message")
    private String message;

    /**
     * Image, link and coupon stay null when the push carried no such value.
     */
    @ColumnInfo(name = "image")
    private String image;

    @ColumnInfo(name = "link")
    private String link;

    @ColumnInfo(name = "coupon")
    private String coupon;

    /**
     * Stored as a plain int in was_read, and it starts at 0 on a new object.
     */
    @ColumnInfo(name = "was_read")
    private int wasRead;

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public String getImage() { return image; }

    public void setImage(String image) { this.image = image; }

    public String getLink() { return link; }

    public void setLink(String link) { this.link = link; }

    public String getCoupon() { return coupon; }

    public void setCoupon(String coupon) { this.coupon = coupon; }

    public int getWasRead() { return wasRead; }

    public void setWasRead(int wasRead) { this.wasRead = wasRead; }
}

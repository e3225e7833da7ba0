/*
 * Room entity for one saved payment card. It holds the card's encrypted forms, its first and last
 * four digits, due date, owner name, CPF and two integer flags. The flags are stored as ints;
 * isDefault reads one of them as a boolean by comparing it with 1.
 */
package com.galnodor.data.db.models;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

@Entity(tableName = "card")
public class Card implements Serializable {

    @PrimaryKey(autoGenerate = true)
    private int id;

    @ColumnInfo(name ="cpf")
    private String cpf;

    @ColumnInfo(name ="due_date")
    private String dueDate;

    /**
     * The column name is spelled differently from the field; queries must use the column name.
     */
    @ColumnInfo(name ="encrypted_card")
    private String encriptedCard;

    @ColumnInfo(name ="four_first_digits")
    private String fourFirstDigits;

    @ColumnInfo(name ="four_last_digits")
    private String fourLastDigits;

    /**
     * Stored as an int; no boolean accessor exists for it, so callers read the raw value.
     */
    @ColumnInfo(name ="is_client_owner")
    private int isClientOwner;

    /**
     * Stored as an int rather than boolean; only the value 1 counts as default.
     */
    @ColumnInfo(name ="is_default")
    private int isDefault;

    @ColumnInfo(name ="owner_name")
    private String ownerName;

    /**
     * A second encrypted form of the card, kept in its own column beside encrypted_card.
     */
    @ColumnInfo(name ="moip_encrypted_card")
    private String moipEncriptedCard;

    public String getCpf() {
        return cpf;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getEncriptedCard() {
        return encriptedCard;
    }

    public String getFourFirstDigits() {
        return fourFirstDigits;
    }

    public String getFourLastDigits() {
        return fourLastDigits;
    }

    public int getId() {
        return id;
    }

    public int getIsClientOwner() {
        return isClientOwner;
    }

    public int getIsDefault() {
        return isDefault;
    }

    public String getOwnerName() {
        return ownerName;
    }

    /**
     * Any value other than 1, such as 0 or 2, gives false.
     */
    public boolean isDefault() {
        return isDefault == 1;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public void setEncriptedCard(String encriptedCard) {
        this.encriptedCard = encriptedCard;
    }

    public void setFourFirstDigits(String fourFirstDigits) {
        this.fourFirstDigits = fourFirstDigits;
    }

    public void setFourLastDigits(String fourLastDigits) {
        this.fourLastDigits = fourLastDigits;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsClientOwner(int isClientOwner) {
        this.isClientOwner = isClientOwner;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getMoipEncriptedCard() {
        return moipEncriptedCard;
    }

    public void setMoipEncriptedCard(String moipEncriptedCard) {
        this.moipEncriptedCard = moipEncriptedCard;
    }
}

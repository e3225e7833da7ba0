/*
 * Room entity for the app's stored settings; AppConfigManager keeps it as a single row by deleting
 * all rows before each insert.
 */
package com.galnodor.data.db.models;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

@Entity(tableName = "app_config")
public class AppConfig implements Serializable {

    @PrimaryKey(autoGenerate = true)
    private int id;

    @ColumnInfo(name = "client_cpf" )
    private String clientCPF;

    @ColumnInfo(name = "moip_encrypt_hash" )
    private String moipEncryptHash;

    @ColumnInfo(name = "pay_in_app" )
    private String payInApp;

    /**
     * Defaults to false in Java, but AppConfigManager sets it to true on the default row it
     * creates.
     */
    @ColumnInfo(name = "show_pay_in_app_notice")
    private boolean showPayInAppNotice;

    public String getClientCPF() {
        return clientCPF;
    }

    public int getId() {
        return id;
    }

    public String getMoipEncryptHash() {
        return moipEncryptHash;
    }

    public String getPayInApp() {
        return payInApp;
    }

    public void setClientCPF(String clientCPF) {
        this.clientCPF = clientCPF;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMoipEncryptHash(String moipEncryptHash) {
        this.moipEncryptHash = moipEncryptHash;
    }

    public void setPayInApp(String payInApp) {
        this.payInApp = payInApp;
    }

    public void setShowPayInAppNotice(boolean showPayInAppNotice) {
        this.showPayInAppNotice = showPayInAppNotice;
    }

    public boolean isShowPayInAppNotice() {
        return this.showPayInAppNotice;
    }
}

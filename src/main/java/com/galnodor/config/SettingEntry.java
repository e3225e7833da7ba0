/*
 * A string key/value record for the store; getKey returns key, under which PassengerPrefs saves
 * and looks up each setting.
 */
package com.galnodor.config;

public class SettingEntry extends DbEntity<SettingEntry>{
	public String key;
	public String value;

	@Override
	public String getKey() {
		return key;
	}

	public SettingEntry set(String key, String value){
		this.key = key;
		this.value = value;
		return this;
	}

	public SettingEntry(String key, String value) {
		super(SettingEntry.class);
		this.key = key;
		this.value = value;
	}

	public SettingEntry() {
		super(SettingEntry.class);
	}

}

/*
 * A keyed lookup record with a description, label and notes. It is stored through DbEntity, and
 * getKey supplies the part after the class prefix in SnappyStore keys, e.g. "lookupitem-abc".
 */
package com.galnodor.config;

public class LookupItem extends DbEntity<LookupItem> {
    public String description;
    public String key;
    public String label;
    public String notes;

    /**
     * The entityClass argument is not used; LookupItem.class is always passed up.
     */
    public LookupItem(Class<LookupItem> entityClass, String key) {
        super(LookupItem.class);
        this.key = key;
    }

    public LookupItem() {
        super(LookupItem.class);
    }


    @Override
    public String getKey() {
        return key;
    }
    /**
     * Returns the same value as getKey.
     */
    public String getIdentifier() {
        return key;
    }
    public String getDescription() {
        return description;
    }

    public String getLabel() {
        return label;
    }

    public String getNotes() {
        return notes;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}

/*
 * One key-value entry tied to a user. meta_key names the entry, meta_value holds its text and
 * user_id links it to its owner.
 */
package com.dalteria.ppm.my.model;

public class Usermeta {
    /**
     * Held as primitive longs, so id and user_id read 0 until set.
     */
    private long id;

    private String meta_key;

    private String meta_value;

    private long user_id;

    public long getId() {
        return id;
    }

    public String getMeta_key() {
        return meta_key;
    }

    public String getMeta_value() {
        return meta_value;
    }

    public long getUser_id() {
        return user_id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMeta_key(String meta_key) {
        this.meta_key = meta_key;
    }

    public void setMeta_value(String meta_value) {
        this.meta_value = meta_value;
    }

    public void setUser_id(long user_id) {
        this.user_id = user_id;
    }
}

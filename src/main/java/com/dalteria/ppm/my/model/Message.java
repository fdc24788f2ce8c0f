/*
 * Mutable holder for one stored message: id, page URL, title, date and status, with a getter and a
 * setter for each.
 */
package com.dalteria.ppm.my.model;

/**
 * Entity mapped to table "MESSAGE" by MessageDao; date is a Unix time in seconds.
 */
public class Message {
    /**
     * Boxed types let id and date be null, unlike long primitives.
     */
    private Long id;
    private String url;
    private String title;
    private Long date;
    /**
     * Free text; AppStartTest stores "new".
     */
    private String status;

    public Message() {
    }

    /**
     * Sets all five fields in this order; AppStartTest builds a row this way before inserting it.
     */
    public Message(Long id, String url, String title, Long date, String status) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.date = date;
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public Long getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}

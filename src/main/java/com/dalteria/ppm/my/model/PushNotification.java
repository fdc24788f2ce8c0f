/*
 * Mutable holder for the fields of one push message. It carries display fields such as body,
 * title, sound, badge and alert, plus app-level fields prefixed with pushNotification. Setters
 * store values unchecked, and getters return them as stored.
 */
package com.dalteria.ppm.my.model;

public class PushNotification {
    private String body;
    private String title;
    private String sound;
    /**
     * Held as a primitive int, so a notification whose badge was never set reads 0 rather than
     * null.
     */
    private int badge;
    private String alert;
    /**
     * Kept apart from title, so setting one does not change the other.
     */
    private String pushNotificationTitle;
    private String pushNotificationURL;
    private String pushNotificationType;
    /**
     * Held as a boxed Long, so the id and date read null until set, unlike badge.
     */
    private Long pushNotificationId;
    /**
     * Kept as a raw Long. This class neither converts nor checks it.
     */
    private Long pushNotificationDate;
    private String pushNotificationAppName;

    public String getAlert() {
        return alert;
    }

    public int getBadge() {
        return badge;
    }

    public String getBody() {
        return body;
    }

    public String getPushNotificationAppName() {
        return pushNotificationAppName;
    }

    public Long getPushNotificationDate() {
        return pushNotificationDate;
    }

    public Long getPushNotificationId() {
        return pushNotificationId;
    }

    public String getPushNotificationTitle() {
        return pushNotificationTitle;
    }

    public String getPushNotificationType() {
        return pushNotificationType;
    }

    public String getPushNotificationURL() {
        return pushNotificationURL;
    }

    public String getSound() {
        return sound;
    }

    public String getTitle() {
        return title;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setPushNotificationAppName(String pushNotificationAppName) {
        this.pushNotificationAppName = pushNotificationAppName;
    }

    public void setPushNotificationDate(Long pushNotificationDate) {
        this.pushNotificationDate = pushNotificationDate;
    }

    public void setPushNotificationId(Long pushNotificationId) {
        this.pushNotificationId = pushNotificationId;
    }

    public void setPushNotificationTitle(String pushNotificationTitle) {
        this.pushNotificationTitle = pushNotificationTitle;
    }

    public void setPushNotificationType(String pushNotificationType) {
        this.pushNotificationType = pushNotificationType;
    }

    public void setPushNotificationURL(String pushNotificationURL) {
        this.pushNotificationURL = pushNotificationURL;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

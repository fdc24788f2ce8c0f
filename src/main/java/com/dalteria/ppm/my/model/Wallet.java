/*
 * Mutable record of one wallet entry: its status and identifiers, a linked consumer and ticket, a
 * validator identifier, a QR code string and five timestamps. Setters accept any value, including
 * null. Nothing in the class ties status to the timestamps.
 */
package com.dalteria.ppm.my.model;

public class Wallet {
    private String status;

    /**
     * The id fields are boxed Long, so an unset id reads null rather than 0.
     */
    private Long id;

    /**
     * Held by reference, so getConsumer and getTicket return the same objects that were set.
     */
    private UserProfile consumer;

    private Long order_id;

    private Long user_id;

    private Ticket ticket;

    private String validator_udid;

    /**
     * Kept as the raw string. No decoding or check happens here.
     */
    private String qr_code;

    /**
     * Each timestamp is a nullable Long that stays null until set. The class never orders or
     * compares the timestamps against each other.
     */
    private Long expired_at;

    private Long validated_at;

    private Long suspended_at;

    private Long purchased_at;

    private Long revalidated_at;

    public UserProfile getConsumer() {
        return consumer;
    }

    public Long getExpired_at() {
        return expired_at;
    }

    public Long getId() {
        return id;
    }

    public Long getOrder_id() {
        return order_id;
    }

    public Long getPurchased_at() {
        return purchased_at;
    }

    public String getQr_code() {
        return qr_code;
    }

    public Long getRevalidated_at() {
        return revalidated_at;
    }

    public String getStatus() {
        return status;
    }

    public Long getSuspended_at() {
        return suspended_at;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public Long getUser_id() {
        return user_id;
    }

    public Long getValidated_at() {
        return validated_at;
    }

    public String getValidator_udid() {
        return validator_udid;
    }

    public void setConsumer(UserProfile consumer) {
        this.consumer = consumer;
    }

    public void setExpired_at(Long expired_at) {
        this.expired_at = expired_at;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setOrder_id(Long order_id) {
        this.order_id = order_id;
    }

    public void setPurchased_at(Long purchased_at) {
        this.purchased_at = purchased_at;
    }

    public void setQr_code(String qr_code) {
        this.qr_code = qr_code;
    }

    public void setRevalidated_at(Long revalidated_at) {
        this.revalidated_at = revalidated_at;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSuspended_at(Long suspended_at) {
        this.suspended_at = suspended_at;
    }

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
    }

    public void setUser_id(Long user_id) {
        this.user_id = user_id;
    }

    public void setValidated_at(Long validated_at) {
        this.validated_at = validated_at;
    }

    public void setValidator_udid(String validator_udid) {
        this.validator_udid = validator_udid;
    }
}

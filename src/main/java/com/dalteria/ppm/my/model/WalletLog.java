/*
 * One entry in a wallet's history: the action taken, its result and notes, when it happened and by
 * which user. walletId records which wallet the entry belongs to.
 */
package com.dalteria.ppm.my.model;

public class WalletLog {
    private String action;

    private Long id;

    private String notes;

    private Long performedAt;

    private String result;

    private UserProfile user;

    /**
     * Held as a plain Long id rather than a Wallet reference, so linking an entry to its wallet is
     * left to the caller. It reads null until set.
     */
    private Long walletId;

    public String getAction() {
        return action;
    }

    public Long getId() {
        return id;
    }

    public String getNotes() {
        return notes;
    }

    public Long getPerformedAt() {
        return performedAt;
    }

    public String getResult() {
        return result;
    }

    public UserProfile getUser() {
        return user;
    }

    public Long getWalletId() {
        return walletId;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setPerformedAt(Long performedAt) {
        this.performedAt = performedAt;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setUser(UserProfile user) {
        this.user = user;
    }

    public void setWalletId(Long walletId) {
        this.walletId = walletId;
    }
}

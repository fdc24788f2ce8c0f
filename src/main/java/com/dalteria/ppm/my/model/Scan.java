/*
 * Holds one scan: the scanned code and line, the scanner's identifier, the result, the user id and
 * the time. It can also carry a wallet and its log entries. All values are stored and returned as
 * given.
 */
package com.dalteria.ppm.my.model;

import java.util.List;

public class Scan {
    private String lineScanned;

    private String result;

    private String scannerUdid;

    private String scannedCode;

    /**
     * Held as primitive longs, so userId and scannedAt read 0 when never set, while the string,
     * wallet and list fields read null.
     */
    private long userId;

    private long scannedAt;

    /**
     * The setter keeps the same list reference, so later changes to that list show through
     * getWalletLog.
     */
    private List<WalletLog> walletLog;

    private Wallet wallet;

    public String getLineScanned() {
        return lineScanned;
    }

    public String getResult() {
        return result;
    }

    public long getScannedAt() {
        return scannedAt;
    }

    public String getScannedCode() {
        return scannedCode;
    }

    public String getScannerUdid() {
        return scannerUdid;
    }

    public long getUserId() {
        return userId;
    }

    public Wallet getWallet() {
        return wallet;
    }

    public List<WalletLog> getWalletLog() {
        return walletLog;
    }

    public void setLineScanned(String lineScanned) {
        this.lineScanned = lineScanned;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setScannedAt(long scannedAt) {
        this.scannedAt = scannedAt;
    }

    public void setScannedCode(String scannedCode) {
        this.scannedCode = scannedCode;
    }

    public void setScannerUdid(String scannerUdid) {
        this.scannerUdid = scannerUdid;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setWallet(Wallet wallet) {
        this.wallet = wallet;
    }

    public void setWalletLog(List<WalletLog> walletLog) {
        this.walletLog = walletLog;
    }
}

package scan;

import com.dalteria.ppm.my.model.Scan;
import com.dalteria.ppm.my.model.Wallet;
import com.dalteria.ppm.my.model.WalletLog;

import java.util.List;

/**
 * One checked ticket as listed and stored under SCAN_LIST: the server's result message, the
 * scanned code and time, the wallet and its log.
 */
public class ScanItem {
    private String message;
    private String code;
    private long scannedAt;
    private Wallet wallet;
    private List<WalletLog> walletLogs;

    public ScanItem(Scan scan) {
        message = scan.getResult();
        code = scan.getScannedCode();
        scannedAt = scan.getScannedAt();
        wallet = scan.getWallet();
        walletLogs = scan.getWalletLog();
    }

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }

    /** Seconds since the epoch. */
    public long getScannedAt() {
        return scannedAt;
    }

    public Wallet getWallet() {
        return wallet;
    }

    public List<WalletLog> getWalletLogs() {
        return walletLogs;
    }
}

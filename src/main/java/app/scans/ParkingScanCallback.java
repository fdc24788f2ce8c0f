package app.scans;

import com.dalteria.ppm.my.model.ParkingScan;

public interface ParkingScanCallback {
    void onSuccess(ParkingScan scanResult);

    /** message is the server's error text, or null when there is none. */
    void onError(String message);
}

package app.zones;

import com.dalteria.ppm.my.model.Zone;

import java.util.List;

public interface ZoneCallback {
    void onSuccess(List<Zone> data);

    /** message is the server's error text, or null when there is none. */
    void onError(String message);
}

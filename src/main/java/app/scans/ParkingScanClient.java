/*
 * Posts a plate check and reduces the reply to one ParkingScanCallback call on the main thread. An
 * HTTP error reads the error text from the error body. A successful reply with data hands that
 * data to onSuccess, and a successful reply without data reports the body's own error field.
 */
package app.scans;

import android.content.Context;

import com.dalteria.ppm.my.DTO.ParkingScanResponse;

import api.ApiClient;
import api.ApiService;
import app.util.SessionHelper;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Submits a license plate check for a zone.
 */
public class ParkingScanClient {

    /**
     * scannedAt is in Unix seconds; latitude and longitude may be null.
     */
    public void submitScan(Context context, String licensePlate, Long zoneId, Long scannedAt, Double latitude,
                           Double longitude, final ParkingScanCallback callback) {
        ApiClient.createService(ApiService.class).scanParking(licensePlate, zoneId, scannedAt, latitude, longitude)
                .enqueue(new Callback<ParkingScanResponse>() {
                    @Override
                    public void onFailure(Call<ParkingScanResponse> call, Throwable t) {
                        // A network or conversion failure carries no server text, so onError gets
                        // null.
                        callback.onError(null);
                    }

                    @Override
                    public void onResponse(Call<ParkingScanResponse> call, Response<ParkingScanResponse> response) {
                        if (!response.isSuccessful()) {
                            callback.onError(SessionHelper.parseErrorResponse(response).getError());
                        } else if (response.body().getData() != null) {
                            // A 2xx reply can still lack data; only data that is present counts as
                            // success.
                            callback.onSuccess(response.body().getData());
                        } else {
                            callback.onError(response.body().getError());
                        }
                    }
                });
    }
}

/*
 * Requests the zone list asynchronously and reports one outcome to the callback: onSuccess with
 * the list when a successful reply carries data, otherwise onError with the best error text
 * available.
 */
package app.zones;

import android.content.Context;

import com.dalteria.ppm.my.DTO.ZonesResponse;

import api.ApiClient;
import api.ApiService;
import app.util.SessionHelper;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Loads the parking zones from the server.
 */
public class ZoneClient {

    public void fetchZones(Context context, final ZoneCallback callback) {
        ApiClient.createService(ApiService.class).getZones().enqueue(new Callback<ZonesResponse>() {
            @Override
            public void onFailure(Call<ZonesResponse> call, Throwable t) {
                // No HTTP reply exists on this path, so callers get a null message and must supply
                // their own text.
                callback.onError(null);
            }

            @Override
            public void onResponse(Call<ZonesResponse> call, Response<ZonesResponse> response) {
                if (!response.isSuccessful()) {
                    callback.onError(SessionHelper.parseErrorResponse(response).getError());
                } else if (response.body().getData() != null) {
                    callback.onSuccess(response.body().getData());
                } else {
                    // A successful reply without data passes on the body's own error field, which
                    // may itself be null.
                    callback.onError(response.body().getError());
                }
            }
        });
    }
}

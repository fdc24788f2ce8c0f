/*
 * Sends the account delete request asynchronously and turns its outcome into exactly one
 * DeleteCallback call; because ApiClient posts callbacks to the main looper, that callback may
 * touch views.
 */
package app.account;

import android.content.Context;

import com.dalteria.ppm.my.DTO.GenericResponse;

import api.ApiClient;
import api.ApiService;
import app.util.SessionHelper;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountDeleterImpl implements AccountDeleter {

    @Override
    public void delete(Context context, final DeleteCallback callback) {
        ApiClient.createService(ApiService.class).deleteAccount().enqueue(new Callback<GenericResponse>() {
            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                // A network or conversion failure has no server text to pass on, so the error is
                // null.
                callback.onError(null);
            }

            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onError(SessionHelper.parseErrorResponse(response).getError());
                }
            }
        });
    }
}

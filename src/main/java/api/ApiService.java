/*
 * The Retrofit interface from which ApiClient.createService builds a proxy. Each method returns an
 * unstarted Call that the caller runs with enqueue or execute. The form-encoded POSTs send their
 * parameters as a form body, the GETs and the DELETE carry no body, and subscribe posts with no
 * parameters at all.
 */
package api;

import com.dalteria.ppm.my.DTO.DeviceInfoResponse;
import com.dalteria.ppm.my.DTO.GenericResponse;
import com.dalteria.ppm.my.DTO.LinesResponse;
import com.dalteria.ppm.my.DTO.LoginResponse;
import com.dalteria.ppm.my.DTO.MessagesResponse;
import com.dalteria.ppm.my.DTO.ParkingScanResponse;
import com.dalteria.ppm.my.DTO.RegisterDeviceResponse;
import com.dalteria.ppm.my.DTO.ScanResponse;
import com.dalteria.ppm.my.DTO.UserMeResponse;
import com.dalteria.ppm.my.DTO.ZonesResponse;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The server's endpoints, relative to ApiClient's base URL. Times are Unix seconds; a null
 * field or query value is left out of the request.
 */
public interface ApiService {

    @FormUrlEncoded
    @POST("login")
    Call<LoginResponse> login(@Field("email") String email, @Field("password") String password);

    @GET("users/me")
    Call<UserMeResponse> getCurrentUser();

    @DELETE("users/me")
    Call<GenericResponse> deleteAccount();

    @GET("lines")
    Call<LinesResponse> getLines();

    /**
     * Boxed Long and Double types let a caller pass null for scanned_at, latitude and longitude,
     * where primitives would force a value.
     */
    @FormUrlEncoded
    @POST("scans")
    Call<ScanResponse> scan(@Field("code") String code, @Field("line") String line, @Field("scanned_at") Long scannedAt,
                            @Field("latitude") Double latitude, @Field("longitude") Double longitude);

    @POST("subscribe")
    Call<GenericResponse> subscribe();

    /**
     * since is typed as a String, not the Long used for scanned_at, so the caller formats the
     * value before passing it.
     */
    @GET("messages")
    Call<MessagesResponse> getMessages(@Query("since") String since);

    @FormUrlEncoded
    @POST("devices")
    Call<RegisterDeviceResponse> registerDevice(@Field("name") String name);

    @GET("devices/me")
    Call<DeviceInfoResponse> getDeviceInfo();

    /**
     * Primitive doubles here, so both coordinates are sent on every call; the reply body is read
     * into a plain Object.
     */
    @FormUrlEncoded
    @POST("locations")
    Call<Object> sendLocation(@Field("latitude") double latitude, @Field("longitude") double longitude);

    @GET("parking/zones")
    Call<ZonesResponse> getZones();

    /**
     * zoneId and scannedAt are boxed like the fields of scan, so a check can go out without a zone
     * or a time.
     */
    @FormUrlEncoded
    @POST("parking/scans")
    Call<ParkingScanResponse> scanParking(@Field("license_plate") String licensePlate, @Field("zone_id") Long zoneId,
                                          @Field("scanned_at") Long scannedAt, @Field("latitude") Double latitude,
                                          @Field("longitude") Double longitude);
}

package api;

import app.util.PreferenceStore;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.dalteria.ppm.my.app.PPMApplication;

import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services. Every request carries the app's headers, and callbacks run on
 * the main thread.
 */
public class ApiClient {

    /** Default server; the system property ppm.api.baseUrl replaces it, e.g. for the stub server. */
    public static final String BASE_URL = "https://service.example/api/v2/";

    // Headers are built per request, so a token stored after login is sent by the next call.
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(chain -> chain.proceed(withAppHeaders(chain.request().newBuilder()).build()))
            .build();

    public static <S> S createService(Class<S> serviceClass) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("ppm.api.baseUrl", BASE_URL))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        return retrofit.create(serviceClass);
    }

    /**
     * The same headers WebViewFragment sends with its pages; Authorization only while logged in.
     */
    private static Request.Builder withAppHeaders(Request.Builder request) {
        int versionCode = -1;
        try {
            versionCode = PPMApplication.getAppContext().getPackageManager()
                    .getPackageInfo(PPMApplication.getAppContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // OkHttp refuses a null header value, so a device without an ANDROID_ID sends no udid.
        String udid = Settings.Secure.getString(PPMApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (udid != null)
            request.header("udid", udid);
        request.header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("platform", "android-employees")
                .header("versionCode", String.valueOf(versionCode))
                .header("currentTime", String.valueOf(new Date().getTime() / 1000))
                .header("deviceBrand", Build.BRAND)
                .header("deviceModel", Build.MODEL)
                .header("X-Authorization", "YOUR_API_KEY");
        if (PreferenceStore.isLoggedIn())
            request.header("Authorization", "Bearer " + PreferenceStore.getAccessToken());
        return request;
    }
}
